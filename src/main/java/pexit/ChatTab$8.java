/*
 * Context action that toggles ignoring the named user through ChatTab.toggleIgnore.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$8 extends AnyAction {
  ChatTab$8(String paramString1, String paramString2, int paramInt1, boolean paramBoolean, int paramInt2) { super(paramString1, paramString2, paramInt1, paramBoolean, paramInt2); } 
  public void actionPerformed(ActionEvent paramActionEvent) { ChatTab.toggleIgnore(paramActionEvent); } 
  /**
   * Enabled only when pos is above 0, a name is found, the name is not the local user and the tab
   * has feature FEATURES[1].
   */
  public void checkEnabled(Tabable paramTabable, int pos, int id) { boolean bool = false; if (pos > 0) { String str = ChatTab.getName(paramTabable.getTabNo() == 0, true); bool = (str != null) && (!DefaultProtocol.isMyUser(str)) && (ChatTab.hasFeature(paramTabable, ChatTab.FEATURES[1])); } setEnabled(bool);
  }
}
