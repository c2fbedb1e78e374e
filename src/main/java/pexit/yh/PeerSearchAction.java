/*
 * An action that opens a peer search of Client's search source in the search results tab, enabled
 * only while Client.gm reports a logon.
 */
package pexit.yh;

import java.awt.event.ActionEvent;

import pexit.AnyAction;
import pexit.SearchResultsTab;
import pexit.Tabable;

class PeerSearchAction extends AnyAction {
	private final Client client;
	
	PeerSearchAction(Client client, String name, String shortDescription,
		int mnemonic, boolean toggle, int radio) {
		super(name, shortDescription, mnemonic, toggle, radio);
		this.client = client; 
	}
	
	public void actionPerformed(ActionEvent ae) {
		SearchResultsTab.search(Client.getSearchSource(),
			"Yh peer search", true, false, client);
	}
	
	/**
	 * Re-evaluated on each check; the tab, type and index arguments are not consulted.
	 */
	public void checkEnabled(Tabable tab, int supportedType,
		int tabSelectedIndex) {
		setEnabled(Client.gm.logon);
	}
}
