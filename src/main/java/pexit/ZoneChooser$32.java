/*
 * Callback scoring 1 when the node has flag 3 set, and 0 otherwise.
 */
package pexit;

	class ZoneChooser$32 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$30 action;

		ZoneChooser$32(ZoneChooser$30 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			return node.hasFlag(3) ? 1 : 0;
		}

	}
