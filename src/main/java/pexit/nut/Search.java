package pexit.nut;

public class Search
{
	public static final int LENGTH = 2;
	public short minSpeed;
	public byte[] query;
	/**
	Query Buffer Options
	<br>	min speed features	2
	<br>	query		unlimited
	*/
	
	public Search(int minSpeed, String q)
	{
		this.minSpeed=(short)minSpeed;
		// Uses the platform default charset and adds no terminator, unlike Query.
		query=q.getBytes();
	}

	public int length()
	{
		// Counts bytes, so it stays correct for multi-byte characters.
		return LENGTH + query.length;
	}
}
