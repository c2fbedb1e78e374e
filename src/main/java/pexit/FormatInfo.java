/*
 * Holds the display settings of one column: name, type, width, decimals, a Formatter, tooltip,
 * sort key and alignment bytes. Alignment values are bit sets built from getPosition letters, and
 * 0x40 marks a value as not set.
 */
package pexit;

public class FormatInfo {
    public FormatInfo() {
    }
    public FormatInfo(String n, int t, int w, int d, String f, String p) {
	init(n,t,w,d,f,p);
    }

    protected void init(String n, int t, int w, int d, String f, String p) {
	name=n;
	type= (short) t;
	width= (short) w;
	decimals = (byte) d;
	setFormat(f);
	tip = p;
    }

    public FormatInfo(String n, int t, int w, int d, String f, String p, int alogn, int s, int a) {
	init(n,t,w,d,f,p,alogn,s,a);
    }
    protected void init(String n, int t, int w, int d, String f, String p, int alogn, int s, int a) {
	init(n,t,w,d,f,p);
	flags = (byte) alogn;
	sort = (byte) s;
	align = (byte) a;
    }

    /**
     * Builds the copy through the full constructor, passing the formatter on as its string form
     * through setFormat rather than as the same object.
     */
    public Object clone() {
        return new FormatInfo(name,type,width,decimals,
        		formatter==null?null:formatter.toString(),
        		tip,flags,sort,align);
        }

    public void setFormat(String f) {
	}
    public void setDecimals(int d) {
	decimals=(byte)d;
    }
    /**
     * Keeps only bits 0x43 of the position code: 1 for center, 2 for right and the unset mark
     * 0x40; for example 'T' (4) gives 0 and 'R' gives 2.
     */
    public static int getAlign(char c) {
	return getPosition(c)&0x43;
    }
    /**
     * Letters map to bits T 4, C 1, B 8, R 2, L 0 and I 128; any other character gives 0x40, which
     * callers read as no position.
     */
    public static int getPosition(char c) {
	switch (c) {
	case 'T':
	    return 4;
	case 'C':
	    return 1;
	case 'B':
	    return 8;
	case 'R':
	    return 2;
	case 'L':
	    return 0;
	case 'I':
	    return 128;
	}
	return 0x40;
    }
    /**
     * For example "2cRB" sets sort to 2 and align to R|B = 2|8 = 10. Only the first c group sets
     * align. sort is not reset, so it keeps its earlier value when no digit appears.
     */
    public void setOptions(String options) {
	// Options have the form:
	//  one digit - sort specifier
	//  c followed by one or two position letters - alignment
	flags=(byte)0;
	align=0x40;
	alignTitle=0x40;
	positionTitle=0x40;
	int i,l = options.length();
	for (i=0; i<l; i++) {
	    switch (options.charAt(i)) {
	    case '1': case '2': case '3': case '4': case '5':
	    case '6': case '7': case '8': case '9':
		sort = (byte)(options.charAt(i)-'0');
		break;
	    case 'c':
		// Steps past the c; a c at the end of the string is ignored.
		if (++i<l) {
		    if (align == 0x40) {
			align = (byte)getPosition(options.charAt(i));
			// A second letter is taken only if it is a known position, otherwise it is scanned as
			// the next option.
			if (i+1 < l) {
			    int a = getPosition(options.charAt(i+1));
			    if (a!=0x40) {
				align |= a;
				i++;
			    }
			}
		    }
		}
		break;
	    }
	}
    }
    public void setTip(String p) {
	tip=p;
    }
    public int getWidth() {
	return (int)width;
    }
    public void setWidth(short w) {
	width=w;
    }
    public int getType() {
	return (int)type;
    }
    public void setType(short t) {
	type=t;
    }
    public byte getFlags() {
	return flags;
    }
    public String getFormat() {
	return formatter == null ? null : formatter.toString();
    }
    public Formatter getFormatter() {
	return formatter;
    }
    public String getName() {
	return name;
    }
    public void setName(String n) {
	name=n;
    }
    public int getSort() {
	return sort;
    }
    public String getTip() {
	return tip;
    }
    public void setFormatter(Formatter f) {
        formatter = f;
    }

    
    public String name;
    public byte align = 0x40;
    public byte alignTitle = 0x40;
    public byte positionTitle = 0x40;
    public String otherOptions="";
    public String tip;
    public Formatter formatter;
    public short type, width;
    public byte decimals, flags;
    public byte sort;
}
