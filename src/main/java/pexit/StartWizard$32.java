package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import pexit.util.MessageBox;

/**
 * Listener that finishes the wizard only once a new chat zone has been created.
 */
class StartWizard$32 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$32(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        // The default zone the chat choice fills in counts as not yet created; creating a zone
        // replaces it.
        if (this.this$0.zoneName.equals("/Chat/Chatrooms/Society/Relationships")) {
            MessageBox.error(this.this$0.owner, "You must create a new chat zone first.");
            return;
        } else {
            this.this$0.gotoEnd();
            // Alone, the zone is not announced.
            if (!this.this$0.isAlone()) {
                StartWizard.announceZone(this.this$0, 1, this.this$0.zoneName);
            }
            return;
        }
    }
}
