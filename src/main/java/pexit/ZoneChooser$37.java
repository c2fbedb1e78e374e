/*
 * Callback scoring 1 when the node has flag 9 set, and 0 otherwise.
 */
package pexit;

	class ZoneChooser$37 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$35 action;

		ZoneChooser$37(ZoneChooser$35 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			return node.hasFlag(9) ? 1 : 0;
		}

	}
