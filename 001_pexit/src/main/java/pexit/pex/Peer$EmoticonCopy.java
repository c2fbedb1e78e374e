package pexit.pex;

import java.awt.Image;

import pexit.ConstructableImage;
import pexit.Main;

/**
 * Emoticon downloads form a chain; each one starts the next when it ends and then notifies the
 * parsers.
 */
class Peer$EmoticonCopy extends ObjectCopy
{
	Peer$EmoticonCopy next;
	private final Peer this$0;

	public Peer$EmoticonCopy(Peer this$0, String user, String file, Object[] peer, Object[] record)
	{
		super(0, user, file, 0, 0, 0, peer, null, null, 0, record,3);

		this.this$0 = this$0;
		next = null;
	}

	public void copyEnd(boolean cancelled)
	{
		super.copyEnd(cancelled);
		Image image = null;
		
		if((target[col] instanceof ConstructableImage)) 
			image = ((ConstructableImage) target[col]).getImage();

		if(Main.getChatParser() != null)
			Main.getChatParser().receivedCustomEmoticon(Main.db.getPeer(getUser()), (String) target[4], image);
	  //Notify chat parsers that we have a new emoticon and what the user is

        synchronized(this) {
            // This is synchronized so that setNext cannot append while the chain is handed on.
            if(next != null) Main.protocol.download(next.getRecord(), 0, false, true, next);
            Peer.emoticonDone(this$0, next);
        }
	}
	// Queues a copy to be started when the last copy in this chain ends.
	public void setNext(Peer$EmoticonCopy n)
	{
		if(next == null)
			next = n;
		else
			next.setNext(n);
	}
}
