/*
 * Node test returning 1 for names starting with "/Chat" except those under "/Chat/Chatrooms"; for
 * example, "/Chat/x" gives 1 and "/Chat/Chatrooms/y" gives 0.
 */
package pexit;

	class ZoneChooser$16 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$15 action;

		ZoneChooser$16(ZoneChooser$15 action) {
			this.action = action;
		}

		public int call(ZoneChooser$Node node) {
			String location = node.getName();
			return location.startsWith("/Chat") && !location.startsWith("/Chat/Chatrooms") ? 1 : 0;
		}

	}
