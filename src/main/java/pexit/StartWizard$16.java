/*
 * Commits the zone typed in the zone field: stores it as zoneName, tells the main UI, builds a
 * fresh EditPanel over a new record of that zone, then advances.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$16 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$16(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        Object[] zone;
        this.this$0.zoneName = this.this$0.zoneField.getText();
        Main.ui.setZoneName(this.this$0.zoneName);
        zone = Main.db.getZone(this.this$0.zoneName);
        // editPanel must exist before later steps call getRecord on it, as the scan step does.
        this.this$0.editPanel = new EditPanel(1, zone, Main.db.newRecord(zone), true, true);
        this.this$0.gotoNext();
    }
}
