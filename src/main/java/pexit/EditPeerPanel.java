package pexit;

public class EditPeerPanel extends EditPanel {

	public EditPeerPanel() {
		super(2, Main.db.getZone("/~/Peer"),
				null, true, true);
	}
	
	public EditPeerPanel(Object[] peer, boolean editable, boolean where) {
		super(2, Main.db.getZone("/~/Peer"),
				peer, editable, where);
	}
	
	public EditPeerPanel(Object[] peer, boolean editable, boolean where, int numLines,
			EditList aboveBelow) {
		super(2, Main.db.getZone("/~/Peer"),
				peer, editable, where, numLines, aboveBelow);
	}
	
	public EditPeerPanel(int TABLE_INDEX, Object[] zone, Object[] peer, boolean editable,
			boolean where, int numLines, EditList aboveBelow) {
		super(TABLE_INDEX, zone, peer, editable, where, numLines, aboveBelow);
	}

	public void setZone(Object[] zone) {
		super.setZone(zone);
		//hide a bunch of fields in here:
		setVisible(4, false);
		setVisible(5, false);
		for (int col = 15; col < 18; col++)
			setVisible(col, false);
		
		// Your own record cannot have columns 1, 11 or 12 edited.
		boolean me = rec != null && rec.equals(Main.myself);
		setEditable(1, !me);
		setEditable(11, !me);
		setEditable(12, !me);
		
		setEditable(6, false);
		setEditable(7, false);
		setEditable(4, false);
		setEditable(5, false);
		setEditable(9, false);
		setEditable(10, false);
		// The choice list for column 11 must be set before its formatter is attached.
		setChoice(11, DefaultProtocol.getSubprotocolNames(3));
		((TextEdit)cells[11]).setFormatter(columns[11]
				.formatter = new FormatterSubprotocol(14));
		
		newWidths();
	}

	public Object[] getEditedRecord(int row) {
		// rec is the panel's current record, not row; the row argument is never read.
		Object[] rec = super.getRecord();
		
		int protocol = DefaultDB.getProtocolNo(rec);
		// A negative protocol number is replaced by 0 before the lookup.
		if (protocol < 0)
			protocol = 0;
		String[] peer_user = {
				null,
				(String)rec[3],
				(String)rec[4]
		};
		//look up the peer first to update it
		Object[] found = Main.db.getPeer(protocol, peer_user[1],
				peer_user[2], false, false, false);
		// When the peer already exists, columns 7-13 and 16-20 keep their stored values rather
		// than the form's, so only the remaining fields come from the edit.
		if (found != null) {
			//don't clobber them just cuz we're editing:
			rec[7] = found[7];
			rec[8] = found[8];
			rec[9] = found[9];
			rec[10] = found[10];
			rec[11] = found[11];
			rec[12] = found[12];
			rec[13] = found[13];
			
			rec[16] = found[16];
			rec[17] = found[17];
			rec[18] = found[18];
			rec[19] = found[19];
			rec[20] = found[20];
		}
		return rec;
	}

	/**
	 * updates peer record in place
	 * 
	 * @param self - true if this is my record
	 */
	public void save(boolean self) {
		if (!self) {
			super.save();
		} else {
			//update my record directly
			String oldName = (String)Main.getMyself(3);
			// Copies every editor value into the record before the name is compared, so a rename
			// passes the new name and column 6 straight to Main.setUser.
			for (int c = 0; c < cells.length; c++)
				rec[toTableCol(c)] = cells[c].getValue();
			// before any logon (a --- start) there is no password, so no account to rename: the
			// name is only stored
			if (!oldName.equals(rec[3]) && Main.getPassword() != null)
				//do the rename
				Main.setUser((String) rec[3],
						Main.getPassword(),(String) rec[6]);
			else {
				// Without a rename, the record is written through update slot 3 and the local
				// details are then republished.
				Main.db.startUpdate(3, rec);
				Main.db.saveUpdate(3, rec);
				Main.pex.setMyDetails();
			}
		}
	}
	
	public void setSelectedProtocol(int id) {
		if (!(cells[11] instanceof TextEdit))
			return;
		TextEdit te2 = (TextEdit) cells[11];
		if (!te2.isChoice())
			return;
		// id indexes the full list from getSubprotocolNames(-1); an id past its end leaves the
		// choice as it is.
		String[] choices = DefaultProtocol.getSubprotocolNames(-1);
		if (id >= choices.length)
			return;
		((TextEdit) cells[11]).fixChoice(choices[id]);
	}
}
