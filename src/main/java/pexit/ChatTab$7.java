/*
 * Context action that sets the named peer's member level in the event's source zone, passing -1
 * and -1.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$7 extends AnyAction {
  ChatTab$7(String paramString1, String paramString2, int paramInt1, boolean paramBoolean, int paramInt2) { super(paramString1, paramString2, paramInt1, paramBoolean, paramInt2); } 
  public void actionPerformed(ActionEvent paramActionEvent) {
    // Without a resolvable name the action does nothing.
    String str = ChatTab.getName(paramActionEvent, false); if (str == null) return; 
    Main.protocol.setMemberLevel(ChatTab.getSourceZone(paramActionEvent), Main.db.getPeer(str), -1, -1); 
  } 
  public void checkEnabled(Tabable paramTabable, int pos, int id) { 
    // Enablement comes from ChatTab.isMemberLevelEnabled, with false as its last argument, unlike
    // the two sibling level actions.
    setEnabled(ChatTab.isMemberLevelEnabled(paramTabable, pos, id, false)); 
  }
}
