package pexit;

/**
 * Marks a peer as believed to be down until a time-out expires.
 */
public class BadPeer {

	private long expiresAt;

	/**
	 * Construct a BadPeer which expires in the given number of milliseconds.
	 * @param timeout Number of milliseconds from the current time to time-out.
	 */
	public BadPeer(int timeout) {
		// Uses wall-clock time, so changing the system clock moves the expiry.
		this.expiresAt = System.currentTimeMillis() + timeout;
	}

	/**
	 * Construct a BadPeer which expires after DefaultProtocol.FAILEDTIMEOUT
	 * milliseconds.
	 */
	public BadPeer() {
		this(DefaultProtocol.FAILEDTIMEOUT);
	}

	/** Returns true if the time-out period for this instance has passed. */
	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAt;
	}
}
