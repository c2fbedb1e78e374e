/*
 * Data holder pairing a name with gid, bid and a TLV array.
 */
package pexit.aim;

public class Item {
	public short gid;
	public short bid;
	public String name;
	public TLV[] tlvs;

	public Item() {}

	public Item(String name, short gid, short bid, TLV[] tlvs) {
		this.gid=gid;
		this.bid=bid;
		this.name=name;
		this.tlvs=tlvs;
	}
};
