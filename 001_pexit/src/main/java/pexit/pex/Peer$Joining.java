package pexit.pex;

import java.util.Vector;

import pexit.DB;
import pexit.DefaultDB;
import pexit.DefaultProtocol;
import pexit.GUID;
import pexit.Main;
import pexit.QueryField;

/**
 * A level of 0 or above asks to join a zone; -1 sends a stored reply, -2 sends a stored query, and
 * -3 only deregisters.
 */
class Peer$Joining implements MultiStep {
	Object[] zone;
	Object[] currentZone;
	Object[] reply;
	String ownerUser;
	int level;
	byte[] queryBytes;
	int flags;
	long started;
	boolean retry;
	private final Peer this$0;

	public Peer$Joining(Peer this$0, Object[] zone, int level) {
		this.this$0 = this$0;
		started = System.currentTimeMillis();
		this.zone = zone;
		this.level = level;
		Peer.joiners().addElement(this);
	}
	public Peer$Joining(Peer this$0, Object[] zone, Object[] reply) {
		this.this$0 = this$0;
		started = System.currentTimeMillis();
		this.zone = zone;
		this.level = -1;
		this.reply = reply;
		Peer.joiners().addElement(this);
	}
	public Peer$Joining(Peer this$0, Object[] zone, byte[] queryBytes, int flags) {
		this.this$0 = this$0;
		started = System.currentTimeMillis();
		this.zone = zone;
		this.level = -2;
		this.queryBytes = queryBytes;
		this.flags = flags;
		Peer.joiners().addElement(this);
	}
	public Peer$Joining(Peer this$0, Object[] zone) {
		this(this$0, zone, -3);
	}
	public void run() {
		Object[] peer = null;
		if(level < 0) {
			peer = Main.db.getPeer((String)zone[4]);
			// Before acting, a zone owner whose flag 15 is below 1 is raised to 2.
			if(DB.getFlag(peer, 15) < 1) {
				Main.db.startUpdate(2, peer);
				DB.setFlag(peer, 15, 2);
				Main.db.saveUpdate(2, peer);
			}
		}
		switch(level) {
		case -3:
			Peer.joiners().removeElement(this);
			break;
		case -2:
			Peer.joiners().removeElement(this);
			DefaultProtocol.queryOne(peer, 6, null, -1, null, null, null, queryBytes, new byte[0],
				flags | 6, DefaultProtocol.MAXRESPONSESIN,
				true, true, 0);
			break;
		case -1:
			Peer.joiners().removeElement(this);
			Vector vec = new Vector(1);
			vec.addElement(reply);
			this$0.send(peer, this$0.sendFlags, new RoutedQueryResponseOut(new GUID(), (byte)0, 6, vec),
				15, null, 0);
			break;
		default:
			Peer.joinZone(this$0, (String)zone[3], zone, DB.getJoinLevel(level));
			break;
		}
	}
	/**
	 * This climbs the parents to the first zone that has an owner and queries that owner about the
	 * path segment just below it. It returns false when no owner exists or the segment was already
	 * asked.
	 */
	public boolean getTop() {
		Object[] old = null;
		Object[] top = zone;
		String path = (String)top[3];
		while(true) {
			top = Main.db.getParent(top);
			if(top == null) {
				Peer.joinFailed(Peer.pendingZone(path));
				return false;
			}
			if(top[4] != null) {
				if(old == null) old = zone;
				else path = (String)old[3];
				ownerUser = (String)top[4];
				// A join that would go to ourselves goes to the server record instead, when one
				// exists.
				if(ownerUser.equals(Main.getMyUser()) && this$0.serverRec != null) ownerUser = DefaultDB.toUser(this$0.serverRec);
				// This cuts the path at the first '/' after the owner's path, for example owner
				// "a/b" and path "a/b/c/d" gives "a/b/c".
				int bar = path.indexOf('/', ((String)top[3]).length() + 1);
				String qPath = (bar < 0)? path : path.substring(0, bar);
				Object[] qr = Main.db.getZone(qPath);
				if(qr != currentZone) {
					currentZone = qr;
					return getOwners(old);
				} else return false;
			}
			old = top;
		}
	}
	public boolean getOwners(Object[] child) {
		QueryField[] query = new QueryField[] {
			new QueryField(1, 12, child[1]),
			new QueryField(1, 20, currentZone[1]),
			new QueryField(4, 56, null)
		};
		int id = DefaultProtocol.initQuery(70, null, DefaultProtocol.MAXRESPONSESIN);
		this$0.query(Main.db.getPeer(ownerUser), 6, null,
			id, null, null, null, QueryField.toBytes(query), null, null, 0,
			198,
			-1, true, true, 0);
		return true;
	}
	public boolean verify(Object payload, boolean fail) {
		if(zone[4] != null) run();
		else getTop();
		// This always returns false, so the joiner is never treated as matched by a payload.
		return false;
	}
	public void wakeup(long time) {
		// Nothing happens within 30 seconds of the start.
		if(started >= time - 30000)
			return;
		if(zone[4] == null) {
			Object[] peer = Main.db.getPeer((String)zone[4]);
			if(DB.getFlag(peer, 17) != 1 && !retry && DefaultProtocol.isDisconnectedPeer(peer, false)) {
				// One reconnect attempt is made before the join is declared failed.
				retry = true;
				this$0.addConnection(peer, -1, null, 0);
				verify(this, true);
				return;
			}
		}
		Peer.joiners().removeElement(this);
		Peer.joinFailed(this);
	}
}
