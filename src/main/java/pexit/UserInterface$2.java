/*
 * Window listener for a TabWindow. On closing, it asks the tab pane whether the window's first
 * content component may close. If so, it disables key bindings, saves that tab's edits and column
 * widths, removes the component from the pane and hides the window. On activation, it passes the
 * window's tab to UserInterface.activateTab.
 */
package pexit;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class UserInterface$2 extends WindowAdapter {
//**********************************************************************
  UserInterface$2(UserInterface.TabWindow tabWindow) {
    super();
    this.tabWindow = tabWindow;
  }
//**********************************************************************
  public void windowClosing(WindowEvent we) {
    // If the pane refuses, the window stays open and nothing is saved or removed.
    if (!UserInterface.TabWindow.getTabPane(tabWindow).okClose(tabWindow.getContentPane().getComponent(0))) return;
    tabWindow.kb.disableBindings();
    int tabNo = UserInterface.TabWindow.getTabPane(tabWindow).getTabNo();
    UserInterface.TabWindow.getTabPane(tabWindow).saveEdits(tabNo);
    // The widths come from the zone layout of the same tab number that was used to save the edits.
    UserInterface.TabWindow.getTabPane(tabWindow).saveWidths(tabNo, Main.ui.getZoneLayout(tabNo));
    UserInterface.TabWindow.getTabPane(tabWindow).remove(tabWindow.getContentPane().getComponent(0));
    tabWindow.setVisible(false);
  }
  public void windowActivated(WindowEvent we) {
    UserInterface.activateTab(UserInterface.TabWindow.getTabPane(tabWindow),tabWindow.getTab());
  }
  private final UserInterface.TabWindow tabWindow;
}

;//EOF
