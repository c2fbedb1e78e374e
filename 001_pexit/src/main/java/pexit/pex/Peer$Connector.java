package pexit.pex;

import pexit.Address;
import pexit.Copier;
import pexit.DB;
import pexit.DefaultDB;
import pexit.DefaultProtocol;
import pexit.GUID;
import pexit.Length;
import pexit.Main;
import pexit.Sender;
import pexit.StreamConnection;

/**
 * Tries in order: an existing connection, a new direct connection, the route link's connection, a
 * reopened route connection, then the fallback user, and fails when all of these are used up.
 */
class Peer$Connector implements MultiStep {
	int state;
	RouteLink rl;
	StreamConnection co;
	Object[] peer;
	String nextUser;
	AnyOut ao;
	int mode;
	Length[] extra;
	int flags;
	long started;
	boolean sent;
	private final Peer this$0;
	
	public Peer$Connector(Peer this$0, Object[] peer, String user, AnyOut ao, int mode, Length[] extra, int flags) {
		this.this$0 = this$0;
		this.peer = peer;
		nextUser = user;
		this.ao = ao;
		this.mode = mode;
		this.extra = extra;
		this.flags = flags;
		try {
			// Mode bit 1 sets the header id from the route, bit 2 allows routing, bit 4 forces the
			// send past connection limits and pending states.
			if((mode & 1) == 1 || (mode & 2) == 2 || (mode & 4) != 4)
				rl = (RouteLink) Main.db.findRoute((String)peer[4]);
			if((mode & 1) == 1) ao.header.id = (rl != null)? rl.getGUID() : new GUID((String)peer[4]);
			Peer.connectors().addElement(this);
		} catch(Exception e) {}
	}
	public int getOption() {
		if(ao == null) return -1;
		return ao.header.state;
	}
	public boolean isBadOwnerZone() {
		if(ao.out instanceof AddrStringPlus) {
			String distance = ((AddrStringPlus)ao.out).string;
			int tab = distance.indexOf('\t');
			if(tab >= 0) distance = distance.substring(0, tab);
			return this$0.isDirectChatZone(distance);
		} else return false;
	}
	public boolean run() {
		// Each case that falls through advances state, so a later verify() resumes at the next
		// fallback.
		switch(state++) {
		case 0:
			if(peer[18] instanceof StreamConnection) {
				if((co = (StreamConnection)peer[18]).socket != null && ((mode & 4) == 4 || co.state != -1)) {
					send();
					return true;
				}
				if(co.mode == 5) peer[18] = null;
				else if((mode & 4) != 4 && co.state == -1) {
					// The connection is still pending (state -1), so state is rolled back so that
					// the next run retries this step.
					state--;
					return true;
				}
			} else if(peer[18] != null) {
				if(DefaultProtocol.isBadPeer(peer)) {
					if((mode & 4) != 4) {
						fail();
						return false;
					} else peer[18] = null;
				} else if(DB.getFlag(peer, 17) == 1 && !(peer[18] instanceof Peer$Pinger)) {
					fail();
					return false;
				}
				if(peer[18] instanceof Copier) {
					if((mode & 4) != 4) {
						fail();
						return false;
					}
					co = ((Copier)peer[18]).getConnection();
					if(co != null && co.mode != 5) {
						send();
						return true;
					} else co = null;
				}
			}
			state++;
		case 1:
			// A message with option 99 and no peer address is dropped when its target is a
			// direct-chat zone.
			if(peer[4] == null && getOption() == 99 && isBadOwnerZone()) {
				fail();
				return false;
			}
			if((mode & 4) == 4 || this$0.connectionCount < Peer.maxConnections(this$0)) {
				if(canConnect() && peer[4] != null) {
					started = System.currentTimeMillis();
					if((co = Peer.tryConnect(this$0, peer, Address.mayDirectConnect((String)peer[4]), null)) == null)
						co = this$0.addConnection(peer, -1, null, flags);
					else if((mode & 4) == 4 || co.state != -1) co = null;
					if(co != null) {
						send();
						return true;
					}
				}
			}
			state++;
		case 2:
			if(peer[4] != null && (mode & 2) == 2 && rl != null && rl.connection != null && rl.connection.mode != 5 &&
					((mode & 4) == 4 || rl.connection.state != -1)) {
				co = rl.connection;
				send();
				return true;
			}
			state++;
		case 3:
			if((mode & 4) != 4 && (this$0.connectionCount >= Peer.maxConnections(this$0) || (rl != null && !DB.equalAddresses(rl.getAddress(), (String)peer[4])))) {
				fail();
				return false;
			}
			if(peer[4] != null && (mode & 2) == 2 && rl != null && rl.connection != null && rl.connection.mode == 5 &&
					!DB.equalAddresses(rl.connection.getAddress(), (String)peer[4])) {
				rl.connection = (StreamConnection) Main.protocol.addConnection(rl.connection.getAddress(), this$0, -1, null, 0);
				if(rl.connection != null) {
					co = rl.connection;
					send();
					return true;
				}
			}
			state++;
		case 4:
			// Retry through the fallback user, if any:
			if(nextUser != null && !nextUser.equals(Main.getMyUser())) {
				peer = Main.db.getPeer(nextUser);
				nextUser = null;
				// The chain restarts from step 0 with the new peer; nextUser is cleared first so
				// the retry happens only once.
				state = 0;
				return run();
			}
			state++;
		default:
			fail();
			return false;
		}
	}
	private void fail() {
		String message = "pex: Failed to send message to: " + DefaultDB.toUser(peer);
		Main.log(4, message);
		if(DefaultProtocol.getQueueSender(extra) == null && (mode & 8) == 8) Main.status(1, message);
		Sender qs = this$0.senderFor(extra);
		if(qs != null) qs.cancel();
		Peer.connectors().removeElement(this);
	}
	private boolean canConnect() {
		int status = DB.getFlag(peer, 16);
		if(status >= 2) return false;
		if((mode & 4) == 4) return true;
		int n = DefaultProtocol.getAvailableWorkers();
		if(n == 0) return false;
		// A status-1 peer needs at least two free workers and more workers than current
		// connections.
		if(status == 1) return (n > 1) && n > DefaultProtocol.getConnectionCount(this$0, Integer.MIN_VALUE, -1);
		return true;
	}
	public boolean verify(Object payload, boolean failed) {
		if(co == payload) {
			// A failure after the message was already sent ends the attempt; otherwise the next
			// fallback is tried.
			if(!failed || !sent) {
				co = null;
				run();
			}
			return true;
		}
		return false;
	}
	public void wakeup(long time) {
		// This gives up after 90 seconds since the last attempt.
		if(started < time - 90000)
			Peer.connectors().removeElement(this);
	}
	private void send() {
		if(!DefaultProtocol.isDirectConnection(co, peer) && DefaultProtocol.getQueueSender(extra) != null)
			Peer.queueSender(this$0, this);
		started = System.currentTimeMillis();
		Sender s = this$0.senderFor(extra);
		if(s != null) s.send(co, ao);
		else co.send(ao, false);
		sent = true;
	}
}
