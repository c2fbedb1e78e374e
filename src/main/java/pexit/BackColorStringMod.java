package pexit;

/**
 * Extends super-class by making it a BackColor.
 * @see ColorStringMod
 */
public class BackColorStringMod extends ColorStringMod {
    /**
     * Creates a StringMod.
     * @see ColorStringMod#ColorStringMod()
     */
    public BackColorStringMod () {
    }

    /**
     * Creates a StringMod.
     * @see ColorStringMod#ColorStringMod(int)
     */
    public BackColorStringMod (final int pos) {
        super (pos);
    }

    /**
     * Creates a StringMod.
     * @see ColorStringMod#ColorStringMod(int)
     */
    public BackColorStringMod (final int start, final BackColor color) {
        this (start);
        // color is assigned after this(start), so it replaces whatever that constructor set.
        this.color = color;
    }

    /**
     * Creates a StringMod.
     * @see ColorStringMod
     */
    public BackColorStringMod (final int start, final int end, final BackColor color) {
        super (start, end, color);
    }

    /**
     * Creates a StringMod.
     * @see ColorStringMod#ColorStringMod(StringMod)
     */
    public BackColorStringMod (final StringMod m) {
        super (m);
    }

    /**
     * Creates a StringMod.
     * @see ColorStringMod
     */
    public BackColorStringMod (final StringMod m, final BackColor color) {
        super (m, color);
    }

    public Object getValue () {
        // When no color object is stored, a BackColor is built from rgb so the result is always a
        // BackColor.
        return color == null ? new BackColor (rgb) : color;
    }

    public void setValue (final Object o) {
        // Values that aren't a BackColor are ignored silently, and so is null.
        if (o instanceof BackColor) {
            color = (BackColor)o;
        }
    }
}
