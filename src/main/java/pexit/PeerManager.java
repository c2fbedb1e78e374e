package pexit;

import java.util.Vector;

/** Class to manage peer lists
 */
public class PeerManager {
    protected int protocol, minLevel, maxLevel;
    protected int at = -1;
    protected Vector peers;

    public PeerManager(int protocol, int minLevel, int maxLevel) {
		this(protocol, minLevel, maxLevel, false, false);
	}

    public PeerManager(int protocol, int minLevel, int maxLevel, boolean alive, boolean noTry) {
		this.protocol = protocol;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		if(noTry) {
			// With noTry the list is fixed now; otherwise getNext queries the database on every
			// call.
			peers = Main.db.getPeers(protocol, minLevel, maxLevel, alive);
		}
	}

    public PeerManager(Vector peers) {
		this(0, 0, 0, false, false);
		this.peers = peers;
	}

	/** Get the next peer, continuing after the one returned last time
	 * @param	alive	passed to the peer lookup, and the live state a peer must match when needFull is set
	 * @param	needFull	TRUE iff bad peers and peers not matching alive are skipped
	 * @param	ifEnd	TRUE iff the result of gotLast() is returned when the end of the list is reached
	 * @return	The next peer, null if there is no such
	 */
    public Object[] getNext(final boolean alive, final boolean needFull, final boolean ifEnd) {
		Vector peers = (this.peers != null) ? this.peers : Main.db.getPeers(protocol, minLevel, maxLevel, alive);

		if (peers.size() == 0) {
			return (null);
		}
		int end = peers.size();
		// A shrunken list could leave the cursor past the end; reset it so the scan starts from
		// the first peer.
		if (at >= end) {
			at = -1;
		}
		int start = at;
		Object[] peer = null;
		do {
			// Reaching the end first asks gotLast; with ifEnd set its result ends the pass even
			// when null, and the cursor resets for the next call.
			if (++at >= end) {
				peer = gotLast(alive, needFull);
				if (ifEnd || peer != null) {
					at = -1;
					// A scan that began at -1 has already covered every entry, so there is nothing
					// left to wrap back to.
					return(peer);
				} else if (start == -1) {
					// went once through the whole list
					return(null);
				} else {
					// wrap around and continue up to the start position
					at = 0;
				}
			}
			peer = (Object[])peers.elementAt(at);
			if (!needFull) {
				return(peer);
			} else {
				// is not a bad peer, nor expired
				// and alive coded same as BadPeer needs it
				if (((peer[18] instanceof BadPeer) && !((BadPeer)peer[18]).isExpired()) || alive != (peer[18] != null && !(peer[18] instanceof BadPeer) && !(peer[18] instanceof Address))) {
					continue;
				}
				return(peer);
			}
		} while(at != start);
		return(null);
	}

	/** Called when the end of the list is reached; may return a peer to use */
	public Object[] gotLast(final boolean alive, final boolean needFull) {
		return(null);
	}

	public void setBadPeer(String peer) {
		if (peers == null) return;
		for (int i = 0, end = peers.size(); i < end; i++) {
			Object peerRec[] = (Object[])peers.elementAt(i);
			// Only the first peer whose field 3 matches is marked; the mark goes in field 18,
			// which getNext checks.
			if (peer.equals (peerRec[3])) {
				BadPeer bad = new BadPeer();
				peerRec[18] = bad;
				break;
			}
		}
	}

	public void addPeer(Object peer[]) {
		peers.addElement(peer);
	}

	public int getEstimatedPeersLeft() {
		// With at at -1 this is size plus one, so the figure is only an estimate.
		return(peers.size() - at);
	}
}
