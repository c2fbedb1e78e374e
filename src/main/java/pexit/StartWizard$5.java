/*
 * Listener that advances the wizard one step with gotoNext, without checking the current card's
 * input first.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$5 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$5(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        this.this$0.gotoNext();
    }
}
