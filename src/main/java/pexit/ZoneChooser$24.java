/*
 * Callback scoring 1 for a node with flag 1 set, and 0 otherwise.
 */
package pexit;

	class ZoneChooser$24 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$23 action;

		ZoneChooser$24(ZoneChooser$23 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			return node.hasFlag(1) ? 1 : 0;
		}

	}
