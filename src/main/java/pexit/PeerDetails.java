/*
 * Builds a two-tab Swing form, Edit and Details, for creating or editing one peer record, with
 * Join Game, Save, Cancel and Help buttons underneath. The constructor fills the Edit tab's fields
 * from the record and fills the Details tab with an XEditPeerPanel plus lists of the peer's
 * library zones, chat zones and current activity. Save first copies the form fields into the
 * panel's edited record. It then checks the protocol, duplicate handles, status changes and names,
 * saves through the panel and post-processes the result, and the tab is closed only when save
 * returns true. Join Game builds a game-server record from the peer's game option and hands it to
 * the handler that hasGameHandler found. The peer and isNew fields change during save, so later
 * steps see the replaced record.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import pexit.util.MessageBox;
import pexit.util.Str;

/** Display and edit details for a single peer
 *
 * This class defines the details form for one peer.
 */
public class PeerDetails extends BaseTab {

    JTabbedPane tabs;
    protected Object peer[];
    private boolean me;	// Is this us?
    private String gameArgs[];	// non-null if this peer is running an active game
    private Handler gameHandler;	// non-null if peer is running an active game and we have a handler for it
    private boolean isNew;	// New peer?
    private String zonePath;
    /**
     * Starts at -1 and is changed only through setLastActive.
     */
    protected int lastActive = -1;
    Border border = new BevelBorder (BevelBorder.LOWERED);
    XEditPeerPanel editPanel;

    JLabel chatZonesLabel = new JLabel("Chat Zones:");
    JLabel libraryZonesLabel = new JLabel("Library Zones:");
    JLabel doingLabel = new JLabel("Doing:");
    JList chatZones;
    JList libraryZones;
    JList doingList;
    /**
     * All four buttons share the same fixed 94 by 25 size.
     */
    FixedButton joinButton = new FixedButton(94,25), saveButton = new FixedButton(94,25), cancelButton = new FixedButton(94,25), helpButton = new FixedButton(94,25);
    JLabel nameLabel = new JLabel();
    JTextField name = new JTextField();
    JTextField description = new JTextField();
    JTextField nickField = new JTextField();
    /**
     * The names listed here match the names that getSubprotocolName and getSubprotocolNo use on
     * flag 14, so the selection converts to and from that flag.
     */
    JComboBox protocolBox = new JComboBox(DefaultProtocol.getSubprotocolNames(3));
    JLabel descriptionLabel = new JLabel();
    Layout la = (Layout)Main.db.getZone("/~/Peer")[10];
    Field f = la.getField(15);
    /**
     * The status choices come from field 15 of the layout in slot 10 of the peer zone, so a combo
     * index matches the value DB.getFlag(peer, 15) reads and fillRecord writes.
     */
    JComboBox status = new JComboBox(f.values);
    JLabel protocolLabel = new JLabel();
    JLabel statusLabel = new JLabel();
    JLabel nickLabel = new JLabel();

    /** Create details for an existing peer
     * @param	peer	peer record
     */
    public PeerDetails (final Object peer[]) {
		this(peer, null);
	}

    /** Create details for an existing or new peer
     * @param	peer	peer record (null if new)
     * @param	zonePath	zone path to automatically add peer to
     */
    public PeerDetails (final Object peer[], final String zonePath) {
		this(peer, zonePath, -1, null);
	}

