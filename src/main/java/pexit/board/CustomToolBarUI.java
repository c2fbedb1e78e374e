package pexit.board;

import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * Tool bar look of the board's bars: they stay docked in the board frame, dragging one to
 * another edge of the frame moves it there, and they are not torn off into windows.
 */
public class CustomToolBarUI extends BasicToolBarUI {
  public void setFloating(boolean b, java.awt.Point p) {
    // Bars are docked only; a drag outside the frame leaves the bar where it was.
    if (b)
      return;
    // Only docking reaches the base class, so no floating window is ever made.
    super.setFloating(b, p);
  }
}
