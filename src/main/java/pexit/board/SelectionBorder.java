package pexit.board;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Border of a part's component. It always keeps an inset free around the part, so the
 * component does not move when it is selected; when selected it paints the eight resize
 * handles in that inset. A colour given to the constructor also draws a frame (the selector's
 * rubber band).
 */
public class SelectionBorder extends AbstractBorder {
  /** Width of the handle zone around every part. */
  protected static final int INSET = 3;

  protected int thickness;
  protected Color color;
  protected boolean selected;

  public SelectionBorder() {
    this(0, null);
  }

  public SelectionBorder(int thickness, Color color) {
    this.thickness = thickness;
    this.color = color;
  }

  /** The handle inset that parts leave around their shape. */
  public static int getInset() {
    return INSET;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  public boolean isSelected() {
    return selected;
  }

  /**
   * The inset is the same whether or not the part is selected, so selecting never changes the
   * layout.
   */
  public Insets getBorderInsets(Component c) {
    return new Insets(INSET, INSET, INSET, INSET);
  }

  public Insets getBorderInsets(Component c, Insets insets) {
    insets.left = insets.top = insets.right = insets.bottom = INSET;
    return insets;
  }

  public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
    if (color != null && thickness > 0) {
      // Each pass draws one pixel further in, so thickness 2 gives two nested one-pixel frames.
      g.setColor(color);
      for (int i = 0; i < thickness; i++)
        g.drawRect(x + i, y + i, w - 2 * i - 1, h - 2 * i - 1);
    }
    if (!selected)
      return;
    g.setColor(Color.black);
    // Handle columns are at the left edge, the middle and the right edge; for x 0 and w 20 they
    // are 0, 8 and 17.
    int[] xs = { x, x + (w - INSET) / 2, x + w - INSET };
    int[] ys = { y, y + (h - INSET) / 2, y + h - INSET };
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        // The centre cell is skipped, which leaves eight handles.
        if (i == 1 && j == 1)
          continue;
        g.fillRect(xs[i], ys[j], INSET, INSET);
      }
    }
  }
}
