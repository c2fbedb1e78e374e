/*
 * Callback scoring 1 for a node with flag 0 set, and 0 otherwise.
 */
package pexit;

	class ZoneChooser$22 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$20 action;

		ZoneChooser$22(ZoneChooser$20 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			return node.hasFlag(0) ? 1 : 0;
		}

	}
