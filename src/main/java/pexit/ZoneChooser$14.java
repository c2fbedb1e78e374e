/*
 * Action that creates a new zone through the chooser's zone ops while holding the chooser's lock,
 * passing false; it is enabled only when exactly one item is selected.
 */
package pexit;

import java.awt.event.ActionEvent;

	class ZoneChooser$14 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$14(ZoneChooser chooser, String id) {
			super(id);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			synchronized (this.chooser.lock) {
				ZoneChooser.getZoneOps(this.chooser).newZone(e.getSource(), false);
			}
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			this.setEnabled(selections == 1);
		}

	}
