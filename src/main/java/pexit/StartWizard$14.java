/*
 * Guards the step after directory entry. A blank or whitespace-only directory field shows an error
 * on the wizard's owner and leaves the wizard where it is, and any other text advances it through
 * gotoNext.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import pexit.util.MessageBox;

class StartWizard$14 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$14(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        if (this.this$0.directoryField.getText().trim().length() == 0) {
            MessageBox.error(this.this$0.owner, "You must enter the name of a directory to scan.");
            return;
        } else {
            this.this$0.gotoNext();
            return;
        }
    }
}
