/*
 * Listener that returns the wizard to its start card through gotoStart on every press of its
 * button.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$4 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$4(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        this.this$0.gotoStart();
    }
}
