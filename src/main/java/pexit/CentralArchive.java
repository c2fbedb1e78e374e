/*
 * Declares how a new message with attached files is archived, plus an enable switch.
 */
package pexit;

public interface CentralArchive {
	public void newMessage(String databaseName, String from, String to,
		String content, Object[] files);
	public void setEnabled(boolean mode);
}
