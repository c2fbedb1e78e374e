package pexit.yh;

public class YHRecord {
	public FixString ymsg;						// 4
	
	public int version;
	
	public short datalen;
	
	public short service;
	
	public int status;
	
	public int session;							// 4 
	
	/* The rest of the packet is a series of key/value pairs,
	* each key and each value followed by the separator.
	*/
	public byte[] pairs;
	
	/**
	 * Fixed header size; total packet length is LENGTH plus datalen.
	 */
	public static final int LENGTH = 20;
	
	public YHRecord() {}
	 
	public YHRecord(short service, int status, int session, Pair[] pairs) {
		ymsg = new FixString(); version = YHLib.version;
		this.service = service; this.status = status; this.session = session;
		if (pairs == null) { this.pairs = new byte[0]; datalen = 0; }
		else {
			this.pairs = YHLib.getPairData(pairs);
			// Payloads over 32767 bytes turn negative when stored in a short.
			datalen = (short) this.pairs.length;
		}
	}
	
	/**
	 * Allocates the payload from the datalen already read; size is ignored.
	 */
	public int init(int size) {
		pairs = new byte[datalen];
		return datalen;
	}
	
	public int getLength() {
		return LENGTH + datalen;
	}
}
