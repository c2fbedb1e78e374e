/*
 * Callback scoring 1 when the node has flag 2 set, and 0 otherwise.
 */
package pexit;

	class ZoneChooser$29 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$27 action;

		ZoneChooser$29(ZoneChooser$27 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			return node.hasFlag(2) ? 1 : 0;
		}

	}
