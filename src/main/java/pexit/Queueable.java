package pexit;

import java.io.Serializable;

public interface Queueable extends Serializable
{
	boolean isExpired();
	String getOriginalRecipient();

	//should return true if the message was sent
	//must handle updating of sender array
	boolean send(QueueSender qs);
}
