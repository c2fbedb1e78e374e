/*
 * Adapts the inherited row editor to peer records. After setZone it hides and locks fixed columns
 * and gives column 11 a subprotocol choice list. changedRow rejects status changes that involve
 * server or special values, and deleteRow refuses silent deletion of a peer that is a member of a
 * zone. Filtering adds an upper trust bound and an optional peer type to the base filter:
 * getFiltered applies them through a database query, and filter applies them to single records.
 */
package pexit;

import java.util.Vector;

import pexit.util.MessageBox;

public class EditPeer extends EditList {
	/**
	 * -1 means no type filter; 1 keeps chat-subprotocol peers and 0 keeps file-subprotocol peers,
	 * while a type flag of 0 passes either.
	 */
	private int typeFilter = -1;
	/**
	 * Upper bound on the filter column's flag, 9 by default and again after unsetFilter.
	 */
	private Byte maxTrust = new Byte((byte) 9);

	public boolean setZone(Object[] zone, int zoneNum, boolean showOpt,
			boolean monitorScrollBar) {
		boolean result = super.setZone(zone, zoneNum, showOpt,
				monitorScrollBar);

		// Columns 4, 5 and 15 to 17 are hidden, and a set of others is made read-only.
		setVisible(4, false);
		setVisible(5, false);

		for (int i = 15; i < 18; i++) {
			setVisible(i, false);
		}
		setEditable(6, false);
		setEditable(7, false);

		setEditable(4, false);
		setEditable(5, false);

		setEditable(8, false);
		setEditable(9, false);
		setEditable(10, false);
		setEditable(13, false);
		setEditable(14, false);

		// Column 11 becomes a choice of the names from getSubprotocolNames(3), and the same
		// formatter is set on both its FormatInfo and its editor.
		setChoice(11, DefaultProtocol.getSubprotocolNames(3));
		columns[11].formatter = new FormatterSubprotocol(14);
		te[11].setFormatter(columns[11].formatter);

		// Widths are recomputed after the visibility changes above.
		newWidths();
		return result;
	}

	public void changedRow(int row) {
		// special and server statuses may not be changed
		if (orig != null && orig.size() > row) {
			// Compares the edited status in column 12 with flag 15 of the row's original record; a
			// missing or non-numeric status counts as 0. For example an original 8 edited to 5 is
			// reported and put back to 8. Becoming 7 only warns, and base handling always follows.
			Object[] or = (Object[]) orig.elementAt(row);
			int status = 0;
			try {
				status = ((Number) getValue(row, 12)).intValue();
			} catch (Exception e) {
			}
			int oldStatus = DB.getFlag(or, 15);
			if ((oldStatus >= 8 || status >= 8)
					&& oldStatus != status) {
				MessageBox.error(Main.ui.getBestWindow(this),
						"Server and Special status may not be changed");
				setValue(row, 12, new Byte((byte) oldStatus));
			}
			if (oldStatus != 7 && status == 7) {
				MessageBox
						.warning(Main.ui.getBestWindow(this),
								"A trusted peer has full access to this computer");
			}
		}
		super.changedRow(row);
	}

	public String getUser(int row) {
		return DefaultDB.toUser(getRecord(row));
	}

	public Object[] getPeer(int row) {
		return Main.db.getPeer(getRecord(row));
	}

