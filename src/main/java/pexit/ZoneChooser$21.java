/*
 * Callback that opens each node it is given and returns 0.
 */
package pexit;

	class ZoneChooser$21 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$20 action;

		ZoneChooser$21(ZoneChooser$20 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			node.open();
			return 0;
		}

	}
