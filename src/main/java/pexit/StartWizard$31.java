/*
 * Opens a chat with the protocol currently selected in subprotocolBox by passing its name to
 * openChat; unlike the selection handler, it makes no configuration check.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartWizard$31 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$31(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        Object item = this.this$0.subprotocolBox.getSelectedItem();
        StartWizard.openChat(this.this$0, (String)item);
    }
}
