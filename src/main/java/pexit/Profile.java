/*
 * Opens, edits and fetches profile records for the local user, for peers and for zones. Profiles
 * live in the "/Search/Personal/Interests" library and are found by their column 7 through
 * getLibraryRecord. When no usable local copy exists, loadProfile asks the protocol for one and,
 * if that call returns true, queues the callback in pendingPanels. Incoming profiles reach
 * receivedProfile directly or through the table listener registered in loaded, and it hands the
 * record to each callback waiting for that resource. The static entry points all go through
 * current, so load must have run first.
 */
package pexit;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/* Title: Profile

   Description:

   Creates, edits, and displays the profiles of users and zones.
*/

public class Profile extends DefaultPlugin implements Actionable,RecordCallback,ActionListener {

	public static final int VIEW=0;
	public static final int AVATAR_ONLY=1;

	public static final String TITLE="My Profile";

	public static final int MAX_AVATAR_HEIGHT=75;
	public static final int MAX_AVATAR_WIDTH=75;
	public static final int MAX_AVATAR_SIZE=10;

	protected static Profile current; // the instance used by the static methods
	/**
	 * Holds ProfileUpdateCaller entries; one resource may have several different callbacks
	 * waiting, but the same callback is queued only once per resource.
	 */
	protected static Vector pendingPanels=new Vector();

	Action[] actions={
		new AnyAction(TITLE, "Edit", 1, false, -1, null) {
			public void actionPerformed(ActionEvent e) {
				showOwnProfile();
			}
		},
		new AnyAction("View Profile", "%ZonesWindow/popup/member", 2, true, -1) {
			public void actionPerformed(ActionEvent e) {
				ChatTab tab=(ChatTab)Main.ui.getTab(1);
				String user=ChatTab.getName(e, false);
				// The local user's own name opens the editable own profile instead of sending a
				// request.
				if (user.equals(Main.getMyUser()))
					showOwnProfile();
				else loadProfile(VIEW, null, user, Profile.this, false, false);
			}
			public void checkEnabled(Tabable t, int i, int n) {
				// Disabled unless i is 1 and the selected member's subprotocol reports profile
				// support.
				if (i!=1) {
					setEnabled(false);
					return;
				}
				boolean enabled=false;
				String user=ChatTab.getName(false, false);
				if (user!=null) {
					Object[] peer=Main.db.getPeer(user);	
					enabled=isProfileSupport(null, peer);
				}
				setEnabled(enabled);
			}
		},
		new AnyAction("View Profile", "%ZonesWindow/popup/zone", 1, true, -1) {
			public void actionPerformed(ActionEvent e) {
				Object[] rec=Main.ui.getZone();
				if (DB.getFlag(rec, 8)>=7) { // full access to the zone
					// With full access the zone's library profile is opened directly, and created
					// first if absent; otherwise it is requested.
					Object[] zone=Main.db.getZone("/Search/Personal/Interests");
					Object[] prof=getLibraryRecord(zone, (String)rec[3]);
					if (prof==null)
						prof=newLibraryRecord((String)rec[3], false);
					Main.ui.newWindow(Main.db.recordName(prof, true, false),
							newProfilePanel(AVATAR_ONLY, zone, prof, true, true, true), false, Main.ui.getTopFrame());
				} else loadProfile(VIEW, null, (String)rec[3], Profile.this, false, true);
			}
			public void checkEnabled(Tabable t, int i, int n) {
				Object[] rec=Main.ui.getZone();
				setEnabled(isProfileSupport(rec, null));
			}
		}
	};

	protected QueryResultsFilter stacked;

	/**
	 * Both arrays have 18 entries indexed by field number in ProfilePanel.isVisible, so every
	 * field the panel asks about must be below 18.
	 */
	protected static final boolean[] userVisible={true, true, true, true, false, false, true, true, true, true, true, true, true, true, true, true, true, true};
	protected static final boolean[] zoneVisible={false, true, false, false, false, false, false, false, true, false, true, true, true, true, false, false, false, false};

	public boolean load() {
		current=this;
		return super.load();
	}

	public void loaded() {
		super.loaded();
		// Table events on the profile library reach actionPerformed, which passes new records to
		// waiting callbacks.
		Main.ui.addTableListener(1, "/Search/Personal/Interests", this);
	}

