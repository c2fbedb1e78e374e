package pexit.aim;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

import pexit.Bytes;
import pexit.ScanStruct;

/**
 * The OSCAR wire rules as the part reads and writes them: FLAP header, SNAC and TLVs, big-endian.
 */
public class WireTest {
    /**
     * Reads one structure of len bytes from b, big-endian, and consumes them, so consecutive reads
     * walk the buffer in order.
     */
    static Object read(Bytes b, Class c, int len) throws Exception {
        return ScanStruct.getStruct(b, c, len, (byte)0, ScanStruct.BIGENDIAN, null);
    }

    /** A SNAC of TLVs, one of them nested, goes out behind its header and reads back the same. */
    @Test
    public void snacRoundTrip() throws Exception {
        TLV inner = new TLV((short)1, "hi".getBytes());
        SNAC out = new SNAC((short)0x17, (short)2, (byte)0, (byte)1,
            new TLV[] {new TLV((short)1, "alice".getBytes()), new TLV((short)5, new TLV[] {inner})});
        // The FLAP header is built from the SNAC it carries, so its length field has to equal the
        // SNAC's encoded length.
        Bytes b = new Bytes(new FlapOut(new Header(out, (short)7), out).getData());
        Header h = (Header)read(b, Header.class, Header.LENGTH);
        assertEquals(2, h.channelId);
        assertEquals(out.getLength(), h.fl);
        // The header's length decides how many bytes the SNAC read takes.
        SNAC in = (SNAC)read(b, SNAC.class, h.fl);
        assertEquals(0x17, in.fi);
        assertEquals(2, in.st);
        assertEquals(1, in.f2);
        assertEquals(out.snacid, in.snacid);
        // A count of 0 reads every TLV there is; both come back here.
        Vector tlvs = AimLib.parseTLVs(in.data, 0, false);
        assertEquals("alice", new String(((TLV)tlvs.elementAt(0)).data));
        TLV nested = (TLV)AimLib.parseTLVs(((TLV)tlvs.elementAt(1)).data, 0, false).elementAt(0);
        assertEquals("hi", new String(nested.data));
        // Nothing is left after the header and the SNAC, so the header's length matched the SNAC
        // exactly.
        assertEquals(0, b.available);
    }

    /** A TLV list is read up to the count asked for, and stops at a TLV longer than what is left. */
    @Test
    public void tlvCountAndTruncation() {
        // Each TLV is a 4-byte header plus its data, so these two take 10 bytes.
        byte[] two = new SNAC((short)1, (short)1, (byte)0, (byte)0,
            new TLV[] {new TLV((short)1, new byte[] {1}), new TLV((short)2, new byte[] {2})}).data;
        assertEquals(1, AimLib.parseTLVs(two, 1, false).size());
        // With 9 bytes the second TLV declares 1 byte of data but has none left, so only the first
        // is read.
        byte[] cut = new byte[two.length - 1];
        System.arraycopy(two, 0, cut, 0, cut.length);
        assertEquals(1, AimLib.parseTLVs(cut, 0, false).size());
    }

    /** A chat message past 2 KB goes out whole: cookie, channel, then its TLVs. */
    @Test
    public void longChatMessage() {
        ChatMessage m = new ChatMessage();
        m.tlvs = new TLV[] {new TLV((short)5, new TLV[] {new TLV((short)1, new byte[3000])})};
        byte[] data = m.getData();
        // The 10 bytes of cookie and channel, the outer TLV's header, the inner TLV's header, then
        // all 3000 bytes with nothing cut off at 2 KB.
        assertEquals(10 + 4 + 4 + 3000, data.length);
        TLV body = AimLib.getTLV(AimLib.parseTLVs(AimLib.getBytes(data, 10, data.length - 10), 0, false), 5);
        assertEquals(3000, AimLib.getTLV(AimLib.parseTLVs(body.data, 0, false), 1).data.length);
    }
}
