/*
 * Creates a new zone with true as the second argument, but first checks the selection with a node
 * callback; if processSelections does not return 1, it reports message 7 instead.
 */
package pexit;

import java.awt.event.ActionEvent;

	class ZoneChooser$15 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$15(ZoneChooser chooser, String id) {
			super(id);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			if (this.chooser.processSelections(new ZoneChooser$16(this)) != 1) {
				ZoneChooser.reportError(this.chooser, e.getSource(), ZoneChooser.getZoneOps(this.chooser),
						ZoneChooser.getMessages()[7]);
			}
			else {
				// The chooser's lock is held around newZone, as in the plain new-zone action.
				synchronized (this.chooser.lock) {
					ZoneChooser.getZoneOps(this.chooser).newZone(e.getSource(), true);
				}
			}
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			this.setEnabled(selections == 1);
		}

	}
