package pexit;

import java.util.Vector;

/**
 * Implementations send one chat message with its attachments and record metadata. The return value
 * tells whether sending succeeded, and messageLifeSpan is given in milliseconds, limiting how long
 * the message may still be sent.
 */
public interface ChatSender {
/**
 * Send a chat message.
 * @param type the type of message.
 * @param recipients the recipients to send to.
 * @param attachments the attachments for this message.
 * @param subject the subject line for a message, or null.
 * @param content the message text itself.
 * @param subtype the subtype of the message text.
 * @param mode the sending mode for chat messages.
 * @param replyType indicates the reply field to be set for this DB record.
 * @param record an optional message record (Object[]) that this message refers to.
 * @param messageFlags The flags to be set for the final DataBase object.
 * @param messageLifeSpan The number of milliseconds after which the message should no longer be sent.
 * @param sendTime the time of sending.
 * @return whether the message was sent successfully.
 */
	public boolean send(int type, Vector recipients, Vector attachments, String subject, String content, String subtype, String mode,
		int replyType, Object [] record, int messageFlags, int messageLifeSpan, long sendTime);
}
