/*
 * Item listener for the type combo. The selected index is mapped through CommunityTab's
 * typeFilters table to set the list's type filter.
 */
package pexit;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CommunityTab$3 implements ItemListener {
	private final CommunityTab community;

	CommunityTab$3(CommunityTab tab) {
		super();
		this.community = tab;
	}

	public void itemStateChanged(ItemEvent ie) {

				// For example, "All" at index 2 maps to -1, and "Chat" at index 0 maps to 1.
				int i = CommunityTab.getTypeFilters()[community.typeCombo.getSelectedIndex()];
				community.peerList.setTypeFilter(i);

				if (ie.getStateChange() == ItemEvent.SELECTED) CommunityTab.refreshChildrenOf(community);
			}
}
