package pexit;

/**
 * Superclass describing a modification to a string, replacing, inserting or
 * deleting a substring.
 */
public abstract class StringMod {

  /** Fixed length of a modification. */
  public final static int LENGTH = 8;

  public StringMod() {
  }

  public StringMod(int start) {
    this.start = start;
  }

  public StringMod(int start, int length) {
    this.start = start;
    this.length = length;
  }

  /**
   * Copies position and length only; subclasses copy their own value.
   */
  public StringMod(StringMod p) {
    this.start = p.start;
    this.length = p.length;
  }

  /** @return the fixed length. */
  public int length() {return LENGTH;}

  /**
   * Get the modification value.
   * @return the value.
   */
  public abstract Object getValue();

  /**
   * Set the modification to the string.
   * @param p the modification.
   */
  public abstract void setValue(Object p);

  /** Starting position of the substring. */
  public int start;

  /** Length of the substring. */
  public int length;

}
