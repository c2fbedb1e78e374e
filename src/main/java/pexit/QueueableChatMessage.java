/*
 * Queued chat message holding every argument of a protocol send, so the send can be retried later
 * through Main.protocol.
 */
package pexit;

public class QueueableChatMessage implements Queueable
{
	int op;
	Object[] peer;
	String from ,to,znm,type,text;
	int level;
	Object[] senders;
	int encoding;
	int attempts;
	long expiry;
	boolean archived;

	public QueueableChatMessage(int op,Object[] peer,String from,String to,
			String znm,String type,String text,Object[] senders,
			long expiry,boolean archived)
	{
		// Defaults: level -1, encoding 0, one attempt.
		this(op,peer,from,to,znm,type,text,-1,senders,0,1,expiry,archived);
	}
	public QueueableChatMessage(int op,Object[] peer,String from,String to,
			String znm,String type,String text,int level,
			Object[] senders,int encoding,int attempts,
			long expiry,boolean archived)
	{
		this.op = op;
		this.peer = peer;
		this.from = from;
		this.to = to;
		this.znm = znm;
		this.type = type;
		this.text = text;
		this.level = level;
		this.senders = senders;
		this.encoding = encoding;
		this.attempts = attempts;
		this.expiry = expiry;
		this.archived = archived;
	}

	public boolean isExpired()
	{
		// An expiry of -1 means it never expires; otherwise expiry is an absolute time in
		// milliseconds.
		if (expiry == -1)
			return false;
		return System.currentTimeMillis() > expiry;
	}

	public String getOriginalRecipient()
	{
		return to;
	}

	public boolean send(QueueSender qs)
	{
		// The queue sender is added only when getQueueSender finds none in senders, so repeated
		// sends do not stack copies; its archived flag is set before sending.
		if (senders == null)
			senders = new Object[] { qs };
		else if (DefaultProtocol.getQueueSender(senders) == null)
			senders = pexit.util.Util.append(senders,qs);
		qs.setArchived(archived);
		return Main.protocol.send(op,peer,from,znm,type,text,level,
				senders,encoding,attempts);
	}
}
