/*
 * Callback scoring 1 for a link node, so a total of 0 means no selected node is a link.
 */
package pexit;

	class ZoneChooser$47 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$45 action;

		ZoneChooser$47(ZoneChooser$45 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			return node instanceof ZoneChooser$LinkNode ? 1 : 0;
		}

	}
