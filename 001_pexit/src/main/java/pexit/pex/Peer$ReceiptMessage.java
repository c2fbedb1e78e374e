package pexit.pex;

import pexit.MessageQueueFactory;
import pexit.StreamConnection;

/**
 * Lets a queued sender drive its connector again on each wakeup and report sent messages to the
 * peer's queue.
 */
class Peer$ReceiptMessage implements MultiStep {
	Peer$Connector connector;
	private final Peer this$0;

	public Peer$ReceiptMessage(Peer this$0, Peer$Connector connector) {
		this.this$0 = this$0;
		this.connector = connector;
	}
	public boolean verify(Object payload, boolean failed) {
		return true;
	}
	public void wakeup(long time) {
		connector.run();
	}

	void messageSent(StreamConnection co) {
		try {
			MessageQueueFactory.findMessageQueue(connector.peer).messageSent(co, true, true);
		} catch(Exception e) {}
	}
	public long getID() {
		// Returns -1 when the outgoing payload carries no id.
		if(!(connector.ao.out instanceof AddrStringPlus)) return -1;
		return ((AddrStringPlus)connector.ao.out).id;
	}
}
