package pexit;

import java.io.IOException;
import java.util.BitSet;
import java.util.Vector;

import pexit.util.Str;

/**
 * One condition of a query: the number of the field to test, the flags and the value
 * to compare against. The flags combine:
 <pre>
 type (lowest three bits):
 0 String
 1 Byte
 2 Long
 3 Double
 4 Zone
 5 Date
 6 Time
 7 Bits

 compare operation:
 Match          0
 Not less       8
 Not more       16
 Equal          24
 Less than      40
 More           48
 Not equal      56

 Not            32
 Or             64 (And when clear)
 Extensions     128
 </pre>
 */

public class QueryField {

	// Flag set definitions for describing query filters
	
	/* Type flags */
	public static final byte STRING = 0,
		BYTE = 1,
		LONG = 2,
		DOUBLE = 3,
		ZONE = 4,
	DATE = 5,
	TIME = 6,
	BITS = 7,
	
	/* mask of the type bits */
	TYPE = 7,
	
	NOT = 32,
	
	OR = 64,
	
	AND = 0,

	/* mask of the NOT and OR bits */
	QUALIFIER = 64+32,
	
	// Compare types
	MATCH = 0,
	GE = 8,
	LE = 16,
	
	EQ = 24,
	OP = 24,
	
	NE = 56,
	GT = 48,
	LT = 40,
	
	EXTENSIONS = (byte) 0x80;
	

    /** Field number which is to be evaluated by this filter */
    public int fno;
    /** Comparison operator applied to this filter */
    public int flags;
    /** Specifies the value to match against */
    public Object value;

    public QueryField(int fno, int flags, Object value) {
        this.fno = fno;
        this.flags = flags;
        this.value = value;
    }
    
    /**
     * The low three bits select the value type, STRING through BITS.
     */
    public final int getType() {
    	return flags&TYPE;	
    }

    public final int getOp() {
    	return flags&OP;	
    }

    /**
     * Includes the NOT bit, so the result is one of the compare codes listed above, such as LT =
     * NOT|GE.
     */
    public final int getFullOp() {
    	return flags&(NOT|OP);	
    }

    public final int getQualifier() {
    	return flags&QUALIFIER;	
    }
    
    public final boolean isExtended() {
    	return (flags&EXTENSIONS) == EXTENSIONS;	
    }

    public final boolean isOr() {
    	return (flags&OR) == OR;	
    }

    public final boolean isAnd() {
    	return (flags&OR) == AND;	
    }

    public final boolean isNot() {
    	return (flags&NOT) == NOT;	
    }
    
	/**
	 * @return the cloned Query 
	 */
	public Object clone() {
		return new QueryField(fno, flags, value);
	};

    /**
     * Reconstructs the query from an array of bytes.
     * @param record the byte array containing the query information
     * @return the query fields
     */
    public static QueryField[] toQuery(byte[] record) throws IOException {
        Bytes in = new Bytes(record);
		return (QueryField[])DB.toRecord(in, true);
    }

	/**
	 * An unknown qualifier maps to 0, which is MATCH.
	 */
	public static int getOp(String qual) {
		int index = pexit.util.Util.indexOf(OP_NAMES, qual);
		return index >= 0 ? OP_FLAGS[index] : 0;
	}

	public static byte[] toBytes(Layout layout, BitSet sortmap, Object[][] options, int resultLimit,
	        boolean prefix, boolean suffix) {
		return toBytes(QueryField.toQuery(layout, sortmap, options, resultLimit, prefix, suffix));
	}
	
	static final String OP_NAMES[] = {
			"~",
			"!",
			"!~",
			"=",
			"!=",
			"<",
			"!<",
			"<=",
			">",
			"!>",
			">=",	
		}; 
		
	/**
	 * Must stay parallel to OP_NAMES; each entry is the flags for the name at the same index.
	 */
	static final byte OP_FLAGS[] = {
			MATCH,
			NOT,
			NOT|MATCH,
			OP,
			NE,
			LT,
			GE,
			LE,
			GT,
			LE,
			GE,	
		}; 
	
