/*
 * Forwards each resize of a TabWindow to its tab pane's tabResized, passing the window's first
 * content component as a Container.
 */
package pexit;

import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class UserInterface$3 extends ComponentAdapter {
//**********************************************************************
  UserInterface$3(UserInterface.TabWindow tabWindow) {
    super();
    this.tabWindow = tabWindow;
  }
//**********************************************************************
  public void componentResized(ComponentEvent ce) {
    // The cast throws ClassCastException if that component is not a Container.
    UserInterface.TabWindow.getTabPane(tabWindow).tabResized(tabWindow,0,null,
    (Container)tabWindow.getContentPane().getComponent(0),false);
  }
  private final UserInterface.TabWindow tabWindow;
}

;//EOF
