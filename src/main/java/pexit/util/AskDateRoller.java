/*
 * Mouse listener for one arrow button: a press starts a repeat timer, a release stops it and rolls
 * once only if the timer never rolled, and leaving the button stops it.
 */
package pexit.util;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;

// Handles the up/down/left/right buttons for AskDate
class AskDateRoller implements MouseListener {
  int piece;
  boolean up;
  private final AskDate owner;

  public AskDateRoller(AskDate owner, int part, boolean up) {
    this.owner = owner;
    this.piece = part;
    this.up = up;
  }

  public void mouseClicked(MouseEvent e) { }

  public void mousePressed(MouseEvent e) {
    owner.haltTimer();
    owner.lastPiece = -1;
    // For time buttons the real field is chosen from the caret position.
    owner.buttonTimer = new AskDateButtonTimer(owner, (piece == Calendar.HOUR_OF_DAY)?owner.timePiece():piece, up);
  }

  public void mouseReleased(MouseEvent e) {
    owner.haltTimer();
    int p = (piece == Calendar.HOUR_OF_DAY)?owner.timePiece():piece;
    if (owner.lastPiece != p) {
      owner.roll(p, up);
    }
  }

  public void mouseEntered(MouseEvent e) { }
  public void mouseExited(MouseEvent e)  {
    owner.haltTimer();
  }
}
