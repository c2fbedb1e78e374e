package pexit.pex;

import java.util.Vector;

import pexit.ChatSender;
import pexit.DB;
import pexit.DefaultDB;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.SubChat;
import pexit.util.Str;

/**
 * Sends chat zone events first over pex and then, for ops 101 and 105 only, over the other
 * subprotocols.
 */
class Peer$PexChatSender implements ChatSender {
	int op;
	String also;
	boolean each;
	int level;
	private final Peer this$0;
	public Peer$PexChatSender(Peer this$0, int op) {
		this.this$0 = this$0;
		also = null;
		each = false;
		level = -1;
		this.op = op;
	}
	public void setAlso(String also) {
		this.also = also;
	}
	public void setEach(boolean each) {
		this.each = each;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public boolean send(int level, Vector guids, Vector up, String user, String path, String title, String publicKey,
		int flags, Object[] peer, int t1, int t2, long joinId)
	{
		// Level 3 switches this sender to op 103 for good.
		if(level == 3)
			op = 103;
		// Levels 0 and 1 report success without sending anything.
		if(level == 0 || level == 1){
        	return true;
        }
		String nick = user;
		switch(op) {
				// Op 105 takes the nickname from the third key token and then falls into op 101,
				// which uses the second token only when no name was set.
				case 105:
					nick = Str.getTokens(publicKey, "\t")[2];
				case 101:
                    if(nick == null)
                        nick = Str.getTokens(publicKey, "\t")[1];
                    // The built message is discarded here.
                    buildMessage(path, nick);
					break;
				default:
					break;
		}
		int count = 0;
		String myUser = Main.getMyUser();
		Vector[] vecs = DefaultProtocol.sortMembersByProtocol(path, 2, new String[] {
			user, myUser});
		// The pex group is sent even when empty if an extra recipient is set in also.
		if(vecs[0] != null || also != null) {
			if(vecs[0] == null) vecs[0] = new Vector();
			if(this$0.send(this.op, null, vecs[0], user, path, title, publicKey, flags, peer, t1, t2, joinId, also, each))
				count++;
		}
		if(op != 105 && op != 101) //Only these ops are passed to the other subprotocols
			return (count > 0);
		for(int i = 1; i < vecs.length; i++) {
			if(vecs[i] != null && ((SubChat)DefaultProtocol.getSubprotocol(i)).send(op, null, vecs[i],
					user, path, title, publicKey, flags, peer, t1, t2, joinId))
				count++;
		}
		return (count > 0);
	}
	public void cancel() {
	}
	String buildMessage(String path, String user) //builds a left or joined message
	{
		if(level <= 0)
			return DefaultDB.toName(user) + ": left";
		if(level >= 7)
			return DefaultDB.toName(user) + " / is now the owner of this zone";
		return DefaultDB.toName(user) + ": entered " + path + " as " + DB.getJoinLevel(level);
	}
}
