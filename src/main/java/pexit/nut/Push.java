package pexit.nut;

import pexit.GUID;
import pexit.Main;

public class Push
{
	/**
	 * 16 GUID bytes + 4 index + 4 ip + 2 port = 26.
	 */
	public static final int LENGTH=26;
	
	public GUID id;
	public int index;
	public int ip;
	public short port;

	public Push()
	{
	}
	
	public Push(GUID id, int index)
	{
        this.id = id;
        this.index = index;
        ip = Integer.reverseBytes(Main.getMyIntIP()); // sent little-endian, read back with reverseBytes
        // Narrowed to 16 bits, so ports above 32767 are stored as negative shorts.
        port = (short)Main.getPort();
    }
    
}

/*
GUID	16
index	32
ip	32
port	16
      
*/
