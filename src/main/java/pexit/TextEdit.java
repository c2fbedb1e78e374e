package pexit;

import java.awt.event.MouseEvent;

//
// TextEdit.java: The editing component of text cell editing.
//
//

public class TextEdit extends TextEditBase {

    /**
     * Text cell editor that hands idle state, OS checks and popups to Main.
     */
    public TextEdit(ShowBox ss, int x, int y, int w, int h, EditCell cell) {
        super(ss, x, y, w, h, cell);
    }

    // Set how to indicate the editing component is
    // reinitialized ( editing ).

    protected void notIdle() {
        // Runs whenever the editor is reinitialized; sets Main.idleTicks back to zero.
        Main.idleTicks = 0;
    }

    // Indicates whether it is running on specified operating system.

    protected boolean onOS(String os) {
        return Main.onOS(os);
    }

    /**
     * Mouse operations get no extra handling here.
     */
    protected void _mouseOp(MouseEvent e) {
    }

    // Set how to popup a popup menu at the specified location.

    public void popup(MouseEvent e) {
        // Popup menus are handed to Main.ui.
        Main.ui.popup(e);
    }
}
