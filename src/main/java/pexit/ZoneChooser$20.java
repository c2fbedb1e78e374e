/*
 * Action that calls open on every selected node by passing an opening callback to
 * processSelections.
 */
package pexit;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

	class ZoneChooser$20 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$20(ZoneChooser chooser, String id, String label, int mnemonic, boolean big, int help, KeyStroke key,
				int modifiers) {
			super(id, label, mnemonic, big, help, key, modifiers);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			this.chooser.processSelections(new ZoneChooser$21(this));
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			// Disabled if any 0x24 bit is set; if a 0x41 bit is set, the flag-0 callback total
			// must equal the selection count. For example, with 3 selected, processSelections must
			// return 3.
			this.setEnabled((tabTypes & 0x24) == 0 && ((tabTypes & 0x41) == 0 || this.chooser.processSelections(new ZoneChooser$22(this)) == selections));
		}

	}
