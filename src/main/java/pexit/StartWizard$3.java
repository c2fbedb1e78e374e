/*
 * Listener that calls the wizard's doCancel each time its button is pressed, leaving all cancel
 * handling to that method.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$3 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$3(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        this.this$0.doCancel();
    }
}
