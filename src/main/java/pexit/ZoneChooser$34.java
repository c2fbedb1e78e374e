/*
 * Same popup behaviour as the id-only variant, but built with a label, mnemonic, sub-actions and
 * key stroke. It shows the chooser's menu centred on the source component and cascades enable
 * checks to the newZone, newGroup and newChatRoom actions.
 */
package pexit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

	class ZoneChooser$34 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$34(ZoneChooser chooser, String id, String label, int mnemonic, Action[] subActions, KeyStroke key,
				int modifiers) {
			super(id, label, mnemonic, subActions, key, modifiers);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			JPopupMenu popup = ZoneChooser.createPopupMenu(this.chooser, ZoneChooser.getZoneOps(this.chooser));
			// The event source must be a Component, or this cast throws ClassCastException.
			Component component = (Component) e.getSource();
			Dimension d = component.getSize();
			// Integer division halves the size, so an odd width like 101 gives an x of 50.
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
