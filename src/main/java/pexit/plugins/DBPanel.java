/*
 * Shows the Animator's offscreen buffers: it allocates them at its own size and paints the one the
 * Animator finished most recently.
 */
package pexit.plugins;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

class DBPanel extends JPanel {
  DBPanel(Animator animator) {
    super();
    this.animator = animator;
  }
  
  /**
   * Each resize to a positive size replaces both buffer images with new ones of that size; a zero
   * or negative size keeps the old images.
   */
  public void setBounds(int x, int y, int width, int height) {
    super.setBounds(x, y, width, height);
    if (width > 0 && height > 0) {
      for (int i = 0; i < animator.buffers.length; i++) {
        animator.buffers[i].buf = createImage(width, height);
      }
    }
  }
  
  public void paint(Graphics g) {
    Dimension size = getSize();
    Color bgColor = getBackground();
    // The fixed % 2 matches Animator's two buffers; after Animator flips currentBuffer, this index
    // is the buffer just drawn.
    synchronized (animator.buffers[(animator.currentBuffer + 1) % 2].buf) {
      try {
        g.drawImage(animator.buffers[(animator.currentBuffer + 1) % 2].buf, 0, 0, size.width, size.height, bgColor, this);
      } catch (Exception e) {}
    }
  }

  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
    if((infoflags & ABORT) != 0) {
      return false;
    }
    if((infoflags & ALLBITS) != 0) {
      if (isVisible()) {
        paint(getGraphics());
      }
      return false;
    }
    return true;
  }

  private final Animator animator;
};
