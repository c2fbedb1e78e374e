/*
 * Runs a modal dialog for editing which users belong to a zone and at what level. reinit fills the
 * right-hand list with chat-capable peers, and loadMembers fills the left-hand Members table with
 * the zone's stored member records. Add and Add All From copy users into the table, and Remove
 * deletes selected rows. OK saves the table's edits through saveMembers only when the zone already
 * has a database record, and isChanged then reports the result. The nested Members table stores
 * maximum levels shifted by one, enforces the level and ownership rules, and passes level changes
 * to Main.protocol as rows are written.
 */
package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;

import pexit.util.MessageBox;

public
class ChangeMembers extends JDialog
{
	String				zoneName;
	/**
	 * Zone whose members are shown; every row added by this dialog gets this zone in its hidden
	 * column 1, even when rows are copied from another zone.
	 */
	Zone				zone;
	/**
	 * Protocol filter for the candidate list: 0 lists peers of every protocol, and any other value
	 * lists only peers of that protocol.
	 */
	int				protocol;
	/**
	 * Set only by saveMembers, so it stays false after Cancel or when the zone has no record yet.
	 */
	private boolean			changed;
	/**
	 * Guards defaultAddNotify so the insets are added to the size only once, even if addNotify
	 * runs again.
	 */
	boolean				sizeAdjusted = false;
	Members				members = null;
	JButton				addButton = new JButton();
	JButton				removeButton = new JButton();
	JButton				addAllButton = new JButton();
	/**
	 * Right-hand list of candidate users, filled by reinit and read by the Add button.
	 */
	EditList			memberList = new EditList();
	JButton				okButton = new JButton();
	JButton				cancelButton = new JButton();
	JButton				addPeerButton = new JButton();


public
	ChangeMembers(Object parent, Zone zone, String zoneName, int protocol)
	{
		// The true argument makes the dialog modal.
		super(Main.ui.getBestFrame(parent), true);
		this.zone = zone;
		this.zoneName = zoneName;
		if (members == null)
			members = new Members(this);
		members.setFakeRowsEnabled(false);
		this.protocol = protocol;
		//{{INIT_CONTROLS
		Container dialogContentPane = getContentPane();
		// With a null layout every child is placed by absolute bounds; defaultAddNotify later
		// shifts them by the window insets.
		dialogContentPane.setLayout(null);
		setSize(580,315);
		setVisible(false);
		members.setLayout(null);
		dialogContentPane.add(members);
		members.setBounds(24,12,192,180);
		addButton.setLabel("<< Add <<");
		dialogContentPane.add(addButton);
		addButton.setBounds(235,12,118,26);
		removeButton.setLabel(">> Remove >>");
		dialogContentPane.add(removeButton);
		removeButton.setBounds(235,60,118,26);
		memberList.setLayout(null);
		dialogContentPane.add(memberList);
		memberList.setBounds(372,12,192,180);
		addAllButton.setLabel("Add All From...");
		dialogContentPane.add(addAllButton);
		addAllButton.setBounds(305,228,120,26);
		addPeerButton.setLabel("Add a Peer");
		dialogContentPane.add(addPeerButton);
		addPeerButton.setBounds(445,228,120,26);
		okButton.setLabel("OK");
		dialogContentPane.add(okButton);
		okButton.setBounds(305,270,120,26);
		cancelButton.setLabel("Cancel");
		dialogContentPane.add(cancelButton);
		cancelButton.setBounds(445,270,120,26);
		//}}

		//{{REGISTER_LISTENERS
		SymWindow aSymWindow = new SymWindow(this);
		this.addWindowListener(aSymWindow);
		//}}
		setForeground(Main.ui.getForeground());
		setBackground(Main.ui.getBackground());
		Main.ui.bestLocation(this, parent);
		setTitle("Members of Zone " + zoneName);
		memberList.setColumns(1);
		memberList.setHeading("Community Members", 0);
		memberList.setInited(true);
		memberList.newWidths();
		String myUser = Main.getMyUser();

		OKCancel arrowsOKCancel = new OKCancel(okButton, cancelButton);
		addButton.addKeyListener(arrowsOKCancel);
		removeButton.addKeyListener(arrowsOKCancel);
		addAllButton.addKeyListener(arrowsOKCancel);
		addButton.addActionListener(
			new ActionListener()
			{
				public void
				actionPerformed(ActionEvent e)
				{
					// Copies each selected candidate into the members table, skipping users
					// already in the table and the local user. Each new row gets level 4 and a
					// column 3 value of 5, which means a maximum of 4.
					int rows[] = memberList.getSelectedRows();
					if (rows.length == 0)
						MessageBox.warning(Main.ui
							.getBestWindow(e.getSource()),
							"Please select a community member to add");
					else
					{
						for (int i = 0; i < rows.length; i++)
						{
							String user = memberList.getCellText(rows[i], 0);
							if (members.getRecordNo(0, user) < 0 &&
								!user.equals(myUser))
							{
								members.addRow();
								members.setValue(members.curRows-1, 1, ChangeMembers.this.zone);
								members.setValue(members.curRows-1, 0, user);
								members.setValue(members.curRows-1, 2, new Byte((byte)4));
								members.setValue(members.curRows-1, 3, new Byte((byte)5));
							}
						}
					}
				}
			}
		);
		removeButton.addActionListener(
			new ActionListener()
			{
				public void
				actionPerformed(ActionEvent e)
				{
					members.deleteSelected();
				}
			}
		);
		addAllButton.addActionListener(
			new ActionListener()
			{
				public void
				actionPerformed(ActionEvent e)
				{
					// choose returns null when no zone is picked, and then nothing is merged.
					String from = ZoneChooser.choose(e.getSource(), "/");
					if (from == null)
						return;
					// false makes loadMembers merge the other zone's users instead of replacing
					// the table.
					loadMembers(Zone.newZone(from), false);
				}
			}
		);
		addPeerButton.addActionListener(
			new ActionListener()
			{
				public void
				actionPerformed(ActionEvent e)
				{
					PeerDetails tc = new PeerDetails(null);
					if (!Main.ui.isSingleWindow())
						Main.ui.newWindow(tc.getTitle(), tc, false,
							Main.getFrame());
					else
						Main.ui.newWindow(tc.getTitle(), tc, false,
							(Frame)getOwner());
					// Refills the candidate list right after the peer window opens, so the list
					// reflects the peers stored at that moment.
					reinit();
				}
			}
		);
		okButton.addActionListener(
			new ActionListener()
			{
				public void
				actionPerformed(ActionEvent e)
				{
					// a zone being created has no record yet: ZoneChanger saves its members once it has
					if (Main.db.getZone(zoneName) != null)
						saveMembers();
					setVisible(false);
				}
			}
		);
		cancelButton.addActionListener(
			new ActionListener()
			{
				public void
				actionPerformed(ActionEvent e)
				{
					setVisible(false);
				}
			}
		);
		// The candidate list is filled before the members table, and both are filled before
		// show().
		reinit();
		loadMembers(zone, true);
		// Because the dialog is modal, this call blocks until the dialog is hidden, so the
		// constructor returns only after OK, Cancel or the window is closed.
		show();
	}


