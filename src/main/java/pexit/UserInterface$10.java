package pexit;

import java.awt.Component;

class UserInterface$10 implements Runnable {
//**********************************************************************
  UserInterface$10(final UserInterface ui, final Component component) {
    super();
    this.ui = ui;
    this.component = component;
  }
//**********************************************************************
  public void run() {
    if (component != null) ui.setVisible(component, true);
    // This runs even when the component is null, so the waiting state always ends.
    UserInterface.setWaiting(ui, false);
  }
  private final UserInterface ui;
  private final Component component;
}

;//EOF
