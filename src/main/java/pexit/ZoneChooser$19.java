/*
 * Action carrying a label, mnemonic, sub-actions, key stroke and modifiers; its actionPerformed
 * body is empty, so any effect comes from elsewhere.
 */
package pexit;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

	class ZoneChooser$19 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$19(ZoneChooser chooser, String id, String label, int mnemonic, Action[] subActions, KeyStroke key,
				int modifiers) {
			super(id, label, mnemonic, subActions, key, modifiers);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {}

	}
