/*
 * Callback that moves each node beneath the chooser's current parentNode through moveNode and
 * returns 0.
 */
package pexit;

	class ZoneChooser$46 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$45 action;

		ZoneChooser$46(ZoneChooser$45 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			ZoneChooser.moveNode(ZoneChooser$45.getChooser(this.action), ZoneChooser$45.getChooser(this.action).parentNode, node);
			return 0;
		}

	}
