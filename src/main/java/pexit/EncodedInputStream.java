package pexit;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * a filtered InputStream that translates data
 */
public abstract class EncodedInputStream extends FilterInputStream implements EncodedStream {
	protected boolean encoded;
	protected byte[] bucket;//what's been read so far but not processed yet
	
	public EncodedInputStream(InputStream in) {
		super(in);
		bucket = null;
	}
	
	/**
	 * switches encoding on or off
	 * 
	 * @param encod
	 * @param readAhead - data in bytes read that isn't processed yet
	 */
	public void setEncoded(boolean encod, Bytes readAhead) {
		// If the wrapped stream also encodes, the read-ahead is handed down to it; otherwise this
		// stream keeps it in bucket.
		if (in instanceof EncodedStream)
			((EncodedStream) in).setEncoded(encod, readAhead);
		else
			if (encod && readAhead.available > 0) {
				bucket = new byte[readAhead.available];
				System.arraycopy(readAhead.buf, readAhead.at, bucket, 0,
						readAhead.available);
				// The bytes are marked consumed so the caller does not read them again.
				readAhead.available = 0;
				readAhead.at = 0;
			}
		encoded = encod;
	}

	/**
	 * incorporates readAhead input bucket, and outputs readAhead output bucket to buf
	 * @param buf
	 * @param off
	 * @param len
	 * @param readAhead
	 * @return number of processable bytes now at the front of buf
	 */
	protected int processReadAhead(byte[] buf, int off, int len, int readAhead) {
		int bucketLen = bucket != null ? bucket.length : 0;
		// Processable bytes are the old bucket plus the new input, minus the tail held back. For
		// example, bucket 3, len 10 and readAhead 2 give 11.
		int ret = len + bucketLen - readAhead;		//total processable bytes
		int left = ret - buf.length;
		// When buf cannot hold everything, the extra bytes are held back too.
		if (left > 0) {
			//buffer is too small. not a block, it's just bytes:
			readAhead += left;
			ret = buf.length;
		}
		// No more than the bytes just read can be held back.
		if (readAhead > len)
			readAhead = len;
		byte[] newBucket = null;
		if (readAhead != 0) {
			newBucket = new byte[readAhead];
			System.arraycopy(buf, off + len - readAhead, newBucket, 0, readAhead);
		}
		// With nothing to process, the new tail is added to the existing bucket.
		if (ret <= 0) {
			if (bucketLen != 0) {
				System.out.println("!!! really weird case !!!");
				//combine the old bucket and our new readAhead to save
				byte[] tmp = new byte[bucketLen + readAhead];
				System.arraycopy(bucket, 0, tmp, 0, bucketLen);
				System.arraycopy(newBucket, 0, tmp, bucketLen, readAhead);
				bucket = tmp;
			}
			else
				bucket = newBucket;
			return ret;
		}
		//move the data we're going to return to the front of buf and place bucket before it
		if (off != bucketLen)
			System.arraycopy(buf, off, buf, bucketLen,
					len - readAhead
			);
		if (bucketLen != 0) 
			System.arraycopy(bucket, 0, buf, 0, bucketLen);
		//assign our new readAhead (this cannot be done ahead of the first move)
			bucket = newBucket;
		return ret;
	}
	
	/** check to be encoding each datagram */
	public abstract boolean getEncoded();
	/** returns the encoding method used by this representation, for later decoding */
	public abstract byte getEncoding();
	/** return the underlying uncoded InputStream so packet size can be recorded. */
	public abstract InputStream getUnencodedInputStream();
	/** return the underlying uncoded OutputStream so packet size can be set. */
	public abstract OutputStream getUnencodedOutputStream();
	
	public abstract void setEncodedLength(short len);
	/**
	 * data will be decoded and incorporating the readAhead buffer
	 * 
	 * @param buf
	 * @param off
	 * @param len
	 */
	public abstract short setData(byte[] buf, int off, int len)
			throws IOException;
}
