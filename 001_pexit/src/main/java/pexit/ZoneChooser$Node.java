package pexit;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.tree.DefaultMutableTreeNode;

import pexit.util.MessageBox;
import pexit.util.Str;

/**
**	Superclass for all nodes in the Zone Chooser tree.
**/
class ZoneChooser$Node extends DefaultMutableTreeNode implements Transferable
{
	/**
	 * Record backing this node; its fields are read by index, so rec[0] must hold a Zone and
	 * rec[3] the zone prefix on zone nodes.
	 */
	Object [] rec;
	int table;
	boolean zonesLoaded;
	private final ZoneChooser this$0;

	public ZoneChooser$Node(ZoneChooser chooser, Object [] pRecord)
	{
		this$0 = chooser;
		// Table used by delete(); subclasses such as the peer node overwrite it after this
		// constructor runs.
		table = 1;
		rec = pRecord;
		setUserObject(Main.db.recordName(rec, true, true));
	}

	void draw()
	{
	}

	void open()
	{
		recent();
	}

	/**
	 * Chooses a handler by node type; for peer files not yet on disk it starts a download and
	 * returns without the final handle call.
	 */
	void play()
	{
		recent();
		String zone = (String)Main.db.getZone((Zone)rec[0])[3];
		Object [] handle = rec;
		Handler player;
		if(this instanceof ZoneChooser$PlaylistNode) {
			if(rec[3]==null) return;
			player = Main.db.getHandler(DefaultDB.getSuffix((String)rec[3]));
		} else if(this instanceof ZoneChooser$PeerFileNode) {
			// rec[7] names the peer and rec[8] is its remote path, which is mapped to a local path
			// using that peer's trust and flag 14.
			Object [] peer = Main.db.getPeer((String)rec[7]);
			String local = DefaultProtocol.toLocal((String)rec[8], DefaultProtocol.getTrust(peer),
																							DB.getFlag(peer, 14));
			if(!(new File(local)).exists()) {
				Copier c = Main.protocol.download(rec);
				if(c==null) {
					Main.status(2, "Play file failed ");
					return;
				}
				player = c.getHandler();
				if(player!=null)
					player.handle(c, -1, true, null);
				else
					Main.status(2, "Saving, but cannot play that file type");
			} else {
				QueryField [] qf = { new QueryField(8, 24, local) };
				// When exactly one local record matches the local path, it is played instead of
				// the peer record; otherwise the peer record is passed on.
				Vector v = Main.db.query(1, qf, 1);
				if(v.size()==1) {
					handle = (Object [])v.elementAt(0);
				}
				player = Main.db.getHandler(DefaultDB.getSuffix((String)rec[8]));
			}
		} else if(this instanceof ZoneChooser$FileNode) {
			if(rec[8]==null) return;
			player = Main.db.getHandler(DefaultDB.getSuffix((String)rec[8]));
		}
		else {
			player = Main.db.getHandler(zone);
		}
		if(player!=null) {
			Main.status(3, "Starting to play");
			player.handle(zone, handle, true, null);
		} else {
			Main.status(3, "No player for that file type.  Check your Preferences.");
		}
	}

	/**
	**	Start chatting with this record when its zone is user oriented.
	**/
	void chat()
	{
		recent();
		Object [] zone = Main.db.getZone((Zone)rec[0]);
		if(Main.db.isUserOriented(zone)) {
			Object [] peer = rec;
			// The zone path comes from the parent, so this node must never be the tree root.
			String path = ((ZoneChooser$Node)getParent()).getZone(false);
			if(Main.db.isPersonalOriented(zone)) {
				String name = (String)rec[7];
				if(name==null || name.length()<=0) {
					Main.status(1, "Invalid peer record");
					return;
				}
				// In personal zones the chat partner is looked up by name rather than using this
				// record directly.
				peer = Main.db.getPeer(0, name, null);
			}
			Main.ui.newChatWindow(Main.db.getZone(path), peer);
		}
	}

	void action()
	{
	}

	void onSelect()
	{
	}

	/**
	**	Searches for the selected record as the query argument.
	**/
	void search()
	{
		recent();
		Main.ui.newWindow(4, Main.db.getZone(getZone(false)), rec, true);
	}

	/**
	**	Returns the prefix for the zone containing this node.
	**/
	String getZone(boolean record)
	{
		String zone = (String)getZoneNode().rec[3];

		if(record)
			return UserInterface.toDisplayZone(zone);
		return zone;
	}

	/**
	 * Walks up until a zone node is found; it must have a zone node ancestor, or the parent
	 * becomes null and the walk fails.
	 */
	ZoneChooser$Node getZoneNode()
	{
		ZoneChooser$Node node = this;

		while(!(node instanceof ZoneChooser$ZoneNode)) {
			node = (ZoneChooser$Node)node.getParent();
		}
		return node;
	}

	String getName()
	{
		return toString();
	}

