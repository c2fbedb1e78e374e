/*
 * Background thread that waits 500 ms, then every 150 ms rolls its owner's field and records it in
 * lastPiece, until halted.
 */
package pexit.util;

// Repeats a roll while a roller button is held down
public class AskDateButtonTimer extends Thread {
  int time;
  int piece;
  boolean up;
  boolean halted;
  private final AskDate owner;

  public AskDateButtonTimer(AskDate owner, int piece, boolean up) {
    this.owner=owner;
    time = 500;
    this.piece = piece;
    this.up = up;
    start();
  }

  public void halt() {
    synchronized (this) {
      halted = true;
      try {
        stop();
      } catch (Exception e) {
      }
      try {
        interrupt();
      } catch (Exception e) {
      }
    }
  }

  public void run() {
    while (true) {
      try {
        if (halted) break;
        Thread.sleep(time);
        // Holding the lock during a roll makes halt wait until that roll finishes.
        synchronized (this) {
          owner.lastPiece = piece;
          owner.roll(piece, up);
        }
        time = 150;
      } catch (InterruptedException e) {
      } catch (Exception e) {
        break;
      }
    }
  }
}
