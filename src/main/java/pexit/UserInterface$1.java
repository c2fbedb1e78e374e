/*
 * A Runnable that, when run, asks the stored last-active object to set its default focus, but only
 * if that object is a Tabable.
 */
package pexit;

class UserInterface$1 implements Runnable {
//**********************************************************************
  UserInterface$1(final UserInterface ui, final LastActive lastActive) {
    super();
    this.ui = ui;
    this.lastActive = lastActive;
  }
//**********************************************************************
  public void run() {
    if (lastActive instanceof Tabable) ((Tabable)lastActive).setDefaultFocus();
  }
  private final UserInterface ui;
  private final LastActive lastActive;
}

;//EOF
