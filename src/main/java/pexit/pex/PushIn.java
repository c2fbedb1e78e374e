/*
 * Struct holding a single long length, whose fixed size LENGTH is 8.
 */
package pexit.pex;

public class PushIn {

  public final static int LENGTH = 8;

  public long length;

  public PushIn() {
  }

  public PushIn(long l) {
    length = l;
  }

  public String toString() {
    return super.toString() + " / " + length;
  }
}
