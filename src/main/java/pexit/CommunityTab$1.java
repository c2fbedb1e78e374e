/*
 * Item listener for the minimum-trust combo. The selected index becomes the peer list's minimum
 * trust filter.
 */
package pexit;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CommunityTab$1 implements ItemListener {
	private final CommunityTab community;

	CommunityTab$1(CommunityTab tab) {
		super();
		this.community = tab;
	}

	public void itemStateChanged(ItemEvent ie) {

				community.peerList.setMinTrustFilter((byte) community.minTrustCombo.getSelectedIndex());
				// The zone chooser is refreshed only for selection events, not for deselection
				// events.
				if (ie.getStateChange() == ItemEvent.SELECTED) CommunityTab.refreshChildrenOf(community);
			}
}
