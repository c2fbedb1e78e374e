/*
 * Window listener that sends the dialog's closing and closed events to hideDialog and onClosed,
 * and ignores events whose source is another window.
 */
package pexit.pex;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class PeersDialog$SymWindow extends WindowAdapter {

  private final PeersDialog dialog;

  PeersDialog$SymWindow(PeersDialog dialog1) {
    dialog = dialog1;
  }

  public void windowClosing(WindowEvent event) {
    Object object = event.getSource();
    if (object == dialog) {
      dialog.hideDialog(event);
    }
  }

  public void windowClosed(WindowEvent event) {
    Object object = event.getSource();
    if (object == dialog) {
      dialog.onClosed(event);
    }
  }
}
