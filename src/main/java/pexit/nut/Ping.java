/*
 * Carries port, IP, file count and total size; LENGTH 14 is their byte sum.
 */
package pexit.nut;

public class Ping
{
	public static final int LENGTH=14;

	public short port;
	public int ip;
	public int filecnt, totsize; 

	
}
