/*
 * Runs the disk scan and ends the file wizard. It scans the chosen directory for the suffix list,
 * using the edit panel's record as the record passed to ScanDisk.scanDisk.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$18 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$18(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        // The suffix is trimmed and lower-cased before scanning, so " .MP3 " is passed as ".mp3".
        String suffix = this.this$0.suffixField.getText().trim().toLowerCase();
        ScanDisk.scanDisk(this.this$0.directoryField.getText(), suffix, 1, this.this$0.editPanel.getRecord(), true, true, 0, null, true);
        this.this$0.gotoEnd();
        // The zone is announced only when the wizard is not alone.
        if (!this.this$0.isAlone()) {
            StartWizard.announceZone(this.this$0, 2, this.this$0.zoneName);
        }
    }
}
