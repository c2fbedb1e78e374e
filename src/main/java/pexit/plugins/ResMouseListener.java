/*
 * On each press decides whether the mini window closes, starts resizing or starts moving; release
 * clears both modes. Shared by mainPanel and all its descendants, so press points are shifted into
 * mainPanel coordinates.
 */
package pexit.plugins;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// ----------------------------------------------------------------------------

class ResMouseListener extends MouseAdapter
{
  private final MiniWindow window;
  
  ResMouseListener(MiniWindow window) {
    this.window = window;
  }

  public synchronized void mousePressed( MouseEvent me) {
    int dX = 0, dY = 0;
    Component comp = (Component)me.getSource();
    if (!comp.equals( window.mainPanel) && !comp.equals( MiniWindow.frameOf(window))) {
      Rectangle r = comp.getBounds();
      dX = r.x;
      dY = r.y;
    }

    // A press within 500 ms of the last closes the window; else an edge cursor starts a resize,
    // the close box closes, and anything else starts a move.
    if (me.getWhen() - 500 < window.lastClickTime) {
      // Handle doubleclick >> close miniWindow
      window.saveAndHide();
    } else if (window.getCursor().getType() != Cursor.DEFAULT_CURSOR) {
      window.dragX = me.getX() + dX;
      window.dragY = me.getY() + dY;
      window.resizing = true;
    } else if (comp.equals( window.closeBox)) {
      window.saveAndHide();
    } else {
      window.dragX = me.getX() + dX;
      window.dragY = me.getY() + dY;
      window.moving = true;
    }
    window.lastClickTime = me.getWhen();
  } // ResMouseListener.mousePressed()

  public synchronized void mouseReleased( MouseEvent me) {
    window.resizing = false;
    window.moving = false;
  }

} // ResMouseListener class
