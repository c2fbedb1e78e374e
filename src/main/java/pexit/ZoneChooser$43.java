/*
 * Action that forwards every firing to the chooser's help method, ignoring the event's details.
 */
package pexit;

import java.awt.event.ActionEvent;

	class ZoneChooser$43 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$43(ZoneChooser chooser, String id) {
			super(id);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			this.chooser.help();
		}

	}
