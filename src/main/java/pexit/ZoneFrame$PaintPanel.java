/*
 * Panel used as the frame's main painted area. Its title and actions come from the owning
 * ZoneFrame, and Main.painter draws over the standard Swing painting. Every reshape reports the
 * new size to Main.ui.tabResized together with the frame's visible tab.
 */
package pexit;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

class ZoneFrame$PaintPanel extends JPanel implements Paintable {
  private final ZoneFrame frame;

  public ZoneFrame$PaintPanel(ZoneFrame frame, LayoutManager lm) {
    super(lm);
    this.frame = frame;
  }
  public String getTitle() {
    return frame.getTitle();
  }
  public Action[] getActions() {
    return frame.getActions();
  }
  public void paintComponent(Graphics g) {
    super.paintComponent(g);
    Main.painter.paintComponent(this, g);
  }
  public void close() {
  }
  @Override
  public Dimension getMinimumSize() {
    return new Dimension(200, 60);
  }
  @Override
  public void reshape(int x, int y, int w, int h) {
    super.reshape(x, y, w, h);
    Main.ui.tabResized(frame, frame.splitPane.getDividerSize(),
      frame.paintPanel, (Container) frame.getTopComponent(), true);
  }
}
