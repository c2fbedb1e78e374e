/*
 * Action that opens an AskFont dialog seeded with the input's font and colors, with sizes limited
 * to 6 through 18. It then applies the chosen font, foreground and background in one call.
 */
package pexit;

import java.awt.event.ActionEvent;

import pexit.util.AskFont;

class ChatTab$9 extends AnyAction {
  ChatTab$9(String paramString) { super(paramString); }
   public void actionPerformed(ActionEvent paramActionEvent) { ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1);
     AskFont localAskFont = new AskFont(Main.ui.getBestFrame(paramActionEvent.getSource()), "Choose a Font", ChatTab.getInputFont(localChatTab), 6, 18, localChatTab.input.getForeground(), localChatTab.input.getBackground());
     
     // All three values are read back from the dialog and passed together to
     // setInputTextAttributes.
     localChatTab.setInputTextAttributes(localAskFont.getSelectedFont(), localAskFont.getSelectedForeground(), localAskFont.getSelectedBackground());
     
     // Focus returns to the input after the dialog closes.
     localChatTab.setInputFocus();
   }
}
