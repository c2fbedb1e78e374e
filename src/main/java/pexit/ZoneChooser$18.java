/*
 * Action built with a label, mnemonic, sub-actions, key stroke and modifiers; its own
 * actionPerformed is empty, so firing it has no effect of its own.
 */
package pexit;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

	class ZoneChooser$18 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$18(ZoneChooser chooser, String id, String label, int mnemonic, Action[] subActions, KeyStroke key,
				int modifiers) {
			super(id, label, mnemonic, subActions, key, modifiers);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {}

	}
