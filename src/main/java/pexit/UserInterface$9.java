/*
 * Lets a color button pick a new foreground or background color through a chooser dialog, then
 * paints that color onto the button and both of its owner's samples; the button's fg flag decides
 * which property is read and written.
 */
package pexit;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JColorChooser;

class UserInterface$9 implements ActionListener {
//**********************************************************************
  UserInterface$9(final UserInterface$ColorButton button) {
    super();
    this.button = button;
  }
//**********************************************************************
  public void actionPerformed(ActionEvent ae) {
    // The chooser opens on the owner's current color.
    Color c = button.fg ? UserInterface$ColorButton.getOwner(button).getForeground()
        : UserInterface$ColorButton.getOwner(button).getBackground();
    c = JColorChooser.showDialog(Main.getFrame(),
        "Coose Foreground Color", c);
    // showDialog returns null on cancel, leaving all colors unchanged.
    if (c == null) return;
    if (button.fg) {
      button.setForeground(c);
      UserInterface$ColorButton.getOwner(button).sample1.setForeground(c);
      UserInterface$ColorButton.getOwner(button).sample2.setForeground(c);
    } else {
      button.setBackground(c);
      UserInterface$ColorButton.getOwner(button).sample1.setBackground(c);
      UserInterface$ColorButton.getOwner(button).sample2.setBackground(c);
    }
  }
  /**
   * Shared by the seeding and applying steps.
   */
  private final UserInterface$ColorButton button;
}

;//EOF
