/*
 * Listener that moves the wizard back one step by calling gotoPrevious each time its button is
 * pressed.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$6 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$6(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        this.this$0.gotoPrevious();
    }
}
