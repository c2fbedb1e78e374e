/*
 * Opens the zone chooser starting from the classified zone field's text, with /Search/Classified
 * as the base zone. The chosen zone is copied back into that field unless the chooser returns
 * null.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$22 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$22(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        String zone = this.this$0.chooseZone(this.this$0.classifiedZoneField.getText(), "/Search/Classified");
        if (zone == null) {
            return;
        } else {
            this.this$0.classifiedZoneField.setText(zone);
            return;
        }
    }
}
