/*
 * Action that calls search on every selected node by passing a searching callback to
 * processSelections.
 */
package pexit;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

	class ZoneChooser$30 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$30(ZoneChooser chooser, String id, String label, int mnemonic, boolean big, int help, KeyStroke key,
				int modifiers) {
			super(id, label, mnemonic, big, help, key, modifiers);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			this.chooser.processSelections(new ZoneChooser$31(this));
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			// Disabled if any 0x64 bit is set; if bit 1 is set, all selected nodes need flag 3, so
			// the callback total must equal the selection count.
			this.setEnabled((tabTypes & 0x64) == 0 && ((tabTypes & 1) == 0 || this.chooser.processSelections(new ZoneChooser$32(this)) == selections));
		}

	}
