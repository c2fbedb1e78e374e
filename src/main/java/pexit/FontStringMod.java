/*
 * A message whose payload is a font, sent as a string of the form name-STYLE-size. length() must
 * run before init(): it rebuilds fontString from the font when one is set and stores its length in
 * stringLength, which init then returns. When only the string is known, as after receiving,
 * getValue rebuilds a Font with Font.decode.
 */
package pexit;

import java.awt.Font;

/**
 * message carrying a font, sent as a string of the form name-STYLE-size
 */
public class FontStringMod
    extends StringMod
    implements Length {

    /**
     * Counted in length() on top of super.length() and the string's own length.
     */
    public static final int LENGTH =
	2;

    public short stringLength;
    public String fontString;
    protected transient Font font;

    public FontStringMod() {
    }
    public FontStringMod(int a) {
	super(a);
    }
    public FontStringMod(int a, Font font) {
	this(a);
	this.font = font;
    }
    public FontStringMod(int a, int l, Font font) {
	super(a,l);
	this.font = font;
    }
    public FontStringMod(StringMod c) {
	super(c);
    }
    public FontStringMod(StringMod c, Font font) {
	super(c);
	this.font = font;
    }

    // Length interface:

    public int length() {
	// Reset first so that a message with neither font nor string counts zero string bytes.
	stringLength = 0;
	if (font != null) {
	    fontString = fontToString(font);
	    stringLength = (short)fontString.length();
	} else if (fontString != null) {
	    stringLength = (short)fontString.length();
	}
	return super.length()+LENGTH+stringLength;
    }
    public int init(int index) {
	return stringLength;
    }
    public void sending() {
    }

    public Object getValue() {
	if (font == null) {
	    return Font.decode(fontString);
        } else {
	    return font;
        }
    }
    public void setValue(Object f) {
	if (f instanceof Font) {
	    font = (Font)f;
        }
    }
     /**
      * Examples: bold italic Serif at 12 gives Serif-BOLDITALIC-12, a plain font gives
      * name-PLAIN-size, and italic alone gives name-ITALIC-size.
      */
     private static String fontToString(Font f) {
	    String n = f.getName();
	    int s = f.getSize();
	    String st = "";
	    if (!f.isBold() && !f.isItalic()) {
		st = "PLAIN";
            }
	    if (f.isBold()) {
		st = "BOLD";
            }
	    if (f.isItalic()) {
		st = st+"ITALIC";
            }
	    return n+"-"+st+"-"+s;
	}
}
