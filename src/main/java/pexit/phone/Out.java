/*
 * Holds a state byte and an info string; length() adds LENGTH, 5, to info's length, so "abc" gives
 * 8.
 */
package pexit.phone;

public class Out
{
	public static final int LENGTH = 5;
	
	public byte state;
	public int length;
	public String info;
	
	public Out() {}
	public Out(byte state, String info)
	{
		this.state = state;
		this.length = info.length();
		this.info = info;
	}
	public int length()
	{
		return LENGTH + length;
	}
	public int init(int in)
	{
		return length;
	}
}
