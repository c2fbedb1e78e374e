/*
 * Second part of each transfer packet, sent by TransCopy after the Header; TransCopy uses negative
 * offsets (-1, -2) as end markers.
 */
package pexit.pex;

/**
 * The second part of every File Transfer packet
 */
public class TransferRecord {

	/**
	 * Matches two longs and a short: 8+8+2 bytes.
	 */
	public static final int LENGTH = 18;

	public long index;
	public long offset;
	public short encodedLength;

	public TransferRecord() { }

	public TransferRecord(long index, long offset) {
		this( index, offset, (short)0 );
	}

	public TransferRecord(long index, long offset, short encodedLength ) {
		this.index = index;
		this.offset = offset;
		this.encodedLength = encodedLength;
	}

	public String toString() {
		return super.toString() + "  " + offset + " " + index + " / " + encodedLength;
	}
}
