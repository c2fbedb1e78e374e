package pexit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * a stream whose data can be encoded
 */
public interface EncodedStream {
	/**
	 * switches encoding on or off
	 * 
	 * @param encod
	 * @param readAhead - data in bytes read that isn't thrown in yet
	 */
	public void setEncoded(boolean encod, Bytes readAhead);
	/** check to be encoding each datagram */
	public boolean getEncoded();
	/** return the underlying uncoded OutputStream so packet size can be set. */
	public OutputStream getUnencodedOutputStream();
	/** return the underlying uncoded InputStream so packet size can be recorded. */
	public InputStream getUnencodedInputStream();
	
	/**
	 * @param len - length of data in buf
	 * @return amount of data out'ed
	 */
	public short setData(byte[] buf, int off, int len)
		throws IOException;
	
	/**
	 * @param len
	 */
	public void setEncodedLength(short len);
	public byte getEncoding();
}
