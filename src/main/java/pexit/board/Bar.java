package pexit.board;

import java.awt.Dimension;

import pexit.BoardPart;
import pexit.Plugin;

/**
 * A tool bar of a board. The loaded bar is a prototype: each board gets its own bar from
 * <tt>newBar()</tt>, when the bar's types share an entry with the board's.
 */
public interface Bar extends Plugin, BoardPart {
  Bar newBar();
  void setBoard(Board board);
  /**
   * Compared with the board's types; one shared entry gives the board this bar.
   */
  String getTypes();
  /** The largest size the bar wants, or null when it does not care. */
  Dimension getMaxSize();
  /** A BorderLayout position such as "South". */
  String getPreferredPosition();
  /** JToolBar.HORIZONTAL or VERTICAL. */
  void setDirection(int direction);
}
