package pexit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class Zone extends Number
	implements Serializable
{
	public static final long serialVersionUID = -3522927170130827705L;

	/**
	 * Flag controlling how this object is stored when serialized.
	 * The value of this flag is <code>false</code> by default.
	 */
	public static boolean serializeAll = false;

	static int userZoneCounter = 0;

	/*
	 * index layout (int):
	 * [31]  - 1 DB zone
	 * [30]  - 1 user zone
	 * -1 denotes an unknown zone.
	 */
	int index;

	// temporary flags, not serialized
	transient byte flags;

	// index of the builtin parent zone, or -1 if there is none
	int builtinParent = -1;

	// zone table number (0 to 255), -1 if not set; not serialized
	transient byte table = -1;

	/*
	 * zone name component following the builtin parent zone,
	 * or null if there is none.
	 */
	String subZones;

	public Zone()
	{
		table = -1;
	}
	Zone(int index, int builtinParent, String subZones)
	{
		this.index = index;
		this.builtinParent = builtinParent;
		this.subZones = subZones;
	}
	public static Zone newZone(int index, int builtinParent, String subZones)
	{
		Object[] zone = Main.db.getZone(index);
		return zone != null ? ((Zone)zone[1]) : new Zone(index, builtinParent, subZones);
	}
	public static Zone newZone(int builtinParent, String subZones)
	{
		Object[] zone = getChildZone(builtinParent, subZones);
		// Reuses an existing child entry; otherwise a fresh user index is taken from the counter,
		// setting bit 30.
		return zone != null ? ((Zone)zone[1]) : new Zone(0x40000000 | userZoneCounter++, builtinParent, subZones);
	}
	public static Zone newZone(String name)
	{
		// A null name yields an unknown zone (index -1) rather than null.
		if (name == null)
			return new Zone(-1,-1,null);
		else if (name.length() > 0 && name.charAt(0) == '&')
		{
			int pos = name.indexOf('/');
			if (pos < 0)
				return newZone(Util.intValue(name.substring(1)), -1, null);
			else
				return newZone(Util.intValue(name.substring(1, pos)), name.substring(pos + 1));
		}
		else if (!name.startsWith("/"))
			return null;

		Object[] zone = Main.db.getZone(name);
		if (zone != null)
			return (Zone)zone[1];

		// the name is not in the database: walk up to the nearest known non-user ancestor
		StringBuffer sb = new StringBuffer();
		for (;;)
		{
			int pos = name.lastIndexOf('/');
			Zone z;
			// Reached the root component, so the ancestor is "/" itself; user zones are skipped
			// only below the root.
			if (pos == 0)
			{
				sb.insert(0, name);
				z = (Zone)Main.db.getZone("/")[1];
			}
			else
			{
				sb.insert(0, name.substring(pos));
				name = name.substring(0, pos);
				zone = Main.db.getZone(name);

				if (zone == null)
					continue;
				else
					z = (Zone)zone[1];
				// User zones cannot serve as builtin parents, so keep walking up.
				if (z.isUserZone())
					continue;
			}
			// New user zone keeps the walked-off tail without its leading slash, e.g. "/a/b/c"
			// with known "/a" gives subZones "b/c"; "?" is used if nothing was walked off.
			return new Zone(0x40000000 | userZoneCounter++, z.index, sb.length() > 0 ? sb.toString().substring(1) : "?");
		}
	}
	public final boolean isUserZone()
	{
		// Checking -1 first is required because -1 has every bit set.
		return index != -1 && (index & 0x40000000) != 0;
	}
	public final boolean isDBZone()
	{
		return index != -1 && (index & 0x80000000) != 0;
	}
	public int getBuiltinParentNo()
	{ return builtinParent; }
	public Object[] getZone()
	{ return Main.db.getZone(this); }
	/*
	 * Get the database entry of the parent zone, or null if there is no builtin parent.
	 */
	public Object[] getParentZone()
	{
		if (builtinParent == -1)
			return null;
		if (subZones == null)
			return Main.db.getZone(builtinParent);
		// Drops the last sub zone component; with a single component the builtin parent itself is
		// the parent.
		int pos = subZones.lastIndexOf('/');
		return getChildZone(builtinParent, pos < 0 ? null : subZones.substring(0, pos));
	}
	public static Object[] getChildZone(int parent, String child)
	{
		Object[] aparent = Main.db.getZone(parent);
		// below the root "/" the name is "/child", not "//child"
		return child == null ? aparent : Main.db.getZone(("/".equals(aparent[3]) ? "" : (String)aparent[3]) + '/' + child);
	}
	/*
	 * Get the parent Zone if there is one, or null if there is no parent.
	 */
	public Zone getParent()
	{
		Object[] aparent = getParentZone();
		return aparent == null ? null : (Zone)aparent[1];
	}
	public int intValue()
	{ return index; }
	public long longValue()
	{ return intValue(); }
	public float floatValue()
	{ return intValue(); }
	public double doubleValue()
	{ return intValue(); }
	public int hashCode()
	{ return index; }
	/**
	 * User zones print in the "&parent/sub" form so newZone(String) can rebuild them.
	 */
	public String toString()
	{ return isUserZone() && subZones != null ? ("&" + builtinParent + '/' + subZones) : ("&" + index); }
	private void readObject(ObjectInputStream ois)
		throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		// The table number is transient, so reset it to "not set" instead of the default 0.
		table = -1;	// information lost on deserialization
	}
	public boolean equals(Object o)
	{
		if (o instanceof Zone)
		{
			Zone z = (Zone)o;
			if (equals(index, z.index))
				return true;	// exact match
			// Two user zones with the same builtin parent and sub zone path are equal even when
			// their counter indexes differ.
			if (isUserZone() && z.isUserZone())
			{
				if (builtinParent == z.builtinParent
					&& (subZones == null ? z.subZones == null : subZones.equals(z.subZones)))
					return true;
			}
			// A ZoneLink also matches when this zone equals its target.
			if (o instanceof ZoneLink)
				return equals(((ZoneLink)o).target);
		}
		else if (o instanceof Number)
			return equals(index, ((Number)o).intValue());
		return false;
	}
	public static final boolean equals(int a, int b)
	{
		if (a == b)
			return true;
		// A DB index and a non-DB index only match after mapping the DB one through DB.tableZoneNumbers; two
		// indexes on the same side of bit 31 match only when equal.
		if ((a & 0x80000000) == (b & 0x80000000) || a == -1 || b == -1)
			return false;
		if ((a & 0x80000000) != 0)
			a = DB.tableZoneNumbers[a & 0x7fffffff];
		else
			b = DB.tableZoneNumbers[b & 0x7fffffff];
		return a == b;
	}
	/*
	 * Check if this zone is z itself or one of its ancestors
	 */
	public boolean ge(Object z)
	{
		Zone zz = toZone(z);
		while (zz != null)
		{
			if (equals(index, zz.index))
				return true;
			zz = zz.getParent();
		}
		return false;
	}
	public static Zone toZone(Object o)
	{
		if (o instanceof Zone)
			return (Zone)o;
		if (o instanceof Number)
			return newZone(((Number)o).intValue(), -1, null);
		if (o instanceof String)
			return newZone((String)o);
		return null;
	}
	/*
	 * Recompute the index of a user Zone from the parent zone name and sub zones.
	 */
	public void reconstruct()
	{
		if (!isUserZone())
			return;
		Object[] parent = Main.db.getZone(builtinParent);
		Zone z = newZone(("/".equals(parent[3]) ? "" : (String)parent[3]) + '/' + subZones);
		// Index stays unchanged when the rebuilt name is not a valid zone name.
		if (z != null)
			index = z.index;
	}
	public static int toLinear(int z)
	{
		if ((z & 0x80000000) != 0)
			return DB.tableZoneNumbers[z & 0x7fffffff];
		else
			return z & ~0x40000000;	/* user zone */
	}
	public int toLinear()
	{ return toLinear(index); }
	public static int toEncoded(int z)
	{ return z > DB.standardZoneMax ? (0x40000000 | z) : z; }

	// temporary flags (not stored with the object)
	public final int getFlags()
	{ return flags & 0xff; }
	public final void setFlags(int f)
	{ flags = (byte)f; }
	public final int getTable()
	{ return table == -1 ? -1 : table & 0xff; }
	public final void setTable(int tab)
	{ table = (byte)tab; }

	public static final int getIndex()
	{ return userZoneCounter; }
}