	public Action[] getActions() {
		return actions;
	}

	private void showOwnProfile() {
		Object[] zone=Main.db.getZone("/Search/Personal/Interests");
		String name=Main.getMyUser();
		Object[] prof=getLibraryRecord(zone, name);
		if (prof==null)
			prof=newLibraryRecord(name, false);
		Main.ui.newWindow(Main.db.recordName(prof, true, false),
				newProfilePanel(AVATAR_ONLY, zone, prof, true, true), false, Main.ui.getTopFrame());
	}

	/** Check whether the subprotocol associated with this zone/peer
		supports profiles.
	*/
	protected boolean isProfileSupport(Object[] rec, Object[] rec2) {
		if (rec==null && rec2==null)
			return false;
		// A non-null rec2 tells the subprotocol that a peer, not a zone, is being checked.
		return ((SubChat)DefaultProtocol.getSubprotocol(
				getProtocolNo(rec, rec2))).isProfileSupport(rec2!=null);
	}

	private int getProtocolNo(Object[] rec, Object[] rec2) {
		if (rec!=null)
			return Main.db.getZoneProtocolNo((String)rec[3]);
		else return DefaultDB.getProtocolNo(rec2);
	}

	/** Load an avatar from the library, or else request the profile. */
	public static void loadAvatar(String zone, String resource, RecordCallback cb) {
		current._loadAvatar(zone, resource, cb);
	}

	protected void _loadAvatar(String zone, String resource, RecordCallback cb) {
		// The resource name wins over the zone name; a library hit goes straight to the callback
		// even if empty, otherwise an avatar-only request is sent, marked as a zone request when
		// resource is null.
		Object[] prof=getLibraryRecord((String)null, resource!=null?resource:zone);
		if (prof!=null)
			cb.receivedRecord(null, prof);
		else loadProfile(AVATAR_ONLY, null, resource!=null?resource:zone, cb, true, resource==null);
	}
	
	protected void loadProfile(int mode, String zone, String resource, RecordCallback cb, boolean acceptDef, boolean isZone) {
		Object[] _zone=zone!=null?Main.db.getZone(zone):Main.db.getZone("/Search/Personal/Interests");
		Object[] prof;
		// Without acceptDef an existing non-empty library copy is shown and nothing is sent; with
		// acceptDef the library is skipped and the request path is always taken.
		if (!acceptDef) {
			prof=getLibraryRecord(_zone, resource);
			if (prof!=null && !isEmptyProfile(prof)) {
				Main.ui.newWindow(Main.db.recordName(prof, true, false),
						new ProfilePanel(AVATAR_ONLY, _zone, prof, true, true, isZone), false, Main.ui.getTopFrame());
				return;
			}
		}
		// ask someone for it
		boolean ignored=false;
		if (isZone) {
			// Zones whose flag 8 is 7 or above send no request, so ignored stays false and no
			// callback is queued.
			if (DB.getFlag(Main.db.getZone(resource), 8)<7)
				ignored=Main.protocol.loadZoneProfile(Main.db.getZone(resource), mode);
		} else ignored=Main.protocol.loadPeerProfile(Main.db.getPeer(resource), mode);
		if (ignored)
			addPendingCaller(resource, cb);
	}

	public static Object[] getProfile(String zone, String resource) {
		return getLibraryRecord(zone!=null?Main.db.getZone(zone):
				Main.db.getZone("/Search/Personal/Interests"), resource);
	}

	private static boolean isEmptyProfile(Object[] rec) {
		int i, n=rec.length;
		// Columns 0 to 2 and 7, 8 and 13 are skipped, so a record holding only a resource name in
		// column 7 counts as empty.
		for (i=3; i<n; ++i) {
			if (i!=13 && i!=8 && i!=7 &&
					rec[i]!=null) return false;
		}
		return true;
	}

	public void actionPerformed(ActionEvent e) {
		Object[] rec=((TableEvent)e).rec;
		receivedProfile(rec);
	}

