package pexit;

import java.util.Vector;

/**
* Contains the zone membership records.  Only members of known zones who are
* known peers are saved.
*/
public class MembersTable extends HomogeneousTable
{
	public static final String COPYRIGHT = "Copyright (C) 2000-2002 Example Corp. All rights reserved.";

	//////////////////////////////////////////////
	// PUBLIC INSTANCE METHODS
	//////////////////////////////////////////////

	/**
	* Load the data into this table.
	*/
	public boolean load(String location)
	{
		return super.load(location);
	}

	/**
	* Sets the zone of this table once it has been loaded.
	*/
	public void loaded()
	{
		super.loaded();
		// The zone comes from the one linked to table 7.
		setZone (Main.db.getZone(DB.getTableZone(7)));
	}

	/**
	* Save the data to a file specified by the location parm, leaving out
	* members of unknown zones or unknown peers.
	*/
	public boolean save(String location)
	{
		return Main.db.save (location, getMemberRecords());
	}

	/**
	* Collects the member records whose zone and peer are both still known
	* to the DB.
	*/
	private Vector getMemberRecords()
	{
		Vector membs = new Vector();
		Object[] midget;
		// check each table entry to make sure the zone and peers are alive
		for (int i = table.size()-1;i>=0;i--)
		{
			midget = (Object[])table.elementAt(i);
			if (Main.db.getZone((Zone)midget[4]) == null)
				continue;
			if (Main.db.getPeer((String)midget[3], false, false, false)
				== null)
				continue;
			membs.addElement(midget);
		}
		return membs;
	}
}
