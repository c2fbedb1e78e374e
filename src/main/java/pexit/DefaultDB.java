package pexit;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import pexit.pex.RouteLink;
import pexit.util.Str;

/**
 * The database: the tables of DB (configuration, library, peers, ...)
 * held in memory and saved in the home folder as "table.pex", the zone
 * tree, the layouts and fields of the records, peers and members.
 * It also decides what other peers may do (SecurityManager) and
 * evaluates queries (ExtendedQuery).
 * <p>
 * The first run starts from the built-in data in the resource
 * "pexit/pexit.db": the layouts with their fields, the zone tree, the
 * configuration records and the registrar peer.
 */
public class DefaultDB extends DB implements Plugin, SecurityManager, ExtendedQuery {
    public static final String COPYRIGHT = "Copyright (C) 2000-2002 Example Vendor Inc. All rights reserved.";

    private static final String TITLE = "Database";

    /** file holding the built-in layouts and the first-run records */
    static final String DEFAULTS = "pexit.db";

    /** file version written before each saved table */
    static final int FILEVERSION = 0x02000000;
    /** the classes a table file may hold: the values of the records and the program's own objects */
    private static final ObjectInputFilter TABLECLASSES =
	ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.awt.**;pexit.**;!*");

    /** the tables by table number */
    public static Table[] tables = new Table[NTABLES];
    /** zone records by name and by Zone */
    public static Hashtable zones = new Hashtable();
    /** layouts by name */
    public static Hashtable layouts = new Hashtable();

    /** the level below which nobody is kept from a zone (see DB.ZONE_USER_ALL) */
    public static final int ZONE_USER_FLAGS = LEVELNONMEMBER;

    private static BitSet changeShown = new BitSet();
    private static int[] tableVersions = new int[NTABLES];
    /** built-in records by table number, read from DEFAULTS */
    private static Vector[] defaults = new Vector[NSAVEDTABLES];
    /** the pex routing cache, most recent first */
    private static Vector routes = new Vector();
    private static final int MAXROUTES = 1000;

    public DefaultDB() {
	tables[TBLCONFIGURATION] = new HomogeneousTable();
	tables[TBLLIBRARY] = new LibraryTable();
	tables[TBLPEERS] = new PeersTable();
	tables[TBLMYSELF] = new HomogeneousTable();
	tables[TBLDOWNLOADS] = new HomogeneousTable();
	tables[TBLSTATISTICS] = new HomogeneousTable();
	tables[TBLZONES] = new ZoneTable();
	tables[TBLMEMBERS] = new MembersTable();
	tables[TBLPLAYLIST] = new HomogeneousTable();
	tables[TBLPLUGINS] = new PluginsTable();
	tables[TBLEMOTICONS] = new HomogeneousTable();
	tables[TBLBOARDS] = new DefaultTable(); // keyed on the board's zone and part id (fields 0, 1)
	tables[TBLSUFFIXERS] = new HomogeneousTable();
	tables[TBLSENDING] = new HomogeneousTable();
	tables[TBLHOTLIBRARY] = new HeterogeneousTable();
	tables[TBLRESULTS] = new DefaultTable(); // results keep the index their owner gave them (QueryToTransfer pages by it)
	zones = new Hashtable();
	layouts = new Hashtable();
	routes = new Vector();
	PeersTable.peers = new Hashtable();
	readDefaults();
	joinLevels = getField(FMEMBERLEVEL, MEMBERSZONE).values;
    }

    // ------------------------------------------------------------------
    // built-in data

    /**
     * Reads the layouts and the first-run records. Lines, tab separated:
     * "L name flags" starts a layout, "F type name choice|choice..." adds
     * a field to it, "R table field1 field2 ..." is a record of a table.
     * Record values: empty is null, "b:" Byte, "i:" Integer, "l:" Long,
     * "t:" Boolean, "s:" String, anything else a String.
     */
    private void readDefaults() {
	for (int t = 0; t < NSAVEDTABLES; ++t)
	    defaults[t] = new Vector();
	int maxZone = 0;
	try {
	    InputStream in = DefaultDB.class.getResourceAsStream(DEFAULTS);
	    BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	    String line;
	    Layout layout = null;
	    Vector fields = new Vector();
	    while ((line = r.readLine()) != null) {
		if (line.length() == 0 || line.charAt(0) == '#')
		    continue;
		String[] p = split(line);
		if (p[0].equals("L")) {
		    endLayout(layout, fields);
		    layout = new Layout(p[1]);
		    layout.index = layouts.size();
		    layout.flags = (short) Util.intValue(p[2]);
		} else if (p[0].equals("F")) {
		    Field f = new Field(p[2], Util.intValue(p[1]));
		    if (p.length > 3 && p[3].length() > 0)
			f.values = Str.getTokens(p[3], "|");
		    fields.addElement(f);
		} else if (p[0].equals("R")) {
		    int t = Util.intValue(p[1]);
		    Object[] rec = new Object[p.length - 1];
		    rec[ALLZONE] = zoneNumber(t);
		    for (int i = 2; i < p.length; ++i)
			rec[i - 1] = toValue(p[i]);
		    if (t == TBLZONES)
			maxZone = Math.max(maxZone, Util.intValue(rec[ALLINDEX]));
		    defaults[t].addElement(rec);
		}
	    }
	    endLayout(layout, fields);
	    r.close();
	} catch (Exception e) {
	    Main.log(1, "Database defaults: " + e);
	}
	setStandardZoneMax(maxZone);
    }

    private static void endLayout(Layout layout, Vector fields) {
	if (layout == null)
	    return;
	layout.values = new Field[fields.size()];
	fields.copyInto(layout.values);
	// no widths until a list saves its own: a stored width of 0 hides the column
	fields.removeAllElements();
	layouts.put(layout.getName(), layout);
    }

    private static String[] split(String line) {
	Vector v = new Vector();
	int from = 0, to;
	while ((to = line.indexOf('\t', from)) >= 0) {
	    v.addElement(line.substring(from, to));
	    from = to + 1;
	}
	v.addElement(line.substring(from));
	String[] s = new String[v.size()];
	v.copyInto(s);
	return s;
    }

    private static Object toValue(String s) {
	if (s.length() == 0)
	    return null;
	if (s.length() > 1 && s.charAt(1) == ':') {
	    String v = s.substring(2);
	    switch (s.charAt(0)) {
	    case 'b': return new Byte((byte) Integer.parseInt(v));
	    case 'i': return new Integer(Integer.parseInt(v));
	    case 'l': return new Long(Long.parseLong(v));
	    case 't': return Boolean.valueOf(v);
	    case 's': return v;
	    }
	}
	return s;
    }

    /** copies of the built-in records of a table */
    private static Vector copyDefaults(int t) {
	Vector v = new Vector();
	for (int i = 0; i < defaults[t].size(); ++i)
	    v.addElement(((Object[]) defaults[t].elementAt(i)).clone());
	return v;
    }

    // ------------------------------------------------------------------
    // persistence

    private static String path(String file) {
	return new File(file).isAbsolute() || Main.home == null ? file : Main.home + file;
    }

    private static String fileName(int t) {
	return t < NBUILTINTABLES ? tableNames[t] + ".pex" : tableNames[t];
    }

    /**
     * Reads a file saved by save(String, Vector): the version, then the
     * object, which holds only TABLECLASSES. Falls back to the ".bak" copy.
     * Null if neither can be read.
     */
    public Object load(String file) {
	String[] suffixes = { "", ".bak" };
	for (int i = 0; i < suffixes.length; ++i) {
	    File f = new File(path(file) + suffixes[i]);
	    if (!f.exists())
		continue;
	    synchronized (DefaultDB.class) {
		boolean all = Relatives.serializeAll;
		Relatives.serializeAll = false;
		try {
		    ObjectInputStream is = new ObjectInputStream(new FileInputStream(f));
		    is.setObjectInputFilter(TABLECLASSES);
		    try {
			is.readInt();
			return is.readObject();
		    } finally {
			is.close();
		    }
		} catch (Exception e) {
		    Main.log(2, "Cannot read " + f + ": " + e);
		} finally {
		    Relatives.serializeAll = all;
		}
	    }
	}
	return null;
    }