	/* Pass a received profile to all callers waiting for it. */
	public static boolean receivedProfile(Object[] rec) {
		String resource=(String)(rec[7]);
		RecordCallback cb;
		Object[] zone=Main.db.getZone("/Search/Personal/Interests");
		// Repeats until no entry for the resource remains, so each waiting callback gets the
		// record once and leaves the list.
		while ((cb=takePendingCaller(resource))!=null)
			cb.receivedRecord(zone, rec);
		return true;
	}

	private static RecordCallback takePendingCaller(String resource) {
		int i, n=pendingPanels.size();
		ProfileUpdateCaller p;
		for (i=0; i<n; ++i) {
			p=(ProfileUpdateCaller)pendingPanels.elementAt(i);
			// Returns right after removing the match, so the stale n from before the removal is
			// never used again.
			if (resource.equals(p.name)) {
				pendingPanels.removeElement(p);
				return p.caller;
			}
		}
		return null;
	}

	private static void addPendingCaller(String resource, RecordCallback cb) {
		if (resource==null || cb==null)
			return;
		int i, n=pendingPanels.size();
		ProfileUpdateCaller p;
		for (i=0; i<n; ++i) {
			p=(ProfileUpdateCaller)pendingPanels.elementAt(i);
			if (resource.equals(p.name)) {
				// Callbacks are compared by identity, so the same panel asking twice for a
				// resource is queued once.
				if (cb==p.caller) return;
			}
		}
		pendingPanels.addElement(current.newPendingCaller(resource, cb));
	}

	// RecordCallback

	public void receivedRecord(Object[] zone, Object[] rec) {
		Main.ui.newWindow(Main.db.recordName(rec, true, false),
				newProfilePanel(AVATAR_ONLY, zone, rec, true, true), false, Main.ui.getTopFrame());
	}

	private ProfileUpdateCaller newPendingCaller(String resource, RecordCallback cb) {
		return new ProfileUpdateCaller(resource, cb);
	}

	public static Object[] getLibraryRecord(String zone, String user) {
		return getLibraryRecord(zone!=null?Main.db.getZone(zone):
				Main.db.getZone("/Search/Personal/Interests"), user);
	}

	protected static Object[] getLibraryRecord(Object[] zone, String resource) {
		if (resource==null)
			return null;
		QueryField[] qfs=new QueryField[2];
		qfs[0]=new QueryField(0, 28, zone[1]);
		// Matches column 0 against the zone's column 1 and column 7 against the resource; the
		// first row found is returned.
		qfs[1]=new QueryField(7, 24, resource);
		Vector v=Main.db.query(1, qfs, 1);
		if (v.size()>0)
			return (Object[])v.elementAt(0);
		return null;
	}

	/** Create a new profile for <i>user</i>, add it to the library and return it. */
	private Object[] newLibraryRecord(String user, boolean pending) {
		Object[] rec=Main.db.newRecord(Main.db.getZone(
				"/Search/Personal/Interests"));
		rec[7]=user;
		// Adding to table 1 lets later getLibraryRecord calls find this record instead of creating
		// another.
		Main.db.addRecord(1, rec);
		return rec;
	}

	public boolean stack(Plugin p) {
		// The first filter is kept; each later one is offered to the kept one, and if that
		// refuses, the newcomer takes the kept one and becomes the head.
		if (!(p instanceof QueryResultsFilter))
			return false;
		if (stacked==null)
			stacked=(QueryResultsFilter)p;
		else if (!stacked.stack(p)) {
			p.stack(stacked);
			stacked=(QueryResultsFilter)p;
		}
		return true;
	}

	public static void showProfilePanel(String zone, String resource) {
		// is it me?
		if (resource!=null && resource.equals(Main.getMyUser())) {
			current.showOwnProfile();
			return;
		}
		Object[] rec=getLibraryRecord((String)null, resource!=null?resource:zone);
		Object[] zn=zone==null?null:Main.db.getZone(zone);
		// Opens the library copy when the zone is fully accessible or the copy has content;
		// otherwise requests it with current as callback, whose receivedRecord opens a window on
		// reply.
		if (rec!=null && ((zn!=null &&
				DB.getFlag(zn, 8)>=7) ||
				!isEmptyProfile(rec))) {
			ProfilePanel panel=newProfilePanel(AVATAR_ONLY,
					Main.db.getZone("/Search/Personal"), rec, true, true,
					resource==null);
			Main.ui.newWindow(Main.db.recordName(rec, true, false),
					panel, false, Main.ui.getTopFrame());
		} else current.loadProfile(VIEW, zone, resource!=null?resource:zone, current, true, resource==null);
	}

