/*
 * Forwards each resize of a TabFrame to its tab pane's tabResized, passing the frame's first
 * content component as a Container.
 */
package pexit;

import java.awt.Container;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class UserInterface$5 extends ComponentAdapter {
//**********************************************************************
  UserInterface$5(UserInterface.TabFrame tabFrame) {
    super();
    this.tabFrame = tabFrame;
  }
//**********************************************************************
  public void componentResized(ComponentEvent ce) {
    // The other arguments are fixed at 0, null and false for every resize.
    UserInterface.TabFrame.getTabPane(tabFrame).tabResized(tabFrame,0,null,
    (Container)tabFrame.getContentPane().getComponent(0),false);
  }
  private final UserInterface.TabFrame tabFrame;
}

;//EOF
