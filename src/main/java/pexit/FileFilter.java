package pexit;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileFilter extends CodingFilter
{
	/**
	 * Filters output stream.
	 *
	 * @param sourceStream	OutputStream to be filtered
	 * @param usage	how the stream is used
	 * @return	The filtered OutputStream
	 */
	public OutputStream filter(OutputStream sourceStream, int usage, boolean password);
	/**
	 * Filters input stream.
	 *
	 * @param sourceStream	InputStream to be filtered
	 * @param usage	how the stream is used
	* @return	The filtered InputStream
	 */
	public InputStream filter(InputStream sourceStream, int usage, boolean password);
}