	public static ProfilePanel newProfilePanel(int mode, Object[] zone, Object[] rec, boolean canEdit, boolean allowDefault) {
		return current._newProfilePanel(mode, zone, rec, canEdit, allowDefault, false);
	}

	public static ProfilePanel newProfilePanel(int mode, Object[] zone, Object[] rec, boolean canEdit, boolean allowDefault, boolean isZone) {
		return current._newProfilePanel(mode, zone, rec, canEdit, allowDefault, isZone);
	}

	protected ProfilePanel _newProfilePanel(int mode, Object[] zone, Object[] rec, boolean canEdit, boolean allowDefault, boolean isZone) {
		return new ProfilePanel(mode, zone, rec, canEdit, allowDefault, isZone);
	}

	public int getVersion() {
		// 2<<24 is 33554432 and 3<<16 is 196608, giving 33751040.
		return 2<<24|3<<16;
	}

	/**
	 * Edit panel for one profile; zoneMode picks the zone field set and access check, and as a
	 * callback it swaps in a refreshed record.
	 */
	class ProfilePanel extends EditPanel implements RecordCallback {

		boolean zoneMode;

		JButton refreshButton;

		public ProfilePanel() {
		}

		public ProfilePanel(int mode, Object[] zone, Object[] rec, boolean canEdit, boolean allowDefault, boolean zoneMode) {
			super(mode, zone, rec, canEdit, allowDefault);
			this.zoneMode=zoneMode;
		}

		protected void initButtons(JPanel p, GridBagConstraints gbc) {
			// rec must be non-null here, since column 7 is read before the later null test.
			String resource=(String)(rec[7]);
			// editable only with full access to the zone or for our own profile
			if ((zoneMode && DB.getFlag(Main.db.getZone(resource), 8)>=7) ||
					(rec!=null && resource.equals(Main.getMyUser())))
				super.initButtons(p, gbc);
			else {
				// Read-only view: Refresh re-requests the profile with this panel as callback, so
				// the reply replaces the shown record through receivedRecord.
				refreshButton=new JButton("Refresh");
				refreshButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						Profile.this.loadProfile(Profile.VIEW, null, (String)(rec[7]),
								ProfilePanel.this, true, zoneMode);
					}
				});

				p.add(new JLabel(), gbc);  // padding
				JPanel buttons=new JPanel();
				buttons.setOpaque(false);
				buttons.add(refreshButton);
				cancelButton.setText("Close");
				buttons.add(cancelButton);
				setLabelStyle(gbc, false);
				p.add(buttons, gbc);
			}
		}

		public boolean isVisible(int i) {
			// A field shows only if the base panel allows it and the zone or user array marks it.
			if (!super.isVisible(i))
				return false;
			if (zoneMode)
				return Profile.zoneVisible[i];
			return Profile.userVisible[i];
		}

		public void receivedRecord(Object[] zone, Object[] rec) {
			setRecord(rec);
		}

		protected ActionListener getFileActionListener() {
			return new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					UserInterface.insertFile(ProfilePanel.this, new FileFilter() {
						public boolean accept(File f) {
							// Directories pass so the chooser can browse; files pass only with a
							// .gif, .jpg or .jpeg suffix, in any letter case.
							if (f.isDirectory())
								return true;
							String ext=DefaultDB.getSuffix(f.getName());
							if (ext==null)
								return false;
							ext=ext.toLowerCase();
							if (ext.equals(".gif") || ext.equals(".jpg") || ext.equals(".jpeg"))
								return true;
							return false;
						}
						public String getDescription() {
							return "GIF Images";
						}
					});
				}
			};
		}
	}

	class ProfileUpdateCaller {

		/**
		 * name is matched with equals against incoming profiles' column 7; caller is compared by
		 * identity when queuing.
		 */
		public String name;
		public RecordCallback caller;

		public ProfileUpdateCaller(String name, RecordCallback caller) {
			this.name=name;
			this.caller=caller;
		}
	}
}
