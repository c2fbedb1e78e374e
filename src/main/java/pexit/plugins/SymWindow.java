/*
 * Window listener that treats closing its IEDialog as a cancel by calling the dialog's dismiss
 * method.
 */
package pexit.plugins;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

//----------------------------------------------------------------------------

class SymWindow extends WindowAdapter
{
   private final IEDialog dialog;

   SymWindow(IEDialog dialog)
   {
      this.dialog = dialog;
   }

   public void windowClosing(WindowEvent event)
   {
      if(event.getSource() == dialog)
        dialog.dismiss(event);
   }
}
