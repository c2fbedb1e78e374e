package pexit.yh;

/** Key/value pair of a Yahoo! message. */
public class Pair {
	public int key;
	public String value;
	
	public Pair() {}
	
	public Pair(int key, String value) {
		this.key = key; this.value = value;
	}
	
	public Pair(int key, int value) {
		this(key, value + "");
	}
	
	/**
	 * Encodes "key sep value sep"; value lengths count chars, so non-ASCII values would be cut
	 * short.
	 */
	public byte[] getData() {
		String s_key = key + "";
		byte b[] = new byte[s_key.length() + YHLib.sep.length + value.length() +
			YHLib.sep.length]; int k = 0;
		System.arraycopy(s_key.getBytes(), 0, b, k, s_key.length());
		k += s_key.length();
		System.arraycopy(YHLib.sep, 0, b, k, YHLib.sep.length);
		k += YHLib.sep.length;
		System.arraycopy(value.getBytes(), 0, b, k, value.length());
		k += value.length();
		System.arraycopy(YHLib.sep, 0, b, k, YHLib.sep.length);
		return b;
	}
	
	/**
	 * Must equal getData().length so getPairData can size its array before copying.
	 */
	public int getLength() {
		return (key + "").length() + YHLib.sep.length + value.length() +
			YHLib.sep.length;
	}
}
