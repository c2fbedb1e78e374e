/*
 * Shows the card stored in the wizard's nextCard field, which the choice handlers set before
 * redrawing, such as pFileT or pChatT.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$7 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$7(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        this.this$0.gotoCard(this.this$0.nextCard);
    }
}
