/*
 * Guards the suffix step. If the suffix field is empty after trimming, an error asks for a suffix,
 * or .* for all files, and the wizard stays put; otherwise gotoNext advances it.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import pexit.util.MessageBox;

class StartWizard$15 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$15(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        if (this.this$0.suffixField.getText().trim().length() == 0) {
            MessageBox.error(this.this$0.owner, "You must enter a file suffix to search for.\nUse .* to match all files.");
            return;
        } else {
            this.this$0.gotoNext();
            return;
        }
    }
}
