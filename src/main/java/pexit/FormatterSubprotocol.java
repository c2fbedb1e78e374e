/*
 * Shows a numeric field as a subprotocol name through DefaultProtocol with table 3, and parses
 * names back into a Byte.
 */
package pexit;

public class FormatterSubprotocol extends FormatterLong {
	public FormatterSubprotocol(int f) { super(f); }

	public String format(Object value) {
		if (value == null)
			return "";
		else if (value instanceof String)
			return (String)value;
		else
			return DefaultProtocol.getSubprotocolName(3,Util.intValue(value));
	}
	public Object parseObject(String name) {
		// Null or empty text gives 0, and the looked-up number is cast to byte.
		return new Byte(name==null||name.length()==0?(byte)0:(byte)DefaultProtocol.getSubprotocolNo(3,name));
	}
}
