package pexit.pex;

import pexit.BadPeer;
import pexit.Connection;
import pexit.DB;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.StreamConnection;

/**
 * Takes over the peer's connection slot (peer[18]) while pinging, and keeps the old connection so
 * stop() can restore it.
 */
class Peer$Pinger implements MultiStep {
	Object[] peer;
	Connection connection;
	int state;
	int pingIndex;
	int savedFlag;
	long started;
	private final Peer this$0;
	
	public Peer$Pinger(Peer this$0, Object[] peer) {
		this.this$0 = this$0;
		started = System.currentTimeMillis();
		this.peer = peer;
		if(peer[18] instanceof Connection) connection = (Connection) peer[18];
		peer[18] = this;
		savedFlag = DB.getFlag(peer, 16);
		// A peer blocked by status 2 or higher is lowered to status 1 so that pings may connect,
		// and stop() puts the value back.
		if(savedFlag >= 2) DB.setFlag(peer, 16, 1);
		Peer.pingers().addElement(this);
	}
	public void setConnection(Connection co) {
		connection = co;
	}
	public Connection getConnection() {
		return connection;
	}
	public boolean run() {
		switch(state) {
		// Pings the peer itself, then up to the candidate peers, then the server, and fails after
		// that.
		case 0: state++;
		case 1:
			this$0.pingOne(peer, peer);
			break;
		case 2:
			// The candidate list is reloaded when it holds fewer than five entries.
			if(Peer.pingCandidates() == null || Peer.pingCandidates().size() < 5)
				Peer.setPingCandidates(Main.db.getPeers(0, 3, 7, true));
			if(Peer.pingCandidates() != null && pingIndex < Peer.pingCandidates().size()) {
				this$0.pingOne(peer, (Object[])Peer.pingCandidates().elementAt(pingIndex++));
				break;
			}
			state++;
		case 3:
			if(this$0.serverRec != null) this$0.pingOne(peer, this$0.serverRec);
			break;
		default:
			fail();
			return false;
		}
		state++;
		return true;
	}
	private void fail() {
		// A peer that gained a stream connection during the ping is not marked bad.
		boolean streamable = (peer[18] instanceof StreamConnection);
		stop();
		if(streamable) return;
		peer[18] = new BadPeer(DefaultProtocol.FAILEDTIMEOUT * 5);
		Peer.markBad(this$0, peer, false);
	}
	public void stop() {
		if(peer[18] == this) peer[18] = connection;
		if(DB.getFlag(peer, 16) == 1) DB.setFlag(peer, 16, savedFlag);
		Peer.pingers().removeElement(this);
	}
	public boolean verify(Object payload, boolean failed) {
		Object[] response = (Object[]) payload;
		if(!((String)response[3]).equals(peer[3])) return false;
		if(state <= 1) run();
		else {
			if(response[12] == null) return true;
			stop();
		}
		return true;
	}
	public void wakeup(long time) {
		// After five minutes, with flag 17 below 5, the ping fails; otherwise each wakeup moves on
		// to the next step.
		if(started < time - 300000 && DB.getFlag(peer, 17) < 5) fail();
		else if(state > 1)
			run();
	}
}
