/*
 * Handles the chat type choice among friends chat, chatroom or another protocol. Each branch picks
 * the card to show, and every path queues pChatT as the next card. The friends and chatroom
 * branches fill their help areas from StartWizard properties wrapped at 90 columns. When the
 * wizard is not alone, those branches also append a blank line and the chate text.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

class StartWizard$26 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$26(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        JRadioButton selected = this.this$0.getSelectedButton(this.this$0.chatGroup);
        if (selected == null) {
            return;
        } else {
            String card;
            if (selected == this.this$0.friendsButton) {
                this.this$0.zoneName = "/Chat/Friends";
                StartWizard.wordWrap(Main.getProperty("StartWizard.chat0"), 90, this.this$0.chatHelp, false);
                if (!this.this$0.isAlone()) {
                    StartWizard.wordWrap("", 90, this.this$0.chatHelp, true);
                    StartWizard.wordWrap(Main.getProperty("StartWizard.chate"), 90, this.this$0.chatHelp, true);
                }
                card = "pChat0";
            } else if (selected == this.this$0.chatroomButton) {
                // The chatroom branch calls Main.getMyself(3) before setting the default zone
                // /Chat/Chatrooms/Society/Relationships, which is also copied into the chat zone
                // field.
                Main.getMyself(3);
                this.this$0.zoneName = "/Chat/Chatrooms/Society/Relationships";
                this.this$0.chatZoneField.setText(this.this$0.zoneName);
                StartWizard.wordWrap(Main.getProperty("StartWizard.chat1"), 90, this.this$0.chatroomHelp, false);
                if (!this.this$0.isAlone()) {
                    StartWizard.wordWrap("", 90, this.this$0.chatroomHelp, true);
                    StartWizard.wordWrap(Main.getProperty("StartWizard.chate"), 90, this.this$0.chatroomHelp, true);
                }
                card = "pChat1";
            } else {
                // Any other button goes to pChatO/pChatT and leaves zoneName as it was.
                card = "pChatO/pChatT";
            }
            this.this$0.nextCard = "pChatT";
            this.this$0.gotoCard(card);
            return;
        }
    }
}
