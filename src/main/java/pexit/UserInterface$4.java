/*
 * Window listener for a TabFrame. On closing, if the tab pane allows it, it disables key bindings,
 * removes the frame's first content component from the pane and hides the frame. On activation, it
 * passes the frame's tab to UserInterface.activateTab.
 */
package pexit;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class UserInterface$4 extends WindowAdapter {
//**********************************************************************
  UserInterface$4(UserInterface.TabFrame tabFrame) {
    super();
    this.tabFrame = tabFrame;
  }
//**********************************************************************
  public void windowClosing(WindowEvent we) {
    if (!UserInterface.TabFrame.getTabPane(tabFrame).okClose(tabFrame.getContentPane().getComponent(0))) 
        return;
    tabFrame.kb.disableBindings();
    UserInterface.TabFrame.getTabPane(tabFrame).remove(tabFrame.getContentPane().getComponent(0));
    tabFrame.setVisible(false);
  }
  public void windowActivated(WindowEvent we) {
    // If a hidden frame is activated, the event is logged at level 5 and ignored, so no tab is
    // activated for it.
    if (!tabFrame.isVisible()){ 
      Main.log(5,"activated invisible!!!!!!!!!!!!!!!!");
      return;
    }
    UserInterface.activateTab(UserInterface.TabFrame.getTabPane(tabFrame),tabFrame.getTab());
  }
  private final UserInterface.TabFrame tabFrame;
}

;//EOF
