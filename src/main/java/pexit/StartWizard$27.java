/*
 * Creates a zone from the chat zone field's text. On success the returned name becomes zoneName,
 * goes to the main UI and replaces the field text, and a null result changes nothing.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$27 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$27(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        String zone = this.this$0.createZone(this.this$0.chatZoneField.getText());
        if (zone == null) {
            return;
        } else {
            this.this$0.zoneName = zone;
            Main.ui.setZoneName(zone);
            this.this$0.chatZoneField.setText(zone);
            return;
        }
    }
}
