package pexit;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Vector;

/**
 * Tree node for one zone record; rec[3] holds the zone name, rec[11] its Relatives and the level
 * is flag 8.
 */
class ZoneChooser$ZoneNode extends ZoneChooser$Node {

    public ZoneChooser$ZoneNode(ZoneChooser chooser, Object[] record) {
        super(chooser, record);
        this.chooser = chooser;
       	table = 6;
    }

    /**
     * Picks the window kind from the zone name: peer zones, playlists, else the default zone
     * window.
     */
    void open() {
        recent();
        Zone zone = (Zone)rec[0];
        String zoneName = (String)rec[3];
		if (zoneName.startsWith("/~/Peer")) Main.ui.newWindow(5, rec, null);
        else if (zoneName.startsWith("/~/Playlist")) Main.ui.newWindow(3, rec, null);
        else Main.ui.newWindow(2, rec, null);
    }

    void action() {}

    void handleZone() {
		recent();
        chooser.handler.handle("/~/Zone", rec, true, null);
    }
	
	/**
	 * Applies the level picked in the chooser box; level 0 means leaving and level 7 is ownership.
	 */
	void changeLevel() {
		int lev1 = chooser.levelBox.getSelectedIndex();
		int lev0 = DB.getFlag(rec, 8);
			
        // Below the minimum is refused, except choosing 0 to leave a zone already joined.
        if (lev1 < chooser.minLevel &&
                (lev1 != 0 || lev0 == lev1)) {
            Main.status(1, "Please choose at least level " + DB.levelNames[chooser.minLevel] +
            		" to join this zone" + (lev0 == 0 ? "" : "\nor Nonmember to leave this zone."));
            return;
        }

        if (lev0 != lev1) {
            // ownership can neither be given up nor taken here
            if ((lev0 == 7) != (lev1 == 7) && lev1 != 0) {
                Main.status(1, "Cannot change ownership");
                chooser.refresh();
                return;
            }
            Subprotocol sub = DefaultProtocol.getSubprotocol(
                DB.getFlag(rec, 9));
            // Nothing is joined or left unless the zone's subprotocol is a SubOwner.
            if (sub instanceof SubOwner) {
                SubOwner sub2 = (SubOwner)sub;
                int result = Main.ui.tryJoin(sub2, rec, lev1);
				String zoneName = getZone(true);
				switch (result) {
					case 1:
						// open the zone window
						Main.ui.newWindow(1, rec, null);
						break;
					// Result -2 also moves the chooser up to the parent name, then closes the
					// window like -1; the name is kept only when the last slash is past index 1.
					case -2:
						int i = zoneName.lastIndexOf('/');
						if (i > 1) chooser.setZoneName(zoneName.substring(0, i)); 
						// falls through
				    case -1:
						Component comp = Main.ui.findComponent(1, rec, null, true);
						if (comp != null) Main.ui.remove(comp);
						break;
				}
                chooser.refresh();
            }
        }
	}
	
	void joinChat() {
		Main.ui.joinChat(rec);
	}
	
    void changeZone(Object source) {
        recent();
        String oldZone = (String)rec[3];
        new ZoneChanger(source, oldZone, null, null);
		draw();
		chooser.refresh();
    }

    /**
     * Bit 1 of the Relatives flags records that child zones were already requested.
     */
    boolean didFind() {
        return (((Relatives)rec[11]).flags & 1) != 0;
    }

	void findChildren() {
		recent();
		((Relatives)rec[11]).flags |= 1;
		Main.status(3, "Finding child zones...");
		// With no protocol stored in rec[9] the plain listing is used; a failing subprotocol
		// lookup or cast is swallowed.
		if (rec[9] == null) {
			DefaultProtocol.list(rec);
			return;
		}
		try {
			SubOwner sub = (SubOwner)DefaultProtocol.getSubprotocol(
					DB.getFlag(rec, 9));
			DefaultProtocol.list(sub, rec);
		} catch (Exception e) {}
	}

    /**
     * Returns children only on the first call and null afterwards, so the tree does not add them
     * twice.
     */
    Object[][] getChildren() {
        if (childrenListed == true) return null;
        childrenListed = true;
        Object[][] children = null;
        Relatives rels = (Relatives)rec[11];
        if (rels != null && rels.children != null && rels.children.length > 0) {
            children = rels.children;
		}
		Object[][] kids2;
        // Peer zones list peers; other zones list members and query results after any known child
        // zones.
        if (((String)rec[3]).startsWith("/~/Peer")) {
            kids2 = ZoneChooser.append(children, getPeers());
        } else {
			kids2 = ZoneChooser.append(ZoneChooser.append(children, getMembers((String)rec[3], 0)),
				Main.db.query(1, ((Zone)rec[1]), false, false, -1, 0, null));
        }
        return kids2;
    }

    private Vector getPeers() {
		CommunityTab ctab = (CommunityTab)Main.ui.getTab(5);
		GridBagLayout layout = new GridBagLayout();
		ctab.init(5, layout, null);
		EditPeer editPeer = (EditPeer)ctab.getEditList();
		return editPeer.getFiltered();
	}
	
	private Vector getMembers(String zoneName, int criteria) {
		Vector list = Main.db.getMembers(zoneName, criteria, false);
		int i;
		String myself = Main.getMyUser();
		// The index steps back after a removal so the element shifted into place is not skipped.
		for (i = 0; i < list.size(); ++i)
			if (((String)((Object[])list.elementAt(i))[3]).equals(myself))
				list.removeElementAt(i--);
		return list;
	}

    /**
     * Option "-o" blocks actions 0, 2 and 3 and "-c" blocks action 1; level 3 or more allows
     * action 1 before the join check.
     */
    boolean isAllowed(int action) {
        switch (action) {
			case 0:
        	case 2:
			case 3:
				if (DB.getOption(rec, 18, "-o") != null) return false;
				break;
        	case 1:
				if (DB.getOption(rec, 18, "-c") != null) return false;
				if (DB.getFlag(rec, 8) >= 3) return true;
				if (!((Zone)rec[1]).isUserZone() && Main.db.okToJoin(Main.myself, rec, 3, 0) != null) return false;
				break;
        	case 9:
				return ChatTab.okToRemove((String)rec[3]) == null;
		}
        return true;
    }

    void delete() {
        String zoneName = (String)rec[3];
		Main.ui.leaveZone(zoneName, true);
    }
	
	/**
	 * The "/Chat/Chatrooms" test is covered by the "/Chat" test below, which returns the same
	 * type.
	 */
	int getType() {
		Zone zone = (Zone)rec[0];
		String zoneName = (String)rec[3];
		if (zoneName.startsWith("/Search/File")) return 1;
        if (zoneName.startsWith("/~/Peer")) return 2;
        if (zoneName.startsWith("/Chat/Chatrooms")) return 3;
        if (zoneName.startsWith("/Chat")) return 3;
		if (zoneName.startsWith("/~/Playlist")) return 5;
		return 6;
	}

    public boolean isLeaf() { return false; }

    /**
     * Priority order: joined window, owner, online option, any membership, else no color.
     */
    public Color getColor() {
		boolean joined =
			Main.ui.findComponent(1, rec, null, true) != null;
		int level = DB.getFlag(rec, 8);
		return
			joined ? chooser.colors[2] :
			level == 7 ? chooser.colors[0] : 
			DB.getOption(rec, 18, "online") != null ? 
				chooser.colors[3] :
			level > 0 ? chooser.colors[1] :
			null;
    }

    String getName() {
        return ((String)rec[3]);
    }
	
    public String getToolTipText() { 
        return (String)rec[5];
    }

	private final ZoneChooser chooser;

}
