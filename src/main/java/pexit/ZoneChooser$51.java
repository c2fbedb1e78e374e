/*
 * Button listener that opens a color dialog starting from the button's current foreground and
 * applies the picked color as the new foreground.
 */
package pexit;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;

class ZoneChooser$51 implements ActionListener {
    private final ZoneChooser.ColorButton button;

    ZoneChooser$51(ZoneChooser.ColorButton
            button) {
        this.button = button;
    }

    public void actionPerformed(ActionEvent e) {
        Color c = button.getForeground();
        c = JColorChooser.showDialog(Main.getFrame(),
                "Coose Foreground Color", c);
        // showDialog returns null when cancelled, so the old color stays.
        if (c == null)
            return;
        button.setForeground(c);
    }
}
