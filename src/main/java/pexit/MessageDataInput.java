package pexit;

import java.io.IOException;

/**
 * Message data that can be read from.  Open it using the
 * {@link #open open} method and read using the read method.
 */
public interface MessageDataInput extends MessageData
{
	/**
	 * Read data into the array passed.
	 * @return The number of bytes read.
	 */
	public int read(byte[] iter) throws IOException;
}