    public static QueryField[] toQuery(Layout layout, BitSet sortmap, Object[][] options, int resultLimit, boolean isPrefix,
            boolean isSuffix) {
		// An empty query is returned when there are no options or the first row is empty.
		if (options == null || options.length == 0 || options[0].length == 0)
			return new QueryField[0];
		if (sortmap == null) sortmap = new BitSet(0);
		
        Vector query = new Vector();
        int flags = AND;
		boolean canBeAnd = false;
		boolean canBeOr = false;
        
		for (int i=0; i<options.length; i++) {
		    
		    // Only the first field of each row takes the OR or AND from the sort map; later fields
		    // in the row are set to AND below.
		    if (i>0) flags = sortmap.get(i) ? OR : AND;
		    
			for (int j=0; j<options[i].length; j++) {
				if (options[i][j] != null) {
					
				    Object value = options[i][j];
					int op = resultLimit;
					int type;

					// Columns 0 to 2 are fixed as a zone and two longs compared by equality; later
					// columns take their type from the layout, at j-3.
					switch (j) {
						case 0:
							type = ZONE;
							op = OP;
							break;
							
						case 1:
						case 2:
							type = LONG;
							op = OP;
							break;
							
						default:
							if (options[i].length == 4)	
								type = STRING;
							else type = layout.values[j-3].getType();
					}
					
					if (value instanceof String) {
						String v = (String)value;
						// A leading run of operator characters is removed from the value and
						// turned into the compare flags.
						int qlen = Str.indexOfNot(v, "!=<>~", 0);
						if (qlen > 0) {
							 String q = v.substring(0, qlen);
				 			 op = getOp(q);
				 			 v = v.substring(qlen);
				 			 value = v;
						}
						if (type == BYTE && options[i].length != 4) {
							int index = pexit.util.Util.indexOf(layout.values[j-3].values, v);
							Byte b = new Byte(index >= 0 ? (byte)index : (byte)Util.intValue(v));
							value = b;
						}
					}
				
					QueryField field = new QueryField(
				        j==3 && options[i].length == 4 ? -1 : j,
				        flags|op|type,
						value
					);
					
					// A prefix or suffix match on column 0 becomes a range, with an extra upper
					// bound on field 4 when both are set.
					if (j==0 && (isPrefix||isSuffix) && op == MATCH) {
						field.flags |= isPrefix ? GE : LE;
					 	if (isPrefix && isSuffix)
					 		query.addElement(new QueryField(4, LE, value));
					}						
				
					if (query.size() > 0) {
                        if (flags == OR) canBeOr = true;
                        else canBeAnd = true;
					}				
					
					flags = AND;
					
					query.addElement(field);
				}
			}   
		}
		
		// A mix of AND and OR links is expanded into a form of one AND followed by ORs.
		if (canBeOr && canBeAnd) {
            query = expandOr(query);            
		}
		
		return (QueryField[])pexit.util.Util.vectorToArray(query);
	}
	
    /**
     * Rewrites a query mixing AND and OR connected fields: the query is split into segments
     * starting at each OR connected field, and for every combination taking one field from
     * each segment the fields are added, the first AND connected and the rest OR connected.
     * @param query the query to expand
     * @return the expanded query
     */
    static Vector expandOr(Vector query) {
        Vector orPos = new Vector();
        for (int i=0, count = query.size(); i<count; i++) { 
            if ((((QueryField)query.elementAt(i)).flags&OR) != 0)
                orPos.addElement(new Integer(i));
        }
        
        if (orPos.size() == 0) return query;
        
        int[] orStops = new int[orPos.size()+2];
        orStops[0] = 0;
        for (int i=0, count = orPos.size(); i<count; i++)
            orStops[i+1] = ((Integer)orPos.elementAt(i)).intValue();
        orStops[orStops.length-1] = query.size();
        
        Vector itter = new Vector();
        int[] pos = new int[orStops.length-1];
        for (int j=0; j<pos.length; j++)
            pos[j] = orStops[j];
        int j;
        // Works as an odometer over segments: the last index moves fastest and the loop ends when
        // the first segment wraps.
        do {
            int flags = AND;
            
            for (int l=0; l<pos.length; l++) {
                QueryField qo = ((QueryField)((QueryField)query.elementAt(pos[l])).clone());
                if (flags == OR) qo.flags |= OR;
                else qo.flags &= ~OR;
                flags = OR;
                itter.addElement(qo);
            }
            
            for (j=pos.length-1; j>=0; j--) {
                pos[j]++;
                if (pos[j] < orStops[j+1])
                    break;
                pos[j] = orStops[j];
            }
                
        } while (j>=0);
        
        return itter;
    }
    
    /**
     * Converts a query to bytes. For each field the field number and the flags are written,
     * followed by a single byte for a Byte value, three 0xff bytes for a null value, or else
     * the value's string preceded by its length in one to three bytes.
     * @param query the query object to make a byte[] from
     * @return a byte[] that can be reconstructed into the query
     */
	public static byte[] toBytes(QueryField[] query) {
		if (query == null) return null;
		    
		// use a temporary string buffer to achieve the conversion to a byte array
        StringBuffer out = new StringBuffer();
          
		for (int i=0; i<query.length; i++) {
			// The number and flags each keep only their low byte once the buffer is truncated to
			// bytes.
			out.append((char)query[i].fno);
			out.append((char)query[i].flags);
			if (query[i].value instanceof Byte) {
				out.append((char)((Byte)query[i].value).byteValue());		
			} 
			else if (query[i].value == null) {
				// Three 0xff bytes mark a null value.
				out.append('\u00ff');
				out.append('\u00ff');
				out.append('\u00ff');
			}
			else {
				String v = query[i].value.toString();
				int len = v.length();
			
				// Lengths use seven bits per byte with the high bit as the continuation flag: 200
				// becomes 0xC8, 0x01.
				out.append((char)(len&127|(len>127 ? 128 : 0)));
				if (len > 127) {
					out.append((char)((len>>7)&127|(len>16383 ? 128 : 0)));
					if (len > 16383) {
						out.append((char)((len>>14)&0xff));
					}
				}
				out.append(v);
			}
		}

   		return DB.toTruncByteArray(out);
	}

	public String toString() {
		return ((flags&OR) == AND ? "&" : "|")
				+ " ["+fno+"] "
				+ opString(flags)
				+ " " + value;
	}
	
	public static String opString(int flags) {
		String not = (flags&NOT) == NOT ? "!" : "";
		switch (flags&OP) {
			case GE:
				// NOT on a greater-or-equal test is shown as less-than, matching the LT code.
				return (flags&NOT) == NOT ? "<" : ">=";	
			case LE:
				return (flags&NOT) == NOT ? ">" : "<=";	
			
			case MATCH: return not + "~";
			case EQ: return not + "=";
		}
		
		return "";
	}
}
