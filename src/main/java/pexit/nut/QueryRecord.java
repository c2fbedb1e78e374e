package pexit.nut;

import pexit.Util;

/**
One file entry of a query response.
*/
public class QueryRecord
{
	/**
	Query Hit Format
	<br>(offset)	description	size		type
	<br>0000	FileIndex	4		ULONG
	<br>0004	FileSize	4		ULONG
	<br>0008	FileName	Unlimited	STRING (null-terminated)
	*/



	public static final int LENGTH = 8;

	public int index;
	public int size;
	public String name;
	public String speed;


	public QueryRecord()
	{
	}
	
	public QueryRecord(Object[] row)
	{
        index=((Number)row[1]).intValue();
        size=Util.intValue(row[9]);
        this.name=fileName((String)row[8])+'\0';
        // A lone terminator stands for an empty speed string.
        speed="\0";
    }
 
     public int length()
	{
		// Eight bytes for index and size, plus name and speed with their terminators.
		return 8 + name.length() + speed.length();
	}

	/** strips the directory part of a location */
	private String fileName(String loc)
	{
		// With no separator the result is just a terminator, so names given without a directory
		// come out empty.
		String ret = "\0";
		int i = loc.lastIndexOf('\\');
		if (i < 0)
			i = loc.lastIndexOf('/');
		// A separator at position 0 is ignored too, so "/a" yields the bare terminator instead of
		// "a".
		if (i > 0)
			ret = loc.substring(i+1);
		return ret;
	}
	
}
