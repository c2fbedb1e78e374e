/*
 * Menu action that toggles italic on the last active chat tab's input font, keeping its size, and
 * then refocuses the input.
 */
package pexit;

import java.awt.event.ActionEvent;

class ChatTab$14 extends AnyAction {
  ChatTab$14(String paramString) { super(paramString); }
   public void actionPerformed(ActionEvent paramActionEvent) {
     ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1);
     int i = ChatTab.getInputFont(localChatTab).getStyle();
     // Bit 0x2 is Font.ITALIC. It is set when clear and masked off when set, so BOLD (1) becomes 3
     // and 3 becomes 1.
     ChatTab.setInputFont(localChatTab, ChatTab.getInputFont(localChatTab).deriveFont((i & 0x2) == 0 ? i | 0x2 : i & (0x2 ^ 0xFFFFFFFF), ChatTab.getInputFont(localChatTab).getSize()));
     localChatTab.setInputFocus();
   }
}
