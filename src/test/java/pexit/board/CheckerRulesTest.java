/*
 * Checks DefaultCheckerBoard's move rules by placing pieces with addChecker and asking isLegalMove
 * or isAnyLegalMoves about them. Each test gets a fresh board whose panel, Checker and game state
 * setUp assigns directly. legal() packs a move into the CheckerOperation the board judges.
 */
package pexit.board;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

/**
 * The checkers rules of DefaultCheckerBoard: men go forward only, kings both ways, a jump over
 * an opposing piece is a move, and a side that can jump must jump.
 */
public class CheckerRulesTest {
  private DefaultCheckerBoard game;

  @Before
  public void setUp() {
    game = new DefaultCheckerBoard();
    game.board = new JPanel();
    game.checker = new Checker();
    game.checker.setBoard(game);
    // The game must be in progress, since the last test shows a move is refused otherwise.
    game.gamestate = DefaultGame.GAME_INPROGRESS;
  }

  private boolean legal(int suit, int fx, int fy, int tx, int ty) {
    // The source square travels as one number, fx * NUM_TILES + fy, so (3,3) becomes 3 * NUM_TILES
    // + 3; the destination goes as two bytes.
    return game.isLegalMove(suit, new CheckerOperation("z", 0, fx * DefaultCheckerBoard.NUM_TILES + fy,
      DefaultGame.PARAM_MOVE, (byte) tx, (byte) ty));
  }

  @Test
  public void menMoveForwardOnlyAndKingsBothWays() {
    game.addChecker(3, 3, DefaultCheckerBoard.CHECKER_DARK);
    // A dark man at (3,3) may step diagonally to (2,4), so dark men move toward higher y.
    assertTrue(legal(DefaultCheckerBoard.CHECKER_DARK, 3, 3, 2, 4));
    assertFalse(legal(DefaultCheckerBoard.CHECKER_DARK, 3, 3, 2, 2));
    assertFalse(legal(DefaultCheckerBoard.CHECKER_DARK, 3, 3, 3, 4));
    // Once kinged, the same piece may also step back to (2,2).
    game.findChecker(3, 3).setKing(true);
    assertTrue(legal(DefaultCheckerBoard.CHECKER_DARK, 3, 3, 2, 2));
  }

  @Test
  public void aSideThatCanJumpMustJump() {
    game.addChecker(1, 2, DefaultCheckerBoard.CHECKER_DARK);
    game.addChecker(2, 3, DefaultCheckerBoard.CHECKER_LIGHT);
    // The plain step to (0,3) is refused because the jump over (2,3) to (3,4) is open.
    assertFalse(legal(DefaultCheckerBoard.CHECKER_DARK, 1, 2, 0, 3));
    assertTrue(legal(DefaultCheckerBoard.CHECKER_DARK, 1, 2, 3, 4));
    // the light piece, to move, may only take the dark one
    assertFalse(legal(DefaultCheckerBoard.CHECKER_LIGHT, 2, 3, 3, 2));
    // Light men move toward lower y, and the one open jump, to (0,1) over the dark piece at (1,2),
    // is the only move allowed.
    assertFalse(legal(DefaultCheckerBoard.CHECKER_LIGHT, 2, 3, 1, 2));
    assertTrue(legal(DefaultCheckerBoard.CHECKER_LIGHT, 2, 3, 0, 1));
  }

  @Test
  public void aBlockedSideHasNoLegalMoves() {
    // Light at (0,7) can only step to (1,6), which dark holds, and the jump landing at (2,5) is
    // held too.
    game.addChecker(0, 7, DefaultCheckerBoard.CHECKER_LIGHT);
    game.addChecker(1, 6, DefaultCheckerBoard.CHECKER_DARK);
    game.addChecker(2, 5, DefaultCheckerBoard.CHECKER_DARK);
    assertFalse(game.isAnyLegalMoves(DefaultCheckerBoard.CHECKER_LIGHT));
    assertTrue(game.isAnyLegalMoves(DefaultCheckerBoard.CHECKER_DARK));
  }

  @Test
  public void noMoveOutsideAGame() {
    game.gamestate = DefaultGame.GAME_NOTINPROGRESS;
    game.addChecker(3, 3, DefaultCheckerBoard.CHECKER_DARK);
    assertFalse(legal(DefaultCheckerBoard.CHECKER_DARK, 3, 3, 2, 4));
  }
}
