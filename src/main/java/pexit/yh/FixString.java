/*
 * Holds the four-byte "YMSG" marker; init swaps in a zeroed four-byte array and returns 4.
 */
package pexit.yh;

public class FixString {
	public byte[] ymsg;							// [4] 
	
	public FixString() { ymsg = "YMSG".getBytes(); }
	
	public int init(int size) {
		ymsg = new byte[4];
		return 4;
	}
}
