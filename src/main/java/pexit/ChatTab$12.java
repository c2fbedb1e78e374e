/*
 * Menu action that grows the input font of the last active chat tab by one point, keeping its
 * style, and then refocuses the input.
 */
package pexit;

import java.awt.Font;
import java.awt.event.ActionEvent;

class ChatTab$12 extends AnyAction {
  ChatTab$12(String paramString) { super(paramString); }
   public void actionPerformed(ActionEvent paramActionEvent) {
     ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1);
     Font localFont = ChatTab.getInputFont(localChatTab);
     // The cap is 18: a size of 17 becomes 18, and 18 or more stays unchanged.
     if (localFont.getSize() < 18) {
      ChatTab.setInputFont(localChatTab, localFont.deriveFont(localFont.getStyle(), localFont.getSize() + 1));
     }
     localChatTab.setInputFocus();
   }
}
