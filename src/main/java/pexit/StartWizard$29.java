/*
 * Finishes the friends chat step. While the wizard's peer is null it refuses to end and reports an
 * error on the owner. Otherwise it ends the wizard and, when not alone, opens a chat window with
 * the peer looked up in the database.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import pexit.util.MessageBox;

class StartWizard$29 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$29(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        if (this.this$0.peer == null) {
            MessageBox.error(this.this$0.owner, "You must add a peer as a friend first.");
            return;
        } else {
            this.this$0.gotoEnd();
            if (!this.this$0.isAlone()) {
                Main.ui.newChatWindow(null, Main.db.getPeer(this.this$0.peer));
            }
            return;
        }
    }
}
