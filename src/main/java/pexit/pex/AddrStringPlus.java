/*
 * Extends the address string with a Plus built from Length values and an id that defaults to -1.
 */
package pexit.pex;

import pexit.Length;

public class AddrStringPlus extends AddrString {
  public Plus plus;
  public long id;
  public AddrStringPlus() {};
  public AddrStringPlus(String m, String s, Length[] plus) {this(m,s,plus,-1L);}
  public AddrStringPlus(String m, String s, Length[] plus, long l) {
    super(m,s);
    id=l;
    this.plus = new Plus(plus);
  }
  /**
   * Adds 8 and the Plus length to the base size.
   */
  public int length() {
    return super.length() + 8 + plus.length();
  }
}
