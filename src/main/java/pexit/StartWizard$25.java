/*
 * Saves the record edited in the wizard's panel through addUniqueRecord, then ends the wizard. The
 * zone is announced only when the wizard is not alone.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$25 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$25(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        Main.db.addUniqueRecord(1, this.this$0.editPanel.getRecord(), false);
        this.this$0.gotoEnd();
        if (!this.this$0.isAlone()) {
            StartWizard.announceZone(this.this$0, 2, this.this$0.zoneName);
        }
    }
}
