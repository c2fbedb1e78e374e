package pexit.aim;

/**
 * The payload of a channel 2 FLAP: family(2), subtype(2), two flag bytes, request id(4), then
 * the data. ScanStruct reads the public fields in this order, big-endian on OSCAR connections.
 */
public class SNAC {
    public short fi, st;
    public byte f1, f2;
    public int snacid;
    public byte[] data;
    private TLV[] tlvs;

    public SNAC() {
    }

    /**
     * The payload is a byte[] (null sends no data) or a TLV[], whose TLVs are sent one after
     * the other. Every new SNAC takes the next request id.
     */
    public SNAC(short fi, short st, byte f1, byte f2, Object payload) {
	this.fi = fi;
	this.st = st;
	this.f1 = f1;
	this.f2 = f2;
	// The shared counter is pre-incremented, so the first SNAC built takes request id 1.
	snacid = ++AimLib.snacid;
	if (payload instanceof TLV[]) {
	    tlvs = (TLV[])payload;
	    // Each TLV adds its 4 header bytes to its value; TLVs with values of 3 and 5 bytes give 16
	    // bytes of data.
	    data = new byte[AimLib.getTLVsLen(tlvs)];
	    for (int i=0, pos=0; i < tlvs.length; pos+=tlvs[i].getLength(), i++)
		System.arraycopy(tlvs[i].getData(), 0, data, pos, tlvs[i].getLength());
	} else
	    data = payload == null ? new byte[0] : (byte[])payload;
    }

    /** The data takes what the FLAP holds after the 10 header bytes. */
    public int init(int len) {
	// A FLAP length under 10 gives a negative array size, which throws.
	data = new byte[len - 10];
	return -1;
    }

    public int getLength() {
	return 10 + data.length;
    }

    public TLV[] getTLVs() {
	return tlvs;
    }

    public byte[] getData() {
	byte[] b = new byte[getLength()];
	System.arraycopy(AimLib.getBytes(fi, 16), 0, b, 0, 2);
	System.arraycopy(AimLib.getBytes(st, 16), 0, b, 2, 2);
	b[4] = f1;
	b[5] = f2;
	// Bytes 6 to 9 hold the request id.
	System.arraycopy(AimLib.getBytes(snacid, 32), 0, b, 6, 4);
	System.arraycopy(data, 0, b, 10, data.length);
	return b;
    }
}
