package pexit;

/**
 * Same logic as the super-class but adds a value which isn't necessarily a
 * Color.
 * @see ColorStringMod
 */
public class AnyStringMod extends StringMod {

    /** The value of this StringMod. */
    protected Object value;

    /**
     * Creates a StringMod.
     * @see StringMod#StringMod(int)
     */
    public AnyStringMod (final int off) {
        // No value is set, so getValue returns null until setValue is called.
        super (off);
    }

    /**
     * Creates a StringMod.
     * @see StringMod#StringMod(int)
     */
    public AnyStringMod (final int start, final Object value) {
        super (start);
        this.value = value;
    }

    /**
     * Creates a StringMod.
     * @see StringMod#StringMod(int, int)
     */
    public AnyStringMod (final int start, final int end, final Object value) {
        super (start, end);
        this.value = value;
    }

    /**
     * Creates a StringMod.
     * @see StringMod#StringMod(StringMod)
     */
    public AnyStringMod (final StringMod m) {
        // The value isn't copied from m, even if m is an AnyStringMod.
        super (m);
    }

    /**
     * Creates a StringMod.
     * @see StringMod#StringMod(StringMod)
     */
    public AnyStringMod (final StringMod m, final Object value) {
        super (m);
        this.value = value;
    }

    /**
     * Returns the value of this.
     */
    public Object getValue () {
        return value;
    }

    /**
     * Sets the value of this.
     */
    public void setValue (final Object value) {
        this.value = value;
    }
}
