package pexit.board;

import java.awt.Point;

/**
 * A checkers move: the piece on tile <tt>part</tt> (x * NUM_TILES + y) goes to tile (x, y).
 */
public class CheckerOperation extends Operation {
  public byte x;
  public byte y;

  public CheckerOperation() {
  }

  public CheckerOperation(String zone, int op, int part, int param, byte x, byte y) {
    super(zone, op, part, param);
    this.x = x;
    this.y = y;
  }

  public int length() {
    // Two bytes more than the base operation, for x and y.
    return super.length() + 2;
  }

  public Object getArgument() {
    return new Point(x, y);
  }
}
