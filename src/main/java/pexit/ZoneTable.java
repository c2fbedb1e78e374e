package pexit;

import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

public class ZoneTable extends HomogeneousTable {

	public static final String COPYRIGHT = 
    	"Copyright (C) 2000-2002 Example Corp. All rights reserved.";
	
	// Load the zone table.
	public boolean load(String name) {
		return super.load(name);
	}

	public void loaded() {
		super.loaded();
		// After loading, the table's own zone is taken from table type 6.
		setZone(Main.db.getZone(DB.getTableZone(6)));
	}

	// Return the specified zone record by name or zone id.
	public synchronized Object[] getRecord(int tab, Object key) {
		if (tab == 3) return Main.db.getZone(key.toString());
		else if (tab == 1) return Main.db.getZone(Util.intValue(key));
        else return super.getRecord(tab, key);
	}

	// Add the specified zone record to the table.
	public synchronized void addRecord(Object[] zone) {
		// Assign the child to the parent.
		Object[] parent = Main.db.getParent(zone);
		if (parent != null) {
			Relatives rels = (Relatives)parent[11];
			rels.addChild(zone);
		}
		if (zone[1] == null)
			zone[1] = Zone.newZone((String)zone[3]);
		DefaultDB.zones.put(zone[3], zone);
		DefaultDB.zones.put(zone[1], zone);
		super.addRecord(zone);
	}
	
	public synchronized boolean deleteRecord(int zoneId) {
		Object[] zone = getRecord(zoneId);
		Object[] parent = Main.db.getParent(zone);

		// Remove the child from the parent.
		if (parent != null) {
			Relatives rels = (Relatives)parent[11];
			rels.deleteChild(zone);
		}

		// Clean up other pluggable zone classes.
        Main.db.activateZone(zone, null, 
			ZoneExtender.REMOVING);

		// Remove from zone maps.
		DefaultDB.zones.remove(zone[3]);
		DefaultDB.zones.remove(zone[1]);
		Main.ui.removeZoneName((String)zone[3]);
		return super.deleteRecord(zoneId);
	}

    public boolean save(String file) {
		return Main.db.save(file, zonesToSave());
	}

	private Vector zonesToSave() {
    try {
		Vector table2 = new Vector();	// place to copy table to save
		BitSet lineage = new BitSet();	// ids of flagged ancestors to save
		// collect the flagged ancestors of zones that are
		// joined or accessed by this user
		for (int i = table.size() - 1; i >= 0; --i) {
			Object[] rec = (Object[])table.elementAt(i);
			if (rec == null || isTempZone(rec)) {}
			else if (Main.isZoneOwner() ||
				(((Zone)rec[1]).index & 0x40000000) != 0 &&
				(DB.getFlag(rec, 8) > 0 || 
				Util.longValue(rec[7]) > 0L)) {
				Object[] rec2 = rec;
				while (rec2 != null) {
					int x = ((Zone)rec2[1]).index;
					if ((x & 0x40000000) == 0) break;
					// Ids are stored with bit 0x40000000 cleared.
					lineage.set(x & 0xbfffffff);
					rec2 = Main.db.getParent(rec2);
				}
			}
		}
		String[] subNames = DefaultProtocol.getSubprotocolNames(-1);
		for (int i = 0, len = table.size(); i < len; ++i) {
			Object[] rec = (Object[])table.elementAt(i);
			if (rec == null || isTempZone(rec)) continue;
			// unflagged zones, owned zones and collected ancestors
			int x;
			// Second pass keeps unflagged zones, owned zones (level 7 or more) and marked
			// ancestors; temp zones are always dropped.
			if ((((x = ((Zone)rec[1]).index) & 0x40000000) == 0) || 
				DB.getFlag(rec, 8) >= 7 ||
					lineage.get(x & 0xbfffffff)) {
				// Copied so rec[6] and the protocol name do not change the live record.
				rec = rec.clone();
				rec[6] = null;		// not saved
				int p = DB.getFlag(rec, 9);
				// Protocol indexes are saved as names, reversed by fixProtocols after loading.
				if (p > 0 && p < subNames.length)	// save the protocol by name
					rec[9] = subNames[p];
				table2.addElement(rec);
			}
		}
		return table2;
	}catch (Throwable t) { throw rethrow(t); }
	}
	
	/**
	 * Temp zones carry option "-v" and a last name part starting with "tmp".
	 */
	public static boolean isTempZone(Object[] zone) {
		if (DB.getOption(zone, 18, "-v") == null) return false;
		String name = (String)zone[3];
		int i = name.lastIndexOf('/');
		if (i < 0) return false;
		return name.substring(i + 1).startsWith("tmp");
	}

	public void fixProtocols() {
		String[] names = DefaultProtocol.getSubprotocolNames(-1);
		for (int i = table.size() - 1; i >= 0; --i) {
			Object[] zone = (Object[])table.elementAt(i);
			if (zone != null && (zone[9] instanceof String)) {
				int j = pexit.util.Util.indexOf(names, zone[9]);
				if (j >= 0) DB.setFlag(zone, 9, j);
			}
		}
	}
	
