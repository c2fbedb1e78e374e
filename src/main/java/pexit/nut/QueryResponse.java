package pexit.nut;

import pexit.DB;
import pexit.Main;

public class QueryResponse
{
	/**
	 * 1 count + 2 port + 4 ip + 4 speed = 11.
	 */
	public static final int LENGTH=11;
	
	public byte nrecs;
	public short port; //our port
	public int ip; //our IP
	public int speed; //speed this client is capable to run
	
	public QueryResponse()
	{
	}
	
	public QueryResponse(int nrecs)
	{
        // Counts above 127 wrap negative when narrowed to a byte.
        this.nrecs=(byte)nrecs;
        port=(short)Main.getPort();
        ip = Integer.reverseBytes(Main.getMyIntIP()); // sent little-endian, read back with reverseBytes
        // flag 11 holds the connection speed
        this.speed=DB.getKBSpeed(DB.getFlag(Main.myself, 11));
    }
}
