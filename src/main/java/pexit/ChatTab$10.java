/*
 * Menu action that shrinks the input font of the last active chat tab by one point, keeping its
 * style, and then returns focus to the input.
 */
package pexit;

import java.awt.Font;
import java.awt.event.ActionEvent;

class ChatTab$10 extends AnyAction {
  ChatTab$10(String paramString) { super(paramString); }
   public void actionPerformed(ActionEvent paramActionEvent) { 
     ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1);
     Font localFont = ChatTab.getInputFont(localChatTab);
     // Sizes of 6 or less are left alone, so 7 becomes 6 but 6 stays 6.
     if (localFont.getSize() > 6) {
      ChatTab.setInputFont(localChatTab, localFont.deriveFont(localFont.getStyle(), localFont.getSize() - 1));
     }
    localChatTab.setInputFocus();
   }
}
