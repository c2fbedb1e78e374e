/*
 * Callback that collapses each node it is given and returns 0.
 */
package pexit;

	class ZoneChooser$41 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$40 action;

		ZoneChooser$41(ZoneChooser$40 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			node.collapse();
			return 0;
		}

	}
