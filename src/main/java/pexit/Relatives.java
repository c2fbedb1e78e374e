/*
 * Links a zone record to its parent, an optional user parent and its children. Children stay
 * sorted by field 3 for binary search, with this object as the comparator between a record and a
 * String key, while deletion matches on field 1. When the static serializeAll is false, only the
 * field-3 names are written, and they are read back as one-element arrays holding the name at
 * index 0.
 */
package pexit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class Relatives implements Serializable, Comparator
{
	public static final int FOUNDCHILDREN = 1;

	public Object[] parent;
	public transient Object[][] children;
	public Object[] userParent;

	public transient int flags;

	public Relatives() { }
	public Relatives(Object[] parent)
	{
		this.parent = parent;
	}
	public Relatives(String zone)
	{
		String userZone = null;
		// A tab separates the parent and user zone names, as toString writes them: "a\tb" gives
		// parent a and user parent b.
		int i = zone.indexOf('\t');
		if (i >= 0)
		{
			userZone = zone.substring(i + 1);
			zone = zone.substring(0,i);
		}
		parent = Main.db.getZone(zone);
		if (userZone != null)
			userParent = Main.db.getZone(userZone);
	}

	public synchronized void addChild(Object[] child)
	{
		if (children == null)
			children = new Object[][] { child };
		else
		{
			int idx = Arrays.binarySearch(children,child[3],this);
			// A negative result encodes the insertion point, so -3 inserts at 2; a name already
			// present is not added again.
			if (idx < 0)
				children = (Object[][]) pexit.util.Util.insert(children,(Object)child,-idx - 1);
		}
	}

	public int compare(Object obj1,Object obj2)
	{
		Object[] nr1 = (Object[]) obj1;
		String key2 = (String) obj2;
		return ((String) nr1[3]).compareTo(key2);
	}

	public synchronized void deleteChild(Object[] child)
	{
		if (children == null)
			return;
		for (int l = 0; l < children.length; l++)
		{
			// Only the first child with an equal field 1 is removed, and an emptied list becomes
			// null, as addChild expects.
			if (children[l][1].equals(child[1]))
			{
				children = (Object[][]) pexit.util.Util.remove(children,l,1);
				if (children.length == 0)
					children = null;
				return;
			}
		}
	}

	private void writeObject(ObjectOutputStream s) throws IOException
	{
		if (serializeAll)
		{
			s.writeObject(parent);
			s.writeObject(children);
			s.writeObject(userParent);
		}
		else
		{
			s.writeObject((parent == null)? null: parent[3]);
			s.writeObject((userParent == null)? null:userParent[3]);
		}
	}

	private void readObject(ObjectInputStream s)
	throws IOException, ClassNotFoundException
	{
		if (serializeAll)
		{
			parent = (Object[]) s.readObject();
			children = (Object[][]) s.readObject();
			userParent = (Object[]) s.readObject();
		}
		else
		{
			String t = (String) s.readObject();
			if (t != null)
			{
				parent = new Object[1];
				parent[0] = t;
			}
			t = (String) s.readObject();
			if (t != null)
			{
				userParent = new Object[1];
				userParent[0] = t;
			}
		}
	}

	public String toString()
	{
		return ((parent == null)? "": (String) parent[3])
			+ "\t"
			+ ((userParent == null)? "": (String) userParent[3]);
	}

	public Object clone()
	{
		Relatives nRels = new Relatives();
		nRels.parent = parent;
		nRels.children = children;
		nRels.userParent = userParent;

		nRels.flags = flags & ~FOUNDCHILDREN;

		return nRels;
	}

	/**
	 * Read by both writeObject and readObject, so it must have the same value when writing and
	 * when reading.
	 */
	public static boolean serializeAll = true;
}