	void newZone(Object invoker, boolean group)
	{
		String zone = getZone(true);
		if(group) {
			String gname = MessageBox.ask(Main.ui.getBestWindow(invoker), "Enter Group Name", "Enter a name for this group:", "");
			if(gname==null) return;
			// Rejects any name containing one of the three characters, since they act as
			// separators in zone paths.
			if(Str.indexOf(gname, "/:.", 0)>=0) {
				MessageBox.error(Main.ui.getBestWindow(this), "Group names may not contain \"/\". \":\" or \".\"");
				return;
			}
			ZoneChooser.group(this$0, invoker, zone, gname);
			return;
		} else {
			// Under /~/Public nothing is created; under /Chat/Friends the user must confirm the
			// warning first; an empty zone becomes a null parent.
			if(!zone.equals("/~/Public") && (!zone.equals("/Chat/Friends") ||
						MessageBox.confirm(Main.ui.getBestWindow(invoker), "Private Zone", "A zone created under "+
										 zone+" will not be visible to other users.")==0))
				new ZoneChanger(invoker, null, zone.length()==0 ? null : zone, null);
		}
	}

	void add(Object invoker)
	{
		recent();
		// Kinds 1, 2, 3 and 5 have their own add paths; every other kind opens a blank edit
		// window.
		switch(getKind()) {
			case 1:
				addRecord(invoker);
				break;
			case 2:
				ZoneChooser.addPeer(this$0, invoker, null);
				break;
			case 3:
				ZoneChooser.addPeer(this$0, invoker, getZone(false));
				break;
			case 5:
				addFile(invoker);
				break;
			default:
				editNew(invoker);
		}
	}

	private void addRecord(Object invoker)
	{
		Object [] record = Main.ui.recordPanel.newRecord(getZone(false));
		if(record==null) return;
		Main.db.addRecord(1, record);
	}

	private void addFile(Object invoker)
	{
		JFileChooser jfc = new JFileChooser(Main.getDownloads());
		if(jfc.showOpenDialog(this$0)!=JFileChooser.APPROVE_OPTION) return;
		String path = jfc.getSelectedFile().getAbsolutePath();
		Object [] fr = Main.db.newRecord(getZone(false));
		fr[3] = path;
		Main.db.addRecord(1, fr);
	}

	private void editNew(Object invoker)
	{
		Main.ui.newWindow(this$0.toString(), new EditPanel(1, Main.db.getZone(getZone(false)), null, true, true));
	}

	boolean didFind()
	{
		return false;
	}

	void find()
	{
		recent();
	}

	/**
	**	Looks up all zones this item is a member of.
	**/
	Object [][] getZones()
	{
		return null;
	}

	void delete()
	{
		Main.db.deleteRecord(table, rec);
	}

	void edit(Object invoker)
	{
		recent();
		String title = EditPanel.getTitle(rec);
		Component w = Main.ui.getWindow(title, false);
		// An already open editor for this record is brought forward instead of opening a second
		// one.
		if(w!=null) {
			w.show();
			return;
		}
		Main.ui.newWindow(Main.db.recordName(rec, true, false), new EditPanel(1, Main.db.getZone(getZone(false)), rec, true, true));
	}

	int getType()
	{
		return 0;
	}

	int getKind()
	{
		return 6;
	}

	/**
	 * Types 0 and 11 are refused by plain nodes; subclasses override this to narrow it further.
	 */
	boolean supports(int type)
	{
		switch(type) {
			case 0 :
			case 11 :
				return false;
		}
		return true;
	}

	protected void recent()
	{
		this$0.addZoneName(UserInterface.toDisplayZone(ZoneChooser.getNodeZone(this$0, this)), true);
	}

  /* Transfer */
  public Color getColor()
  {
    return null; // null leaves the standard color
  }

  public DataFlavor[] getTransferDataFlavors()
  {
    return ZoneChooser.flavors;
  }

  public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException, IOException
  {
    // evaluate the criteria in the order we want to present the options
    if (flavor.equals(ZoneChooser.flavors[0]))
      return rec;
    else if (flavor.equals(ZoneChooser.flavors[1]))
      return getUserObject();
    else if (flavor.equals(ZoneChooser.flavors[1]))
      return new ByteArrayInputStream(((String)getUserObject()).getBytes(
                                                               "Unicode"));
    throw new UnsupportedFlavorException(flavor);
  }

  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    int max = ZoneChooser.flavors.length;
    for (int i = 0; i < max; i++) {
      if (flavor.equals(ZoneChooser.flavors[i]))
          return true;
    }
    return false;
  }

	public String getToolTipText()
	{
		return null;
	}

	/**
	 * Static forwarders that let other nodes call the private add methods on a given node.
	 */
	static void addRecord(ZoneChooser$Node node, Object invoker)
	{
		node.addRecord(invoker);
	}

	static void addFile(ZoneChooser$Node node, Object invoker)
	{
		node.addFile(invoker);
	}
}
