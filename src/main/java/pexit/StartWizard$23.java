/*
 * Handles the personal or work interest choice by mapping the selected interestGroup button to a
 * search zone. It shows that zone, then prepares a profile panel for it before redrawing the
 * current card with pSelfT queued next. For /Search/Personal zones it first looks for the current
 * user's existing library record through Profile.getLibraryRecord, so that profile is edited
 * rather than replaced. Work zones always start from a new record.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

class StartWizard$23 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$23(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        JRadioButton selected = this.this$0.getSelectedButton(this.this$0.interestGroup);
        if (selected == null) {
            return;
        } else {
            int unused = -1;
            // Every branch sets the user column to 7.
            int userColumn;
            if (selected == this.this$0.interestsButton) {
                this.this$0.zoneName = "/Search/Personal/Interests";
                userColumn = 7;
            } else if (selected == this.this$0.friendshipButton) {
                this.this$0.zoneName = "/Search/Personal/Friendship";
                userColumn = 7;
            } else if (selected == this.this$0.romanceButton) {
                this.this$0.zoneName = "/Search/Personal/Romance";
                userColumn = 7;
            } else if (selected == this.this$0.sexButton) {
                this.this$0.zoneName = "/Search/Personal/Sex";
                userColumn = 7;
            } else if (selected == this.this$0.resumeButton) {
                this.this$0.zoneName = "/Search/Work/Resume";
                userColumn = 7;
            } else {
                // A selected button outside the six known ones ends the handler with no zone
                // change.
                if (selected != this.this$0.helpWantedButton) {
                    return;
                }
                this.this$0.zoneName = "/Search/Work/Help Wanted";
                userColumn = 7;
            }
            this.this$0.zoneLabel.setText(this.this$0.zoneName);
            Main.ui.setZoneName(this.this$0.zoneName);
            Object[] zone = Main.db.getZone(this.this$0.zoneName);
            String myUser = Main.getMyUser();
            Object[] record = null;
            if (this.this$0.zoneName.startsWith("/Search/Personal")) {
                record = Profile.getLibraryRecord(this.this$0.zoneName, myUser);
            }
            // With no stored record, a new record of the zone is made and the current user is
            // written into column 7, so a fresh Resume record, for example, carries this user.
            if (record == null) {
                record = Main.db.newRecord(zone);
                record[userColumn] = Main.getMyUser();
            }
            // The panel from Profile.newProfilePanel replaces any earlier editPanel.
            this.this$0.editPanel = Profile.newProfilePanel(1, zone, record, true, true);
            this.this$0.nextCard = "pSelfT";
            this.this$0.gotoCard(this.this$0.currentCard);
            return;
        }
    }
}
