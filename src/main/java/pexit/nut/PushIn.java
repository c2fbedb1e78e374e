package pexit.nut;

public class PushIn
{
	public static final int LENGTH = 8;
	/**
	 * A long, matching the 8-byte LENGTH.
	 */
	long length; //how many bytes our peer will serve

	public PushIn()
	{
	}
	
	public PushIn(long length)
	{
        this.length = length;
    }
}
