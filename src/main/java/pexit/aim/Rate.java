/*
 * Data holder for one rate-class entry; next links entries into a singly linked chain.
 */
package pexit.aim;

public class Rate {
	public short classid;
	public int windowsize;
	public int clear;
	public int alert;
	public int limit;
	public int disconnect;
	public int current;
	public int max;
	public byte[] unknow=new byte[5];
	public SnacPair snacpair;
	public Rate next;
}
