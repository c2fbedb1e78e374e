package pexit;

import java.io.InputStream;

/**
 * The body of a message, which may have to be downloaded before it can be
 * read.
 */
public interface MessageBody
{
	/**
	 * Marks whether the body has been fetched.
	 */
	public void setDownloaded(boolean downloaded);

	public boolean isDownloaded();

	public InputStream getInputStream();
}
