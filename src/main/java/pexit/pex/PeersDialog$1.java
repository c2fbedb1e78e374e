/*
 * Key filter for the maximum-number field that throws away every typed character except digits and
 * control keys.
 */
package pexit.pex;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PeersDialog$1 extends KeyAdapter {

  private final PeersDialog dialog;

  PeersDialog$1(PeersDialog dialog1) {
    dialog = dialog1;
  }

  public void keyTyped(KeyEvent evt) {
    if (!Character.isDigit(evt.getKeyChar()) &&
	!Character.isISOControl(evt.getKeyChar())) {
      evt.consume();
    }
  }
}
