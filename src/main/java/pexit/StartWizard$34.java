/*
 * Ends the wizard and then sets up the current zone using the game type selected in gameTypeBox,
 * the box filled from the Game Type field values.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$34 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$34(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        this.this$0.gotoEnd();
        StartWizard.setupZone(this.this$0, this.this$0.zoneName, (String)this.this$0.gameTypeBox.getSelectedItem());
    }
}
