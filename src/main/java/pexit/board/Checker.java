package pexit.board;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

import javax.swing.JComponent;

/**
 * A piece of the checkers board. <tt>start</tt> holds its tile. Pieces are laid out by every
 * member's board alike when a game starts, so they are never stored or sent.
 */
public class Checker extends DefaultTool {
  public int suit;
  public boolean king;

  public Checker() {
    loadInit();
  }

  public void loadInit() {
    super.loadInit();
    type = "checker";
    types = "checker";
  }

  public DefaultTool newPart() {
    return new Checker();
  }

  /** A new piece on this tool's board. */
  public Part newPart(int x, int y, int w, int h) {
    // The piece gets its own component and is added with onManager false, so it is never stored in
    // table 11.
    Checker c = new Checker();
    c.board = board;
    c.component = c.new CheckerComponent();
    board.add(c, false);
    return c;
  }

  /** The pieces are not a tool the user picks. */
  public void initialize(Board b) {
    // Skips the default initialisation and only keeps the board.
    board = b;
  }

  /**
   * Pieces are never selected, so the call is ignored.
   */
  public void setSelected(boolean selected) {
  }

  public boolean isSelected() {
    return false;
  }

  public void moveTo(int tileX, int tileY) {
    start = new Point(tileX, tileY);
    // The whole panel is repainted, since the piece's component covers it.
    if (component != null && component.getParent() != null)
      component.getParent().repaint();
  }

  public void setSuit(int suit) {
    this.suit = suit;
  }

  public int getSuit() {
    return suit;
  }

  public void setKing(boolean king) {
    this.king = king;
  }

  public boolean isKing() {
    return king;
  }

  /**
   * Covers the whole board panel and draws the piece on its tile; it takes no mouse events, so
   * they reach the board panel and its mover.
   */
  protected class CheckerComponent extends JComponent {
    public void setBounds(int x, int y, int w, int h) {
      if (getParent() != null)
        super.setBounds(0, 0, getParent().getWidth(), getParent().getHeight());
      else
        super.setBounds(x, y, w, h);
    }

    public boolean contains(int x, int y) {
      // It never contains a point, so mouse events pass through to the board panel.
      return false;
    }

    public void addNotify() {
      super.addNotify();
      // Stretches to the parent as soon as it is added.
      setBounds(0, 0, 0, 0);
    }

    protected void paintComponent(Graphics g) {
      // Fits itself again after the parent was resized.
      if (getParent() != null && getWidth() != getParent().getWidth())
        setBounds(0, 0, 0, 0);
      int b = DefaultCheckerBoard.BORDER_THICKNESS;
      // The tile size comes from the inner width: width 420 with a border of 10 and 8 tiles gives
      // (420 - 20) / 8 = 50.
      int size = (getWidth() - 2 * b) / DefaultCheckerBoard.NUM_TILES;
      // A panel no wider than its borders draws nothing.
      if (size <= 0)
        return;
      // A 2-pixel margin inside the tile, so the piece is the tile size less 4.
      int px = start.x * size + b + 2;
      int py = start.y * size + b + 2;
      int s = size - 4;
      Image img = (suit == DefaultCheckerBoard.CHECKER_DARK) ? DefaultCheckerBoard.checkerDark : DefaultCheckerBoard.checkerLight;
      // A king draws two pieces: first one shifted up and left by s/8, then the piece on its tile
      // over it.
      for (int i = king ? 1 : 0; i >= 0; i--) {
        int off = i * s / 8;
        // Without the image, a disc in the suit's colour with a black outline is drawn.
        if (img != null) {
          g.drawImage(img, px - off, py - off, s, s, this);
        } else {
          g.setColor(suit == DefaultCheckerBoard.CHECKER_DARK ? Color.darkGray : Color.white);
          g.fillOval(px - off, py - off, s, s);
          g.setColor(Color.black);
          g.drawOval(px - off, py - off, s, s);
        }
      }
    }
  }
}
