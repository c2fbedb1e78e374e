/*
 * Forwards a ZoneChanger dialog's own close and closing events to its onClosed and onCancel, and
 * refocuses its name field whenever the window is activated.
 */
package pexit;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

class ZoneChanger$SymWindow extends WindowAdapter {

  private final ZoneChanger owner;

  ZoneChanger$SymWindow(ZoneChanger o) {
    this.owner = o;
  }

  public void windowClosed(WindowEvent event){
    if(event.getSource() == owner)
      owner.onClosed(event);
  }

  public void windowClosing(WindowEvent event){
    if(event.getSource() == owner)
      owner.onCancel(event);
  }

  public void windowActivated(WindowEvent e) {
    // Deferred to the event queue so the focus request runs after the activation event has been
    // handled.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        owner.nameField.requestFocus();
      }
    });
  }
}
