/*
 * Shows the board's two current colors as overlapping squares, and lets the user change either one
 * by clicking it. The rear square holds current parameter 4 and the front square holds parameter
 * 5. paintComponent draws the squares from the board's state, and the mouse handler hit-tests the
 * same squares. Both take their geometry from the panel size cut into sixths, so changing one
 * without the other would make clicks miss the drawn squares. A chosen color is written to the
 * board and also added to the owning PaletteBar.
 */
package pexit.board;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JColorChooser;
import javax.swing.JPanel;

/* Class CurrentColors */

class CurrentColors extends JPanel {

  private final PaletteBar bar;

  public CurrentColors(final PaletteBar bar) {
    super();
    this.bar = bar;
    addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {

        int RATIO = 3;
        int x = e.getX();
        int y = e.getY();
        Dimension dim = getSize();
        int size_w = dim.width;
        int size_h = dim.height;
        // At 78x52, sep_w=13 and sep_h=8. The front square is hit for x 13..52 and y 8..32. The
        // rear square is hit for x 26..65 and y 16..40.
        int sep_w = size_w / (RATIO * 2);
        int sep_h = size_h / (RATIO * 2);
        boolean on_back;

        // The front square is tested first because paintComponent draws it over the rear one. A
        // click in the overlap, x 26..52 and y 16..32 at 78x52, therefore picks the front square.
        if (x >= sep_w && x <= sep_w * (RATIO + 1) && y >= sep_h &&
            y <= sep_h * (RATIO + 1)) {
          on_back = false;
        } else if (x >= sep_w * (RATIO - 1) && x <= sep_w * (RATIO + 2) &&
                 y >= sep_h * (RATIO - 1) && y <= sep_h * (RATIO + 2)) {
          on_back = true;
        } else {
          // Clicks outside both squares open no dialog.
          return;
        }

        Color newColor = JColorChooser.showDialog(
          ( (Part) bar.board).getComponent(),
          "Choose a Color",
          getBackground()
          );

        // A cancelled dialog returns null and leaves both colors unchanged.
        if (newColor == null) {
          return;
        }

        // The rear square maps to parameter 4 and the front square to 5. The color is stored as
        // the current value and is also passed to setSelectedParameter.
        if (on_back) {
          bar.board.setCurrentParameter(4, newColor);
          bar.board.setSelectedParameter(4, newColor, 3);
        } else {
          bar.board.setCurrentParameter(5, newColor);
          bar.board.setSelectedParameter(5, newColor, 3);
        }
        // addToPalette adds a button only when none with this color object exists yet.
        bar.addToPalette(newColor);
      }
    });
  }

  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    int RATIO = 3;
    Dimension dim = getSize();
    g.setColor(getBackground());
    g.fillRect(0, 0, dim.width, dim.height);
    int size_w = dim.width;
    int size_h = dim.height;
    int sep_w = size_w / (RATIO * 2);
    int sep_h = size_h / (RATIO * 2);
    Rectangle clip;
    Color fcolor, bcolor;

    // The clip is saved so the null-color case can clip paintHash to one square and then restore
    // the clip.
    clip = g.getClipRect();
    bcolor = (Color) bar.board.getCurrentParameter(4);
    // A null color is shown by running paintHash clipped to the rear square's rectangle instead of
    // filling it.
    if (bcolor == null) {
      g.setClip(new Rectangle(sep_w * (RATIO - 1), sep_h * (RATIO - 1),
                              sep_w * RATIO, sep_h * RATIO));
      DefaultBoard.paintHash(g, 8);
      g.setClip(clip);
    } else {
      g.setColor(bcolor);
      g.fillRect(sep_w * (RATIO - 1), sep_h * (RATIO - 1), sep_w * RATIO,
                 sep_h * RATIO);
    }
    // Two 3D rectangles, dark gray outside and gray one pixel inside, frame the square.
    g.setColor(Color.darkGray);
    g.draw3DRect(sep_w * (RATIO - 1), sep_h * (RATIO - 1), sep_w * RATIO,
                 sep_h * RATIO, true);
    g.setColor(Color.gray);
    g.draw3DRect(sep_w * (RATIO - 1) + 1, sep_h * (RATIO - 1) + 1,
                 sep_w * RATIO - 2, sep_h * RATIO - 2, true);

    // The front square is painted after the rear one, so it covers the overlap.
    fcolor = (Color) bar.board.getCurrentParameter(5);
    if (fcolor == null) {
      g.setClip(new Rectangle(sep_w, sep_h, sep_w * RATIO, sep_h * RATIO));
      DefaultBoard.paintHash(g, 8);
      g.setClip(clip);
    } else {
      g.setColor(fcolor);
      g.fillRect(sep_w, sep_h, sep_w * RATIO, sep_h * RATIO);
    }
    g.setColor(Color.darkGray);
    g.draw3DRect(sep_w, sep_h, sep_w * RATIO, sep_h * RATIO, true);
    g.setColor(Color.gray);
    g.draw3DRect(sep_w + 1, sep_h + 1, sep_w * RATIO - 2, sep_h * RATIO - 2,
                 true);

  }

  /**
   * This size is the one the hit-test example above is worked for.
   */
  public Dimension getPreferredSize() {
    return new Dimension(78, 52);
  }

}
