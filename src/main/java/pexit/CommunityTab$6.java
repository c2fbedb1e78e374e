/*
 * Remove action that deletes the selected rows of the peer list in the last active community tab.
 */
package pexit;

import java.awt.event.ActionEvent;

class CommunityTab$6 extends AnyAction {
	private final CommunityTab community;

	CommunityTab$6(CommunityTab tab, String name, String icon, int style, boolean confirm, int key) {
		super(name, icon, style, confirm, key);
		this.community = tab;
	}

	public void actionPerformed(ActionEvent ae) {

			((CommunityTab) Main.ui.getLastActiveTab(community.tab)).peerList.deleteSelected();
		}
}
