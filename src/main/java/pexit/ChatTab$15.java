/*
 * Menu action that lets the user pick the text color of the last active chat tab's input with a
 * Swing color chooser, then refocuses the input.
 */
package pexit;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class ChatTab$15 extends AnyAction {
  ChatTab$15(String paramString) { super(paramString); }
   public void actionPerformed(ActionEvent paramActionEvent) {
     ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1);
     Color localColor1 = localChatTab.input.getForeground();
     // When the input has no foreground set, the chooser starts at black.
     Color localColor2 = JColorChooser.showDialog(Main.ui.getBestFrame(paramActionEvent.getSource()), "Choose the Font Color", localColor1 == null ? Color.black : localColor1);
     // showDialog returns null on cancel, and then the old color stays.
     if (localColor2 != null) localChatTab.input.setForeground(localColor2);
     localChatTab.setInputFocus();
   }
}
