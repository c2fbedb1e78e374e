package pexit;

import java.util.Vector;

/**
 * This class has the queue of Queueables to send to a particular peer.
 */
public class MessageQueue {
	private Object[] peer;
	private Vector queue = new Vector();
	private Object realSend = null;
	private boolean sending = false;

	public void setPeer(Object[] p) {
		peer = p;
	}

	public Object[] getPeer() {
		return peer;
	}

    /**
     * Returns the Vector of all Queueables in the queue. Use this accessor
     * only with caution!
     *
     * @return The pending outbound queue
     */
    public synchronized Vector getAllQueued() {
        return queue;
    }

	public synchronized void add(Queueable[] list) {
		for (int i=0;i<list.length;i++)
			add(list[i]);
	}

	public synchronized void add(Queueable q) {
		queue.addElement(q);
		sendNext();
	}

	public boolean isReadyToSend() {
		// a missing or bad connection means no send is in progress
		if (peer[18]==null || peer[18] instanceof BadPeer)
			sending=false;
		return (queue.size()>0 && !sending);
	}

	public void sendNext() {
		synchronized(this) {
			// The flag is set inside the lock so only one send runs at a time; the send itself
			// runs outside the lock.
			if (sending) return;
			realSend = null;
			sending = true;
			if (queue.size() <= 0) {
				sending = false; // there's nothing to send
				return;
			}
		}
		QueueSender qs = new QueueSender(this);
		// The head stays queued until messageSent reports success, so a failed send is retried
		// from the same message.
		queueAt(0).send(qs);
	}

	/**
	 * Records the object that performs the actual send.
	 */
	public void setRealSend(Object qs) {
		realSend = qs;
	}

	public Object getNext() {
		return realSend;
	}

	/**
	 * Called when a send has finished.  On success the first message is
	 * removed from the queue and the next one is sent.
	 */
	public synchronized void messageSent(Connection c, boolean success, boolean forceReplace) {
		// Reports from connections other than the peer's direct one are ignored unless forced.
		if (!forceReplace && !DefaultProtocol.isDirectConnection(c,peer))
			return;
		if (success && queue.size()>0) // still got one in queue
			queue.removeElementAt(0); // get rid of 1st element
		// clear the record of us sending
		sending = false;
		// After a failure the queue waits for the next add or sendNext call instead of retrying at
		// once.
		if (success)
			sendNext();
	}

	//////////////////////////////////////////////
	// PRIVATE INSTANCE METHODS
	//////////////////////////////////////////////
	private Queueable queueAt(int index) {
		if ( index >= queue.size() )
			return null;
		return (Queueable)queue.elementAt (index);
	}
}
