/*
 * Callback that deletes each node it is given and returns 0.
 */
package pexit;

	class ZoneChooser$36 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$35 action;

		ZoneChooser$36(ZoneChooser$35 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			node.delete();
			return 0;
		}

	}
