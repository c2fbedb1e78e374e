package pexit.board;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 *  ImagePanel implements PartComponent
 *
 */
class ImagePanel extends JPanel implements PartComponent {
  private final MindNodeIcon cutter;
  boolean sendOnUpdate;


  /**
   *  constructor
   *
   * @param  cutter  the icon part shown by this panel
   * @param  sendOnUpdate  true to send operations when the image has loaded
   */
  public ImagePanel(MindNodeIcon cutter, boolean sendOnUpdate) {
    this.cutter = cutter;
    this.sendOnUpdate = sendOnUpdate;
  }


  public Part getPart() {
    return cutter;
  }


  public void setUpdateParameters(boolean b) {
    cutter.updatingParameters = b;
  }


  /**
   * Keeps the part's stored bounds in step with the Swing bounds; the part is updated first.
   */
  public void setBounds(int x, int y, int w, int h) {
    cutter.defaultSetBounds(x, y, w, h);
    super.setBounds(x, y, w, h);
  }


  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    cutter.paintShape(g, 0, 0);
  }


  /**
   * The null check is needed because JPanel's constructor can call setBackground before cutter is
   * assigned.
   */
  public void setBackground(Color c) {
    if (cutter != null)
      cutter.defaultSetBackground(c);
    super.setBackground(c);
  }


  /**
   *  the whole area of the panel counts as part
   *
   * @param x          x coordinate to test
   * @param y          y coordinate to test
   * @return           always true
   */
  public boolean shapeContains(int x, int y) {
    return true;
  }


  /**
   *  repaints once the whole image or a frame has arrived
   *
   * @return         false when no further updates are needed
   */
  public boolean imageUpdate(java.awt.Image img, int infoLW, int x, int y, int w, int h) {
    // Only a complete image or a complete animation frame triggers work; partial loads return true
    // to keep receiving updates.
    if ((infoLW & ALLBITS) != 0 || (infoLW & FRAMEBITS) != 0) {
      // When sendOnUpdate is set, operations for the part are sent once the image is in; it is the
      // toolbar flag passed from newComponent.
      if (sendOnUpdate)
        DefaultPart.sendOperations(cutter, 0);
      if (isVisible())
        paint(getGraphics());
      // Returning false unregisters this observer, so the send and repaint happen once per
      // completed load.
      return false;
    }

    return true;
  }

}// ImagePanel
