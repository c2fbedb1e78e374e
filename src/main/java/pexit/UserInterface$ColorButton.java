/*
 * A button for choosing the interface's foreground or background colour, depending on fg. The
 * apply method copies the button's own colour to the UserInterface and saves it as a "User
 * Interface" parameter.
 */
package pexit;

import java.awt.Color;

import javax.swing.JButton;

class UserInterface$ColorButton extends JButton implements ConfiguratorComponent {
//**********************************************************************
  public UserInterface$ColorButton(UserInterface ui,String txt,boolean fg) {
    super(txt);
    this.ui = ui;
    this.fg = fg;
    setForeground(ui.getForeground());
    setBackground(ui.getBackground());
    // Click handling is handed to a UserInterface$9 built with this button.
    addActionListener(new UserInterface$9(this));
  }
//**********************************************************************
  // configurator stuff
  public void apply() {
    if (fg) {
      Color fg = getForeground();
      // If the colour is unchanged, apply returns early, so nothing is written to the parameter
      // store.
      if(fg.equals(ui.getForeground())) return;
      ui.setForeground(fg);
      Main.db.setParameter("User Interface",
          new Byte((byte) 41), fg);
    } else {
      Color bg = getBackground();
      if(bg.equals(ui.getBackground())) return;
      ui.setBackground(bg);
      Main.db.setParameter("User Interface",
          new Byte((byte) 42), bg);
    }
  }
  public void changedValue(Object obj) {
  }
  static UserInterface getOwner(UserInterface$ColorButton button) {
    return button.ui;
  }
  boolean fg;
  private final UserInterface ui;
}

;//EOF
