/*
 * Converts between chat markup, where ESC-[ codes set colors and bold or italic, and style spans
 * over the text, in both directions. yahoo_codes_to_html walks a message and hands each plain
 * stretch to the chat parser. It records a span for each escape code or font tag it finds. format
 * is called piece by piece to write styled pieces back as escape codes and font tags. Both
 * directions share one table, built in the constructor.
 */
package pexit.yh;

import java.awt.Font;
import java.util.Hashtable;
import java.util.Vector;

import pexit.AnyStringMod;
import pexit.BackColor;
import pexit.ColorStringMod;
import pexit.FontStringMod;
import pexit.Main;
import pexit.MessageDataOutput;
import pexit.StringMod;
import pexit.util.Str;
import pexit.util.Util;

public class YHTable {
/**
 * Prefix of every code written by format; the reader matches the same two characters.
 */
private static String escape = "\033[";
/**
 * Placed after the prefix to form a turn-off code such as ESC[x1m, which the table maps back to a
 * clearing YFont.
 */
private static String reverseMarker = "x";

	/**
	 * Mixed keys: code strings map to a Color or YFont, and Integer style bits map to the code
	 * suffix to write, such as BOLD to "1m".
	 */
	private Hashtable ht = new Hashtable(20);

public YHTable() {
	initTable();
}

private void initTable() {
	//foreground colors

	ht.put("30", java.awt.Color.black );
	ht.put("31", java.awt.Color.blue );
	ht.put("32", java.awt.Color.cyan );
	ht.put("33", java.awt.Color.gray );
	ht.put("34", java.awt.Color.green );
	ht.put("35", java.awt.Color.pink );
	ht.put("36", java.awt.Color.magenta );
	ht.put("37", java.awt.Color.orange );
	ht.put("38", java.awt.Color.red);
	ht.put("39", new java.awt.Color(64,128,0));

	//fonts

	ht.put("1", new YFont( Font.BOLD, false) );
	ht.put("2", new YFont( Font.ITALIC, false) );
	ht.put("4", new YFont( Font.PLAIN, false) );
	ht.put("x1", new YFont( -2, true) );
	ht.put("x2", new YFont( -2, true) );
	// This replaces the earlier "x1" entry, so x1 clears bold (bit 1) and x2 clears italic (bit
	// 2).
	ht.put("x1", new YFont( -1, true) );

	// Each suffix includes the closing 'm', so escape plus suffix is a complete code.
	ht.put(new Integer(Font.BOLD), "1m");
	ht.put(new Integer(Font.ITALIC), "2m");
	ht.put(new Integer(-2), "x1m");
	ht.put(new Integer(-3), "x2m");
	ht.put("</fade>", "");
	ht.put("</alt>", "");
	}

/** Rewrite yahoo escape codes as html tags */
public Object[] yahoo_codes_to_html(String from, String text) {
	Vector result = new Vector(5);
	// Each style code derives a new font from this running one, so bold and italic add up across
	// codes.
	Font aFont=new Font("SansSerif", Font.PLAIN, 12);
	java.awt.Color aColor;
	Object o;
	String tag, square_tag;
	int i, k, z;
	int start = 0;
	char el;
	boolean in_escape_sequence = false;

	//walk through text, tallying html tag equivalents to convert text,
	//storing them in result array list
	int max = text.length();
	for (i = 0; i < max; i++) {
		el = text.charAt(i);
		if (el == '\033' && i+1 < max && text.charAt(i+1) == '[') {
			in_escape_sequence = true;

			// Flushes the text between the previous code or tag and this escape before the code is
			// handled.
			Main.getChatParser().parseMessage(null, text, start, i-start, 0,
							result, 32);

			//now process the event
			k = text.indexOf('m', i+1);
			if (k >= 0) {
				// The code lies between '[' and 'm', so ESC[1m gives "1"; lowercasing lets "X1"
				// match "x1".
				tag = (text.substring(i+2,k)).toLowerCase();
				o = ht.get(tag);
				if (o != null) {
					if (o instanceof YFont) {
						YFont f = (YFont) o;
						z = aFont.getStyle();
						// A turn-off entry clears the style bits named by its negated value. For
						// example, BOLD|ITALIC (3) with -2 gives 1, which is bold.
						if (f.reverse) z &= ~(-f.style); else z = z | f.style;
						aFont = aFont.deriveFont(z);
						result.addElement(new FontStringMod(i, k-i+1, aFont));
						}
					if (o instanceof java.awt.Color) {
						aColor = (java.awt.Color) o;
						result.addElement(new ColorStringMod(i, k - i + 1, aColor));
						}
				} else {
					result.addElement(new AnyStringMod(i, k - i, null));
					}
				// Resumes past the 'm', and start marks where the next plain stretch begins.
				i = k; start = i+1;
			} else {
				// Without a closing 'm' only the '[' is skipped, and the escape stays in the
				// pending plain text.
				i += 1;
			}
		} //end termcap if

		else {
			if (el == '<') {
				k = text.indexOf('>', i+1);
				if (k >= 0) {
					Main.getChatParser().parseMessage(null, text, start, i-start, 0,
						result, 32);
					//extract the tag
					tag = (text.substring(i, k+1)).toLowerCase();
					//we only care about font tags right now
					if (tag.startsWith("<font ")) {
						// Rescales the size before parsing, then widens the parser's new span to
						// cover the original tag from i through k.
						square_tag = fixFontSize(tag);
						Main.getChatParser().parseMessage(null, square_tag, 0, square_tag.length(), i,
							result, 16);
						StringMod s = (StringMod) result.lastElement();
						s.start = i; s.length = k-i+1;

						}
					// Every complete tag, font or not, is cut from the plain text.
					i = k; start = i+1;
					}
				}  //end html if
			} //end else
	} //end for loop

	// Flushes what follows the last code or tag, or the whole message if there was none.
	Main.getChatParser().parseMessage(null, text, start, max-start, 0,
					result, 32);

	return Util.vectorToArray(result,
			Object.class);
	}

/**
 * For size="14" the prefix ends at '=', 14 maps to 4, the quote after it is skipped, giving size=4
 * and the rest of the tag. Without "size", a later '=' or digits, the tag comes back unchanged.
 */
private String fixFontSize(String tag) {

	int i,k,eq;

	if ((i = tag.indexOf("size")) < 0) return tag;
	if ((k = tag.indexOf('=', i)) < 0) return tag;
	eq = k;
	i = Str.indexOf(tag, "0123456789", k+1); if (i < 0) return tag;
	k = Str.indexOfNot(tag, "0123456789", i);
	String num = tag.substring(i, k);
	int size = pexit.Util.intValue(num);
	int sqr = sizeIndex(size);
	if (k < tag.length() && tag.charAt(k) == '"') k++;
	return new StringBuffer().append(tag.substring(0, eq+1)).append(sqr).append(tag.substring(k)).toString();

	}

/**
 * Below 9 gives 1, 9-10 gives 2, 11-12 gives 3, 13-16 gives 4, 17-24 gives 5, 25-34 gives 6, and
 * 35 or more gives 7.
 */
int sizeIndex(int size) {
	if (size < 9 ) {
		return 1;
	} else {
		if (size < 11 ) {
			return 2;
		} else {
			if (size < 13 ) {
				return 3;
			} else {
				if (size < 17 ) {
					return 4;
				} else {
					if (size < 25 ) {
						return 5;
					} else {
						if (size < 35 ) {
							return 6;
						} else {
							return 7;
							}
							}
							}
						}
					}
	}
	}

//scan backward to discover which tag state is current

private static String lastMatch(Vector v, String tag1, String tag2) {
	// Returns the turn-off tag2 only when tag1 is the later of the two in v; otherwise it returns
	// "".
	String temp;

	for (int i = v.size()-1; i >= 0; i--) {
		temp = (String) v.elementAt(i);
		if ( temp.equals(tag1) ) {
			return tag2;
			}
		if ( temp.equals(tag2) ) {
			return "";
			}
	}

	return "";

}

/**
 * Appends output for one styled piece to v. A Font adds style codes and a font tag, and a Color
 * adds a color code. A String or file name is added as is. Other non-null data adds its slice of
 * textLine.
 */
public void format(
	Vector v, String textLine,
	int start, int len, Object data,
	boolean showColors) {

	int whence = 0;
	String tag1, tag2;
	String temp; //first result in vector
	Font font;
	String code;
	int index;

	if (!showColors) return;

		if (data instanceof BackColor) {
			//background colors are not written
			} else {
		if (data instanceof Font) {
			font = (Font) data;

			tag1 = escape + ht.get(new Integer(Font.BOLD));
			tag2 = escape + ht.get(new Integer(Font.ITALIC));
			code =
				(font.isBold()? tag1:"") +
				(font.isItalic()? tag2:"");
			// Off-codes are written only when neither style is set, and only for styles whose
			// on-code is latest in v.
			if (code.length() <= 0) {
				code =
					lastMatch(v, tag1, escape + reverseMarker + ht.get(new Integer(Font.BOLD))) +
					lastMatch(v, tag2, escape + reverseMarker + ht.get(new Integer(Font.ITALIC)));
			}
			v.addElement(code);

			v.addElement(
				new StringBuffer()
					.append("<font face=\"")
					.append(font.getName())
					.append("\" ")
					.append("size=")
					.append("\"" )
					.append(font.getSize())
					.append("\">").toString());
		} else {
		if (data instanceof java.awt.Color) {
			index = v.size();
			// A color arriving while v is empty is dropped.
			if (index == 0) return;
			temp = (String) v.elementAt(index-1);
			code = closestColorCode((java.awt.Color) data);
			// A color code goes before a trailing font tag, keeping codes ahead of the tag.
			whence = temp.indexOf("<font");
			if (whence < 0) {
				v.addElement(code);
			} else {
				v.insertElementAt(code, index-1);
				}

			} else {
		if ( data instanceof String || data instanceof MessageDataOutput) {
			if (data instanceof MessageDataOutput) {
				data = ((MessageDataOutput) data).getFileName();
			}
			v.addElement(data);
		} else {
			if (data != null && len > 0) v.addElement( textLine.substring(start, start+len));
				}

			}
		}
	}

}

/**
 * Keeps the code from 30 to 39 with the smallest squared RGB distance; the strict comparison
 * favors the lower code on ties. Color.red matches 38 exactly, giving ESC[38m.
 */
private String closestColorCode(java.awt.Color c) {
	int code;
	java.awt.Color c2;
	int delta, delta2;
	delta = Integer.MAX_VALUE;
	code = -1;

	for (int i = 30; i < 40; i++) {
		c2 = (java.awt.Color) ht.get(i+"");
		delta2 = colorDistance(c2, c);
		if (delta2 < delta) {
			delta = delta2;
			code = i;
			}
		}

		if (code <= 40) return escape+code+"m"; else return "";
	}

	private static int squareDiff(int a, int b) {
		a-= b;
		a= a*a;
		return a;
		}
	/**
	 * At most 3*255*255 = 195075, so int cannot overflow.
	 */
	private static int colorDistance(java.awt.Color c1, java.awt.Color c2) {
		return squareDiff(c1.getRed(), c2.getRed()) + squareDiff(c1.getBlue(), c2.getBlue()) + squareDiff(c1.getGreen(), c2.getGreen());
		}
}
