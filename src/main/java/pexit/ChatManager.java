/*
 * Declares a Plugin consulted around chat traffic: sending returns field data, messageID returns a
 * long identifier, and received takes that identifier with the message and returns a String.
 */
package pexit;

public interface
ChatManager
	extends Plugin
{

	Object[]
	sending(String myUser,
		String user,
		String chat,
		String date,
		String filename,
		String subject,
		Object fields[]);

	long
	messageID(String myUser,
		String user,
		String chat,
		String date,
		String filename,
		String subject,
		Object fields[]);

	String
	received(long id,
		Object fields[],
		String myUser,
		String user,
		String chat,
		String date,
		String filename,
		String subject,
		Object attachmentFiles[],
		int bytes,
		boolean handled);

}
