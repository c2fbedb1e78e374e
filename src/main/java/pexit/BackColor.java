package pexit;

import java.awt.Color;

/**
 * Used to identify a color when working with Swing attributes. This is so that
 * backcolor can be told apart from forecolor.
 * @see ColorStringMod
 */
public class BackColor extends Color {
    /**
     * Constructs a BackColor based on the given value.
     * @param rgb A packed representation of the color.
     */
    public BackColor (final int rgb) {
        super (rgb);
    }

    /**
     * Constructs a BackColor based on the given color.
     * @param c A color to be cloned.
     */
    public BackColor (final Color c) {
        // Only the RGB value, including alpha, is copied; the BackColor type is what tells it
        // apart from a foreground color.
        super (c.getRGB ());
    }
}
