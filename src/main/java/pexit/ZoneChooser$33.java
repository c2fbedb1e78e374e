/*
 * Action that pops up the chooser's menu at the centre of the component that fired it. Its enable
 * check also re-evaluates the newZone, newGroup and newChatRoom actions with the same arguments.
 */
package pexit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;

	class ZoneChooser$33 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$33(ZoneChooser chooser, String id) {
			super(id);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			JPopupMenu popup = ZoneChooser.createPopupMenu(this.chooser, ZoneChooser.getZoneOps(this.chooser));
			Component component = (Component) e.getSource();
			Dimension d = component.getSize();
			// The same centre point is recorded before the popup shows; for example, a 100x40
			// button gives (50, 20).
			UserInterface.setLastPopupLocation(d.width/2, d.height/2);
			popup.show(component, d.width/2, d.height/2);
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			this.setEnabled(selections == 1);
			this.chooser.newZone.checkEnabled(chooser, selections, tabTypes);
			this.chooser.newGroup.checkEnabled(chooser, selections, tabTypes);
			this.chooser.newChatRoom.checkEnabled(chooser, selections, tabTypes);
		}

	}
