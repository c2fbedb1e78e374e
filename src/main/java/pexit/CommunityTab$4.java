/*
 * Action that opens a PeerDetails window for the tab's peer list, with no record and row -1. The
 * window is owned by the top frame.
 */
package pexit;

import java.awt.event.ActionEvent;

class CommunityTab$4 extends AnyAction {
	private final CommunityTab community;

	CommunityTab$4(CommunityTab tab, String name, String icon, int style, boolean confirm, int key) {
		super(name, icon, style, confirm, key);
		this.community = tab;
	}

	public void actionPerformed(ActionEvent ae) {

			PeerDetails pd = new PeerDetails(null, null, -1, community.peerList);
			Main.ui.newWindow(pd.getTitle(), pd, false, Main.ui.getTopFrame());
		}
}
