/*
 * Callback holding the triggering event, so each node's moveTo gets the same event source; it
 * returns 0 for every node.
 */
package pexit;

import java.awt.event.ActionEvent;

	class ZoneChooser$39 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$38 action;

		private final ActionEvent event;

		ZoneChooser$39(ZoneChooser$38 action, ActionEvent e) {
			this.action = action;
			this.event = e;
		}

		public int call(ZoneChooser$Node node) {
			node.moveTo(this.event.getSource());
			return 0;
		}

	}
