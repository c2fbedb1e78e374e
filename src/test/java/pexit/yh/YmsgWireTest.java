package pexit.yh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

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

	@Test
	public void sha1IsStandardWhileTheCountIsLeftAlone() throws Exception {
		byte[] m = new byte[150];
		for (int i = 0; i < m.length; i++) m[i] = (byte) (i * 7);
		SHA1 h = new SHA1();
		h.update(m);
		h.finish();
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(m), h.digestBits);
	}

	/**
	 * A count of 511 after the 64-byte pad puts the next byte at the last place of the block, so
	 * the block is hashed once more with that byte in it, and the length written is 543 bits.
	 */
	@Test
	public void setCountDecidesWritePlaceAndLength() throws Exception {
		byte[] pad = new byte[64];
		Arrays.fill(pad, (byte) 0x36);
		byte[] k = { 1, 2, 3, 4 };
		SHA1 forced = new SHA1();
		forced.update(pad);
		forced.setCount(512 - 1);
		forced.update(k);
		forced.finish();

		SHA1 spelled = new SHA1();
		spelled.update(pad);
		spelled.update(Arrays.copyOf(pad, 63));
		spelled.update(k);
		spelled.setCount(543);
		spelled.finish();
		assertArrayEquals(spelled.digestBits, forced.digestBits);

		MessageDigest plain = MessageDigest.getInstance("SHA-1");
		plain.update(pad);
		assertFalse(Arrays.equals(plain.digest(k), forced.digestBits));
	}
}