	/**
	 * Returns the first row whose column 11 equals the priority byte, where null matches priority
	 * 0, and whose columns 0 and 1 equal address and key. A null address or key matches any row,
	 * and -1 means no row matched.
	 */
	public int getPeerNo(int priority, String address, String key) {
		Byte pri = new Byte((byte) priority);
		for (int i = 0; i < curRows; i++) {
			Object o = getValue(i, 11);
			if ((o == null && priority == 0 || pri.equals(o))
					&& (address == null || address.equals(getValue(i, 0)))
					&& (key == null || key.equals(getValue(i, 1)))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A stored peer is looked up by protocol number, with a negative number read as 0, and by
	 * rec[3] and rec[4]. If one exists, columns 7 to 13 and 16 to 20 come from it and the edited
	 * values are kept elsewhere.
	 */
	public Object[] getEditedRecord(int row) {
		Object[] rec = super.getRecord(row);

		// if peer exists for rec, take remaining columns, maintain the
		// others.

		int ipe = DefaultDB.getProtocolNo(rec);
		if (ipe < 0) {
			ipe = 0;
		}

		String[] user = new String[] { null, (String) rec[3],
				(String) rec[4] };
		Object[] peer = Main.db.getPeer(ipe, user[1], user[2],
				false, false, false);
		if (peer != null) {
			rec[7] = peer[7];
			rec[8] = peer[8];
			rec[9] = peer[9];
			rec[10] = peer[10];
			rec[11] = peer[11];
			rec[12] = peer[12];
			rec[13] = peer[13];
			rec[16] = peer[16];
			rec[17] = peer[17];
			rec[18] = peer[18];
			rec[19] = peer[19];
			rec[20] = peer[20];
		}

		return rec;
	}

	public synchronized int deleteRow(int row, boolean silent,boolean remote) {
		// Only silent deletes check zone membership; the first membership's name and zone are
		// reported and 0 is returned with nothing deleted. Otherwise 1 is returned after the base
		// delete.
		if (silent) {
			Object[] rec = getRecord(row);
			Vector memb = Main.db.getMembers(DefaultDB.toUser(rec));
			if (memb.size() > 0) {
				Object[] m = (Object[]) memb.elementAt(0);
				Main.status(
						1,
						"Cannot delete "
								+ m[3]
								+ ", the peer is a member of zone "
								+ Main.db
										.getZone((Number) m[4])
										[3]);
				return 0;
			}
		}
		super.deleteRow(row, silent, remote);
		return 1;
	}

	/**
	 * The lower bound goes through the base filter on column 15 with query operator 9.
	 */
	public void setMinTrustFilter(byte minTrust) {
		setFilter(15, new Byte(minTrust), 9);
	}

	public void setMaxTrustFilter(byte maxTrust) {
		this.maxTrust = new Byte(maxTrust);
		// The list refreshes only once a zone is set; before that the new bound simply waits for
		// the next refresh.
		if (zone != null) {
			refresh(true);
		}
	}

	public void setTypeFilter(int type) {
		typeFilter = type;
		if (zone != null) {
			refresh(true);
		}
	}

	public void unsetFilter() {
		maxTrust = new Byte((byte) 9);
		typeFilter = -1;
		super.unsetFilter();
	}

	protected boolean filter(Object[] rec) {
		// With no filter column every record passes, including the type check; otherwise the base
		// filter, then the trust bound, then the type must all pass.
		if (filterCol < 0)
			return true;
		if (!super.filter(rec))
			return false;
		if (DB.getFlag(rec, filterCol) > maxTrust.intValue()) {
			return false;
		}
		return matchesType(rec);
	}

	protected Vector getFiltered() {
		if (filterCol == -1) {
			return super.getFiltered();
		}
		// Queries with operator 9 on filterValue and operator 17 on maxTrust, then walks backward
		// so that removing rows does not shift the ones still to check.
		QueryField[] qf = { new QueryField(filterCol, 9, filterValue),
				new QueryField(filterCol, 17, maxTrust) };
		Vector d = Main.db.query(tableNo, qf);
		if (typeFilter == -1) {
			return d;
		}
		for (int i = d.size() - 1; i >= 0; i--) {
			if (!matchesType((Object[]) d.elementAt(i))) {
				d.removeElementAt(i);
			}
		}
		return d;
	}

	private boolean matchesType(Object[] rec) {
		if (typeFilter == -1) {
			return true;
		}
		// A String in column 14 never matches a type; a flag of 0 always does, and any other flag
		// matches by the class of its subprotocol.
		if (rec[14] instanceof String) {
			return false;
		}
		int b = DB.getFlag(rec, 14);
		if (b == 0) {
			return true;
		}
		Subprotocol sub = DefaultProtocol.getSubprotocol(b);
		if (typeFilter == 1 && (sub instanceof SubChat) || typeFilter == 0
				&& (sub instanceof SubFile)) {
			return true;
		}
		return false;
	}
}
