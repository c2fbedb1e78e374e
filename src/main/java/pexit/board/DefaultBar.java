/*
 * A tool bar that serves as the default Bar. Its lifecycle methods do nothing, it has no maximum
 * size, it prefers the north edge, and its empty type string matches no board.
 */
package pexit.board;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JToolBar;

import pexit.DefaultPlugin;
import pexit.Plugin;

/**
 * Base of the board's bars: a tool bar that knows its board.
 */
public class DefaultBar extends JToolBar implements Bar {
  protected Board board;

  public DefaultBar() {
  }

  public Bar newBar() {
    // DefaultBoard.initBars calls this on the loaded prototype, so each board gets its own bar
    // instead of sharing one.
    return new DefaultBar();
  }

  public void setBoard(Board board) {
    this.board = board;
  }

  public Board getBoard() {
    return board;
  }

  public String getTypes() {
    return "";
  }

  public Dimension getMaxSize() {
    return null;
  }

  public String getPreferredPosition() {
    return BorderLayout.NORTH;
  }

  public void setDirection(int direction) {
    // The board passes JToolBar.HORIZONTAL or VERTICAL here, chosen from the edge the bar is
    // placed on.
    setOrientation(direction);
  }

  public boolean load() {
    return true;
  }

  public void loaded() {
  }

  public void save() {
  }

  public void shutdown() {
  }

  public String getTitle() {
    return "PexBoard bar";
  }

  public int getVersion() {
    return 0x02000000;
  }

  public void call(String method, Object param) {
  }

  public Component getAbout() {
    return DefaultPlugin.getAbout(this);
  }

  public boolean stack(Plugin plugin) {
    return false;
  }

  public String toString() {
    return DefaultPlugin.toString(this);
  }
}
