/*
 * Chat action that works on the last active community tab, which need not be the one holding this
 * action. With no selected rows it shows an error. With one row it opens a chat window for that
 * peer's record.
 */
package pexit;

import java.awt.event.ActionEvent;

import pexit.util.MessageBox;

class CommunityTab$5 extends AnyAction {
	private final CommunityTab community;

	CommunityTab$5(CommunityTab tab, String name, String icon, int style, boolean confirm, int key) {
		super(name, icon, style, confirm, key);
		this.community = tab;
	}

	public void actionPerformed(ActionEvent ae) {

			CommunityTab c = (CommunityTab) Main.ui.getLastActiveTab(community.tab);

			int[] rSel = c.peerList.getSelectedRows();

			int ns = rSel.length;

			if (ns == 0) {

				MessageBox.error("Please choose a peer(s) to chat with");

			} else if (ns == 1) {

				Main.ui.newChatWindow(null, c.peerList.getRecord(rSel[0]));
			} else {

				// With several rows it creates a temporary zone, sets a flag on it, adds each
				// selected peer as a member, and then opens a chat window for that zone.
				Object[] tz = Main.db.newTempZone();

				DB.setFlag(tz, 16, 2);

				for (int a = 0; a < ns; a++) {

					Main.db.addMember((Zone) tz[1], DefaultDB.toUser(c.peerList.getRecord(rSel[a])), 4, 4, true);
				}

				Main.ui.newChatWindow(tz, null);
			}
		}
}
