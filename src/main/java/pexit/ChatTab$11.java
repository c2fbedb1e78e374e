/*
 * Menu action that resets the input font of the last active chat tab to 12 points, keeping its
 * style, and then returns focus to the input.
 */
package pexit;

import java.awt.Font;
import java.awt.event.ActionEvent;

class ChatTab$11 extends AnyAction {
  ChatTab$11(String paramString) { super(paramString); }
   public void actionPerformed(ActionEvent paramActionEvent) {
     ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1);
     Font localFont = ChatTab.getInputFont(localChatTab);
     if (localFont.getSize() != 12) {
      ChatTab.setInputFont(localChatTab, localFont.deriveFont(localFont.getStyle(), 12.0F));
     }
     localChatTab.setInputFocus();
   }
}
