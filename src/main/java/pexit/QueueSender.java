/*
 * Sender that passes its MessageQueue to a connection after recording the source as the real
 * sender, and reports a length of two plus the recipient's length.
 */
package pexit;

public class QueueSender implements Sender, Length
{
	public int init(int length) { return stringLength; }
	public int length()         { return LENGTH + stringLength; }
	public static final int LENGTH = 2;
	public short stringLength;

	/**
	 * Sets stringLength, which init() and length() read, so it must run after to changes; a null
	 * recipient becomes empty.
	 */
	public void sending()
	{
		if (to == null)
			to = "";
		stringLength = (short) to.length();
	}

	public String to;

	private boolean archived;
	public boolean isArchived() { return archived; }
	public void setArchived(boolean archive) { archived = archive; }

	public boolean send(Connection c,Object source)
	{
		messageQueue.setRealSend(source);
		c.send(messageQueue,false);
		return true;
	}

	public void cancel() { messageQueue.messageSent(null,false,false); }

	private MessageQueue messageQueue = null;

	public QueueSender() {}
	public QueueSender(MessageQueue mq) { messageQueue = mq; }
	public MessageQueue getMessageQueue() { return messageQueue; }
}
