/*
 * Callback that closes each node it is given and returns 0.
 */
package pexit;

	class ZoneChooser$28 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$27 action;

		ZoneChooser$28(ZoneChooser$27 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			node.close();
			return 0;
		}

	}
