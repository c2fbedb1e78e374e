/*
 * Builds the six-byte frame header that goes before a payload: a fixed first byte, the channel id,
 * then the sequence number and the payload length. The constructors differ only in where the
 * length comes from, and a SNAC always goes on channel 2.
 */
package pexit.aim;

public class Header implements HaveData { 
    public static int LENGTH = 6;
    public byte star = (byte)42;
    public byte channelId;
    public short sequence;
    public short fl;

    public Header() {
    }

    public Header(byte channelId, byte[] data, short sequence) {
	this.channelId = channelId;
	this.sequence = sequence;
	fl = (short)data.length;
    }

    public Header(SNAC snac, short sequence) {
        channelId = 2;
        this.sequence = sequence;
        fl = (short) snac.getLength();
    }

    public Header(byte channelId, short sequence, int length) {
	this.channelId = channelId;
	this.sequence = sequence;
	fl = (short)length;
    }


    /**
     * Both 16-bit values are written high byte first. For example, sequence 0x0102 puts 0x01 at
     * index 2 and 0x02 at index 3.
     */
    public byte[] getData() {
	byte[] data = new byte[LENGTH];
	data[0] = star;
	data[1] = channelId;
	data[2] = (byte)(sequence >> 8);
	data[3] = (byte)sequence;
	data[4] = (byte)(fl >> 8);
	data[5] = (byte)fl;
	return data;
    }
}
