package pexit.pex;

import java.io.InputStream;
import java.io.OutputStream;

import pexit.Bytes;
import pexit.Constructable;
import pexit.DefaultCopier;
import pexit.ScanStruct;

/**
 * Copier for an Object. The object is supposed to 
 * be of a Constructable class. After the write it set the object.
 */
public class ObjectCopy extends DefaultCopier {
	
	// in memo buffer.
	protected byte[] buff;
	// target object and column
	protected Object[] target;
	protected int col;
	
	public ObjectCopy(
		int v,
		String cksum,
		String prefix,
		int method,
		long seek,
		long len,
		Object[] mat,
		InputStream is,
		OutputStream os,
		int encoding,
		Object[] target,
		int col) {
		super(v, cksum, prefix, method, seek, len, mat, is, os, encoding);
		// Starts empty so the first write can append to it.
		buff = new byte[0];
		this.col = col;
		this.target = target;
		// target must hold at least two entries; target[1] is passed on as the other object.
		setOther(target[1]);
	}
	
	/* (non-Javadoc)
	 * @see pexit.Copier#write(byte[], int, int)
	 */
	public boolean write(byte[] buff, int offset, int count) {
		// Each chunk rebuilds the buffer, copying all earlier bytes and then count new ones.
		byte[] temp = new byte[this.buff.length + count];
		System.arraycopy(this.buff, 0, temp, 0, this.buff.length);
		System.arraycopy(buff, offset, temp, this.buff.length, count);
		this.buff = temp;
		return addProgress(count);
	}
	
	public void copyEnd(boolean status) {
		// The record is cleared before the base end handling runs.
		setRecord(null);
		super.copyEnd(status);
		// parsing the bytes.
		try {
			// Parsing runs whatever the status is. Any exception leaves target[col] unchanged.
			Object res = ScanStruct.getStruct(new Bytes(buff), Constructable.class, 0, (byte) 0, 0x10000000, null);
			target[col] = res;
		} catch (Exception e) {
		}
	}

}
