package pexit;

import java.io.IOException;

/**
 * Message data that can be written to.
 */
public interface MessageDataOutput extends MessageData
{
	/**
	 * Write data to this output.
	 */
	public void write(byte[] bytes, int offset, int len) throws IOException;

	/**
	 * Close and delete any resources associated with this output.
	 */
	public void cancel();

	/**
	 * Specify where the quote is read from.
	 * @param pathName the source of the quote
	 */
	public void setQuoteSource(String pathName);

	/**
	 * Read the quote into the buffer passed as an argument.
	 */
	public int readQuote (byte[] bytes);
}
