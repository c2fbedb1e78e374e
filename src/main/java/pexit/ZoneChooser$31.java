/*
 * Callback that calls search on each node it is given and returns 0.
 */
package pexit;

	class ZoneChooser$31 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$30 action;

		ZoneChooser$31(ZoneChooser$30 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			node.search();
			return 0;
		}

	}
