package pexit.yh;

/**
 * Style change for an escape code. When reverse is set, style is the negated style bits that are
 * cleared from the current style.
 */
class YFont {
public int style;
public boolean reverse;

public YFont(int style, boolean turnoff) {
	this.style = style;
	reverse = turnoff;
}

}
