/*
 * Context action that opens a new chat window with a named user, in the zone of the last active
 * chat tab.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$2 extends AnyAction {
  ChatTab$2(String paramString1, String paramString2, int paramInt1, boolean paramBoolean, int paramInt2) { super(paramString1, paramString2, paramInt1, paramBoolean, paramInt2); }

  /**
   * When getName finds no name in the event it returns null, and no window opens.
   */
  public void actionPerformed(ActionEvent paramActionEvent) { ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1); String str = ChatTab.getName(paramActionEvent, false); if (str == null) return; Main.ui.newChatWindow(Main.db.getZone(ChatTab.getChatViewer(localChatTab).getZone()), ChatTab.getUserFor(localChatTab, str)); } 

  /**
   * Enabled only when pos is above 0, a name is found and that name is not the local user. Whether
   * the tab number is 0 is passed to getName as its first argument.
   */
  public void checkEnabled(Tabable paramTabable, int pos, int id) { boolean bool = false; if (pos > 0) { String str = ChatTab.getName(paramTabable.getTabNo() == 0, true); bool = (str != null) && (!DefaultProtocol.isMyUser(str)); } setEnabled(bool); }
}
