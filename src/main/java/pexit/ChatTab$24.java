/*
 * Action that edits the members of the last active chat tab's zone through a ChangeMembers dialog.
 * A tab without a zone name gets a temporary zone first, with the chat's user added as a member.
 * That zone is kept and attached to the tab only if the dialog reports a change.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$24 extends AnyAction {
  ChatTab$24(String paramString1, String paramString2, int paramInt1, boolean paramBoolean, int paramInt2) { super(paramString1, paramString2, paramInt1, paramBoolean, paramInt2); } 
  public void actionPerformed(ActionEvent paramActionEvent) { 
    ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1); 
    String str = localChatTab.getZoneName(); 
    boolean bool = str == null; 
    if (bool) { 
      Object[] tempZone = Main.db.newTempZone(); 
      DB.setFlag(tempZone, 16, 2); 
      Main.db.addMember((Zone)tempZone[1], localChatTab.getChatViewer().getUser(), 4, 4, true); 

      // Index 3 of the new zone record holds its name, which the lookup below uses.
      str = (String)tempZone[3]; 
    } 
    Object[] arrayOfObject = Main.db.getZone(str); 
    boolean bool1 = new ChangeMembers(paramActionEvent.getSource(), (Zone)arrayOfObject[1], str, DB.getFlag(arrayOfObject, 9)).isChanged(); 
    // For a temporary zone, no change means its members are fetched and its record deleted. A
    // change switches the tab to the zone and clears the viewer's single user.
    if (bool) if (!bool1) {
        Main.db.getMembers(str, 0, true);
        Main.db.deleteRecord(6, arrayOfObject);
      } else { 
        localChatTab.setZoneName(str); localChatTab.getChatViewer().setUser(null); 
      }
  }
}
