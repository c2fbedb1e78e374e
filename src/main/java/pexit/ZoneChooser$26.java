/*
 * Callback that joins each node it is given and returns 0.
 */
package pexit;

	class ZoneChooser$26 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$23 action;

		ZoneChooser$26(ZoneChooser$23 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			node.join();
			return 0;
		}

	}
