/*
 * A focus listener that, each time a component gains focus, records the Tabable holding that
 * component as the UserInterface's last active tab. Losing focus does nothing.
 */
package pexit;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class UserInterface$7 implements FocusListener {
//**********************************************************************
  UserInterface$7(final UserInterface ui)
  {
    super();
    this.ui = ui;
  }
//**********************************************************************
  public void focusGained(FocusEvent fe) {
    // Any exception from the lookup or update is dropped, so the event then has no effect.
    try {
      Tabable t = ui.getTab((Component)fe.getSource());
      ui.setLastActive(t);
    } catch (Exception ex) {
    }
  }
  public void focusLost(FocusEvent fe) {
  }
  private final UserInterface ui;
}

;//EOF
