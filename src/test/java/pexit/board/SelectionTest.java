/*
 * Checks DefaultBoard.select on two overlapping ovals. A zero-size rectangle acts as a click, a
 * larger one as a rubber band. getCurrent names the one selected part, and each part reports
 * isSelected.
 */
package pexit.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Test;

/**
 * Selecting on the whiteboard: a click takes the topmost shape under it, a rubber band takes the
 * parts inside it, a click on nothing clears the selection.
 */
public class SelectionTest {
  private DefaultBoard board;
  private Oval lower, upper;

  private Oval oval(int x, int y, int w, int h) {
    Oval o = new Oval();
    o.setBoard(board);
    o.init(x, y, w, h, false);
    // Each oval is painted once into a throwaway 200 by 200 image, as a drawn shape would be.
    o.paintShape(new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB).getGraphics(), 0, 0);
    return o;
  }

  @Before
  public void setUp() {
    board = new DefaultBoard(0, 0, 400, 300);
    board.init(0, 0, 400, 300, true);
    board.initPanel(new JPanel());
    lower = oval(10, 10, 100, 100);
    // upper, added second, covers (50,50) to (150,150) and overlaps lower from (50,50) to
    // (110,110).
    upper = oval(50, 50, 100, 100);
  }

  @Test
  public void aClickSelectsTheTopmostShapeUnderIt() {
    // (80,80) lies in both ovals' bounds, and upper wins as the later one added.
    board.select(new Rectangle(80, 80, 0, 0));
    assertSame(upper, board.getCurrent());
    assertEquals(1, board.getSelected().size());
    assertTrue(upper.isSelected());
    assertFalse(lower.isSelected());
  }

  @Test
  public void aRubberBandSelectsThePartsInsideIt() {
    // The band from 0 to 120 encloses lower, which ends at 110, but not upper, which ends at 150.
    board.select(new Rectangle(0, 0, 120, 120));
    assertEquals(1, board.getSelected().size());
    assertSame(lower, board.getCurrent());
    board.select(new Rectangle(0, 0, 200, 200));
    assertEquals(2, board.getSelected().size());
    // With two parts selected, getCurrent gives null.
    assertNull(board.getCurrent());
  }

  @Test
  public void aClickOnNothingClearsTheSelection() {
    board.select(new Rectangle(0, 0, 200, 200));
    // A click at (300,250) lies outside both ovals.
    board.select(new Rectangle(300, 250, 0, 0));
    assertEquals(0, board.getSelected().size());
    assertFalse(lower.isSelected());
    assertFalse(upper.isSelected());
  }
}
