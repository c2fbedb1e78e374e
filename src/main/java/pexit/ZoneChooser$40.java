/*
 * Action that collapses every selected node. It is enabled only when tabTypes has none of the 0x64
 * bits; for example, 0x01 enables it and 0x20 disables it.
 */
package pexit;

import java.awt.event.ActionEvent;

	class ZoneChooser$40 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$40(ZoneChooser chooser, String id, String label, int mnemonic, boolean big, int help) {
			super(id, label, mnemonic, big, help);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			this.chooser.processSelections(new ZoneChooser$41(this));
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			this.setEnabled((tabTypes & 0x64) == 0);
		}

	}
