/*
 * Action that opens a new wizard through Main.newWizard with a null argument on every firing.
 */
package pexit;

import java.awt.event.ActionEvent;

	class ZoneChooser$42 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$42(ZoneChooser chooser, String id) {
			super(id);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			Main.newWizard(null);
		}

	}
