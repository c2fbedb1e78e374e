package pexit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Moves the wizard to its end when an action occurs.
 */
class StartWizardEndAction implements ActionListener {

  /**
   * Keeps the wizard given here; each action event sends that same wizard to its end.
   */
  StartWizardEndAction(StartWizard wizard) {
    this.wizard = wizard;
  }

  public void actionPerformed(ActionEvent e) {
    wizard.gotoEnd();
  }

  private final StartWizard wizard;
}
