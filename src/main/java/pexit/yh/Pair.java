/*
 * Builds the wire form of one key/value pair: the decimal key, the separator, the value's bytes,
 * then the separator again. getLength predicts that size without building the array.
 */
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
	 * Encodes "key sep value sep"; value lengths count encoded bytes.
	 */
	public byte[] getData() {
		String s_key = key + "";
		byte v[] = value.getBytes();
		// Sizes use the value's byte count in the default charset, not its char count; e.g. key 1
		// and value "ab" give 1 + 2 + 2 + 2 = 7 bytes.
		byte b[] = new byte[s_key.length() + YHLib.sep.length + v.length +
			YHLib.sep.length]; int k = 0;
		System.arraycopy(s_key.getBytes(), 0, b, k, s_key.length());
		k += s_key.length();
		System.arraycopy(YHLib.sep, 0, b, k, YHLib.sep.length);
		k += YHLib.sep.length;
		System.arraycopy(v, 0, b, k, v.length);
		k += v.length;
		System.arraycopy(YHLib.sep, 0, b, k, YHLib.sep.length);
		return b;
	}
	
	/**
	 * Must agree with getData's array size, because YHLib.getPairData sums these lengths to size
	 * its buffer.
	 */
	public int getLength() {
		return (key + "").length() + YHLib.sep.length + value.getBytes().length +
			YHLib.sep.length;
	}
}
