package pexit.yh;

import pexit.StreamConnection;

public class YHConnection extends StreamConnection {
	public int connecttype;						// nonblocking setup stated 
	/**
	 * Doubles as the session id.
	 */
	public int sequence;						// also as session id 
	public boolean inited;						// whether got challenge stated 
	public boolean start;
	public String query;						// in hex 
}
