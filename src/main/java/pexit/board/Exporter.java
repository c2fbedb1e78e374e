/*
 * Adds an "Export..." action to the board's File menu that exports the board its menu belongs to.
 * The action starts from the UI's top component. Unless that is already a BoardFrame, it walks
 * from the event source through parents and popup invokers until it reaches one. When no
 * BoardFrame is found, nothing is exported.
 */
package pexit.board;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;

import pexit.Action;
import pexit.Actionable;
import pexit.AnyAction;
import pexit.DefaultPlugin;
import pexit.Main;

public class Exporter extends DefaultPlugin implements Actionable {

    static public String TITLE = "Export...";

    Action[] actions = new Action[] {
	new AnyAction(TITLE, "%pexboard/File", 0, false, -1) {
	    public void actionPerformed(ActionEvent evt) {
		Component comp = Main.ui.getTopComponent();
		// a board in a window of its own (not the main window's top): the board of this menu
		for (Component c = (Component)evt.getSource(); !(comp instanceof DefaultBoard.BoardFrame) && c != null;
		     c = c instanceof JPopupMenu ? ((JPopupMenu)c).getInvoker() : c.getParent())
		    comp = c;
		if (comp instanceof DefaultBoard.BoardFrame) {
		    Board board = (Board) ((DefaultBoard.BoardFrame)comp).getPart();
		    board.export();
		}
	    }
	}
    };

    public String getTitle()
    {
	return TITLE;
    }

    public Action[] getActions()
    {
	return actions;
    }

    public int getVersion()
    {
	return 0x02000000;
    }
}
