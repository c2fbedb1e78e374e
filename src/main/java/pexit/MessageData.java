package pexit;

import java.io.IOException;

/**
 * Some data of a message that can be opened, read or written, and closed.
 */
public interface MessageData
{
	/**
	 * Name of the file this data is kept in.
	 */
	public String getFileName();

	/**
	 * Initialize the data that will be kept in this message.
	 */
	public void initialize(String filename, String mimeType);

	/**
	 * Implementors should return an id to identify this object.
	 */
	public long getID();

	/**
	 * Must be called before reading or writing.
	 */
	public void open() throws IOException;

	/**
	 * Close this data.
	 */
	public void close();
}
