/*
 * Handles the file type choice. It refreshes the file help text, maps the selected fileTypeGroup
 * button to a search zone and a default suffix list, and redraws the current card with pFileT
 * queued as the next card. The help area gets the StartWizard.file3 property wrapped at 90
 * columns. A blank line and the file3e text follow only when the wizard is alone.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

class StartWizard$13 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$13(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        StartWizard.wordWrap(Main.getProperty("StartWizard.file3"), 90, this.this$0.fileHelp, false);
        if (this.this$0.isAlone()) {
            StartWizard.wordWrap("", 90, this.this$0.fileHelp, true);
            StartWizard.wordWrap(Main.getProperty("StartWizard.file3e"), 90, this.this$0.fileHelp, true);
        }
        JRadioButton selected = this.this$0.getSelectedButton(this.this$0.fileTypeGroup);
        // With no selection the help text is still updated, but the zone and suffix stay
        // untouched.
        if (selected == null) {
            return;
        } else {
            if (selected == this.this$0.audioButton) {
                this.this$0.zoneName = "/Search/File/Audio";
                this.this$0.suffixField.setText(".mp3");
            } else if (selected == this.this$0.videoButton) {
                this.this$0.zoneName = "/Search/File/Video";
                this.this$0.suffixField.setText(".avi");
            } else if (selected == this.this$0.imageButton) {
                this.this$0.zoneName = "/Search/File/Image";
                this.this$0.suffixField.setText(".gif,.jpg,.jpeg");
            } else if (selected == this.this$0.textButton) {
                this.this$0.zoneName = "/Search/File/Text";
                this.this$0.suffixField.setText(".txt,.doc");
            } else {
                this.this$0.zoneName = "/Search/File";
                this.this$0.suffixField.setText(".*");
            }
            this.this$0.zoneField.setText(this.this$0.zoneName);
            // The zone reaches the main UI only when the wizard is not alone, while the zone field
            // is set in either case.
            if (!this.this$0.isAlone()) {
                Main.ui.setZoneName(this.this$0.zoneName);
            }
            // nextCard is the card the listener calling gotoCard(nextCard) will move to, while the
            // current card is redrawn in place.
            this.this$0.nextCard = "pFileT";
            this.this$0.gotoCard(this.this$0.currentCard);
            return;
        }
    }
}
