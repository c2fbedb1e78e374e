/*
 * Mutable short holder. getData writes it big-endian, so 0x1234 gives the bytes 0x12, 0x34.
 */
package pexit.aim;

public class ExShort {
    public ExShort() {
    }

    public ExShort(short value) {
	this.value = value;
    }


    public short value;
    public byte[] getData() {
	byte[] data = new byte[2];
	data[0] = (byte)(value >> 8);
	data[1] = (byte)value;
	return data;
    }
}
