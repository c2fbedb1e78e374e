/*
 * Struct naming a file range, with name, start and size, plus a GUID made from a new query number.
 * length() is the fixed 32 plus the name's character count.
 */
package pexit.pex;

import pexit.DefaultProtocol;
import pexit.GUID;

public class Push {

  public final static int LENGTH = 32;

  public GUID id;

  public long start;

  public long size;

  public String name;

  public Push() {
  }

  public Push(String name, long start, long size) {
    id = new GUID(DefaultProtocol.newQueryNumber());
    this.name = name;
    this.start = start;
    this.size = size;
  }

  public int length() {
    return LENGTH + name.length();
  }

  public String toString() {
    return super.toString() + ": " + name + " -> " + id;
  }
}
