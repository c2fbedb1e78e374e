/*
 * Hides the mini window and saves its size when the window system asks to close it.
 */
package pexit.plugins;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// ----------------------------------------------------------------------------

class MiniListener extends WindowAdapter
{
  private final MiniWindow window;
  
  MiniListener(MiniWindow window) {
    this.window = window;
  }

  public void windowClosing( WindowEvent we) {
    window.saveAndHide();
  }

} // MiniListener class
