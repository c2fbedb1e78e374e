package pexit.yh;

/**
 * SHA-1 (FIPS 180-1) kept by hand rather than through MessageDigest, because the login answer
 * needs setCount: the bit count can be forced between updates. The write position in the block
 * follows the count, as does the length written by finish.
 */
public class SHA1 {
	private int[] state = new int[5];
	private long count;							// bits hashed so far
	private byte[] buffer = new byte[64];
	private int[] w = new int[80];
	public byte[] digestBits;

	public SHA1() { init(); }

	public void init() {
		state[0] = 0x67452301; state[1] = 0xEFCDAB89; state[2] = 0x98BADCFE;
		state[3] = 0x10325476; state[4] = 0xC3D2E1F0;
		count = 0;
		digestBits = null;
	}

	/**
	 * Forces the bit count; the next byte goes to block position (bits / 8) % 64.
	 */
	public void setCount(int bits) { count = bits; }

	public void update(byte b) {
		// The position comes from the bit count: after 70 bytes count is 560, and 560 / 8 = 70, so
		// at = 70 % 64 = 6.
		int at = (int) ((count >>> 3) & 63);
		buffer[at] = b;
		count += 8;
		// A block is compressed only when byte 63 is written, so a setCount in mid-block keeps the
		// bytes already buffered.
		if (at == 63) transform();
	}

	public void update(byte[] b) {
		for (int i = 0; i < b.length; i++) update(b[i]);
	}

	/**
	 * Pads with 0x80, zeros and the 64-bit big-endian count, and leaves the 20-byte digest in
	 * digestBits.
	 */
	public void finish() {
		// The count is taken before padding, so the length field holds the message bits only.
		// Zeros then run to byte 56 of a block; a message ending at byte 56 to 63 spills into one
		// more block.
		long bits = count;
		update((byte) 0x80);
		while (((count >>> 3) & 63) != 56) update((byte) 0);
		// The length is written high byte first, filling bytes 56 to 63 and completing the last
		// block.
		for (int i = 56; i >= 0; i -= 8) update((byte) (bits >>> i));
		digestBits = new byte[20];
		// Big-endian: byte i is byte i & 3 of word i >> 2, high byte first.
		for (int i = 0; i < 20; i++) digestBits[i] = (byte) (state[i >> 2] >>> (24 - 8 * (i & 3)));
	}

	private void transform() {
		for (int i = 0; i < 16; i++)
			w[i] = (buffer[4 * i] & 0xff) << 24 | (buffer[4 * i + 1] & 0xff) << 16 |
				(buffer[4 * i + 2] & 0xff) << 8 | (buffer[4 * i + 3] & 0xff);
		for (int i = 16; i < 80; i++) w[i] = Integer.rotateLeft(w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16], 1);
		int a = state[0], b = state[1], c = state[2], d = state[3], e = state[4], f, k, t;
		for (int i = 0; i < 80; i++) {
			if (i < 20) { f = (b & c) | (~b & d); k = 0x5A827999; }
			else if (i < 40) { f = b ^ c ^ d; k = 0x6ED9EBA1; }
			else if (i < 60) { f = (b & c) | (b & d) | (c & d); k = 0x8F1BBCDC; }
			else { f = b ^ c ^ d; k = 0xCA62C1D6; }
			t = Integer.rotateLeft(a, 5) + f + e + k + w[i];
			e = d; d = c; c = Integer.rotateLeft(b, 30); b = a; a = t;
		}
		state[0] += a; state[1] += b; state[2] += c; state[3] += d; state[4] += e;
	}
}
