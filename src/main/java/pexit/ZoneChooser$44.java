/*
 * Action that passes the record of the chooser's selected row to the protocol's download. If
 * getNode returns null for that row, reading rec throws.
 */
package pexit;

import java.awt.event.ActionEvent;

	class ZoneChooser$44 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$44(ZoneChooser chooser, String id, String label, int mnemonic, boolean big, int help) {
			super(id, label, mnemonic, big, help);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			Main.protocol.download(ZoneChooser.getNode(this.chooser, this.chooser.getSelectedRow()).rec);
		}

	}
