/*
 * Action that asks the chooser's zone ops for a new group, passing the event source and holding
 * the chooser's lock; it is enabled only with exactly one selection.
 */
package pexit;

import java.awt.event.ActionEvent;

	class ZoneChooser$17 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$17(ZoneChooser chooser, String id) {
			super(id);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			synchronized (this.chooser.lock) {
				ZoneChooser.getZoneOps(this.chooser).newGroup(e.getSource());
			}
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			this.setEnabled(selections == 1);
		}

	}
