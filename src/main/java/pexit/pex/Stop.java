/*
 * Struct holding one long index, with fixed size LENGTH 8.
 */
package pexit.pex;

public class Stop {

  public final static int LENGTH = 8;

  public long index;

  public Stop() {}

  public Stop(long i) {
    index = i;
  }

  public String toString() {
    return super.toString() + " -> " + index;
  }

}
