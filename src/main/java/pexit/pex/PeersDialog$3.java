/*
 * Cancel-button handler that hides the dialog through hideDialog without setting peerQuery.
 */
package pexit.pex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PeersDialog$3 implements ActionListener {

  private final PeersDialog dialog;

  PeersDialog$3(PeersDialog dialog1) {
    dialog = dialog1;
  }

  public void actionPerformed(ActionEvent event) {
    dialog.hideDialog(null);
  }
}
