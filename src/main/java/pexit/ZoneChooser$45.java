/*
 * Action that moves every selected node under the chooser's parentNode. It is enabled only when
 * something is selected and no selected node is a link node.
 */
package pexit;

import java.awt.event.ActionEvent;

	class ZoneChooser$45 extends AnyAction {

		private final ZoneChooser chooser;

		ZoneChooser$45(ZoneChooser chooser, String id, String label) {
			super(id, label);
			this.chooser = chooser;
		}

		public void actionPerformed(ActionEvent e) {
			this.chooser.processSelections(new ZoneChooser$46(this));
		}

		public void checkEnabled(Tabable chooser, int selections, int tabTypes) {
			this.setEnabled(selections > 0 && this.chooser.processSelections(new ZoneChooser$47(this)) == 0);
		}

		/**
		 * Static accessor that lets this action's node callbacks reach its chooser.
		 */
		static ZoneChooser getChooser(ZoneChooser$45 action) {
			return action.chooser;
		}

	}
