/*
 * Menu action that toggles bold on the last active chat tab's input font, keeping its size, and
 * then refocuses the input.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$13 extends AnyAction {
  ChatTab$13(String paramString) { super(paramString); }
   public void actionPerformed(ActionEvent paramActionEvent) {
     ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1);
     int i = ChatTab.getInputFont(localChatTab).getStyle();
     // Bit 0x1 is Font.BOLD. If it is clear it is set; otherwise 0x1 ^ 0xFFFFFFFF, all bits but
     // the lowest, masks it off. So ITALIC (2) becomes 3, and 3 becomes 2.
     ChatTab.setInputFont(localChatTab, ChatTab.getInputFont(localChatTab).deriveFont((i & 0x1) == 0 ? i | 0x1 : i & (0x1 ^ 0xFFFFFFFF), ChatTab.getInputFont(localChatTab).getSize()));
     
     localChatTab.setInputFocus();
   }
}
