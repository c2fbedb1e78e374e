/*
 * Adds each selected node to the temporary zone as a member. The name comes from DefaultDB.toUser
 * for peer-oriented zones and from record field 3 otherwise.
 */
package pexit;

	class ZoneChooser$25 implements ZoneChooser.NodeCallBack {

		private final ZoneChooser$23 action;

		private final Object[] zone;

		ZoneChooser$25(ZoneChooser$23 action, Object[] zone) {
			this.action = action;
			this.zone = zone;
		}

		public int call(ZoneChooser$Node node) {
			String name = (Main.db.isPeerOriented(((Zone) node.rec[0]).intValue()) ? DefaultDB.toUser(node.rec) : (String) node.rec[3]);
			Main.db.addMember((Zone) this.zone[1], name, 4, 4, true);
			return 0;
		}

	}
