/*
 * A string modification that carries a color in two forms: a transient Color for local use and an
 * int rgb field for transmission. sending copies the Color into rgb. getValue falls back to a
 * Color rebuilt from rgb when no Color object is held. length counts LENGTH extra units on top of
 * StringMod's.
 */
package pexit;

import java.awt.Color;

/**
 * A string modification that sets a color.
 */
public class ColorStringMod extends StringMod implements Length {

	/**
	 * Length
	 */
	public static final int LENGTH = 4;

	/**
	 * transmittable
	 */
	public int rgb;

	protected transient Color color;

	public ColorStringMod() { ; }

	public ColorStringMod(int start) { super(start); }

	public ColorStringMod(int start, Color color) {

		this(start);
		this.color = color;
	}

	public ColorStringMod(int start, int end, Color color) {

		super(start, end);
		this.color = color;
	}

	public ColorStringMod(StringMod value) { super(value); }

	public ColorStringMod(StringMod value, Color color) {

		super(value);
		this.color = color;
	}

	// Length

	public int length() { return super.length() + LENGTH; }

	public void sending() {

  	if (color != null) rgb = color.getRGB();
	}

	public Object getValue() {

		// new Color(int) treats rgb as opaque, ignoring any alpha bits in it.
		if (color == null) return new Color(rgb);

		return color;
	}

	public void setValue(Object value) {

		// Values that are not Colors are ignored and leave the current color as it was.
		if (value instanceof Color) color = (Color) value;
	}
}
