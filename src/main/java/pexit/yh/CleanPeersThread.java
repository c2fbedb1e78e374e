package pexit.yh;

import pexit.GroupManager;

class CleanPeersThread extends Thread {
	private final Client client;
	
	CleanPeersThread(Client client) {
		this.client = client;
	}
	
	/**
	 * Hands Client.protocolNo to the group manager with the fixed range 0 to 7.
	 */
	public void run() {
		GroupManager.cleanPeers(Client.protocolNo, 0, 7);
	}
}
