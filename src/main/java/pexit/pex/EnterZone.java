/*
 * Zone entry with a new GUID(0) id; length() is 16 plus the zone name length, so "lobby" gives 21.
 */
package pexit.pex;

import pexit.GUID;

public class EnterZone {
  public static final int LENGTH = 16;
  public GUID id;
  public String zone;
  public EnterZone() {}
  public EnterZone(String s) {
    id = new GUID(0);
    zone = s;
  }
  public int length() {return LENGTH + zone.length();}
  public String toString() {
    return super.toString() + " " + id + " " + zone;
  }
}