	/** Create details for an existing or new peer (advanced constructor)
	 *	@param	peer	peer record (null if new)
	 *  @param	zonePath	zone path to automatically add peer to
	 *  @param	action	see XEditPeerPanel
	 *  @param	peerList	Peer list, if any
	 */
    public PeerDetails (final Object peer[], final String zonePath, final int action, EditList peerList) {
		// The lines below build the button row in the SOUTH region and the two tabs in the centre.
		super (Main.ui.getTabCount(), null, null, null);
		this.peer = peer;
		this.zonePath = zonePath;
		setLayout (new BorderLayout());

		tabs = new JTabbedPane();
		add (tabs);

		JPanel tempPanel = new JPanel (new FlowLayout (FlowLayout.RIGHT));
		tempPanel.setOpaque (false);
		joinButton.setLabel ("Join Game");
		tempPanel.add (joinButton);
		saveButton.setLabel ("Save");
		tempPanel.add (saveButton);
		cancelButton.setLabel ("Cancel");
		tempPanel.add (cancelButton);
		helpButton.setLabel ("Help");
		tempPanel.add (helpButton);
		add (tempPanel, BorderLayout.SOUTH);

		Dimension pageSize = tabs.getSize();
		Insets insets = tabs.getInsets();
		pageSize.width -= (insets.left + insets.right);
		pageSize.height -= (insets.top + insets.bottom);
		JPanel editPanel0 = new JPanel (new BorderLayout());
		JPanel detailsPanel = new JPanel();
		editPanel0.setSize (pageSize);
		detailsPanel.setSize (pageSize);
		tabs.addTab ("Edit", editPanel0);
		tabs.addTab ("Details", detailsPanel);

		{
		// With a null layout, every component needs setBounds. Labels sit at x 36 and inputs at x
		// 204 with width 228, with inputs 60 pixels apart starting at y 24.
		editPanel0.setLayout (null);
		editPanel0.setSize(471,341);
		editPanel0.setVisible(false);
		nameLabel.setText ("Name/Unique ID");
		editPanel0.add(nameLabel);
		nameLabel.setBounds(36,24,120,30);
		editPanel0.add(name);
		name.setBounds(204,24,228,30);
		editPanel0.add(description);
		description.setBounds(204,84,228,30);
		editPanel0.add(nickField);
		nickField.setBounds(204, 144, 228, 30);
		editPanel0.add(protocolBox);
		protocolBox.setBounds(204,204,228,30);
		descriptionLabel.setText ("Description");
		editPanel0.add(descriptionLabel);
		descriptionLabel.setBounds(36,72,120,30);
		editPanel0.add(status);
		status.setBounds(204,264,228,30);
		protocolLabel.setText ("Protocol");
		editPanel0.add(protocolLabel);
		protocolLabel.setBounds(36,192,120,30);
		statusLabel.setText ("Status");
		editPanel0.add(statusLabel);
		statusLabel.setBounds(36,252,120,30);
		nickLabel.setText ("Nick Name");
		editPanel0.add(nickLabel);
		nickLabel.setBounds(36, 132, 120, 30);
		}

		if (peer == null) {
			isNew = true;
		}
		// Array equals compares references, so this is true only for the very object held in
		// Main.myself. The isNew test guards the null peer of a new record.
		me = !isNew && peer.equals (Main.myself);
		if (!isNew) {
			if (peer[5] != null) {
				description.setText ((String)peer[5]);
			}
			if (peer[3] != null) {
				name.setText ((String)peer[3]);
			}
			if(DB.getOption(peer, 20, "nick") != null)
				nickField.setText(DB.getOption(peer, 20, "nick"));
			// Translates the stored subprotocol number in flag 14 back into a combo entry.
			protocolBox.setSelectedItem (DefaultProtocol.getSubprotocolName (3, DB.getFlag(peer, 14)));
			status.setSelectedIndex (DB.getFlag (peer, 15));
			if(me) {
				protocolBox.setEditable(false);
				status.setEditable(false);
			}
		} else {
			// A new peer opened for the "/Chat/Friends" zone starts at status index 6, and any
			// other new peer starts at 4.
			status.setSelectedIndex ((zonePath != null && zonePath.equals("/Chat/Friends")) ? 6 : 4);
		}
		chatZones = zones (peer, 7);
		libraryZones = zones (peer, 8);
		// We can't have the join button enabled by default because the handler has not yet been checked for
		joinButton.setEnabled (false);
		// With no string in slot 19, an empty hidden list stands in, so the layout code below can
		// add doingList without a null check.
		if (isNew || !(peer[19] instanceof String)) {
			doingList = new JList();
			doingLabel.setVisible (false);
			doingList.setVisible (false);
		} else {
			Str reqs;
			if(!me) {
				String gameStr = DB.getOption(peer, 19, "game");
				// The Join button stays disabled unless the record is another peer, its game
				// option is non-empty, and hasGameHandler finds a handler, which also fills
				// gameHandler.
				if(gameStr != null && gameStr.length() > 0 && hasGameHandler()) {
					gameArgs = Str.getTokens(gameStr, ";");
					joinButton.setEnabled(true);
				}
			}

			// Slot 19 is split on commas with quotes kept, so a value such as
			// "status=away,game=x;y" gives the entries "status: away" and "game=x;y". Entries
			// without '=' are shown unchanged.
			reqs = new Str ((String)peer[19]);
			reqs.stripquotes = false;
			reqs.delimiters = ",";
			String list[] = reqs.getTokens();
			for (int i = 0; i < list.length; i++) {
				int k;
				if ((k = list[i].indexOf ('=')) >= 0) {
					String key = list[i].substring (0, k);
					if (!key.equals ("game")) {
						// change key=value to key: value, so it looks pretty in JList
						list[i] = key + ": " + list[i].substring(k + 1);
					}
				}
			}
			doingList = new JList (list);
		}
		doingList.setBorder (border);

		// One GridBagConstraints object is reused and changed between adds, so the order of the
		// settings below decides each component's placement. The edit panel takes the first cell
		// with full weight, and each later add uses REMAINDER so labels and lists stack one per
		// row.
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		detailsPanel.setLayout (gbl);
		editPanel = new XEditPeerPanel (peer, false, false, action, peerList);
		editPanel.setOpaque (false);
		gbc.fill = gbc.BOTH;
		gbc.weightx = 1.0d;
		gbc.weighty = 1.0d;
		detailsPanel.add (editPanel, gbc);
		JPanel tempPanel2 = new JPanel();
		tempPanel2.setOpaque (false);
		tempPanel2.setLayout (gbl);
		gbc.gridwidth = gbc.REMAINDER;
		gbc.weightx = 1.0d;
		JScrollPane tempPane2 = new JScrollPane (tempPanel2);
		tempPane2.setOpaque (false);
		tempPane2.getViewport().setOpaque (false);
		detailsPanel.add (tempPane2, gbc);
		gbc.insets = new Insets (4, 4, 4, 4);
		gbc.anchor = gbc.WEST;
		gbc.fill = gbc.HORIZONTAL;
		tempPanel2.add (libraryZonesLabel, gbc);
		gbc.fill = gbc.BOTH;
		tempPanel2.add (libraryZones, gbc);
		gbc.fill = gbc.HORIZONTAL;
		tempPanel2.add (chatZonesLabel, gbc);
		gbc.fill = gbc.BOTH;
		tempPanel2.add (chatZones, gbc);
		gbc.fill = gbc.HORIZONTAL;
		tempPanel2.add (doingLabel, gbc);
		gbc.fill = gbc.BOTH;
		tempPanel2.add (doingList, gbc);
		Main.ui.besideFrame (this);
		if (peer == null) {
			// New peer: set the default value of field 12
			editPanel.setValue(12, new Byte((byte)4));
		}

		new OKCancel (saveButton, cancelButton);

		// Copies the first four ';'-separated tokens of the game option into slots 3, 10, 4 and 11
		// of a fresh record from the game-server zone, then passes that record to the handler.
		joinButton.addActionListener(new ActionListener() {
			public void actionPerformed ( ActionEvent e ) {
				Object stub[] = Main.db.newRecord(Main.db.getZone("/Search/Server/Game Server"));
				stub[3] = getGameArgs(PeerDetails.this)[0];
				stub[10] = getGameArgs(PeerDetails.this)[1];
				stub[4] = getGameArgs(PeerDetails.this)[2];
				stub[11] = getGameArgs(PeerDetails.this)[3];
				getGameHandler(PeerDetails.this).handle(null, stub, false, null);
			}
		} );

		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed ( ActionEvent e ) {
				// On false the tab stays open, so the user can correct the input or edit the
				// loaded existing peer.
				if (save() ) {
					Main.ui.remove (PeerDetails.this);
				}
			}
		} );

		cancelButton.addActionListener( new ActionListener() {
			public void actionPerformed ( ActionEvent e ) {
				Main.ui.remove (PeerDetails.this);
			}
		} );
		
		helpButton.addActionListener(new ActionListener() {
			public void actionPerformed ( ActionEvent e ) {
				Main.help("Details.html");
			}
		});
		
	}

	public void setDefaultFocus() {
		// Focus the name field after a short delay
		new Thread() {
			public void run() {
				try {
					Thread.sleep(5);
				}
				catch(Exception e) {}
				name.requestFocus();
			}
		}.start();
	}

	/**
	 * Writes the Edit tab's values into the given record and returns that same record. An empty
	 * name or description is stored as null rather than as an empty string.
	 */
	private Object[] fillRecord(Object[] peer) {
		String str = name.getText();
		peer[3] = str.length() > 0 ? str : null;
		str = description.getText();
		peer[5] = str.length() > 0 ? str : null;
		DB.setFlag(peer, 14, DefaultProtocol.getSubprotocolNo(3, (String)protocolBox.getSelectedItem()));
		DB.setFlag (peer, 15, status.getSelectedIndex());
		return(peer);
	}

	/** Save peer details record
	 * @return true iff success
	*/
	protected boolean save() {
		Object peer2[] = null;	// current record of an existing peer with same handle
		// The pre-edit copy is kept so the rename step at the end can compare old and new user
		// names.
		Object[] oldPeer = isNew ? null : peer.clone();
		
		peer = fillRecord(editPanel.getEditedRecord());

		editPanel.setRecord(peer);

		// A negative protocol number ends the save before any lookup or write.
		int protocol = DefaultDB.getProtocolNo (peer);
		boolean replacedExisting = false;
		if (protocol < 0) {
			Main.status (1, "That protocol is not available");
			return(false);
		} else if (!me) {
			// The lookup for an existing peer is skipped for our own record, so peer2 stays null
			// then.
			peer2 = Main.db.getPeer(protocol, (String)peer[3], (String)peer[4], false, false, false);
		}
		if (peer2 != null) {
			// A peer with the same handle already exists
			if (isNew) {
				isNew = false;
				editPanel.setNewRec(false);
				int origStatus = DB.getFlag (peer, 15);
				// Button index 1 is "Load existing peer and edit": the form switches to the stored
				// peer and keeps the entered status when it is the higher one. Any other answer
				// replaces the existing peer.
				if (MessageBox.confirm(Main.ui.getBestFrame(this), "Error", "That peer already exists.", new String[] { "Replace existing peer", "Load existing peer and edit" } ) == 1) {
					// Show the existing peer
					peer = peer2;
					editPanel.setLibraryRecord(peer);
					editPanel.setRecord (peer);
					if (DB.getFlag (peer, 15) < origStatus) {
						editPanel.setValue (12, new Byte((byte)origStatus));
					}
					return (false);
				}
				replacedExisting = true;
				editPanel.setLibraryRecord(peer2);
				oldPeer = peer.clone();
			}
			int changeFrom = DB.getFlag (peer2, 15), changeTo = DB.getFlag (peer, 15);
			// Statuses 8 and above cannot be entered or left. For example, changing 8 to 4 or 4 to
			// 9 is refused and field 12 is reset to the old value, while 8 to 8 passes.
			if ((changeFrom >= 8 || changeTo >= 8) && changeFrom != changeTo) {
				Main.status (1, "Server and Special status may not be changed");
				editPanel.setValue (12, new Byte((byte)changeFrom));
				return (false);
			} else if (changeFrom != 7 && changeTo == 7) {
				Main.status (2, "A trusted peer has full access to this computer");
			}
		}

		String str;
		if (!isNew || (peer2 == null)) {
			// Save the peer
			if ((str = fixPeerNames()) != null) {
				Main.status(1, str);
				return (false);
			}
			editPanel.save(me);
		}
		// From here on, peer is the panel's library record rather than the record filled from the
		// form.
		peer = editPanel.getLibraryRecord();

		// Verification runs for a new or replaced peer, and for an existing one whose slot 3 name
		// is set and differs from the stored peer's.
		if (!me && (isNew || replacedExisting || (peer2 != null && peer[3] != null && (peer2[3] == null || !peer[3].equals (peer2[3]))))) {
			// New peer or name changed: need to verify
			Main.protocol.verifyUser (peer, false);
		}

		// Add peer to zone
		if (zonePath != null) {
			Object[] zone = Main.db.getZone(zonePath);
			// Adds the peer only when it is not already a member, so a repeated save does not add
			// it twice. An error from tryAddMember is reported, yet save still returns true.
			if(Main.db.getMember((String)zone[3], DefaultDB.toUser(peer), false) == null) {
				str = Main.db.tryAddMember (zone, peer, 8);
				if (str != null) {
					Main.status (1, str);
					return (true);
				}
			}
		}

		if( !isNew ) {
			// When the user name changes, every table-7 row whose field 3 holds the old name is
			// rewritten to the new name, each inside its own startUpdate/saveUpdate pair.
			String newName = DefaultDB.toUser(peer), oldName = DefaultDB.toUser(oldPeer);
			if(!newName.equals(oldName)) {
				QueryField fields[] = {new QueryField(3, 24, oldName)};
				Vector readers = Main.db.query(7, fields, -1, 0);
				int i, size = readers.size();

				for(i = 0;i < size;i++) {
					Object reader[] = (Object[])readers.elementAt(i);

					Main.db.startUpdate(7, reader);
					reader[3] = newName;
					Main.db.saveUpdate(7, reader);
				}
			}
		}
		// An empty nick field removes the nick option by setting it to null.
		if (nickField.getText().length() > 0) {
			DB.setOption(peer, 20, "nick", nickField.getText());
		} else {
			DB.setOption(peer, 20, "nick", null);
		}

		return (true);
	}

	// Moves the entered name into the name field the peer's protocol queries on,
	// and checks that some name was entered at all.
	private String fixPeerNames() {
		if( peer[3] == null && peer[4] == null )
			return( "No peer name entered." );
		// The subprotocol in flag 14 decides which slot its queries use. Bit 1 means slot 3 and
		// bit 2 means slot 4, and -1 leaves the names as entered. For example, with flags 1, an
		// empty slot 3 and "bob" in slot 4, "bob" moves into slot 3 and slot 4 is cleared.
		int s = DB.getFlag( peer, 14 );
		int flags = ((SubOwner)DefaultProtocol.getSubprotocol( s )).peerQueryFields( s );
		if( flags == -1 ) {
			return( null );
		}
		boolean numberThree = ( flags & 1 ) != 0;
		boolean nick = ( flags & 2 ) != 0;
		boolean record = false;
		if( numberThree && peer[3] == null ) {
			peer[3] = peer[4];
			peer[4] = null;
			record = true;
		} else if( nick && peer[4] == null ) {
			peer[4] = peer[3];
			peer[3] = null;
			record = true;
		}
		// The panel is refreshed only when a name was moved, so its records match peer.
		if( record ) {
			editPanel.setLibraryRecord( peer );
			editPanel.setRecord( peer );
		}
		return( null );
	}

	/** Create a JList of the zone names that this peer is a member of
	 * @param	peer	Peer record (NULL for new peer)
	 * @param	fld		flag field holding the zone bits
	 * @return	JList
	 */
	private JList zones (final Object peer[], final int fld) {
		// Each set bit i of the flag field is mapped to a zone through Zone.toEncoded(i), and that
		// zone's name in slot 3 is listed. Bits whose zone lookup returns null are skipped, and a
		// new peer gets an empty list.
		Vector names = new Vector();
		if (!isNew) {
			for (int i = 0, flen = DB.getFlagBitSize (peer, fld); i < flen; i++) {
				Object zone[];
				if (DB.getFlagBit (peer, fld, i) && (zone = Main.db.getZone (Zone.toEncoded (i))) != null) {
					names.addElement ((String)zone[3]);
				}
			}
		}
		JList list = new JList (names);
		list.setBorder (this.border);
		return (list);
	}

    	/** Check whether we have a game handler available
     	 * @return  true iff we actually have a game handler
     	 */ 
	private boolean hasGameHandler() {
		// Any failure, such as a missing record or a slot 10 that is not a Handler, is swallowed
		// and leaves gameHandler as it was.
		try {
			gameHandler = (Handler)Main.db.getRecord(9, 3, "pexit.plugins.GSMain")[10];
		}
		catch(Throwable e) {}
		return(gameHandler != null ? true : false);
	}

	public Action[] getActions() {
		return (null);
	}

	public void setLastActive(int lastActive) {
		this.lastActive = lastActive;
	}
	public int getLastActive() { return(lastActive); }

	public String getTitle () {
		// Our own record and other peers share the " - Details" suffix after the display form of
		// the user name.
		return (isNew ? "New Peer" : UserInterface.userToDisplay (DefaultDB.toUser(peer)) + " - Details");
	}
	public static String getTitle (final Object peer[]) {
		return (UserInterface.userToDisplay (DefaultDB.toUser (peer)) + " - Details");
	}

	public void close() { }

	public Dimension getPreferredSize () {
		// Never smaller than the minimum: a current size of 150 by 400 gives 200 by 400.
		Dimension size = size();
		Dimension minSize = getMinimumSize();
		return (new Dimension (Math.max (size.width, minSize.width), Math.max (size.height, minSize.height)));
	}

	public Dimension getMinimumSize () {
		return (new Dimension (200, 300));
	}

	/**
	 * These static accessors read the private game fields for the anonymous Join listener.
	 */
	static String[] getGameArgs(PeerDetails me) { return(me.gameArgs); }
	static Handler getGameHandler(PeerDetails me) { return(me.gameHandler); }

	class XEditPeerPanel extends EditPeerPanel {
		public XEditPeerPanel(Object[] rec, boolean się, boolean subtable, int action, EditList peerList)
			{ super(2, Main.db.getZone ("/~/Peer"), rec, się, subtable, action, peerList); }

		/**
		 * Runs on every setZone call, hiding fields 0, 11, 12 and 2 and allowing edits of fields
		 * 3, 8, 14 and 13 only when rec is our own record.
		 */
		public void setZone(Object[] zone) {
			super.setZone(zone);
			boolean xyzzy = rec != null && rec.equals(Main.myself);

			setVisible(0, false);
			setVisible(11, false);
			setVisible(12, false);
			setVisible(2, false);

			setEditable(3, xyzzy);
			setEditable(8, xyzzy);
			setEditable(14, xyzzy);
			setEditable(13, xyzzy);
		}
	}
}
