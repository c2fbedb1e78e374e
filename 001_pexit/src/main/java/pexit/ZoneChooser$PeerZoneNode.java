package pexit;

import javax.swing.tree.TreeNode;

class ZoneChooser$PeerZoneNode extends ZoneChooser$ZoneNode
{
	private boolean found;

	public ZoneChooser$PeerZoneNode(ZoneChooser chooser, Object [] record)
	{
		super(chooser, record);
	}

	void action()
	{
	}

	/**
	 * Walks up to the owning peer node, which must exist above this node, and opens the zone for
	 * that peer.
	 */
	void open()
	{
		recent();
		TreeNode node = getParent();
		while(!(node instanceof ZoneChooser$PeerNode))
			node = node.getParent();
		Main.ui.newWindow(6, rec, ((ZoneChooser$Node)node).rec);
	}

	void edit(Object invoker)
	{
		recent();
	}

	boolean didFind()
	{
		return found;
	}

	void find()
	{
		recent();
		// Marked before querying so didFind() reports true even if the query yields nothing.
		found = true;
		TreeNode node = getParent();
		while(!(node instanceof ZoneChooser$PeerNode))
			node = node.getParent();
		Main.ui.queryPeer(((ZoneChooser$Node)node).rec, rec);
	}

	Object [][] getZones()
	{
		return null;
	}

	boolean supports(int type)
	{
		switch(type) {
			case 1 :
			case 2 :
			case 9 :
			case 10 :
			case 6 :
			case 8 :
			case 11 :
			case 3 :
				return false;
		}
		return true;
	}

	void delete()
	{
	}

	int getKind()
	{
		return 6;
	}
}
