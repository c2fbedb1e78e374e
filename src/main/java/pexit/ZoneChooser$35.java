/*
 * Action that deletes every selected node, holding the chooser's lock for the whole pass.
 */
package pexit;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

	class ZoneChooser$35 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$35(ZoneChooser chooser, String id, String label, int mnemonic, boolean big, int help, KeyStroke key,
				int modifiers) {
			super(id, label, mnemonic, big, help, key, modifiers);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			synchronized (this.chooser.lock) {
				this.chooser.processSelections(new ZoneChooser$36(this));
			}
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			// Disabled when bit 0x40 is set; when bit 1 is set, every selected node must carry
			// flag 9. For example, 3 selected with only 2 flagged disables it.
			this.setEnabled((tabTypes & 0x40) == 0 && ((tabTypes & 1) == 0 || this.chooser.processSelections(new ZoneChooser$37(this)) == selections));
		}

	}
