/*
 * Holds twelve int fields of a 48-byte binary header. getData writes them in a fixed order through
 * MsnLib.getBytes(value, 32, true), four bytes each. getGuid writes only the last four ack fields
 * as a 16-byte block.
 */
package pexit.msn;

public class MsnSlpHeader
{
    /**
     * Matches the 48-byte array built by getData. P2PTransRecord adds it to and subtracts it from
     * its record length, so the two must agree.
     */
    public static int LENGTH = 48;
    public int session_id;
    public int id;
    public int offset_1;
    public int offset_2;
    public int total_size_1;
    public int total_size_2;
    public int length;//length of msg below
    public int flags;
    public int ack_session_id;
    public int ack_unique_id;
    public int ack_length_1;
    public int ack_length_2;

    public MsnSlpHeader(){}
    public MsnSlpHeader(int id){this.id=id;}

    // serializes the twelve header fields as 32-bit values into 48 bytes
    public byte[] getData()
    {
        int i = 0;
        // Twelve fields at four bytes each fill exactly 48 bytes, so the offset ends at 44 for the
        // last field.
        byte []data = new byte[48];
        System.arraycopy(MsnLib.getBytes(session_id, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(id, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(offset_1, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(offset_2, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(total_size_1, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(total_size_2, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(length, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(flags, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(ack_session_id, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(ack_unique_id, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(ack_length_1, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(ack_length_2, 32, true), 0, data, i, 4);
        return data;
    }

    public byte[] getGuid()
    {
        byte [] data = new byte[16];
        int i = 0;
        // The same four values, in the same order, as bytes 32 to 47 of getData.
        System.arraycopy(MsnLib.getBytes(ack_session_id, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(ack_unique_id, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(ack_length_1, 32, true), 0, data, i, 4); i+=4;
        System.arraycopy(MsnLib.getBytes(ack_length_2, 32, true), 0, data, i, 4);

        return data;
    }

}
