package pexit.nut;

/**
A Query message: the minimum speed and the search text.
*/
public class Query
{
	public static final int LENGTH = 2;
	public short minSpeed;
	public String query;
	/**
	Query Buffer Options
	<br>min speed features 2 bytes
	<br>query is a null-terminated string
	*/
	
	public Query()
	{
	}
	
	public Query(int minSpeed, String q)
	{
		this.minSpeed=(short)minSpeed;
		// The appended terminator is part of query, so length() already counts it.
		query=new StringBuffer().append(q).append('\0').toString();
	}

	/**
	@return the length of the query as it will be written into the payload
	*/
	public int length()
	{
		// Two speed bytes plus the characters; equals the byte count only for single-byte
		// characters.
		return LENGTH + query.length();
	}

	/**
	 * Compares the two arguments, not this object, and overrides nothing.
	 */
	public boolean equals(Query a, Query b)
	{
		return a.query.equals(b.query);
	}
}
