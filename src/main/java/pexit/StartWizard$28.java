/*
 * Opens a new main-UI window showing a MyPeerDetails panel built on this wizard with a null
 * argument.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$28 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$28(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        Main.ui.newWindow(this.this$0.new MyPeerDetails(null));
    }
}
