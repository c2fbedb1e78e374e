/*
 * Menu action that lets the user pick the background color of the last active chat tab's input
 * with a Swing color chooser, then refocuses the input.
 */
package pexit;

import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.JColorChooser;

class ChatTab$16 extends AnyAction {
  ChatTab$16(String paramString) { super(paramString); }
   public void actionPerformed(ActionEvent paramActionEvent) {
     ChatTab localChatTab = (ChatTab)Main.ui.getLastActiveTab(1);
     Color localColor1 = localChatTab.input.getBackground();
     // When the input has no background set, the chooser starts at white.
     Color localColor2 = JColorChooser.showDialog(Main.ui.getBestFrame(paramActionEvent.getSource()), "Choose the Background Color", localColor1 == null ? Color.white : localColor1);
     // A cancelled chooser returns null, which leaves the background unchanged.
     if (localColor2 != null) localChatTab.input.setBackground(localColor2);
     localChatTab.setInputFocus();
   }
}
