/*
 * Writes a YHRecord with ScanStruct in big-endian order and checks that the bytes are "YMSG", a
 * fixed header, and then each key and value as text ended by the two-byte separator. It then
 * parses those bytes back and checks that the service, the session and the pairs come out
 * unchanged.
 */
package pexit.yh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import pexit.Bytes;
import pexit.ScanStruct;

public class YmsgWireTest {

	@Test
	public void recordIsHeaderThenKeyValuePairs() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ScanStruct.sendStruct(out, new YHRecord((short) 6, 0x5A55AA56, 7,
			new Pair[] { new Pair(5, "bob"), new Pair(14, "hi") }), ScanStruct.BIGENDIAN, -1);
		byte[] sep = { (byte) 0xC0, (byte) 0x80 };
		ByteArrayOutputStream want = new ByteArrayOutputStream();
		want.write("YMSG".getBytes());
		// The 16 is the payload length: the texts 5, bob, 14 and hi add up to 1+3+2+2 = 8 bytes,
		// plus four two-byte separators.
		want.write(new byte[] { 0, 0x0B, 0, 0, 0, 16, 0, 6, 0x5A, 0x55, (byte) 0xAA, 0x56, 0, 0, 0, 7 });
		for (String s : new String[] { "5", "bob", "14", "hi" }) { want.write(s.getBytes()); want.write(sep); }
		assertArrayEquals(want.toByteArray(), out.toByteArray());

		byte[] b = out.toByteArray();
		YHRecord r = (YHRecord) ScanStruct.getStruct(new Bytes(b, 0, b.length), YHRecord.class,
			YHRecord.LENGTH, (byte) 0, ScanStruct.BIGENDIAN, null);
		assertEquals(6, r.service);
		assertEquals(7, r.session);
		Pair[] p = YHLib.parsePairs(r.pairs);
		assertEquals(2, p.length);
		assertEquals(14, p[1].key);
		assertEquals("hi", p[1].value);
	}
}
