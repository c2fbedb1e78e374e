/*
 * Sends drags to MiniWindow.handleDrag and, on plain moves, sets the cursor from the pointer so a
 * later press knows which edge to resize.
 */
package pexit.plugins;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

// ----------------------------------------------------------------------------

class ResMouseMotionListener extends MouseMotionAdapter
{
  private final MiniWindow window;
  
  ResMouseMotionListener(MiniWindow window) {
    this.window = window;
  }

  public void mouseDragged( MouseEvent me) {
    window.handleDrag( me);
  }

  public void mouseMoved( MouseEvent me) {
    int mX = me.getX(), mY = me.getY();

    Component comp = (Component)me.getSource();
    // Shifts child coordinates by the child's position so cursorTypeAt sees mainPanel coordinates.
    if (!comp.equals( window.mainPanel) && !comp.equals( MiniWindow.frameOf(window))) {
      Rectangle r = comp.getBounds();
      mX += r.x;
      mY += r.y;
    }

    window.setCursor( new Cursor( window.cursorTypeAt( mX, mY)));
  } // mouseMoved()

} // ResMouseMotionListener class