	private void
	reinit()
	{
		Vector v;
		// Protocol 0 loads all peers, and any other value queries only that protocol's peers; the
		// loop below applies the same filter again.
		if (protocol == 0)
			v = Main.db.getAll(2);
		else
		{
			QueryField q[] = { new QueryField(14,
				25, new Byte((byte)protocol)) };
			v = Main.db.query(2, q);
		}
		int n = 0;
		for (int i = 0, ii = v.size(); i < ii; i++)
		{
			Object m[] = (Object[]) v.elementAt(i);
			int nstatus = DB.getFlag(m, 15);
			// Peers whose status flag is 8 or more are left out of the list.
			if (nstatus >= 8)
				continue;
			int pProtocol = DB.getFlag(m, 14);
			Subprotocol psh = DefaultProtocol.getSubprotocol(
				pProtocol);
			// Only peers whose subprotocol is a SubChat can become members.
			if (!(psh instanceof SubChat))
				continue;
			String provUser = DefaultDB.toUser(m);
			if (protocol != 0 && protocol != pProtocol)
				continue;
			if (pProtocol != 0)
			{
				// skip our own user on that protocol
				String myUser = ((SubChat)psh).getMyUser(pProtocol);
				if (myUser != null && myUser.equals(provUser))
					continue;
			}
			// Rows are written from index 0 in the order the peers are accepted.
			memberList.setValue(n++, 0, provUser);
		}
	}

