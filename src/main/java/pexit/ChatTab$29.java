/*
 * Button listener that opens the profile panel for the avatar panel's chat tab, passing the tab's
 * zone name and, when available, a user.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ChatTab$29 implements ActionListener {
  private final ChatTab.AvatarPanel panel;
  ChatTab$29(ChatTab.AvatarPanel paramAvatarPanel) {
     panel = paramAvatarPanel;
   }
  public void actionPerformed(ActionEvent paramActionEvent) { String str = null;
    // The user comes from the tab's rec; when rec is null the user stays null and only the zone
    // name is passed.
    if (ChatTab.AvatarPanel.getChatTab(panel).rec != null) str = DefaultDB.toUser(ChatTab.AvatarPanel.getChatTab(panel).rec);
    Profile.showProfilePanel(ChatTab.AvatarPanel.getChatTab(panel).getZoneName(), str);
  }
}
