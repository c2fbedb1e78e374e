package pexit.board;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import pexit.Main;

/**
 * The "checkermover" tool: the player presses on one of their pieces and releases on the target
 * tile (or clicks the piece, then the tile); the move goes to every member as a CheckerOperation.
 */
public class CheckerMover extends DefaultTool {
  protected transient Point picked;

  public CheckerMover() {
    loadInit();
  }

  public void loadInit() {
    super.loadInit();
    type = "checkermover";
    types = "checkermover";
  }

  public DefaultTool newPart() {
    return new CheckerMover();
  }

  /** The tile of the piece being moved, or null. */
  public Point getPicked() {
    return picked;
  }

  protected DefaultCheckerBoard getGame() {
    return (board instanceof DefaultCheckerBoard) ? (DefaultCheckerBoard) board : null;
  }

  protected Point tileOf(MouseEvent evt) {
    return getGame().getTileAt(fixOffset(evt, ((Part) board).getComponent()));
  }

  public void mousePressed(MouseEvent evt) {
    DefaultCheckerBoard game = getGame();
    // Acts only on the left button, and only on this player's move.
    if (game == null || (evt.getModifiers() & InputEvent.BUTTON1_MASK) == 0 || !game.isMyMove())
      return;
    Point tile = tileOf(evt);
    Checker c = game.findChecker(tile.x, tile.y);
    // With a piece picked, a press on an empty tile moves it, which is the click-then-click way.
    if (picked != null && c == null) {
      move(tile);
      return;
    }
    Object[] me = game.getMemberByName(Main.getMyUser());
    // Only the player's own pieces can be picked; a press on any other piece keeps the earlier
    // pick.
    if (c != null && me != null && c.getSuit() == game.getSuit(me))
      picked = tile;
  }

  public void mouseReleased(MouseEvent evt) {
    if (picked == null || (evt.getModifiers() & InputEvent.BUTTON1_MASK) == 0)
      return;
    Point tile = tileOf(evt);
    // A release on the pressed tile keeps the pick and waits for a click on the target.
    if (!tile.equals(picked))
      move(tile);
  }

  public void mouseDragged(MouseEvent evt) {
  }

  public void mouseMoved(MouseEvent evt) {
  }

  protected void move(Point tile) {
    DefaultCheckerBoard game = getGame();
    Point from = picked;
    // The pick is cleared first, so a refused move drops it too.
    picked = null;
    // A negative tile x is never moved to.
    if (tile.x < 0 || !game.isMyMove())
      return;
    // The piece is named by its from tile, x * NUM_TILES + y; with 8 tiles, tile (2,5) is 21.
    CheckerOperation op = new CheckerOperation((String) board.getZone()[3], 0,
      from.x * DefaultCheckerBoard.NUM_TILES + from.y, DefaultGame.PARAM_MOVE, (byte) tile.x, (byte) tile.y);
    Object[] me = game.getMemberByName(Main.getMyUser());
    if (me == null || !game.isLegalMove(game.getSuit(me), op))
      return;
    board.sendOperation(op, false);
    // the owner moves it on his board and forwards it to all but the mover: the mover's board shows it now
    if (!game.isOwner(Main.getMyUser()))
      game.doMove(me, op);
  }
}
