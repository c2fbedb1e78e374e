/*
 * Context action that opens the nickname change for a named peer.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$23 extends AnyAction {
  ChatTab$23(String paramString1, String paramString2, int paramInt1, boolean paramBoolean, int paramInt2) { super(paramString1, paramString2, paramInt1, paramBoolean, paramInt2); } 
  public void actionPerformed(ActionEvent paramActionEvent) { 
    String str = ChatTab.getName(paramActionEvent, false); if (str == null) return; 
    // If getPeer, called with three false flags, finds no record, nothing happens.
    Object[] arrayOfObject = Main.db.getPeer(str, false, false, false); if (arrayOfObject != null) Main.ui.changeNick(arrayOfObject); 
  } 
  public void checkEnabled(Tabable paramTabable, int pos, int id) { 
    // Enabled only at pos 1 and when bit 0x20 of id is set.
    setEnabled(pos == 1 && (id & 0x20) != 0); 
  }
}
