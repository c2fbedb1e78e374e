/*
 * Action that moves each selected node, passing the firing event's source to moveTo. It is enabled
 * unless tabTypes has bit 0x40 set, with no per-node check.
 */
package pexit;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

	class ZoneChooser$38 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$38(ZoneChooser chooser, String id, String label, int mnemonic, boolean big, int help,
				KeyStroke key) {
			super(id, label, mnemonic, big, help, key);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			this.chooser.processSelections(new ZoneChooser$39(this, e));
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			this.setEnabled((tabTypes & 0x40) == 0);
		}

	}
