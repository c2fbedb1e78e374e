/*
 * Formats millisecond counts with a SimpleDateFormat built from the style after its first comma.
 * The hh:mm:ss pattern is treated as a duration: it uses GMT so no zone offset is added, accepts
 * only digits and colons, and parsing fills in missing colons and leading zeros.
 */
package pexit;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class FormatterTime extends FormatterLong {

    public FormatterTime(int f, String s) {
        field = f;
        int comma = s.indexOf(',');
        // For example "time,HH:mm" gives the pattern HH:mm.
        if (comma >= 0)
            s = s.substring(comma+1);
        DateFormat f1 = new SimpleDateFormat(s);
        format = f1;
        if (s.toLowerCase().equals("hh:mm:ss")) {
            f1.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        f1.setLenient(true);
    }

    public String format(Object o) {
        if (o instanceof Number)
            o = new Date(((Number)o).longValue());
        return super.format(o);
    }

    /**
     * For example "1234" becomes "12:34" and is then padded to "00:12:34". "123456" becomes
     * "1234:56", then "12:34:56".
     */
    public Object parseObject(String s) {
        if (((SimpleDateFormat)format).toPattern().toLowerCase().equals("hh:mm:ss")) {
	    int l = s.length();
	    if (l>=3&&s.charAt(l-3)!=':') {
		s = s.substring(0,l-2)+":"+s.substring(l-2);
		l++;
	    }
	    if (l>=6&&s.charAt(l-6)!=':') {
		s = s.substring(0,l-5)+":"+s.substring(l-5);
		l++;
	    }
	    if (l<8)
		s = "00:00:00".substring(0,8-l)+s;
	    if (l>8)
	        s = s.substring(0,8);
	}
        return super.parseObject(s);
    }
    
    public boolean OKChar(char c) {
	    if (((SimpleDateFormat)format).toPattern().toLowerCase().equals("hh:mm:ss"))
		    return Character.isDigit(c)||c==':';
	    else
	    return true;
	}
}
