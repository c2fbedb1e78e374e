/*
 * Mirrors a choice among the choiceGroup radio buttons into the wizard. It finds the selected
 * button's position in choiceButtons and passes that index to selectIndex, and does nothing when
 * no button is selected.
 */
package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

class StartWizard$2 implements ActionListener {

    private final StartWizard this$0;

    StartWizard$2(StartWizard wizard) {
        this.this$0 = wizard;
    }

    public void actionPerformed(ActionEvent event) {
        JRadioButton selected = this.this$0.getSelectedButton(this.this$0.choiceGroup);
        if (selected != null) {
            StartWizard.selectIndex(this.this$0, StartWizard.indexOf(this.this$0.choiceButtons, selected));
        }
    }
}
