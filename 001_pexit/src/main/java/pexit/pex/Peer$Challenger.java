package pexit.pex;

import pexit.DB;
import pexit.GUID;
import pexit.Main;
import pexit.StreamConnection;
import pexit.Util;
import pexit.util.Str;

/**
 * Holds a pending challenge for one connection until the peer replies with the matching user and
 * reply, or until five minutes pass.
 */
class Peer$Challenger implements MultiStep {
	StreamConnection co;
	AddrStringPlus address;
	Header header;
	String user;
	String challenge;
	String reply;
	boolean verified;
	boolean joinOk;
	long started;
	private final Peer this$0;
	
	public Peer$Challenger(Peer this$0, StreamConnection co, AddrStringPlus address, Header header) {
		this.this$0 = this$0;
		initialize(co, address, header);
		// The message carries the remote user, our own user and the fresh challenge, tab
		// separated.
		sendMessage(107, user + "\t" + Main.getMyUser() + "\t" + challenge);
	}
	public Peer$Challenger(Peer this$0, StreamConnection co, AddrStringPlus address, Header header, int rv, String message) {
		this.this$0 = this$0;
		initialize(co, address, header);
		sendMessage(rv, message + "\t" + challenge);
	}
	/**
	 * Registers this challenger before parsing, and expects address.string to hold the user and
	 * the expected reply separated by a tab.
	 */
	private void initialize(StreamConnection co, AddrStringPlus address, Header header) {
		started = System.currentTimeMillis();
		this.co = co;
		this.address = address;
		this.header = header;
		// A 16-character random challenge drawn from the character range '(' to '~'.
		challenge = Util.randomString(16, '(', '~');
		Peer.verifiers().addElement(this);
		Str str = new Str(address.string);
		str.delimiters = "\t";
		str.skipwhite = false;
		user = str.getToken();
		reply = str.getToken();
	}
	private void sendMessage(int rv, String message) {
		AnyOut out = new UserOut(rv, new AddrStringPlus((String)Main.myself[4], message, null));
		out.header.id = new GUID(address);
		this$0.sendConnection(co, out);
	}
	public void setVerified() {
		// This adds the challenger to the verifier list a second time, so it may be matched twice.
		Peer.verifiers().addElement(this);
		verified = true;
	}
	public void setJoinOK(AddrStringPlus address, Header header) {
		this.address = address;
		this.header = header;
		joinOk = true;
	}
	public void wakeup(long time) {
		// 300000 ms is five minutes since construction.
		if(time - started > 300000)
			this$0.removeVerifier(this);
	}
	public synchronized boolean verify(Object payload, boolean connFailed) {
		String message = (String)payload;
		int index = message.indexOf('\t');
		// The payload must be exactly "user<TAB>reply"; a payload with no tab makes index -1 and
		// substring throws.
		if(!user.equals(message.substring(0, index)) || !reply.equals(message.substring(index + 1)))
			return false;
		if(connFailed) {
			// When the connection failed, the join is rerun only if the join was confirmed or the
			// zone flag 8 equals 7; otherwise the challenger stays registered as verified.
			if(joinOk || DB.getFlag(Main.db.getZone(user), 8) == 7) {
				Peer.joinChallenge(this$0, co, address, header, header.state, true, false);
				this$0.removeVerifier(this);
			}
			else setVerified();
		} else this$0.removeVerifier(this);
		return true;
	}
}
