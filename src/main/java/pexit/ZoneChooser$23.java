/*
 * Action with three paths. It reports message 1 when a 0x21 bit is set and not every selected node
 * has flag 1. For several selections of type exactly 0x20, it builds a temporary zone with those
 * nodes as members and opens a chat window. Otherwise it joins each selected node.
 */
package pexit;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

	class ZoneChooser$23 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$23(ZoneChooser chooser, String id, String label, int mnemonic, boolean big, int help, KeyStroke key,
				int modifiers) {
			super(id, label, mnemonic, big, help, key, modifiers);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			final int selections = this.chooser.getSelectionCount();
			final int tabTypes = this.chooser.getSelectionTabTypes();
			if ((tabTypes & 0x21) != 0
					&& this.chooser.processSelections(new ZoneChooser$24(this)) != selections) {
				ZoneChooser.reportError(this.chooser, e.getSource(), ZoneChooser.getZoneOps(this.chooser),
						ZoneChooser.getMessages()[1]);
			}
			else if (selections > 1 && tabTypes == 0x20) {
				Object[] zone = Main.db.newTempZone();
				DB.setFlag(zone, 16, 2); 
				this.chooser.processSelections(new ZoneChooser$25(this, zone));
				Main.ui.newChatWindow(zone, null);
			}
			else {
				this.chooser.processSelections(new ZoneChooser$26(this));
			}
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			this.setEnabled((tabTypes & 0x44) == 0);
		}

	}
