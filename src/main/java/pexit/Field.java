package pexit;

public class Field extends Descriptor
{
	public static final long serialVersionUID = 8968168273045727343L;

	public Field ()
	{
	}
 
	public Field (String name)
	{
		this.name = name;
	}
 
	public Field (String name, int type)
	{
		this.name = name;
		this.type = (byte)type;
	}
 
	public final int getType ()
	{
		return getType(type);
	}

	public final void setType (int type)
	{
		this.type = (byte)type;
	}

	public final boolean isEditable ()
	{
		return isEditable(type);
	}

	public final boolean isVisible ()
	{
		return isVisible(type);
	}

	public final int getKeyLevel ()
	{
		return getKeyLevel(type);
	}

	public final void setKeyLevel (int keylevel)
	{
		// Clears the 2-bit key field at bits 5-6, then sets it. For example, keylevel 2 on type 0
		// gives 0x40.
		type &= ~(KEYMASK << KEYSHIFT);
		type |= ((keylevel&KEYMASK)<<KEYSHIFT);
	}

	/* Returns true if this field doesn't just represent type of data
	 * somewhere. 
	 */
	public final boolean isData ()
	{
		return isData(type);
	}

// User constants

	public static final int
    NONEDITABLE = 8, /* field noneditable (bit) */
    INVISIBLE = 16;  /* field hidden (bit) */
 
	/**
	 * The low 3 bits hold the data type; values 0, 1, 4 and 7 have no formatter.
	 */
	private static final int
// types
    MASK = 7, /* mask for the type bits */
    LONG   = 2, /* integer */
    DOUBLE = 3, /* floating point */
    DTIME  = 5, /* date and time */
    TIME   = 6; /* time of day */

	public static final int
// keys (index)
    KEYMASK = 3,  /* key level mask */
    KEYSHIFT = 5, /* key level bit position */
// flags
    DATA = -128;  /* if clear, blank data */

	protected byte type;

  public static final int getType (int descrbyte)
  {
    return descrbyte&MASK;
  }

  public static final boolean isEditable (int descrbyte)
  {
    return ((descrbyte&NONEDITABLE) == 0);
  }

  public static final boolean isVisible (int descrbyte)
  {
    return ((descrbyte&INVISIBLE) == 0);
  }

  public static final int getKeyLevel (int descrbyte)
  {
    return ((descrbyte >> KEYSHIFT) & KEYMASK);
  }

  public static final boolean isData (int descrbyte)
  {
    return ((descrbyte & DATA) != 0);
  }

	public String[] values;

	/**
	 * Gets the appropriate formatter if applicable
	 */
	public Formatter getFormatter(int len)
	{
		switch(type&MASK)
		{
			case LONG:
				return new FormatterLong(len, "number,integer");
			case DOUBLE:
				return new FormatterLong(len, "number");
			case DTIME:	
				return new FormatterTime(len, "date,MMM d, yyyy h:mm a");
			case TIME:
				return new FormatterTime(len, "time,HH:mm:ss");
		}
		return null;
	}

	/**
	 * Types without a formatter return the string unchanged.
	 */
	public Object toObject(String string)
	{
		Formatter formatter = getFormatter(0);
		if (formatter == null)
			return string;
		return formatter.parseObject(string);
	}
}
