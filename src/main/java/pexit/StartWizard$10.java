/*
 * Handles the wizard's main choice by reading which button of mainGroup is selected. It then
 * either sends an invitation or moves the wizard to the card for that task. The zone field is
 * reset to /Search/File before any branch runs, so the file cards start from the general file
 * zone. The invite branch asks for an address through MessageBox, calls Main.invite and jumps to
 * the end card. Every other branch picks a card name, some of them two names joined by a slash
 * such as pFileT/pFileD, and hands it to gotoCard.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

import pexit.util.MessageBox;

class StartWizard$10 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$10(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        JRadioButton selected = this.this$0.getSelectedButton(this.this$0.mainGroup);
        // With no button selected the click does nothing, and even the zone field keeps its text.
        if (selected == null) {
            return;
        } else {
            this.this$0.zoneField.setText("/Search/File");
            Object unused = null;
            String card;
            if (selected == this.this$0.inviteButton) {
                String address = MessageBox.ask(Main.ui.getBestWindow(event.getSource()), "Send Invitation to Whom?", "Please enter the email address of a person to invite to join Pexit:", "");
                // A null answer ends the handler without inviting anyone or moving the wizard.
                if (address == null) {
                    return;
                } else {
                    Main.invite(address);
                    this.this$0.gotoEnd();
                    return;
                }
            } else {
                if (selected == this.this$0.chatButton) {
                    card = "pChatT";
                } else if (selected == this.this$0.fileButton) {
                    card = "pFileT/pFileD";
                } else if (selected == this.this$0.thingsButton) {
                    card = "pThingsZ/pSelfR";
                } else if (selected == this.this$0.selfButton) {
                    card = "pSelfT/pSelfR";
                } else if (selected == this.this$0.fileFindButton) {
                    card = "pFileT/pFindE";
                } else if (selected == this.this$0.thingsFindButton) {
                    card = "pThingsZ/pFindE";
                } else if (selected == this.this$0.selfFindButton) {
                    card = "pSelfT/pFindE";
                } else if (selected == this.this$0.gameButton) {
                    // The game choice sets the zone itself and pushes it to the main UI before a
                    // card is chosen.
                    this.this$0.zoneName = "/Search/Server/Game Server";
                    Main.ui.setZoneName(this.this$0.zoneName);
                    // When the wizard is not alone, the game type box is filled once from the Game
                    // Type field values of /Server/Game Server. The load is skipped when the box
                    // already has items, so repeated visits add no duplicates. When the wizard is
                    // alone, the pGameS card is shown instead.
                    if (!this.this$0.isAlone()) {
                        if (this.this$0.gameTypeBox.getItemCount() == 0) {
                            String[] gameTypes = Main.db.getField("Game Type", "/Server/Game Server").values;
                            for (int i = 0; i < gameTypes.length; ++i) {
                                this.this$0.gameTypeBox.addItem(gameTypes[i]);
                            }
                        }
                        card = "pGameE";
                    } else {
                        card = "pGameS";
                    }
                } else {
                    // Any other selected button in the group falls through to the generic pOther
                    // card.
                    card = "pOther";
                }
                this.this$0.gotoCard(card);
                return;
            }
        }
    }
}
