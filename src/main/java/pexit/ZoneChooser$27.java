/*
 * Action that closes every selected node by handing a closing callback to processSelections.
 */
package pexit;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

	class ZoneChooser$27 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$27(ZoneChooser chooser, String id, String label, int mnemonic, boolean big, int help, KeyStroke key,
				int modifiers) {
			super(id, label, mnemonic, big, help, key, modifiers);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			this.chooser.processSelections(new ZoneChooser$28(this));
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			// Disabled when bit 0x20 is set; when bit 1 is set, every selected node must carry
			// flag 2. For example, 2 flagged out of 2 enables it, while 1 out of 2 disables it.
			this.setEnabled((tabTypes & 0x20) == 0 && ((tabTypes & 1) == 0 || this.chooser.processSelections(new ZoneChooser$29(this)) == selections));
		}

	}
