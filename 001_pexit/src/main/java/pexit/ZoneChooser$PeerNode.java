package pexit;

import java.awt.Component;
import java.util.Vector;

/**
**	A peer record in the tree.
**	The default action on it is to chat.
**/
class ZoneChooser$PeerNode extends ZoneChooser$Node
{
	private final ZoneChooser this$0;

	public ZoneChooser$PeerNode(ZoneChooser chooser, Object [] record)
	{
		super(chooser, record);
		this$0 = chooser;
		table = 2;
	}

	void chat()
	{
		recent();
		String path = ((ZoneChooser$Node)getParent()).getZone(false);
		Main.ui.newChatWindow(Main.db.getZone(path), rec);
	}

	void action()
	{
		if(supports(1))
			chat();
	}

	void add(Object invoker)
	{
		recent();
		ZoneChooser$Node parentNode = (ZoneChooser$Node)getParent();
		ZoneChooser.addPeer(this$0, invoker, parentNode.getKind()==3 ? parentNode.getZone(false) : null);
	}

	void delete()
	{
		// A peer still belonging to any zone is kept; only the first membership is reported.
		Vector v = Main.db.getMembers(DefaultDB.toUser(rec));
		if(v.size()>0) {
			Object [] first = (Object [])v.elementAt(0);
			Main.status(1, "Cannot delete "+first[3]+", the peer is a member of zone "+Main.db.getZone((Number)first[4])[3]);
			return;
		}
		Main.db.deleteRecord(table, rec);
	}

	/**
	**	Looks up all zones this item is shared with.
	**/
	Object [][] getZones()
	{
		// Loads only once per node; later calls return null even when zones exist.
		if(zonesLoaded) return null;
		zonesLoaded = true;
		// Flag 8 is a bit set with one bit per zone; each set bit is turned into an encoded zone
		// id and zones that no longer exist are skipped.
		int zoneSize = DB.getFlagBitSize(rec, 8);
		if(zoneSize==0) return null;
		Vector v = new Vector();
		for(int i=0; i<zoneSize; i++) {
			if(DB.getFlagBit(rec, 8, i)) {
				Object [] r = Main.db.getZone(Zone.toEncoded(i));
				if(r==null) continue;
				v.addElement(r);
			}
		}
		if(v.size()==0) return null;
		return (Object [][])pexit.util.Util.vectorToArray(v);
	}

	boolean supports(int type)
	{
		switch(type) {
			case 1 :
				// Chat needs flag 15 below 8, no String in rec[14], and a chat subprotocol for
				// flag 14.
				return (DB.getFlag(rec, 15)<8) && !(rec[14] instanceof String) &&
								(DefaultProtocol.getSubprotocol(DB.getFlag(rec, 14)) instanceof SubChat);
			case 0 :
			case 2 :
			case 11 :
			case 6 :
			case 3 :
				return false;
		}
		return true;
	}

	void edit(Object invoker)
	{
		recent();
		String title = PeerDetails.getTitle(rec);
		Component w = Main.ui.getWindow(title, false);
		if(w!=null) {
			w.show();
			return;
		}
		Main.ui.newWindow(new PeerDetails(rec, getType()==3 ? getZone(false) : null));
	}

	/**
	 * The type equals the kind (2), so the zone-specific editor branch for type 3 is never taken
	 * here.
	 */
	int getType()
	{
		return getKind();
	}

	int getKind()
	{
		return 2;
	}

	String getName()
	{
		return DefaultProtocol.displayToUser(toString());
	}

	public String getToolTipText()
	{
		return (String)rec[5];
	}
}
