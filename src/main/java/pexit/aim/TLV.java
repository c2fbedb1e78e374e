package pexit.aim;

/**
 * Type, length and value, as OSCAR sends them: type(2), length(2), then the value.
 */
public class TLV {
    public static int LENGTH = 4;
    /**
     * l is the length written on the wire. This constructor takes it as given; the others derive
     * it from the value.
     */
    public short type, l;
    public byte[] data;

    public TLV(short type, short l, byte[] data) {
	this.type = type;
	this.l = l;
	this.data = data;
    }

    public TLV(short type, byte[] data) {
	// The cast keeps the low 16 bits, so a 40000-byte value is written with length 0x9C40.
	this(type, (short)data.length, data);
    }

    /** A TLV whose value is the nested TLVs one after the other. */
    public TLV(short type, TLV[] tlvs) {
	this(type, new byte[AimLib.getTLVsLen(tlvs)]);
	for (int i=0, pos=0; i < tlvs.length; pos+=tlvs[i].getLength(), i++)
	    System.arraycopy(tlvs[i].getData(), 0, data, pos, tlvs[i].getLength());
    }

    public int getLength() {
	// The 4-byte header plus the value; l is not consulted.
	return LENGTH + data.length;
    }

    public byte[] getData() {
	byte[] b = new byte[getLength()];
	System.arraycopy(AimLib.getBytes(type, 16), 0, b, 0, 2);
	System.arraycopy(AimLib.getBytes(l, 16), 0, b, 2, 2);
	System.arraycopy(data, 0, b, LENGTH, data.length);
	return b;
    }
}
