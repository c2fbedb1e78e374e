/*
 * Closes the wizard by resetting it to its start card first and then removing the wizard component
 * from the main UI.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$11 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$11(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        this.this$0.gotoStart();
        Main.ui.remove(this.this$0);
    }
}
