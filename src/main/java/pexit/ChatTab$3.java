/*
 * Context action that starts a file send to the named user through ChatTab.startAction, with no
 * zone.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$3 extends AnyAction {
  ChatTab$3(String paramString1, String paramString2, int paramInt1, boolean paramBoolean, int paramInt2) { super(paramString1, paramString2, paramInt1, paramBoolean, paramInt2); }

  public void actionPerformed(ActionEvent paramActionEvent) { ChatTab.startAction(null, ChatTab.getName(paramActionEvent, false), "Send File(s)"); }

  /**
   * Enabled only when pos is above 0, a name is found, the tab has feature FEATURES[1] and
   * isOwnChat is false for the tab.
   */
  public void checkEnabled(Tabable paramTabable, int pos, int id) { boolean bool = false; if (pos > 0) bool = (ChatTab.getName(paramTabable.getTabNo() == 0, true) != null) && (ChatTab.hasFeature(paramTabable, ChatTab.FEATURES[1])) && (!ChatTab.isOwnChat(paramTabable)); setEnabled(bool); }
}