	private void
	loadMembers(Zone zone, boolean setList)
	{
		QueryField q[] = { new QueryField(4,
			28, zone) };
		// Gets the stored member records of the given zone, which may differ from this.zone when
		// called from Add All From.
		Vector zms = Main.db.query(7, q);
		if (setList == true)
		{
			members.setList(zms);
			return;
		}
		// Merge mode: the current stored members of this.zone are loaded so users already in the
		// zone are not copied again.
		QueryField q2[] = { new QueryField(4,
			28, this.zone) };
		Vector nzms = Main.db.query(7, q2);
		String myUser = Main.getMyUser();
		for (int i = 0, ii = zms.size(); i < ii; i++)
		{
			boolean userFound = false;
			String user = (String) ((Object[])zms.elementAt(i))
				[3];
			for (int j = 0, jj = nzms.size(); j < jj; j++)
			{
				if (user.equals((String)((Object[])nzms
					.elementAt(j))[3]))
				{
					userFound = true;
					break;
				}
			}
			if (userFound == false)
			{
				Byte level = (Byte)((Object[])zms
					.elementAt(i))[5];
				// An ownership level (7 or more) is not copied; it becomes level 4.
				if (Util.intValue(level) >= 7)
					level = new Byte((byte)4);
				int messageLevel = Util.intValue((Number)
					((Object[])zms.elementAt(i))
					[6]);
				// Caps the copied maximum at 7 before the +1 shift below. For example, a maximum
				// of 9 becomes 7 and is stored as 8.
				if (messageLevel >= 8)
					messageLevel = 7;
				// Skips users already in the table, including rows added but not yet saved, and
				// the local user.
				if (members.getRecordNo(0, user) < 0 &&
					!user.equals(myUser))
				{
					members.addRow();
					members.setValue(members.curRows-1, 1, this.zone);
					members.setValue(members.curRows-1, 0, user);
					members.setValue(members.curRows-1, 2, level);
					members.setValue(members.curRows-1, 3,
						new Byte((byte)(messageLevel+1)));
				}
			}
		}
	}

	void
	saveMembers()
	{
		// The changed flag must be read before saveEdits, because saving clears the table's
		// pending edits.
		changed = members.isChanged();
		members.saveEdits();
	}

	public boolean
	isChanged()
	{
		return(changed);
	}

	public Object[]
	getMember(String user)
	{
		// Returns the stored record of this zone whose column 3 matches the user, or null if there
		// is none. The local Vector shadows the members field.
		QueryField q[] = { new QueryField(4,
			28, zone) };
		Vector members = Main.db.query(7, q, -1, 0);
		for (int i = 0, ii = members.size(); i < ii; i++)
		{
			Object m[] = (Object[])members.elementAt(i);
			if (user.equals(m[3]))
				return(m);
		}
		return(null);
	}


	public void
	paint(Graphics g)
	{
		defaultPaint(g);
	}

	public void
	defaultPaint(Graphics g)
	{
		super.paint(g);
	}

	public void
	addNotify()
	{
		defaultAddNotify();
	}

	public void
	defaultAddNotify()
	{
		// The size is captured before super.addNotify, because insets are known only after the
		// native peer exists.
		Dimension d = getSize();
		super.addNotify();

		// Resize to accommodate insets
		if (sizeAdjusted)
			return;
		Insets insets = getInsets();
		// Grows the window by its insets so the content keeps its designed size. For example,
		// 580x315 with 4-pixel side insets and a 24-pixel top inset becomes 588x343.
		setSize(insets.left + insets.right + d.width,
			insets.top + insets.bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			// Moves each direct child down and right by the insets so it keeps its position inside
			// the border.
			Point p = components[i].getLocation();
			p.translate(insets.left, insets.top);
			components[i].setLocation(p);
		}
		sizeAdjusted = true;
	}

	public void
	setVisible(boolean visible)
	{
		if (visible)
		{
			// Centers on the parent. For example, with a parent at x 100 and width 800 and a
			// dialog 580 wide, x becomes 100 + (800 - 580) / 2 = 210.
			Rectangle bounds = getParent().getBounds();
			Rectangle abounds = getBounds();
			setLocation(bounds.x + (bounds.width - abounds.width) / 2,
				bounds.y + (bounds.height - abounds.height) / 2);
		}
		super.setVisible(visible);
	}



	void
	closeDialog(WindowEvent event)
	{
		setVisible(false);
	}

	void
	onWindowClosed(WindowEvent event)
	{
	}


	/**
	 * Passes window-closing and window-closed events for its own owner to closeDialog and
	 * onWindowClosed.
	 */
	class
	SymWindow extends WindowAdapter
	{
		private final ChangeMembers owner;


		SymWindow(ChangeMembers owner)
		{
			this.owner = owner;
		}

		public void
		windowClosed(WindowEvent e)
		{
			Object object = e.getSource();
			if (object == owner)
				owner.onWindowClosed(e);
		}

		public void
		windowClosing(WindowEvent e)
		{
			Object object = e.getSource();
			if (object == owner)
				owner.closeDialog(e);
		}
	}


