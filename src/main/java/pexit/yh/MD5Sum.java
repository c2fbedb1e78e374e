package pexit.yh;

import java.security.MessageDigest;

public class MD5Sum {
	public static final String md5_salt_prefix = "$1$";
	
	public static final byte[] b64t = ("./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ" + 
		"abcdefghijklmnopqrstuvwxyz").getBytes();
	public static byte[] buffer;
	public static int start, buflen;
	
	/**
	 * Static buffer, start and buflen are shared, so concurrent calls would corrupt each other.
	 */
	public static byte[] crypt(String phrase, String key) {
		start = 0;
		buflen = 0;
		new MD5Sum();
		// Example: key "abcdefgh$" gives 3 + 9 + 1 + 26 + 1 = 40 bytes.
		int m = 3 + key.length() + 1 + 26 + 1; // prefix, salt, '$', encoded hash and terminator
		if (buflen < m)
			buflen = m;
		buffer = new byte[buflen];
		byte[] alt_result = new byte[16];
		int cnt, l;
		MessageDigest ctx, alt_ctx;

		buflen = m;

		// Limit the salt length to 8 characters.
		if (key.indexOf(md5_salt_prefix) >= 0)
			key = key.substring(md5_salt_prefix.length());
		// A key with no '$' gives -1 here, and slen then becomes -1, which the digest updates
		// below reject.
		int i = key.indexOf('$');
		int slen = i > 8 ? 8 : i;
		// Prepare for the real work.

		l = phrase.length();
		try {
			ctx = MessageDigest.getInstance("MD5");
			ctx.update(phrase.getBytes());
			ctx.update(md5_salt_prefix.getBytes());
			ctx.update(key.getBytes(), 0, slen);
			// Calculate the alternate sum.
			alt_ctx = MessageDigest.getInstance("MD5");
			alt_ctx.update(phrase.getBytes(), 0, phrase.length());
			alt_ctx.update(key.getBytes(), 0, slen); // use slen, not maxlen
			alt_ctx.update(phrase.getBytes(), 0, phrase.length());
			alt_result = alt_ctx.digest();
			// Add for any character in the key one byte of the alternate
			// sum.
			for (cnt = l; cnt > 16; cnt -= 16)
				ctx.update(alt_result);
			
			// Bytes remaining.
			ctx.update(alt_result, 0, cnt);
			// Only the first byte is zeroed; it is the byte fed for each set bit of the phrase
			// length.
			alt_result[0] = 0;
			// The original implementation now does something weird: for every
			// 1 bit in the key the first 0 is added to the buffer, for every
			// 0 bit the first character of the key. This does not seem to be
			// what was intended but we have to follow this to be compatible.
			for (cnt = l; cnt > 0; cnt = (cnt & 0xFF) >> 1) {
				ctx.update((cnt & 1) != 0 ? alt_result : phrase.getBytes(),
					0, 1);
			}
			alt_result = ctx.digest();
			// Now make 1000 iterations with the digest as input.

			for (i = 0; i < 1000; i++) {
				ctx.reset();
				if ((i & 1) != 0)
					ctx.update(phrase.getBytes());
				else
					ctx.update(alt_result);
				if (i % 3 != 0)
					ctx.update(key.getBytes(), 0, slen);
				if (i % 7 != 0)
					ctx.update(phrase.getBytes());
				if ((i & 1) != 0)
					ctx.update(alt_result, 0, 16);
				else
					ctx.update(phrase.getBytes());
				alt_result = ctx.digest();
			}
		}
		catch (Exception ignore) {}
		// Now assemble the result string.

		System.arraycopy(md5_salt_prefix.getBytes(), 0, buffer, start,
			md5_salt_prefix.length());
		start += md5_salt_prefix.length();
		buflen -= md5_salt_prefix.length();
	
		// Copies at most slen salt bytes and never more than the space left in buflen.
		System.arraycopy(key.getBytes(), 0, buffer, start, buflen < slen ?
			buflen : slen);
		start += (buflen > slen ? slen : buflen);
		buflen -= (buflen > slen ? slen : buflen);
		if (buflen > 0) {
			buffer[start++] = '$';
			--buflen;
		}
		// Twenty-two output characters come from 16 digest bytes, taken in this fixed permuted
		// order.
		b64_from_24bit(alt_result[0], alt_result[6], alt_result[12], 4);
		b64_from_24bit(alt_result[1], alt_result[7], alt_result[13], 4);
		b64_from_24bit(alt_result[2], alt_result[8], alt_result[14], 4);
		b64_from_24bit(alt_result[3], alt_result[9], alt_result[15], 4);
		b64_from_24bit(alt_result[4], alt_result[10], alt_result[5], 4);
		b64_from_24bit((byte) 0, (byte) 0, alt_result[11], 2);
		if (buflen > 0)
			buffer[start] = '\0';
		byte[] b = new byte[start];
		System.arraycopy(buffer, 0, b, 0, start);
		return b;
	}

	/**
	 * Writes n characters, least significant six bits first, stopping early when buflen runs out.
	 */
	public static void b64_from_24bit(byte B2, byte B1, byte B0, int n) {
		byte temp[] = { B2, B1, B0 };
		int v = ((temp[0] & 0xFF) << 16) | ((temp[1] & 0xFF) << 8) | (temp[2]&0xFF);
		while (--n >= 0 && buflen > 0) {
			buffer[start++] = b64t[v & 0x3F];
			--buflen;
			v >>= 6;
		}
	}
}
