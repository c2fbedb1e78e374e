/*
 * Context action that blocks or unblocks a named peer. Its label reads Block or Unblock according
 * to the peer's current state.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$4 extends AnyAction
{
  ChatTab$4(String paramString1, String paramString2, int paramInt1, boolean paramBoolean, int paramInt2)
  {
    super(paramString1, paramString2, paramInt1, paramBoolean, paramInt2);
  }

  public void actionPerformed(ActionEvent paramActionEvent)
  {
    String str = ChatTab.getName(paramActionEvent, false);
    if (str == null) return; Object[] arrayOfObject = Main.db.getPeer(str);
    // Flag 15 equal to 1 is the state the label treats as blocked. The call passes the opposite
    // state, so a blocked peer is unblocked and any other peer is blocked.
    Main.protocol.setPeerBlocked(arrayOfObject, DB.getFlag(arrayOfObject, 15) != 1);
  }

  public void checkEnabled(Tabable paramTabable, int pos, int id) {
    boolean bool = false;
    String str = null;
    // Enabled only when pos is above 0, a name is found and that name is not the local user.
    if (pos > 0) { str = ChatTab.getName(paramTabable.getTabNo() == 0, true);
      bool = (str != null) && (!DefaultProtocol.isMyUser(str)); } setEnabled(bool);
    // The label updates whenever a name exists, even if the item was disabled. An unknown peer, or
    // one whose flag is not 1, shows Block.
    if (str == null) return; Object[] arrayOfObject = Main.db.getPeer(str, false, false, false);
    if ((arrayOfObject != null) && (DB.getFlag(arrayOfObject, 15) == 1)) { putValue("Name", "Unblock");
    } else putValue("Name", "Block");
  }
}