	class
	Members extends EditList
	{
		private final ChangeMembers owner;

		public
		Members(final ChangeMembers owner)
		{
			this.owner = owner;
			setZone(Main.db.getZone(-2147483641));
			// Column 3 gets the DB.joinLevels choices with "No Maximum" inserted at index 0, so a stored
			// value of 0 means no maximum and value n means maximum n-1.
			setChoice(3, (String[])(pexit.util.Util.insert(DB.joinLevels, "No Maximum", 0)));
			setEditable(0, false);
			// Hides the zone column; the loop below also hides columns 4 and 5.
			setVisible(1, false);
			for (int i = 7; i < 9; i++)
				setVisible(i - 3, false);
			newWidths();
			super.setTableNo(7);
			setAllowSorting(false);
			setEditable(true);
		}

		public boolean
		refresh(boolean isQuery, boolean startFromZero)
		{
			// Re-queries only for an explicit query or when the table's change has not yet been
			// shown. Pending edits are saved first so they are not lost by the reload.
			if (tableNo >= 0 && (isQuery ||
				!DefaultDB.isChangeShown(tableNo)))
			{
				DefaultDB.setChangeShown(tableNo, true);
				QueryField q[] = { new QueryField(4,
					28, owner.zone) };
				saveEdits();
				Vector v = Main.db.query(tableNo, q,
					-1, 0);
				// startFromZero replaces the displayed rows; otherwise only the orig baseline used
				// to detect edits is replaced.
				if (startFromZero)
					setList(v);
				else
					orig = v;
				return(true);
			}
			return(false);
		}

		public synchronized void
		pressedRow(int i)
		{
			// A press below the last real row clears the selection.
			if (i >= curRows)
				deselectAll();
		}

		public void
		changedRow(int row)
		{
			// Rows not yet in orig (newly added) are checked against a baseline of level 4 and
			// maximum 4.
			int origLevel = 4;
			int origMaxLevel = 4;
			if (row < orig.size())
			{
				Object oldRecord[] = (Object[])orig.elementAt(row);
				origLevel = DB.getFlag(oldRecord, 5);
				origMaxLevel = (oldRecord[6] == null) ? -1 :
					DB.getFlag(oldRecord, 6);
			}
			int level = 0;
			int maxLevel = -1;
			try {
				level = ((Number)getValue(row, 2)).intValue();
			} catch(Exception e) {/*ignore*/}
			try {
				// Column 3 holds the maximum plus one, so 0 gives -1 (no maximum).
				maxLevel = ((Number)getValue(row, 3)).intValue() - 1;
			} catch(Exception e) {/*ignore*/}
			// For example, level 5 with a column 3 value of 4 (maximum 3) is rejected, and both
			// cells go back to their baseline values.
			if (maxLevel >= 0 && maxLevel < level)
			{
				MessageBox.error(Main.ui.getBestWindow(this),
					"Level may not exceed Maximum Level");
				setValue(row, 2, new Byte((byte)origLevel));
				setValue(row, 3, new Byte((byte)(origMaxLevel+1)));
			}
			// Rejects any change that moves a row into or out of an ownership level (7 or more).
			if ((origLevel >= 7 || level >= 7) &&
				origLevel != level)
			{
				MessageBox.error(Main.ui.getBestWindow(this),
					"Ownership may not be changed");
				setValue(row, 2, new Byte((byte)origLevel));
			}
			if (row < orig.size())
				super.changedRow(row);
		}

		public synchronized int
		deleteRow(int recordNo)
		{
			if (recordNo < 0)
				return(super.deleteRow(recordNo));
			try
			{
				// Rows whose stored level is 7 or more are not deleted and return 0. If the row
				// cannot be read from orig, the exception is ignored and the delete goes ahead.
				if (DB.getFlag((Object[])orig.elementAt(recordNo),
					5) >= 7)
				{
					return(0);
				}
			}
			catch (Exception e)
			{
				//ignore
			}
			return(super.deleteRow(recordNo));
		}

		public synchronized Object[]
		getRecord(int recordNo, int startCol, int cols, boolean edits)
		{
			Object record[] = super.getRecord(recordNo, startCol,
				cols, false);
			// the list shows the maximum level plus one, 0 meaning no maximum
			int level = (DB.getFlag(record, 6));
			// Decodes the list value: 0 becomes null (no maximum), and n becomes n-1, so 5 becomes
			// 4.
			record[6] = (level == 0) ? null :
				new Byte((byte)(level-1));
			return(record);
		}

		protected boolean
		_setRecord(int row, Object record[], Object orig[], boolean force)
		{
			Object savedMaxLevel = null;
			// Encodes a numeric maximum as value plus one for the list, then restores the caller's
			// array after super._setRecord, so the record passed in is left unchanged. A null
			// maximum is passed through as null.
			if (record[6] instanceof Number)
			{
				savedMaxLevel = record[6];
				record[6] = new Byte((byte)
					(DB.getFlag(record, 6) + 1));
			}
			boolean rr = super._setRecord(row, record, orig, force);
			if (savedMaxLevel != null)
				record[6] = savedMaxLevel;
			return(rr);
		}

		protected void
		update(int row, int flags)
		{
			Object peer[] = null;
			int level = -999;
			int curLevel = -999;
			int maxLevelInt = -999;
			StringBuffer chatUsers = new StringBuffer();

			// With an empty zone name no record or peer is read, and the row is only passed to
			// super.update.
			if (!owner.zoneName.equals(""))
			{
				Object record[] = null;
				switch (flags)
				{
				case 0x02000000:
					record = getEditedRecord(row);
					break;
				case 0x04000000:
					record = (Object[])((EditOperation)updator.changes
						.elementAt(row)).value;
					//delete
					break;
				case 0x06000000:
					record = getEditedRecord(row);
					//update
					if (orig != null && row < orig.size())
						curLevel = Util.intValue((((Object[])
							orig.elementAt(row))
							[5]));
					break;
				default:
					return;
				}
				// The peer is looked up by the user name in record column 3 and is used by every
				// branch below.
				peer = Main.db.getPeer((String)record[3]);
				level = Util.intValue(record[5]);
				maxLevelInt = (record[6] == null) ? -1 :
					Util.intValue(record[6]);
			}

			boolean superCalled = false;
			if (!owner.zoneName.equals(""))
			switch (flags)
			{
			case 0x02000000:
				super.update(row, flags);
				String user = DefaultDB.toUser(peer);
				Object m2[] = Main.db.getMember(owner.zoneName, user, false);
				// After super.update, the stored member's two level fields are zeroed, and the
				// chosen level and maximum are sent through Main.protocol.setMemberLevel.
				DB.setFlag(m2, 5, 0);
				DB.setFlag(m2, 6, 0);
				Main.protocol.setMemberLevel(owner.zoneName, peer,
					level, maxLevelInt);
				superCalled = true;

				Subprotocol sp = DefaultProtocol.getSubprotocol(
					DB.getFlag(peer, 14));
				// Collects the user for the warning below when its SubChat's chat zone types have
				// the 2 bit clear.
				if (sp instanceof SubChat &&
					(((SubChat)sp).getChatZoneTypes() &
					2) == 0)
				{
					chatUsers.append(user + ", ");
				}
				break;
			case 0x04000000:
				//delete
				Main.protocol.setMemberLevel(owner.zoneName, peer,
					0, -1);
				break;
			case 0x06000000:
				//update
				Object m[] = Main.db.getMember(owner.zoneName,
					DefaultDB.toUser(peer), false);
				// The stored level fields are read before super.update and written back after it,
				// so super.update's write of them is undone. The new level goes out through
				// setMemberLevel, and only when it differs from the baseline level.
				int c = DB.getFlag(m, 5);
				int mc = (m[6] == null) ? -1 :
					DB.getFlag(m, 6);
				super.update(row, flags);
				DB.setFlag(m, 5, c);
				if (mc == -1)
					m[6] = null;
				else
					DB.setFlag(m, 6, mc);
				if (curLevel != -999 && level != curLevel)
					Main.protocol.setMemberLevel(owner.zoneName,
						peer, level, maxLevelInt);
				superCalled = true;
				break;
			default:
			}
			if (superCalled == false)
				super.update(row, flags);
			if (chatUsers.length() > 0)
			{
				// Trims the trailing ", " left by the append above.
				chatUsers.setLength(chatUsers.length() - 2);
				MessageBox.confirm(this, "Public Chat Warning",
					"The following users are using a service that can " +
					"only send private messages" + "\n" +
					"When this chat zone is on your screen all of " +
					"their messages will be sent to the other users in " +
					"the zone.\n" +
					"You should warn them that this will " +
					"happen." + chatUsers.toString());
			}
		}
	}

}
