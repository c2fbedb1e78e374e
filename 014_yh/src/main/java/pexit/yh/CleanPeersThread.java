package pexit.yh;

import pexit.GroupManager;

class CleanPeersThread extends Thread {
	private final Client client;
	
	CleanPeersThread(Client client) {
		this.client = client;
	}
	
	/**
	 * Hands Client.zone to the group manager with the fixed range 0 to 7.
	 */
	public void run() {
		GroupManager.cleanPeers(Client.zone, 0, 7);
	}
}
