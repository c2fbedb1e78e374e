/*
 * Context action that sets the named peer's member level in the event's source zone, passing 0 and
 * -2.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$5 extends AnyAction {
  ChatTab$5(String paramString1, String paramString2, int paramInt1, boolean paramBoolean, int paramInt2) { super(paramString1, paramString2, paramInt1, paramBoolean, paramInt2); } 
  public void actionPerformed(ActionEvent paramActionEvent) {
    // Without a resolvable name the action does nothing.
    String str = ChatTab.getName(paramActionEvent, false); if (str == null) return; 
    Main.protocol.setMemberLevel(ChatTab.getSourceZone(paramActionEvent), Main.db.getPeer(str), 0, -2); 
  } 
  public void checkEnabled(Tabable paramTabable, int pos, int id) { 
    // Enablement comes from ChatTab.isMemberLevelEnabled, with true as its last argument.
    setEnabled(ChatTab.isMemberLevelEnabled(paramTabable, pos, id, true)); 
  }
}
