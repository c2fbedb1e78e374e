/*
 * Menu action that passes its event source to the Import plugin. It enables itself only when a tab
 * exists and the plugin accepts that tab's number.
 */
package pexit.plugins;

import java.awt.event.ActionEvent;

import pexit.AnyAction;
import pexit.Tabable;

//----------------------------------------------------------------------------

class ImportAction extends AnyAction
{
   private final Import owner;

   ImportAction(Import owner, String name, String sub, int key)
   {
      super(name, sub, key);
      this.owner = owner;
   }

   public void actionPerformed(ActionEvent event)
   {
      owner.call(event.getSource());
   }

   public void checkEnabled(Tabable tab, int tableNo, int modifiers)
   {
      setEnabled(tab != null && owner.isEnabled(tab.getTabNo()));
   }
}
