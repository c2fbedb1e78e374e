/*
 * Commits the classified zone typed by the user. It stores it in zoneName, updates the main UI and
 * the zone label, and redraws the current card with pThingsZ queued as the next card.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$21 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$21(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        this.this$0.zoneName = this.this$0.classifiedZoneField.getText();
        Main.ui.setZoneName(this.this$0.zoneName);
        // A new EditPanel over a blank record of the zone is built only while on pSelfR, so other
        // cards keep the panel they already have.
        if (this.this$0.currentCard.equals("pSelfR")) {
            Object[] zone = Main.db.getZone(this.this$0.zoneName);
            this.this$0.editPanel = new EditPanel(1, zone, Main.db.newRecord(zone), true, true);
        }
        this.this$0.zoneLabel.setText(this.this$0.zoneName);
        this.this$0.nextCard = "pThingsZ";
        this.this$0.gotoCard(this.this$0.currentCard);
    }
}
