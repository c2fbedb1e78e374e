package pexit.nut;

import pexit.GUID;

/**
A header is at the beginning of each message.
<p>
The id references the message and allows simple routing by backtraveling query routes.
*/
public class Header
{
	/// header length is 23
	public static final int LENGTH=23;

	public GUID id;	// message ID
	
	public byte state; 

	public byte TTLRemaining;

	public byte hopsTaken;

	/**
	 * Counts payload bytes only, not the 23 header bytes.
	 */
	public int length; /// number of bytes in the payload

	public Header()
	{
	}
	
	public Header(byte state, int length, int id)
	{
		// The int is wrapped into a GUID before delegating, so both constructors end up with the
		// same fields.
		this(new GUID(id), state, length);
		// told apart from pex's message of the same number (a search sends both under its query number):
		// the two keep their routes in one table by GUID
		this.id.other = ~this.id.other;
	}
	
	public Header(GUID id, byte state, int length)
	{
        this.id = id;
        this.state = state;
        // Every new header starts with the client's default time to live; hopsTaken is left at
        // zero.
        TTLRemaining = Client.TTL;
        this.length=length;
    }
}