	// Replace the zone table with the deserialized one and convert the
	// zone ids of the other tables to zones.
	//
	public boolean upgrade(Vector s) {

		// currently installed state
		Vector t = table;
		Hashtable z = DefaultDB.zones;
		
		Hashtable zm = new Hashtable();
		
		// The new table and map are installed before indexing, since the helpers look zones up
		// through Main.db.
		table = s;
		DefaultDB.zones = zm;
		
		indexZones(s, zm);
		Main.db.reindex();
		fixLayouts(s, DefaultDB.layouts);
		fixProtocols();
		
		int n = DefaultDB.tables.length;
		for (int tabType = 0; tabType < n; ++tabType) {
			if (tabType == 6) continue;
			try {
				Vector tab = DefaultDB.tables[tabType].getAll();
				int m = tab.size();
				for (int i = 0; i < m; ++i) {
					Object[] row = (Object[])tab.elementAt(i);
					// look up the old zone id in the installed state
					table = t;
					DefaultDB.zones = z;
					try {
						String zoneName = (String)Main.db.getZone((Number)row[0])[3];
						table = s;
						DefaultDB.zones = zm;
						row[0] = Zone.newZone(zoneName);
					} catch (Exception xcp) {}
				}
			} catch (OutOfMemoryError xcp) { 
				// missing some zone id's
			}
		}
		// Always ends with the new state installed.
		table = s;
		DefaultDB.zones = zm;
		return true;
	}
	
	void indexZones(Hashtable zm) {
		indexZones(table, zm);
	}
	
	/**
	 * Names first, so linkRelatives can find parents by name; ids last, after rows hold Zone
	 * objects.
	 */
	private void indexZones(Vector te, Hashtable zm) {
		indexNames(te, zm);
		linkRelatives(te);		
		indexZoneIds(te, zm);
	}
	
	private void indexNames(Vector te, Hashtable z) {
		int m = te.size();
		for (int i = 0; i < m; ++i) {
			Object[] row = (Object[])te.elementAt(i);
			z.put(row[3], row);
		}
	}
	
	private void indexZoneIds(Vector te, Hashtable zm) {
		int m = te.size();
		// Assumes the last row has the highest id and the table is not empty; one past it, without
		// flag 0x40000000, becomes userZoneCounter.
		Zone.userZoneCounter = (((Zone)((Object[])te.elementAt(m - 1))[1]).index
				& 0xbfffffff) + 1;
		int ownId = 0;

		for (int i = 0; i < m; ++i) {
			Object[] row = (Object[])te.elementAt(i);

			zm.put(row[1], row);
			
			int id = ((Number)row[1]).intValue();
			// Ids with either top bit set are not reserved.
			if ((id & 0xc0000000) != 0) continue;

			if (id > DB.getStandardZoneMax()) DB.reserveZoneId(id);
		}
	}
	
	private void linkRelatives(Vector te) {
		
		int m = te.size();
		for (int i = 0; i < m; ++i) {
			Object[] row = (Object[])te.elementAt(i);
			Relatives rels = null;

			// Relatives cannot be built properly from Java serialization
			// alone; the parents may hold just their zone names.
			if (row[11] != null) {
				rels = (Relatives)row[11];
				if (rels.parent != null && rels.parent[0] instanceof String)
					rels.parent = Main.db.getZone((String)rels.parent[0]);
				if (rels.userParent != null && rels.userParent[0] instanceof String)
					rels.userParent = Main.db.getZone((String)rels.userParent[0]);
			}

			String zoneName = (String)row[3];
			int i1 = zoneName.lastIndexOf('/');
			if (rels == null) rels = new Relatives();
			row[11] = rels;

			if (i1 < 0) Main.log(1, 
				"Bad zone name: " + zoneName);
			else if (zoneName.length() == 1) {
				if (!(row[1] instanceof Zone))
					row[1] = Zone.newZone(((Number)row[1]).intValue(),
					-1, null);
			}
			else {
				if (rels.parent == null)
					rels.parent = Main.db.getZone(zoneName.substring(0, i1 == 0 ? 1 : i1));
				if (!(row[1] instanceof Zone))
					row[1] = Zone.newZone(((Number)row[1]).intValue(),
					((Number)rels.parent[1]).intValue(), null);
			}
		}
		// Children are added in a second pass, once every row has its Relatives.
		m = te.size();
		for (int i = 0; i < m; ++i) {
			Object[] row = (Object[])te.elementAt(i);
			Object[] parent = ((Relatives)row[11]).parent;
			Object rw = null;
			if (parent != null)
				((Relatives)parent[11]).addChild(row);
		}
	}
	
	// Fix the layouts of all zones.
	void fixLayouts(Hashtable zm) {
		fixLayouts(table, zm);
	}

	private void fixLayouts(Vector te, Hashtable z) {
		int m = te.size();
		for (int i = 0; i < m; ++i) {
			Object[] row = (Object[])te.elementAt(i);

			// The layout may be a Layout or a name.
			if (row[10] instanceof Layout) {
				String lname = ((Layout)row[10]).name;
				row[10] = DefaultDB.findLayout(z, lname);
				if (row[10] == null) row[10] = lname;
			}
			if (!(row[10] instanceof Layout)) {
				Layout lay = null;

				// A named layout, else the layout of the zone of that name.
				if (row[10] instanceof String) {
					lay = (Layout)DefaultDB.findLayout(z, (String)row[10]);
					if (lay == null) {
						Object[] lzone = Main.db.getZone((String)row[10]);
						if (lzone != null && lzone[10] instanceof Layout)
							lay = (Layout)lzone[10];
					}
				}

				// Find the most immediate ancestral layout.
				if (lay == null) {
					lay = (Layout)DefaultDB.findLayout(z, (String)row[3]);
				}
				if (lay == null) lay = (Layout)DefaultDB.findLayout(z, "/");

				row[10] = lay;
			}
		}

		// Rename the old /~/Zone fields
		Layout lay = Main.db.getLayout("/~/Zone");
		// Older layouts named field 6 "Layout"; they are renamed to Protocol and Layout.
		if (lay.values[6].name.equals("Layout")) {
			lay.values[6].name = "Protocol";
			lay.values[7].name = "Layout";
		}
	}

	public int getVersion() { return 33554432; }

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
