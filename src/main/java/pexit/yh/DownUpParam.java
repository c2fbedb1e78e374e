/*
 * Public fields of mutable state kept for a client; load starts at -1, and the second constructor
 * does nothing with its PeerSearchAction argument.
 */
package pexit.yh;

import pexit.Copier;
import pexit.DBFile;

class DownUpParam {
	public boolean ready;
	public String[] hpp;
	public int step, load = -1;
	public long size;
	public String[] out;
	public Copier cp;
	public DBFile dbf;
	private final Client client;
	
	private DownUpParam(Client client) {
		this.client = client;
	}
	
	DownUpParam(Client client, PeerSearchAction peerSearchAction) {
		this(client);
	}
}
