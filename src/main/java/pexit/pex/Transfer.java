package pexit.pex;

import pexit.Address;
import pexit.Main;

/**
 * Transfer request: an index, the local address and a length.
 */
public class Transfer {

	public static final int LENGTH = 24;

	public long index;
	public long length;
	public Address address;
	public Transfer() { }

	/**
	 * The address is always this host's IP and port from Main, never the peer's.
	 */
	public Transfer(long idx, long len) {
		index = idx;
		address = new Address(Main.getMyIntIP(), Main.getPort());
		length = len;
	}

	public String toString() {
		return super.toString() + " -> " + address + " / " + length;
	}
}
