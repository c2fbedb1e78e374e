package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener that opens the value editor for the current record.
 */
class StartWizard$24 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$24(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        StartWizard.showEditDialog(this.this$0, event.getSource(), "Enter Values");
    }
}
