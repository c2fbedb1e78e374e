/*
 * Tab that lists what a peer offers in the current zone. Setting a record refreshes the inner
 * list, which fills itself from the zone chooser's child records under a "/Community/" path or, if
 * none exist locally, queries the peer; later table-14 rows passed to add join the list when they
 * match its zone.
 */
package pexit;

import java.util.Vector;

public class HotZoneTab extends LibraryTab implements Tabable {
	public static final String TITLE = "HotZone";

	private class HotZoneEditList extends EditList {
		HotZoneEditList () {
			super();
		}

		public void saveEdits () {
		}
			
		public boolean refresh (boolean setselect, boolean clear) {

			String mem;
			Vector vec;

			// With no zone or record the list is left untouched and false is returned.
			if (zone == null || HotZoneTab.this.rec == null)
				return false;
			
			mem = DefaultDB.toUser(HotZoneTab.this.rec);
			vec = Main.ui.getZoneChooser().getChildRecords("/Community/" + Main.db.recordName(HotZoneTab.this.rec, true, true) + (String)zone[3]);

			if (vec.size() != 0) {
				setList(vec);
			} else {
				// nothing known locally, ask the peer for its library
				Main.ui.queryPeer(HotZoneTab.this.rec, zone);
				Main.status(3, "Requested library");
			}
			return true;
		}
	}

	public HotZoneTab () {
		list = new HotZoneEditList();
		tbl = 14;
	}

	public void activateZone (Object[] zone) {
	}

	public void setRecord (Object[] rec) {
		super.setRecord(rec);	
		if (zone != null)
			((HotZoneEditList)list).refresh(true);
	}

	public Action[] getActions () {
		return null;
	}

	public void close () {
		list.saveEdits();
		super.close();
	}

	public String getName () {
		return TITLE;
	}

	public int getTableNo () {
		return tbl;
	}

	public boolean add (int tblno, Object[] rec, Object[] data) {
		if (tblno != 14) 
			return false;

		// Rows for another zone are refused: rec[0] must equal element 1 of the list's zone.
		if (!list.getZone()[1].equals(rec[0]))
			return false;

		list.setRecord(-1, rec);

		return true;
	}
}
