/*
 * Item listener for the maximum-trust combo. The selected index becomes the peer list's maximum
 * trust filter.
 */
package pexit;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CommunityTab$2 implements ItemListener {
	private final CommunityTab community;

	CommunityTab$2(CommunityTab tab) {
		super();
		this.community = tab;
	}

	public void itemStateChanged(ItemEvent ie) {

				community.peerList.setMaxTrustFilter((byte) community.maxTrustCombo.getSelectedIndex());
				// The zone chooser is refreshed only for selection events, not for deselection
				// events.
				if (ie.getStateChange() == ItemEvent.SELECTED) CommunityTab.refreshChildrenOf(community);
			}
}
