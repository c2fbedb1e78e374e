/*
 * Paints a filled black triangle once, at construction, into a premultiplied ARGB image whose
 * other pixels stay transparent. The direction argument picks the side the point faces.
 */
package pexit.board;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A small arrow glyph, the cue for dragging a node left (out) or right (in).
 */
public class CArrowImage extends BufferedImage {
  public static final int ARROW_UP = 0, ARROW_DOWN = 1, ARROW_LEFT = 2, ARROW_RIGHT = 3;

  public CArrowImage(int w, int h, int direction) {
    super(w, h, TYPE_INT_ARGB_PRE);
    Graphics2D g = createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(Color.black);
    int[] xs, ys;
    // Any value not matched by the first three cases, ARROW_RIGHT included, falls to the default
    // and points right.
    switch (direction) {
      // For a 9 by 9 image, the apex is at (4, 0) and the base runs along row 8.
      case ARROW_UP:    xs = new int[] { 0, w / 2, w - 1 }; ys = new int[] { h - 1, 0, h - 1 }; break;
      case ARROW_DOWN:  xs = new int[] { 0, w / 2, w - 1 }; ys = new int[] { 0, h - 1, 0 }; break;
      case ARROW_LEFT:  xs = new int[] { w - 1, 0, w - 1 }; ys = new int[] { 0, h / 2, h - 1 }; break;
      default:          xs = new int[] { 0, w - 1, 0 }; ys = new int[] { 0, h / 2, h - 1 }; break;
    }
    g.fillPolygon(xs, ys, 3);
    // Frees the graphics context; the painted pixels stay in the image.
    g.dispose();
  }
}
