/*
 * A SearchResultsTab that keeps a reference to the ChatViewer it belongs to and passes
 * initialisation straight to SearchResultsTab.
 */
package pexit;

import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

class ChatViewer$LocalSearchResultsTab extends SearchResultsTab {

	private final ChatViewer viewer;

	ChatViewer$LocalSearchResultsTab(ChatViewer viewer) {

		super();
		this.viewer = viewer;
	}

	protected void init(int tab, GridBagLayout gbl, ActionListener xl) {

		super.init(tab, gbl, xl);
	}
}
