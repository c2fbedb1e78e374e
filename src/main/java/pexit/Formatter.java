/*
 * Formats, parses and compares one field of a table row. With a style string, the work is done by
 * a MessageFormat built as {0,style}. Parse failures return null.
 */
package pexit;

import java.text.Format;
import java.text.MessageFormat;

import pexit.util.Cell;

public class Formatter implements CompareFunc {
	public Formatter() {}
    public Formatter(int f) { field=f; }
    public Formatter(int f, String s) {
        // For example s = "number" gives the pattern {0,number}.
        format = new MessageFormat("{0,"+s+"}");
        field = f;
    }
    public String format(Object o) {
        if (format instanceof MessageFormat)
            return format.format(new Object [] { o });
        else
            return format.format(o);
    }
    public Object parseObject(String t) {
	try {
            if (format instanceof MessageFormat) {
		Object [] ret;
		ret = ((MessageFormat)format).parse(t);
		return ret!=null&&ret.length!=0?ret[0]:null;
	    } else
		return format.parseObject(t);
	} catch (Exception e) {
	    return null;
	}
    }

    // CompareFunc Interface:

    public boolean lessThan(Object m1, Object m2) {
	// Null sorts before everything, and lessThan(null, null) is true. Other values compare by
	// their lower-cased toString.
	m1 = getValue(m1);
	m2 = getValue(m2);
        if (m1 == null) {
            return true ;
        }
		if (m2 == null) {
            return false ;
        }
        String s1,s2;
        s1 = m1.toString().toLowerCase();
        s2 = m2.toString().toLowerCase();
	return s1.compareTo(s2) < 0;
    }

    /**
     * Takes element field of an Object[] row and unwraps a Cell. A bad index or any other
     * exception gives null.
     */
    public Object getValue(Object m) {
	   try {
	   if (m instanceof Object [])
		m = ((Object[])m)[field];
	   if (m instanceof Cell)
		m = ((Cell)m).getValue();
	   } catch (Exception c) {
		m = null;
	   }
	   return m;
    }

    public boolean OKChar(char c) {
	return true;
    }
    public boolean skipLiterals(char c) {
	return true;
    }
    public int field;
    public Format format;
}