    /**
     * Writes the version and the vector to "file.new", then keeps the
     * old file as "file.bak" and renames the new one into place.
     * Fields that are components or cannot be serialized are left out.
     */
    public boolean save(String file, Vector data) {
	if (data == null)
	    return false;
	Vector out = new Vector(data.size());
	for (int i = 0, n = data.size(); i < n; ++i) {
	    Object o = data.elementAt(i);
	    if (o instanceof Object[] && !(o instanceof QueryField[])) {
		Object[] rec = ((Object[]) o).clone();
		for (int j = 0; j < rec.length; ++j)
		    if (rec[j] instanceof Component || !(rec[j] instanceof Serializable))
			rec[j] = null;
		o = rec;
	    }
	    out.addElement(o);
	}
	String name = path(file);
	File newFile = new File(name + ".new");
	synchronized (DefaultDB.class) {
	    boolean all = Relatives.serializeAll;
	    Relatives.serializeAll = false;
	    try {
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(newFile));
		try {
		    os.writeInt(versionOf(file));
		    os.writeObject(out);
		} finally {
		    os.close();
		}
	    } catch (Exception e) {
		Main.log(1, "Cannot write " + newFile + ": " + e);
		newFile.delete();
		return false;
	    } finally {
		Relatives.serializeAll = all;
	    }
	    File old = new File(name), bak = new File(name + ".bak");
	    if (old.exists()) {
		bak.delete();
		old.renameTo(bak);
	    }
	    return newFile.renameTo(old);
	}
    }

    private static int versionOf(String file) {
	for (int t = 0; t < NTABLES && t < tableNames.length; ++t)
	    if (file.equals(fileName(t)))
		return tableVersions[t] != 0 ? tableVersions[t] : FILEVERSION;
	return FILEVERSION;
    }

    /** Saves one table to its file. */
    public boolean save(int t) {
	return tables[t].save(fileName(t));
    }

    /**
     * Loads the saved tables from the home folder, or starts them from
     * the built-in records. Returns null, or the names that failed.
     */
    public String loadAll() {
	StringBuffer failed = new StringBuffer();
	ZoneTable zt = (ZoneTable) tables[TBLZONES];
	if (!zt.load(fileName(TBLZONES)))
	    zt.load(copyDefaults(TBLZONES));
	zones.clear();
	zt.indexZones(zones);
	zt.fixLayouts(zones);
	reindex();
	for (int t = 0; t < NSAVEDTABLES; ++t) {
	    if (t == TBLZONES)
		continue;
	    if (new File(path(fileName(t))).exists() || new File(path(fileName(t)) + ".bak").exists()) {
		if (tables[t].load(fileName(t)))
		    continue;
		failed.append(failed.length() == 0 ? "" : ", ").append(fileName(t));
	    }
	    tables[t].clear();
	    Vector v = copyDefaults(t);
	    for (int i = 0; i < v.size(); ++i)
		tables[t].addRecord((Object[]) v.elementAt(i));
	}
	if (PeersTable.peers == null)
	    PeersTable.peers = new Hashtable();
	return failed.length() == 0 ? null : failed.toString();
    }

    /** Saves all saved tables. Returns null, or the names that failed. */
    public String saveAll() {
	StringBuffer failed = new StringBuffer();
	for (int t = 0; t < NTABLES; ++t) {
	    if (t >= NSAVEDTABLES && t < NBUILTINTABLES)
		continue;
	    if (!save(t))
		failed.append(failed.length() == 0 ? "" : ", ").append(fileName(t));
	}
	return failed.length() == 0 ? null : failed.toString();
    }

    public void setTableVersion(int t, int version) {
	tableVersions[t] = version;
    }

    /** Merges the table file that has just been downloaded. */
    public boolean upgrade(int t) {
	Vector v = (Vector) load(fileName(t));
	if (v == null)
	    return false;
	boolean ok = tables[t].upgrade(v);
	changeShown.clear(t);
	return ok;
    }

    /**
     * Rebuilds what depends on the zone ids: the zones of the tables,
     * tableZoneNumbers and the tables' own zone.
     */
    public void reindex() {
	if (tableZoneNumbers.length < NTABLES) {
	    int[] numbers = new int[NTABLES];
	    System.arraycopy(tableZoneNumbers, 0, numbers, 0, tableZoneNumbers.length);
	    tableZoneNumbers = numbers;
	}
	for (int t = NTABLES - 1; t >= 0; --t) {
	    Object[] zone = t < tableZones.length && tableZones[t] != null
		? (Object[]) zones.get(tableZones[t]) : null;
	    tableZoneNumbers[t] = zone == null ? -1 : ((Zone) zone[ALLINDEX]).index;
	    if (zone != null)
		((Zone) zone[ALLINDEX]).setTable(t);
	    if (zone != null && tables[t] instanceof HomogeneousTable && !(tables[t] instanceof MessageTable))
		((HomogeneousTable) tables[t]).setZone(zone);
	}
	if (Zone.userZoneCounter <= getStandardZoneMax())
	    Zone.userZoneCounter = getStandardZoneMax() + 1;
    }

    /**
     * Adds a table (MessageTable) after the others; its records are
     * those of the zone. Returns the new table number.
     */
    public int addTable(String zone, String file, String layoutZone, int[] keys, Table table) {
	synchronized (DefaultDB.class) {
	    int t = NTABLES;
	    tables = (Table[]) pexit.util.Util.setLength(tables, t + 1);
	    tables[t] = table;
	    if (tableNames.length <= t) {
		tableNames = (String[]) pexit.util.Util.setLength(tableNames, t + 1);
		tableZones = (String[]) pexit.util.Util.setLength(tableZones, t + 1);
		tableKeys = (int[][]) pexit.util.Util.setLength(tableKeys, t + 1);
		int[] data = new int[t + 1];
		System.arraycopy(tableData, 0, data, 0, tableData.length);
		tableData = data;
	    }
	    tableNames[t] = file;
	    tableZones[t] = zone;
	    tableKeys[t] = keys;
	    tableData[t] = FILENAME;
	    int[] versions = new int[t + 1];
	    System.arraycopy(tableVersions, 0, versions, 0, Math.min(tableVersions.length, t + 1));
	    tableVersions = versions;
	    NTABLES = t + 1;
	    reindex();
	    return t;
	}
    }

    // ------------------------------------------------------------------
    // tables and records

    public static Table getTable(int t) {
	return tables[t];
    }

    public static boolean isChangeShown(int t) {
	return changeShown.get(t);
    }

    public static void setChangeShown(int t, boolean shown) {
	if (shown)
	    changeShown.set(t);
	else
	    changeShown.clear(t);
    }

    public static void sort(int t, int field, boolean ascending, CompareFunc compare) {
	tables[t].sort(field, ascending, compare);
    }

    /**
     * A record for the zone, with one field per field of its layout;
     * field 0 holds the zone. "Integer.MIN_VALUE | t" stands for table t.
     */
    public Object[] newRecord(Object[] zone) {
	Layout layout = getLayout(zone);
	Object[] rec = new Object[NHIDDEN + (layout == null ? 0 : layout.values.length)];
	rec[ALLZONE] = zone[ALLINDEX];
	return rec;
    }

    public Object[] newRecord(String zone) {
	return newRecord(getZone(zone));
    }

    public Object[] newRecord(int zone) {
	if ((zone & DBZONE) == 0)
	    return newRecord(getZone(zone));
	Layout layout = getLayout(zone);
	Object[] rec = new Object[NHIDDEN + layout.values.length];
	rec[ALLZONE] = zoneNumber(zone & ~DBZONE);
	return rec;
    }

    public void addRecord(int t, Object[] rec) {
	addRecord(t, rec, true);
    }

    /** Adds the record; with notify the lists showing the table refresh. */
    public void addRecord(int t, Object[] rec, boolean notify) {
	tables[t].addRecord(rec);
	if (notify) {
	    changeShown.clear(t);
	    // the zones tree and the tabs showing the table show the new record
	    if (Main.ui != null)
		Main.ui.add(t, rec, t == TBLMEMBERS ? getPeer((String) rec[MEMBERNAME]) : null, null);
	}
    }

    public boolean addUniqueRecord(int t, Object[] rec) {
	return addUniqueRecord(t, rec, true);
    }

    /** Adds the record unless one with the same keys is there. */
    public boolean addUniqueRecord(int t, Object[] rec, boolean notify) {
	if (findByKeys(t, rec) != null)
	    return false;
	addRecord(t, rec, notify);
	return true;
    }

    private Object[] findByKeys(int t, Object[] rec) {
	if (t >= tableKeys.length)
	    return null;
	int[] keys = tableKeys[t];
	Vector all = tables[t].getAll();
	for (int i = 0, n = all.size(); i < n; ++i) {
	    Object[] r = (Object[]) all.elementAt(i);
	    boolean same = true;
	    for (int k = 0; k < keys.length && same; ++k)
		same = keys[k] < r.length && keys[k] < rec.length && sameValue(r[keys[k]], rec[keys[k]]);
	    if (same)
		return r;
	}
	return null;
    }

    private static boolean sameValue(Object a, Object b) {
	if (a == null || b == null)
	    return a == b;
	if (a instanceof Zone || b instanceof Zone)
	    return a instanceof Number && b instanceof Number && Zone.equals(((Number) a).intValue(), ((Number) b).intValue())
		|| a.equals(b) || b.equals(a);
	if (a instanceof Number && b instanceof Number)
	    return ((Number) a).doubleValue() == ((Number) b).doubleValue();
	if (a instanceof Number || b instanceof Number)
	    return a.toString().equals(b.toString());
	return a.equals(b);
    }

    public boolean deleteRecord(int t, Object[] rec) {
	return deleteRecord(t, rec, true);
    }

    /** Deletes the record, or the one with the same keys. */
    public boolean deleteRecord(int t, Object[] rec, boolean notify) {
	Object[] r = rec;
	if (!(tables[t] instanceof LibraryTable) && tables[t].getAll().indexOf(rec) < 0)
	    r = findByKeys(t, rec);
	boolean ok = r != null && tables[t].deleteRecord(r);
	if (ok && notify) {
	    changeShown.clear(t);
	    if (Main.ui != null)
		Main.ui.delete(t, r, null);
	}
	return ok;
    }

    public boolean deleteRecord(int t, int field, Object key) {
	Object[] rec = getRecord(t, field, key);
	return rec != null && deleteRecord(t, rec, true);
    }

    public Object[] getRecord(int t, int field, Object key) {
	Object[] rec = tables[t].getRecord(field, key);
	if (rec != null || key == null)
	    return rec;
	Vector all = tables[t].getAll();
	for (int i = 0, n = all.size(); i < n; ++i) {
	    Object[] r = (Object[]) all.elementAt(i);
	    if (field < r.length && sameValue(r[field], key))
		return r;
	}
	return null;
    }

    public boolean startUpdate(int t, Object[] rec) {
	return tables[t].startUpdate(rec);
    }

    public boolean saveUpdate(int t, Object[] rec) {
	return saveUpdate(t, rec, true);
    }

    public boolean saveUpdate(int t, Object[] rec, boolean notify) {
	boolean ok = tables[t].saveUpdate(rec);
	if (notify)
	    changeShown.clear(t);
	return ok;
    }

    public Vector getAll(int t) {
	return tables[t].getAll();
    }

    public void clear(int t) {
	tables[t].clear();
	changeShown.clear(t);
    }

    public byte[] getTypes(Layout layout) {
	return layout.getTypes();
    }

    /** None for a table without a zone of its own (the library): its records each name theirs. */
    public byte[] getTypes(int zone) {
	if ((zone & DBZONE) != 0 && tableZones[zone & ~DBZONE] == null)
	    return null;
	return getLayout(zone).getTypes();
    }

    /**
     * The name shown for a record: its title or name, else its file;
     * short gives the last part of a zone name.
     */
    public String recordName(Object[] rec, boolean title, boolean shortName) {
	String s = rec.length > FILETITLE && rec[FILETITLE] != null ? rec[FILETITLE].toString() : "";
	if (s.length() == 0 && rec.length > FILENAME && rec[FILENAME] instanceof String)
	    s = shortName ? getFilePart((String) rec[FILENAME]) + getSuffix((String) rec[FILENAME])
		: (String) rec[FILENAME];
	if (shortName && s.length() > 1 && s.charAt(0) == ZONESEPCHAR) {
	    // a zone by the name the tree shows it under: /~/Peer is Community, /~/Playlist Playlists
	    String shown = UserInterface.toDisplayZone(s);
	    if (shown.length() > 1)
		s = shown;
	    s = s.substring(s.lastIndexOf(ZONESEPCHAR) + 1);
	}
	return s;
    }

    /**
     * Copies the record into the zone, into the table that holds the
     * zone's records, matching fields by name. Null, or the error.
     */
    public String copyTo(Object[] rec, int t, Object[] zone) {
	if (rec == null || zone == null)
	    return "Nothing to copy";
	Layout from = getLayout(getZone((Number) rec[ALLZONE]));
	Layout to = getLayout(zone);
	Object[] copy = newRecord(zone);
	for (int i = NHIDDEN; i < copy.length; ++i) {
	    int j = from == null ? i : getFieldNo(to.values[i - NHIDDEN].getFieldName(), from);
	    if (j >= 0 && j < rec.length)
		copy[i] = rec[j];
	}
	int target = tableOf(zone);
	if (target == TBLZONES || target == TBLMYSELF)
	    return "Cannot copy into " + zone[ZONENAME];
	if (!addUniqueRecord(target, copy))
	    return "Already in " + zone[ZONENAME];
	return null;
    }

    /** Copies the record of table t named name into the zone. */
    public String copyTo(String name, int t, Object[] zone) {
	Object[] rec = getRecord(t, FILETITLE, name);
	if (rec == null)
	    rec = getRecord(t, FILENAME, name);
	return rec == null ? name + " not found" : copyTo(rec, t, zone);
    }

    /** the table holding the records of the zone */
    private int tableOf(Object[] zone) {
	Zone z = (Zone) zone[ALLINDEX];
	if (z.getTable() >= 0)
	    return z.getTable();
	Layout layout = getLayout(zone);
	if (layout != null && layout.isPlaylistOriented())
	    return TBLPLAYLIST;
	if (layout != null && layout.isPeerOriented())
	    return TBLPEERS;
	if (layout != null && layout.isMemberOriented())
	    return TBLMEMBERS;
	return TBLLIBRARY;
    }

    // ------------------------------------------------------------------
    // queries

    public Vector query(int t, QueryField[] fields) {
	return query(t, fields, -1, 0);
    }

    public Vector query(int t, QueryField[] fields, int max) {
	return query(t, fields, max, 0);
    }

    /** Options: QUERYDELETE removes the matches, QUERYREVERSE scans backwards. */
    public Vector query(int t, QueryField[] fields, int max, int options) {
	Vector v = tables[t].query(null, fields, max, options);
	if ((options & QUERYDELETE) != 0 && v.size() > 0)
	    changeShown.clear(t);
	return v;
    }

    public Vector query(Object[] rec, int t, QueryField[] fields, int max, int options) {
	return tables[t].query(rec, fields, max, options);
    }

    public Vector query(int t, Object[] example) {
	return query(t, example, -1, 0);
    }

    /** Records equal to the example in every field it sets. */
    public Vector query(int t, Object[] example, int max, int options) {
	return query(t, toQuery(example), max, options);
    }

    private static QueryField[] toQuery(Object[] example) {
	Vector v = new Vector();
	for (int i = 0; i < example.length; ++i) {
	    Object o = example[i];
	    if (o == null)
		continue;
	    int type = o instanceof Zone ? QueryField.ZONE : o instanceof Byte ? QueryField.BYTE
		: o instanceof Double ? QueryField.DOUBLE : o instanceof Bits ? QueryField.BITS
		: o instanceof Number ? QueryField.LONG : QueryField.STRING;
	    v.addElement(new QueryField(i, QueryField.EQ | type, o));
	}
	QueryField[] q = new QueryField[v.size()];
	v.copyInto(q);
	return q;
    }

    /**
     * The records of the zone, with its parents and/or children, whose
     * field col (if col >= 0) compares with value as flags tell.
     */
    public Vector query(int t, Zone zone, boolean superZones, boolean subZones, int col, int flags, Object value) {
	Vector q = new Vector();
	if (superZones && subZones) {
	    q.addElement(new QueryField(ALLZONE, QueryField.GE | QueryField.ZONE, zone));
	    q.addElement(new QueryField(ALLZONE, QueryField.OR | QueryField.LE | QueryField.ZONE, zone));
	} else
	    q.addElement(new QueryField(ALLZONE, (superZones ? QueryField.GE : subZones ? QueryField.LE : QueryField.EQ)
					| QueryField.ZONE, zone));
	if (col >= 0)
	    q.addElement(new QueryField(col, flags & ~QueryField.OR, value));
	QueryField[] fields = new QueryField[q.size()];
	q.copyInto(fields);
	return query(t, fields, -1, 0);
    }

    /**
     * A query from another peer: nothing is deleted, and only records
     * of zones that the peer may query are given.
     */
    public Vector query(Object[] fromPeer, byte trust, byte t, QueryField[] fields, int max, int options) {
	Vector result = new Vector();
	Vector v = query(t, fields, -1, options & ~QUERYDELETE);
	for (int i = 0, n = v.size(); i < n && (max <= 0 || result.size() < max); ++i) {
	    Object[] rec = (Object[]) v.elementAt(i);
	    Object[] zone = rec[ALLZONE] instanceof Number ? getZone((Number) rec[ALLZONE]) : null;
	    if (okToUse(fromPeer, t, zone, trust, QUERY) == null)
		result.addElement(rec);
	}
	return result;
    }

    public Enumeration queryAsEnumeration(int t, QueryField[] fields, int max) {
	return query(t, fields, max, 0).elements();
    }

    public Enumeration queryAsEnumeration(int t, QueryField[] fields, int max, int options) {
	return query(t, fields, max, options).elements();
    }

    /**
     * Whether the record satisfies the query. The fields form groups
     * joined by AND; inside a group the fields are joined by OR (the
     * form that DB.toSQLWhere writes). A field number below 0 matches
     * any field; extended fields go to the ExtendedQuery plugin.
     */
    public boolean compare(Object[] rec, QueryField[] fields) {
	if (fields == null || fields.length == 0)
	    return true;
	boolean group = false;
	for (int i = 0; i < fields.length; ++i) {
	    QueryField f = fields[i];
	    if (i > 0 && f.isAnd()) {
		if (!group)
		    return false;
		group = false;
	    }
	    if (!group)
		group = test(rec, f);
	}
	return group;
    }

    private boolean test(Object[] rec, QueryField f) {
	if (f.fno >= 0)
	    return f.fno < rec.length && test(rec[f.fno], f);
	for (int i = NHIDDEN; i < rec.length; ++i)
	    if (rec[i] != null && (f.getType() != QueryField.STRING || rec[i] instanceof String)
		&& test(rec[i], f))
		return true;
	return false;
    }

    private boolean test(Object value, QueryField f) {
	boolean result;
	try {
	    ExtendedQuery eq = Main.getExtendedQuery();
	    if (f.isExtended() && eq != null)
		result = eq.compare(value, f) == 0;
	    else
		result = matchOp(value, f);
	} catch (Exception e) {
	    result = false;
	}
	return result != f.isNot();
    }

    /** the compare operation of the field, without its NOT */
    private static boolean matchOp(Object value, QueryField f) {
	Object q = f.value;
	if (q == null || value == null)
	    return q == value;
	int op = f.getOp();
	switch (f.getType()) {
	case QueryField.ZONE: {
	    Zone a = Zone.toZone(value), b = Zone.toZone(q);
	    if (a == null || b == null)
		return false;
	    return op == QueryField.GE ? a.ge(b) : op == QueryField.LE ? b.ge(a) : a.equals(b);
	}
	case QueryField.STRING: {
	    String a = value.toString(), b = q.toString();
	    if (op == QueryField.MATCH)
		return a.toLowerCase().indexOf(b.toLowerCase()) >= 0;
	    return compareResult(op, a.compareTo(b));
	}
	case QueryField.BITS: {
	    BitSet a = toBits(value), b = toBits(q);
	    BitSet and = (BitSet) a.clone();
	    and.and(b);
	    return op == QueryField.MATCH ? !and.isEmpty() : op == QueryField.GE ? and.equals(b)
		: op == QueryField.LE ? and.equals(a) : a.equals(b);
	}
	default: {
	    double a = value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
	    double b = q instanceof Number ? ((Number) q).doubleValue() : Double.parseDouble(q.toString());
	    return compareResult(op, Double.compare(a, b));
	}
	}
    }

    private static boolean compareResult(int op, int c) {
	return op == QueryField.GE ? c >= 0 : op == QueryField.LE ? c <= 0 : c == 0;
    }

    private static BitSet toBits(Object o) {
	if (o instanceof Bits)
	    return ((Bits) o).bitSet;
	BitSet b = new BitSet();
	long l = Util.longValue(o);
	for (int i = 0; i < 64; ++i)
	    if ((l & (1L << i)) != 0)
		b.set(i);
	return b;
    }

    // ExtendedQuery

    /** 0 when the value passes the field's compare operation, else 1 */
    public int compare(Object value, QueryField field) throws Exception {
	return matchOp(value, field) ? 0 : 1;
    }

    /** the position of the first match of the regular expression in value, or -1 */
    public int match(String value, String regex) {
	java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex,
		java.util.regex.Pattern.CASE_INSENSITIVE).matcher(value);
	return m.find() ? m.start() : -1;
    }

    public QueryField[] toQuery(Layout layout, BitSet selection, Object[][] data, boolean useKeys, boolean useEditable) {
	return QueryField.toQuery(layout, selection, data, QueryField.MATCH, useKeys, useEditable);
    }

    public byte[] toBytes(QueryField[] fields) {
	return QueryField.toBytes(fields);
    }

    // ------------------------------------------------------------------
    // zones

    public Object[] getZone(String name) {
	if (name == null)
	    return null;
	if (name.length() > 0 && name.charAt(0) == '&')
	    return getZone(Zone.newZone(name));
	return (Object[]) zones.get(name);
    }

    public Object[] getZone(int id) {
	if (id == -1)
	    return null;
	if ((id & DBZONE) != 0) {
	    int t = id & ~DBZONE;
	    return t < tableZones.length && tableZones[t] != null ? getZone(tableZones[t]) : null;
	}
	return (Object[]) zones.get(new Zone(id, -1, null));
    }

    public Object[] getZone(Zone zone) {
	if (zone == null)
	    return null;
	if (zone.isDBZone())
	    return getZone(zone.index);
	Object[] rec = (Object[]) zones.get(zone);
	if (rec == null && zone.isUserZone() && zone.subZones != null) {
	    Object[] parent = getZone(zone.builtinParent);
	    if (parent != null)
		rec = getZone((TOPZONE.equals(parent[ZONENAME]) ? "" : parent[ZONENAME]) + ZONESEP + zone.subZones);
	}
	return rec;
    }

    public Object[] getZone(Number zone) {
	return zone instanceof Zone ? getZone((Zone) zone) : zone == null ? null : getZone(zone.intValue());
    }

    /** the zone above, the nearest one that exists */
    public Object[] getParent(Object[] zone) {
	if (zone == null)
	    return null;
	if (zone[ZONERELATIVES] instanceof Relatives) {
	    Object[] parent = ((Relatives) zone[ZONERELATIVES]).parent;
	    if (parent != null && parent.length > ZONENAME)
		return parent;
	}
	String name = (String) zone[ZONENAME];
	while (name != null && name.length() > 1) {
	    int i = name.lastIndexOf(ZONESEPCHAR);
	    name = i <= 0 ? TOPZONE : name.substring(0, i);
	    Object[] parent = getZone(name);
	    if (parent != null)
		return parent;
	}
	return null;
    }

    /** the child of the zone whose field equals value */
    public Object[] getChildZone(String zone, int field, Object value) {
	Object[] parent = getZone(zone);
	if (parent == null || !(parent[ZONERELATIVES] instanceof Relatives))
	    return null;
	Object[][] children = ((Relatives) parent[ZONERELATIVES]).children;
	for (int i = 0; children != null && i < children.length; ++i)
	    if (sameValue(children[i][field], value))
		return children[i];
	return null;
    }

    public Object[] newChildZone(Object[] parent) {
	return newChildZone(parent, false);
    }

    /**
     * A new zone under parent (not yet added), taking the parent's
     * settings. Null when the parent allows no subzones, unless forced.
     */
    public Object[] newChildZone(Object[] parent, boolean force) {
	if (!force && getOption(parent, ZONEOPTIONS, ZONENOSUBS) != null)
	    return null;
	Object[] zone = newRecord(TBLZONES | DBZONE);
	zone[ZONENAME] = parent[ZONENAME] + (TOPZONE.equals(parent[ZONENAME]) ? "" : ZONESEP);
	zone[ZONEOWNER] = Main.getMyUser();
	zone[ZONEPROTOCOL] = parent[ZONEPROTOCOL];
	zone[ZONELAYOUT] = parent[ZONELAYOUT];
	zone[ZONERELATIVES] = new Relatives(parent);
	zone[ZONEMINTRUST] = parent[ZONEMINTRUST];
	zone[ZONEMAXLEVEL] = parent[ZONEMAXLEVEL];
	zone[ZONEMINUSER] = parent[ZONEMINUSER];
	zone[ZONEMINQUERY] = parent[ZONEMINQUERY];
	if (parent[ZONEOPTIONS] instanceof String && getOption(parent, ZONEOPTIONS, ZONENOTINHERITED) == null) {
	    zone[ZONEOPTIONS] = parent[ZONEOPTIONS];
	    setOption(zone, ZONEOPTIONS, ZONENOSUBS, null);
	    stripZoneOptions(zone);
	}
	setFlag(zone, ZONEMYLEVEL, LEVELOWNER);
	return zone;
    }

    /** A temporary chat room that I own, added to the zones. */
    public Object[] newTempZone() {
	Object[] zone = newChildZone(getZone(TEMPORARYZONE), true);
	zone[ZONENAME] = TEMPORARYZONE + ZONESEP + "tmp" + Long.toString(System.currentTimeMillis(), 36);
	setOption(zone, ZONEOPTIONS, ZONEINVISIBLE, "");
	addRecord(TBLZONES, zone);
	return zone;
    }

    /** A buddy group under parent, added to the zones. */
    public Object[] newGroupZone(Object[] parent, String name) {
	Object[] zone = newChildZone(parent, true);
	zone[ZONENAME] = parent[ZONENAME] + ZONESEP + name;
	setOption(zone, ZONEOPTIONS, ZONENOSUBS, "");
	addRecord(TBLZONES, zone);
	return zone;
    }

    /** Groups are the zones under /Chat other than the chat rooms and /Chat/Friends. */
    public boolean isGroupZone(Object[] zone) {
	if (zone == null)
	    return false;
	String name = (String) zone[ZONENAME];
	return name.startsWith(CHATIMZONE + ZONESEP) && !name.equals(PRIVATEZONE)
	    && !name.equals(CHATZONE) && !name.startsWith(CHATZONE + ZONESEP);
    }

    public boolean isTempZone(Object[] zone) {
	return ZoneTable.isTempZone(zone);
    }

    /** the protocol of the zone, or of the nearest zone above that has one */
    public int getZoneProtocolNo(String name) {
	Object[] zone = getZone(name);
	while (zone == null && name != null && name.lastIndexOf(ZONESEPCHAR) > 0)
	    zone = getZone(name = name.substring(0, name.lastIndexOf(ZONESEPCHAR)));
	while (zone != null) {
	    if (zone[ZONEPROTOCOL] instanceof Number)
		return getFlag(zone, ZONEPROTOCOL);
	    zone = getParent(zone);
	}
	return 0;
    }

    /** Tells the zone extenders (ZoneExtender.CREATING ...). */
    public void activateZone(Object[] zone, Object[] info, int type) {
	Vector v = Main.zoneExtenders;
	for (int i = 0; v != null && i < v.size(); ++i)
	    ((ZoneExtender) v.elementAt(i)).activated(zone, info, type);
    }

    /** Makes me the owner of the zone in the given protocol. */
    public void takeOwnership(Object[] zone, SubOwner protocol) {
	startUpdate(TBLZONES, zone);
	int no = DefaultProtocol.getSubprotocolNo(protocol);
	zone[ZONEOWNER] = Main.protocol.getMyUser(no) != null ? Main.protocol.getMyUser(no) : Main.getMyUser();
	setFlag(zone, ZONEMYLEVEL, LEVELOWNER);
	setFlag(zone, ZONEPROTOCOL, no);
	saveUpdate(TBLZONES, zone);
    }

    private static final String NOTOWNER = "Can't change existing zone - not the owner.";

    /**
     * A zone record from another peer: added when new, changed when the
     * peer owns it. Null, or why not.
     */
    public String tryAddZone(Object[] zone, Object[] from, byte trust) {
	if (trust == TRUSTDENY)
	    return "Not allowed.";
	Object[] old = getZone((String) zone[ZONENAME]);
	if (old != null) {
	    if (trust < TRUSTSERVER && (from == null || !sameUser((String) old[ZONEOWNER], toUser(from))))
		return NOTOWNER;
	    startUpdate(TBLZONES, old);
	    for (int i = ZONEOWNER; i < zone.length && i < old.length; ++i)
		if (zone[i] != null && i != ZONENUSERS && i != ZONEMYLEVEL && i != ZONERELATIVES && i != ZONELAYOUT)
		    old[i] = zone[i];
	    saveUpdate(TBLZONES, old);
	    activateZone(old, from, ZoneExtender.CHANGING);
	    return null;
	}
	Object[] parent = getParent(zone);
	if (parent == null)
	    return "No parent zone.";
	zone[ALLINDEX] = null;
	zone[ZONENUSERS] = null;
	setFlag(zone, ZONEMYLEVEL, LEVELNONMEMBER);
	zone[ZONERELATIVES] = new Relatives(parent);
	Object layout = zone[ZONELAYOUT] instanceof Layout ? ((Layout) zone[ZONELAYOUT]).getName() : zone[ZONELAYOUT];
	layout = layout instanceof String ? findLayout(zones, (String) layout) : null;
	zone[ZONELAYOUT] = layout != null ? layout : getLayout(parent);
	addRecord(TBLZONES, zone);
	return null;
    }

    /** Deletes the zone if from owns it. */
    public boolean tryDeleteZone(Object[] zone, Object[] from) {
	Object[] old = getZone((String) zone[ZONENAME]);
	if (old == null || from == null || !sameUser((String) old[ZONEOWNER], toUser(from)))
	    return false;
	return deleteRecord(TBLZONES, old);
    }

    /** Counts files in the zone of the record (and in my shares, Main.addZoneFile). */
    public void addZoneFile(Object[] rec, int delta) {
	Object[] zone = rec[ALLZONE] instanceof Number ? getZone((Number) rec[ALLZONE]) : null;
	if (zone != null)
	    zone[ZONENFILES] = new Long(Util.longValue(zone[ZONENFILES]) + delta);
	// my shares, their bytes and the zones I share in (myself's flag 8: the zones others see under my name)
	if (Main.myself != null && zone != null)
	    Main.addZoneFile(((Number) rec[ALLZONE]).intValue(), delta, (int) Util.longValue(zone[ZONENFILES]),
		rec.length > FILESIZE ? Util.longValue(rec[FILESIZE]) : 0);
    }

    public void addZoneMember(Object[] zone, int delta) {
	zone[ZONENUSERS] = new Long(Util.longValue(zone[ZONENUSERS]) + delta);
    }

    // ------------------------------------------------------------------
    // layouts and fields

    /**
     * The layout of that name, else the one of the nearest zone above
     * that has a layout.
     */
    public static Object findLayout(Hashtable zones, String name) {
	while (name != null && name.length() > 0) {
	    Object layout = layouts.get(name);
	    if (layout instanceof Layout)
		return layout;
	    Object[] zone = (Object[]) zones.get(name);
	    if (zone != null && zone[ZONELAYOUT] instanceof Layout)
		return zone[ZONELAYOUT];
	    if (name.equals(TOPZONE))
		break;
	    int i = name.lastIndexOf(ZONESEPCHAR);
	    name = i < 0 ? null : i == 0 ? TOPZONE : name.substring(0, i);
	}
	return null;
    }

    public Layout getLayout(String zone) {
	Object[] rec = getZone(zone);
	return rec != null ? getLayout(rec) : (Layout) findLayout(zones, zone);
    }

    public Layout getLayout(Object[] zone) {
	if (zone[ZONELAYOUT] instanceof Layout)
	    return (Layout) zone[ZONELAYOUT];
	return (Layout) findLayout(zones, (String) zone[ZONENAME]);
    }

    public Layout getLayout(Zone zone) {
	return zone.isDBZone() ? getLayout(zone.index) : getLayout(getZone(zone));
    }

    public Layout getLayout(int zone) {
	if ((zone & DBZONE) != 0) {
	    int t = zone & ~DBZONE;
	    String name = t < tableZones.length ? tableZones[t] : null;
	    return getLayout(name != null ? name : FILEZONE);
	}
	return getLayout(getZone(zone));
    }

    /** the field of that name in the layout of that name (or zone) */
    public Field getField(String name, String layout) {
	Layout l = (Layout) findLayout(zones, layout);
	for (int i = 0; l != null && i < l.values.length; ++i)
	    if (name.equals(l.values[i].getName()) || name.equals(l.values[i].getFieldName()))
		return l.values[i];
	return null;
    }

    /** the record field number of the first field whose name starts so, or -1 */
    public static int getFieldNo(String prefix, Layout layout) {
	prefix = prefix.toLowerCase();
	for (int i = 0; i < layout.values.length; ++i)
	    if (layout.values[i].getName().toLowerCase().startsWith(prefix))
		return i + NHIDDEN;
	return -1;
    }

    /** Adds a layout received from a zone owner, if none has its name. */
    public boolean tryAddLayout(Layout layout) {
	synchronized (layouts) {
	    if (layouts.get(layout.getName()) != null)
		return false;
	    layout.index = layouts.size();
	    layouts.put(layout.getName(), layout);
	    return true;
	}
    }

    public void fixProtocols() {
	((ZoneTable) tables[TBLZONES]).fixProtocols();
	((PeersTable) tables[TBLPEERS]).fixProtocols();
    }

    public boolean isFileOriented(Object[] zone) { Layout l = getLayout(zone); return l != null && l.isFileOriented(); }
    public boolean isFileOriented(Layout l) { return l.isFileOriented(); }
    public boolean isPeerOriented(Object[] zone) { Layout l = getLayout(zone); return l != null && l.isPeerOriented(); }
    public boolean isPeerOriented(Layout l) { return l.isPeerOriented(); }
    public boolean isPeerOriented(int zone) { Layout l = getLayout(zone); return l != null && l.isPeerOriented(); }
    public boolean isPersonalOriented(Object[] zone) { Layout l = getLayout(zone); return l != null && l.isPersonalOriented(); }
    public boolean isPersonalOriented(Layout l) { return l.isPersonalOriented(); }
    public boolean isPersonalOriented(int zone) { Layout l = getLayout(zone); return l != null && l.isPersonalOriented(); }
    public boolean isPlaylistOriented(Object[] zone) { Layout l = getLayout(zone); return l != null && l.isPlaylistOriented(); }
    public boolean isPlaylistOriented(int zone) { Layout l = getLayout(zone); return l != null && l.isPlaylistOriented(); }
    public boolean isUserOriented(Object[] zone) { Layout l = getLayout(zone); return l != null && l.isUserOriented(); }
    public boolean isUserOriented(Layout l) { return l.isUserOriented(); }
    public boolean isMemberOriented(Object[] zone) { Layout l = getLayout(zone); return l != null && l.isMemberOriented(); }
    public boolean isZoneOriented(Object[] zone) { Layout l = getLayout(zone); return l != null && l.isZoneOriented(); }

    // ------------------------------------------------------------------
    // users: "protocol:name/address"

    private static String protocolName(Object[] peer) {
	if (peer[PEERPROTOCOL] instanceof String)
	    return (String) peer[PEERPROTOCOL];
	int p = getFlag(peer, PEERPROTOCOL);
	String[] names = DefaultProtocol.getSubprotocolNames(-1);
	return names != null && p < names.length && names[p] != null ? names[p] : p == 0 ? "pex" : Integer.toString(p);
    }

    public static String toUser(Object[] peer) {
	return toUser(protocolName(peer), peer);
    }

    public static String toUser(String protocol, Object[] peer) {
	return toUser(protocol, (String) peer[PEERNAME], (String) peer[PEERADDRESS]);
    }

    public static String toUser(String protocol, String name, String address) {
	return (protocol == null ? "" : protocol + ":") + (name == null ? "" : name) + ZONESEP
	    + (address == null ? "" : address);
    }

    /** [protocol or null, name or null, address or null] */
    public static String[] splitUser(String user) {
	int slash = user.indexOf(ZONESEPCHAR);
	int colon = user.indexOf(':');
	if (slash >= 0 && colon > slash)
	    colon = -1;
	String proto = colon < 0 ? null : user.substring(0, colon);
	String name = slash < 0 ? user.substring(colon + 1) : user.substring(colon + 1, slash);
	String addr = slash < 0 ? "" : user.substring(slash + 1);
	return new String[] { proto, name.length() == 0 ? null : name, addr.length() == 0 ? null : addr };
    }

    /** the name shown for the user: the name, else the address */
    public static String toName(String user) {
	String[] s = splitUser(user);
	return s[1] != null ? s[1] : s[2] != null ? s[2] : "";
    }

    public static String toAddress(String user) {
	String a = splitUser(user)[2];
	return a == null ? "" : a;
    }

    public static int getProtocolNo(Object[] peer) {
	return peer == null ? 0 : getFlag(peer, PEERPROTOCOL);
    }

    public static int toProtocolNo(String user) {
	return protocolNo(splitUser(user)[0]);
    }

    /** the number of the protocol name (pex is 0), -1 if unknown */
    private static int protocolNo(String name) {
	if (name == null)
	    return 0;
	int i = pexit.util.Util.indexOf(DefaultProtocol.getSubprotocolNames(-1), name);
	return i >= 0 ? i : name.equals("pex") ? 0 : -1;
    }

    public static boolean isFirewall(Object[] peer) {
	return getFlag(peer, PEERFIREWALL) != FIREWALLFALSE;
    }

    /** same protocol, and same name (or, without names, same address) */
    private static boolean sameUser(String a, String b) {
	if (a == null || b == null)
	    return a == b;
	String[] x = splitUser(a), y = splitUser(b);
	if (x[0] != null && y[0] != null && !x[0].equals(y[0]))
	    return false;
	if (x[1] != null || y[1] != null)
	    return x[1] != null && x[1].equals(y[1]);
	return x[2] != null && x[2].equals(y[2]);
    }

    /**
     * Orders peers, the one to try first before: trust first if asked,
     * then online, faster connection, shorter ping.
     */
    public static int comparePeers(Object[] p1, Object[] p2, boolean byTrust) {
	if (p1 == null || p2 == null)
	    return p1 == p2 ? 0 : p1 == null ? 1 : -1;
	int c = byTrust ? getFlag(p2, PEERTRUST) - getFlag(p1, PEERTRUST) : 0;
	if (c == 0)
	    c = getFlag(p2, PEERONLINE) - getFlag(p1, PEERONLINE);
	if (c == 0)
	    c = getFlag(p2, PEERCONNECTTYPE) - getFlag(p1, PEERCONNECTTYPE);
	if (c == 0)
	    c = Long.compare(Util.longValue(p1[PEERPING]), Util.longValue(p2[PEERPING]));
	return c;
    }

    // ------------------------------------------------------------------
    // file names

    public static String getSuffix(String file) {
	if (file == null)
	    return "";
	int dot = file.lastIndexOf('.');
	return dot > lastSeparator(file) ? file.substring(dot) : "";
    }

    public static String getFilePart(String file) {
	String name = file.substring(lastSeparator(file) + 1);
	return name.substring(0, name.length() - getSuffix(name).length());
    }

    public static String getDirectoryPart(String file) {
	int i = lastSeparator(file);
	return i < 0 ? "" : file.substring(0, i);
    }

    private static int lastSeparator(String file) {
	return Math.max(file.lastIndexOf('/'), file.lastIndexOf(File.separatorChar));
    }

    /** the data folder of the zone, made if missing, ending with a separator */
    public static String createDataDir(Object[] zone) {
	String dir = Main.dataDir + ((String) zone[ZONENAME]).substring(1).replace(ZONESEPCHAR, File.separatorChar);
	if (!dir.endsWith(File.separator))
	    dir += File.separator;
	new File(dir).mkdirs();
	return dir;
    }

    // ------------------------------------------------------------------
    // peers

    public Object[] getPeer(String user) {
	return getPeer(user, true, true, false);
    }

    /**
     * The peer of the user string. bAddress: look for the address when
     * there is no name, and keep the address given; bCreate: add the peer
     * when missing; bCommit: a new peer is kept (trust unknown, not
     * temporary).
     */
    public Object[] getPeer(String user, boolean bAddress, boolean bCreate, boolean bCommit) {
	if (user == null)
	    return null;
	String[] s = splitUser(user);
	int proto = protocolNo(s[0]);
	if (proto < 0)
	    return null;
	return getPeer(proto, s[1], bAddress || s[1] == null ? s[2] : null, bAddress, bCreate, bCommit);
    }

    public Object[] getPeer(int proto, String name, String address) {
	return getPeer(proto, name, address, true, true, false);
    }

    public Object[] getPeer(String protocol, String name, String address) {
	int proto = protocolNo(protocol);
	return getPeer(proto < 0 ? 0 : proto, name, address);
    }

    public Object[] getPeer(int proto, String name, String address, boolean bAddress, boolean bCreate, boolean bCommit) {
	Object[] peer = null;
	if (name != null)
	    peer = findPeer(proto, PEERNAME, name);
	if (peer == null && address != null && name == null)
	    peer = findPeer(proto, PEERADDRESS, address);
	if (peer != null) {
	    if (bAddress && address != null && !address.equals(peer[PEERADDRESS]) && name != null && peer != Main.myself) {
		startUpdate(TBLPEERS, peer);
		peer[PEERADDRESS] = address;
		saveUpdate(TBLPEERS, peer, false);
	    }
	    return peer;
	}
	if (!bCreate)
	    return null;
	peer = newRecord(TBLPEERS | DBZONE);
	peer[PEERNAME] = name;
	peer[PEERADDRESS] = address;
	setFlag(peer, PEERPROTOCOL, proto);
	setFlag(peer, PEERTRUST, bCommit ? TRUSTUNKNOWN : TRUSTTEMPORARY);
	setFlag(peer, PEERFIREWALL, FIREWALLFALSE);
	setFlag(peer, PEERONLINE, ONLINEUNKNOWN);
	addRecord(TBLPEERS, peer);
	return peer;
    }

    /** The record itself if it is in the table, else the peer of its name and address. */
    public Object[] getPeer(Object[] peer) {
	if (tables[TBLPEERS].getAll().indexOf(peer) >= 0)
	    return peer;
	return getPeer(getProtocolNo(peer), (String) peer[PEERNAME], (String) peer[PEERADDRESS], false, false, false);
    }

    private Object[] findPeer(int proto, int field, String value) {
	Object[] peer = ((PeersTable) tables[TBLPEERS]).get(proto + ":" + (field == PEERNAME ? value : "/" + value));
	if (peer != null && value.equals(peer[field]))
	    return peer;
	Vector all = tables[TBLPEERS].getAll();
	for (int i = 0, n = all.size(); i < n; ++i) {
	    Object[] p = (Object[]) all.elementAt(i);
	    if (getProtocolNo(p) == proto && value.equals(p[field]))
		return p;
	}
	if (field == PEERNAME && proto == 0 && Main.myself != null && value.equals(Main.myself[PEERNAME]))
	    return Main.myself;
	return null;
    }

    /** peers of the protocol (any if below 0) with trust in [min, max], online if asked */
    public Vector getPeers(int proto, int minTrust, int maxTrust, boolean online) {
	Vector result = new Vector();
	Vector all = tables[TBLPEERS].getAll();
	for (int i = 0, n = all.size(); i < n; ++i) {
	    Object[] p = (Object[]) all.elementAt(i);
	    int trust = getFlag(p, PEERTRUST);
	    // a protocol still named (no plug-in of that name loaded) matches no number
	    if ((proto < 0 || !(p[PEERPROTOCOL] instanceof String) && getProtocolNo(p) == proto) && trust >= minTrust && trust <= maxTrust
		&& (!online || getFlag(p, PEERONLINE) >= ONLINEREGISTERED))
		result.addElement(p);
	}
	return result;
    }

    /** peers of the protocol with trust at least minTrust, online if asked */
    public Vector getPeers(int proto, int minTrust, boolean online) {
	return getPeers(proto, minTrust, NTRUSTS, online);
    }

    /** the registrars of the protocol */
    public Vector getServers(int proto) {
	return getPeers(proto, TRUSTSERVER, TRUSTSERVER, false);
    }

    /**
     * A peer record from another peer: merged into the peer we know
     * (its trust is ours), or added as temporary. Null if refused.
     */
    public Object[] tryAddPeer(Object[] rec, int trust) {
	if (trust == TRUSTDENY)
	    return null;
	Object[] peer = getPeer(getProtocolNo(rec), (String) rec[PEERNAME], (String) rec[PEERADDRESS], false, false, false);
	if (peer == Main.myself && peer != null)
	    return null;
	if (peer != null) {
	    if (getFlag(peer, PEERTRUST) == TRUSTDENY)
		return null;
	    startUpdate(TBLPEERS, peer);
	    for (int i = PEERNAME; i < rec.length && i < peer.length; ++i)
		if (rec[i] != null && i != PEERTRUST && i != PEERCONNECTION && (i != PEERONLINE || trust >= TRUSTSERVER))
		    peer[i] = rec[i];
	    saveUpdate(TBLPEERS, peer, false);
	    return peer;
	}
	if (trust < TRUSTSERVER || rec[PEERTRUST] == null)
	    setFlag(rec, PEERTRUST, TRUSTTEMPORARY);
	rec[PEERCONNECTION] = null;
	if (rec[ALLZONE] == null)
	    rec[ALLZONE] = zoneNumber(TBLPEERS);
	addRecord(TBLPEERS, rec, false);
	return rec;
    }

    public Object[] tryAddPeer(Object[] rec, byte trust) {
	return tryAddPeer(rec, (int) trust);
    }

    /** Forgets what refers to a deleted peer: its routes. */
    public void unindex(Object[] peer) {
	if (peer[PEERADDRESS] == null)
	    return;
	synchronized (routes) {
	    for (int i = routes.size() - 1; i >= 0; --i)
		if (peer[PEERADDRESS].equals(((RouteLink) routes.elementAt(i)).getAddress()))
		    routes.removeElementAt(i);
	}
    }

    /** the peers of the zone's members at level minLevel or above, without me */
    public Vector getMemberPeers(String zone, int minLevel) {
	Vector result = new Vector();
	Vector members = getMembers(zone, minLevel, false);
	String me = Main.myself == null ? null : Main.getMyUser();
	for (int i = 0, n = members.size(); i < n; ++i) {
	    String user = (String) ((Object[]) members.elementAt(i))[MEMBERNAME];
	    if (me != null && sameUser(user, me))
		continue;
	    Object[] peer = getPeer(user, false, false, false);
	    if (peer != null)
		result.addElement(peer);
	}
	return result;
    }

    // ------------------------------------------------------------------
    // members

    public Object[] getMember(String zone, String user, boolean remove) {
	Object[] z = getZone(zone);
	return z == null ? null : getMember((Zone) z[ALLINDEX], user, remove);
    }

    /** the member record of user in zone; with remove the record found is deleted */
    public Object[] getMember(Zone zone, String user, boolean remove) {
	Vector all = tables[TBLMEMBERS].getAll();
	for (int i = 0, n = all.size(); i < n; ++i) {
	    Object[] m = (Object[]) all.elementAt(i);
	    if (zone.equals(m[MEMBERZONE]) && sameUser((String) m[MEMBERNAME], user)) {
		if (remove)
		    deleteRecord(TBLMEMBERS, m);
		return m;
	    }
	}
	return null;
    }

    /**
     * The members of the zone at level minLevel or above; with reset
     * their levels (but the owner's) go back to non-member.
     */
    public Vector getMembers(String zone, int minLevel, boolean reset) {
	Vector result = new Vector();
	Object[] z = getZone(zone);
	if (z == null)
	    return result;
	Vector all = tables[TBLMEMBERS].getAll();
	for (int i = 0, n = all.size(); i < n; ++i) {
	    Object[] m = (Object[]) all.elementAt(i);
	    if (((Zone) z[ALLINDEX]).equals(m[MEMBERZONE]) && getFlag(m, MEMBERLEVEL) >= minLevel) {
		result.addElement(m);
		if (reset && getFlag(m, MEMBERLEVEL) < LEVELOWNER)
		    setFlag(m, MEMBERLEVEL, LEVELNONMEMBER);
	    }
	}
	return result;
    }

    /** the member records of the user, in all zones */
    public Vector getMembers(String user) {
	Vector result = new Vector();
	Vector all = tables[TBLMEMBERS].getAll();
	for (int i = 0, n = all.size(); i < n; ++i) {
	    Object[] m = (Object[]) all.elementAt(i);
	    if (sameUser((String) m[MEMBERNAME], user))
		result.addElement(m);
	}
	return result;
    }

    /**
     * Adds or changes the membership; maxLevel below 0 leaves it unset. With invite (the peers of a
     * temporary room) the members are saved, and a new member is invited to the level by the
     * protocol, as in ChangeMembers: he holds it once he joins (Peer.sendInvite).
     */
    public Object[] addMember(Zone zone, String user, int level, int maxLevel, boolean invite) {
	Object[] m = getMember(zone, user, false);
	boolean add = m == null;
	if (add) {
	    m = newRecord(TBLMEMBERS | DBZONE);
	    m[MEMBERNAME] = user;
	    m[MEMBERZONE] = zone;
	}
	setFlag(m, MEMBERLEVEL, add && invite ? LEVELNONMEMBER : level);
	if (maxLevel >= 0)
	    setFlag(m, MEMBERMAXLEVEL, maxLevel);
	Object[] z = getZone(zone);
	if (add) {
	    addRecord(TBLMEMBERS, m);
	    if (z != null)
		addZoneMember(z, 1);
	} else
	    changeShown.clear(TBLMEMBERS);
	if (invite)
	    save(TBLMEMBERS);
	if (add && invite)
	    Main.protocol.setMemberLevel((String) z[ZONENAME], getPeer(user), level, -1);
	return m;
    }

    /** Makes the peer a member of the zone if it may join, and has him invited. Null, or why not. */
    public String tryAddMember(Object[] zone, Object[] peer, int trust) {
	String err = okToJoin(peer, zone, LEVELSUPERCHATTER, trust);
	if (err != null)
	    return err;
	String user = toUser(peer);
	if (getMember((Zone) zone[ALLINDEX], user, false) != null)
	    return "Already a member.";
	addMember((Zone) zone[ALLINDEX], user, LEVELSUPERCHATTER,
		  zone[ZONEMAXLEVEL] == null ? -1 : getFlag(zone, ZONEMAXLEVEL), true);
	return null;
    }

    // ------------------------------------------------------------------
    // security: trust of the peer (DB.TRUST...), levels of the zone

    private int levelIn(Object[] peer, Object[] zone) {
	if (peer == null || zone == null)
	    return LEVELNONMEMBER;
	Object[] m = getMember((Zone) zone[ALLINDEX], toUser(peer), false);
	return m == null ? LEVELNONMEMBER : getFlag(m, MEMBERLEVEL);
    }

    /**
     * Null if the peer may join the zone at level with that trust: it is
     * not refused, has the zone's minimum trust, the level is within the
     * zone's (and its own) maximum and the zone is not full.
     */
    public String okToJoin(Object[] peer, Object[] zone, int level, int trust) {
	SecurityManager sm = Main.getSecurityManager();
	if (sm != null && sm != this)
	    return sm.okToJoin(peer, zone, level, trust);
	if (zone == null)
	    return "No such zone.";
	if (trust == TRUSTDENY || peer != null && getFlag(peer, PEERTRUST) == TRUSTDENY)
	    return "Access denied.";
	if (trust < getFlag(zone, ZONEMINTRUST))
	    return "Trust too low for this zone.";
	if (zone[ZONEMAXLEVEL] != null && level > getFlag(zone, ZONEMAXLEVEL))
	    return "Level " + getJoinLevel(Math.min(level, NLEVELS - 1)) + " is not allowed in this zone.";
	Object[] m = peer == null ? null : getMember((Zone) zone[ALLINDEX], toUser(peer), false);
	if (m != null && m[MEMBERMAXLEVEL] != null && level > getFlag(m, MEMBERMAXLEVEL))
	    return "Banned from this level.";
	if (Util.intValue(zone[ZONEMAXUSERS]) > 0 && Util.intValue(zone[ZONENUSERS]) >= Util.intValue(zone[ZONEMAXUSERS])
	    && m == null)
	    return "The zone is full.";
	return null;
    }

    /** Null if the peer may chat in the zone at level right. */
    public String okToChat(Object[] from, Object[] zone, int right) {
	if (from == null || zone == null)
	    return "Unknown.";
	int trust = getFlag(from, PEERTRUST);
	if (trust == TRUSTDENY)
	    return "Access denied.";
	if (trust < getFlag(zone, ZONEMINTRUST) && levelIn(from, zone) < right)
	    return "Trust too low for this zone.";
	Object[] m = getMember((Zone) zone[ALLINDEX], toUser(from), false);
	if (m != null && m[MEMBERMAXLEVEL] != null && right > getFlag(m, MEMBERMAXLEVEL))
	    return "Banned from chat.";
	return null;
    }

    /**
     * Null if the peer may do what permission says (SEE, QUERY,
     * DOWNLOAD: the zone's minimum trust and query level; ADD, DELETE:
     * trusted; UPLOAD, UPLOADTABLE: friend; INVOKE: server) on table t
     * of the zone, the better of its trust and the connection's.
     */
    public String okToUse(Object[] peer, int t, Object[] zone, int trust, int permission) {
	if (peer != null)
	    trust = Math.max(trust, getFlag(peer, PEERTRUST));
	if (trust == TRUSTDENY || peer != null && getFlag(peer, PEERTRUST) == TRUSTDENY)
	    return "Access denied.";
	if ((permission & INVOKE) != 0)
	    return trust >= TRUSTSERVER ? null : "Not allowed to invoke.";
	if ((permission & (ADD | DELETE)) != 0)
	    return trust >= TRUSTTRUSTED || levelIn(peer, zone) >= LEVELMINION ? null : "Not allowed to change records.";
	if ((permission & (UPLOAD | UPLOADTABLE)) != 0)
	    return trust >= TRUSTFRIEND ? null : "Not allowed to send files.";
	if (zone != null && trust < getFlag(zone, ZONEMINTRUST) && levelIn(peer, zone) < LEVELLURKER)
	    return "Trust too low for this zone.";
	if (zone != null && levelIn(peer, zone) < getFlag(zone, ZONE_USER_ALL) && trust < TRUSTSERVER)
	    return "Members only.";
	return null;
    }

    // ------------------------------------------------------------------
    // plugins, parameters, suffixers

    /** the plugin records (table 9) of loaded plugins with any of the type bits */
    public Vector getPlugins(long types) {
	Vector result = new Vector();
	Vector all = tables[TBLPLUGINS].getAll();
	for (int i = 0, n = all.size(); i < n; ++i) {
	    Object[] rec = (Object[]) all.elementAt(i);
	    if (rec[PLUGIN] != null && (Util.longValue(rec[PLUGINTYPES]) & types) != 0)
		result.addElement(rec);
	}
	return result;
    }

    /** Sets the seconds until the plugin's next IDLE call. */
    public void setWaitSecs(Plugin plugin, int secs) {
	Object[] rec = getRecord(TBLPLUGINS, PLUGIN, plugin);
	if (rec != null)
	    rec[PLUGINWAIT] = new Integer(secs);
    }

    /** the configuration records of the title */
    public Vector getConfiguration(String title) {
	return query(TBLCONFIGURATION, new QueryField[] { new QueryField(CONFTITLE, QueryField.EQ, title) });
    }

    /** Keeps the configuration records of the title (adding those not in the table). */
    public void setConfiguration(String title, Vector records) {
	Vector all = tables[TBLCONFIGURATION].getAll();
	for (int i = 0, n = records.size(); i < n; ++i) {
	    Object[] rec = (Object[]) records.elementAt(i);
	    if (all.indexOf(rec) < 0 && getParameterRecord(title, (Number) rec[CONFID]) == null)
		addRecord(TBLCONFIGURATION, rec);
	}
	changeShown.clear(TBLCONFIGURATION);
    }

    public Object[] getParameterRecord(String title, Number id) {
	Vector all = tables[TBLCONFIGURATION].getAll();
	for (int i = 0, n = all.size(); i < n; ++i) {
	    Object[] rec = (Object[]) all.elementAt(i);
	    if (title.equals(rec[CONFTITLE]) && rec[CONFID] instanceof Number
		&& ((Number) rec[CONFID]).intValue() == id.intValue())
		return rec;
	}
	return null;
    }

    public Object getParameter(String title, Number id) {
	Object[] rec = getParameterRecord(title, id);
	return rec == null ? null : rec[CONFVALUE];
    }

    /** Stores the value, adding the record if there is none. */
    public void setParameter(String title, Number id, Object value) {
	Object[] rec = getParameterRecord(title, id);
	if (rec == null)
	    addRecord(TBLCONFIGURATION, encodeParameter(title, id, value, "", null, null));
	else {
	    rec[CONFVALUE] = value;
	    changeShown.clear(TBLCONFIGURATION);
	}
    }

    /** Stores the value of the configuration record. */
    public void setParameter(Object[] rec) {
	setParameter((String) rec[CONFTITLE], (Number) rec[CONFID], rec[CONFVALUE]);
    }

    public Object[] encodeParameter(String title, Number id, Object value) {
	return encodeParameter(title, id, value, "", null, null);
    }

    /** a configuration record (not added) */
    public Object[] encodeParameter(String title, Number id, Object value, String description, Object min, Object max) {
	Object[] rec = newRecord(TBLCONFIGURATION | DBZONE);
	rec[CONFTITLE] = title;
	rec[CONFID] = id;
	rec[CONFVALUE] = value;
	rec[CONFDESCRIPTION] = description == null ? "" : description;
	rec[CONFMIN] = min;
	rec[CONFMAX] = max;
	return rec;
    }

    /** Registers the suffixes the plugin handles (table 12). */
    public void addSuffixer(long types, Suffixer suffixer) {
	Object[] rec = getRecord(TBLSUFFIXERS, PLUGIN, suffixer);
	boolean add = rec == null;
	if (add)
	    rec = newRecord(TBLSUFFIXERS | DBZONE);
	rec[PLUGINCLASSNAME] = suffixer.getClass().getName();
	rec[PLUGINTYPES] = new Long(types);
	rec[PLUGINSUBTYPE] = suffixer.getSuffixes();
	rec[PLUGINTITLE] = suffixer.getTitle();
	rec[PLUGIN] = suffixer;
	if (add)
	    addRecord(TBLSUFFIXERS, rec, false);
    }

    /**
     * The suffixer record of the type for the suffix (or zone or MIME
     * type): an exact entry first, else the longest "prefix*" entry.
     */
    public Object[] getSuffixerRecord(long type, String suffix) {
	Object[] best = null;
	int bestLength = -1;
	suffix = suffix.toLowerCase();
	Vector all = tables[TBLSUFFIXERS].getAll();
	for (int i = 0, n = all.size(); i < n; ++i) {
	    Object[] rec = (Object[]) all.elementAt(i);
	    if ((Util.longValue(rec[PLUGINTYPES]) & type) == 0 || !(rec[PLUGINSUBTYPE] instanceof String))
		continue;
	    String[] entries = Str.getTokens(((String) rec[PLUGINSUBTYPE]).toLowerCase(), ",");
	    for (int j = 0; j < entries.length; ++j) {
		String e = entries[j].trim();
		if (e.equals(suffix))
		    return rec;
		if (e.endsWith("*") && suffix.startsWith(e.substring(0, e.length() - 1)) && e.length() > bestLength) {
		    best = rec;
		    bestLength = e.length();
		}
	    }
	}
	return best;
    }

    public Handler getHandler(String suffix) {
	Object[] rec = getSuffixerRecord(PTHANDLER, suffix);
	return rec == null ? null : (Handler) rec[PLUGIN];
    }

    public Parser getParser(String suffix) {
	Object[] rec = getSuffixerRecord(PTPARSER, suffix);
	return rec == null ? null : (Parser) rec[PLUGIN];
    }

    public ChatHandler getChatHandler(String suffix) {
	Object[] rec = getSuffixerRecord(PTCHATHANDLER, suffix);
	return rec == null ? null : (ChatHandler) rec[PLUGIN];
    }

    /** Adds delta to the statistic (table 5, DB.NSTATISTICS ...). */
    public void addStatistic(int id, int delta) {
	Object[] rec = null;
	Vector all = tables[TBLSTATISTICS].getAll();
	for (int i = 0, n = all.size(); i < n && rec == null; ++i)
	    if (Util.intValue(((Object[]) all.elementAt(i))[STATID]) == id)
		rec = (Object[]) all.elementAt(i);
	if (rec == null) {
	    rec = newRecord(TBLSTATISTICS | DBZONE);
	    rec[STATTITLE] = Main.TITLE;
	    rec[STATID] = new Byte((byte) id);
	    rec[STATDESCRIPTION] = "";
	    addRecord(TBLSTATISTICS, rec, false);
	}
	rec[STATVALUE] = new Long(Util.longValue(rec[STATVALUE]) + delta);
    }

    // ------------------------------------------------------------------
    // routes (pex)

    public void addRoute(RouteLink link) {
	synchronized (routes) {
	    int i = routes.indexOf(link);
	    if (i >= 0)
		routes.removeElementAt(i);
	    routes.insertElementAt(link, 0);
	    if (routes.size() > MAXROUTES)
		routes.setSize(MAXROUTES);
	}
    }

    /** the latest route equal to key (a RouteLink, RouteFinder, Address or GUID) */
    public Object getRoute(Object key) {
	synchronized (routes) {
	    for (int i = 0, n = routes.size(); i < n; ++i)
		if (key.equals(routes.elementAt(i)))
		    return routes.elementAt(i);
	}
	return null;
    }

    /** the latest route to the address "ip:port" */
    public Object findRoute(String address) {
	if (address == null)
	    return null;
	synchronized (routes) {
	    for (int i = 0, n = routes.size(); i < n; ++i)
		if (address.equals(((RouteLink) routes.elementAt(i)).getAddress()))
		    return routes.elementAt(i);
	}
	return null;
    }

    /** all routes to the address */
    public Vector findRoutes(Address address) {
	Vector result = new Vector();
	synchronized (routes) {
	    for (int i = 0, n = routes.size(); i < n; ++i)
		if (address.equals(routes.elementAt(i)))
		    result.addElement(routes.elementAt(i));
	}
	return result;
    }

    // ------------------------------------------------------------------
    // files and data references ("&table:field:key", a field sent as a file)

    public String toDataReference(int t, int field, Object[] rec) {
	int[] keys = t < tableKeys.length ? tableKeys[t] : new int[] { FILETITLE };
	// a record keyed by its zone (a board's part) is told by its second key too
	return "&" + t + ":" + field + ":" + rec[keys[0]] + (rec[keys[0]] instanceof Zone && keys.length > 1 ? ":" + rec[keys[1]] : "");
    }

    public boolean isDataReference(String name) {
	return name != null && name.length() > 1 && name.charAt(0) == '&' && name.indexOf(':') > 1
	    && Character.isDigit(name.charAt(1));
    }

    /** the library file of the index */
    public DBFile getFile(int index) {
	Object[] rec = getRecord(TBLLIBRARY, ALLINDEX, new Long(index));
	return rec == null ? null : openFile(new DBFile(rec));
    }

    /** a data reference (a field that can be constructed) or a library file ("&index" or its path) */
    public DBFile getFile(String name) {
	if (isDataReference(name)) {
	    int a = name.indexOf(':'), b = name.indexOf(':', a + 1);
	    int t = Util.intValue(name.substring(1, a));
	    int field = Util.intValue(name.substring(a + 1, b));
	    int[] keys = t < tableKeys.length ? tableKeys[t] : new int[] { FILETITLE };
	    String key = name.substring(b + 1);
	    int c = key.lastIndexOf(':');
	    Object[] rec;
	    if (key.startsWith("&") && c > 0 && keys.length > 1) {
		// a zone and the second key (toDataReference)
		Object[] probe = new Object[Math.max(keys[0], keys[1]) + 1];
		probe[keys[0]] = Zone.newZone(key.substring(0, c));
		probe[keys[1]] = key.substring(c + 1);
		rec = findByKeys(t, probe);
	    } else
		rec = getRecord(t, keys[0], key);
	    if (rec == null || field >= rec.length || rec[field] == null)
		return null;
	    if (rec[field] instanceof File) {
		// a file kept for sending (a message's body or attachment, MessageSender)
		DBFile f = openFile(new DBFile(((File) rec[field]).getPath()));
		f.rec = rec;
		return f;
	    }
	    Object value = rec[field] instanceof Layout ? new ConstructableLayout((Layout) rec[field]) : rec[field];
	    if (!(value instanceof Constructable))
		return null;
	    byte[] bytes;
	    try {
		bytes = toTruncByteArray(ScanStruct.sendStruct(value, 0, -1));
	    } catch (Exception e) {
		return null;
	    }
	    DBFile f = new DBFile(name);
	    f.rec = rec;
	    f.length = bytes.length;
	    f.is = new ByteArrayInputStream(bytes);
	    return f;
	}
	if (name.length() > 1 && name.charAt(0) == '&')
	    return getFile((int) Util.longValue(name.substring(1)));
	Object[] rec = getRecord(TBLLIBRARY, FILENAME, name);
	return rec == null ? null : openFile(new DBFile(rec));
    }

    private static DBFile openFile(DBFile f) {
	try {
	    File file = new File(f.name);
	    f.length = file.length();
	    f.is = new FileInputStream(file);
	} catch (Exception e) {
	    f.is = null;
	}
	return f;
    }

    // ------------------------------------------------------------------
    // Plugin

    public boolean load() {
	return true;
    }

    public void loaded() {
    }

    public void save() {
	saveAll();
    }

    public void shutdown() {
    }

    public String getTitle() {
	return TITLE;
    }

    public int getVersion() {
	return 0x02040000;
    }

    public void call(String method, Object param) {
    }

    public Component getAbout() {
	return DefaultPlugin.getAbout(this);
    }

    public boolean stack(Plugin plugin) {
	return false;
    }

    public String toString() {
	return DefaultPlugin.toString(this);
    }
}
