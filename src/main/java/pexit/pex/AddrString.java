/*
 * Address that also carries a text string; length() reports the stored string length plus 10, so
 * "hello" gives 15, and toString appends the string after a tab.
 */
package pexit.pex;

import pexit.Address;
import pexit.Main;

public class AddrString extends Address {
  public short length;
  public String string;
  public AddrString() {};
  /**
   * Uses element 4 of Main.myself as the address text.
   */
  public AddrString(String s) {this((String) Main.myself[4],s);}
  public AddrString(String m, String s) {
    super(m);
    // The cast to short keeps only the low 16 bits of the string length.
    length = (short) s.length();
    string = s;
  }
  public AddrString(Address m, String s) {
    ip=m.ip;
    port=m.port;
    length = (short) s.length();
    string = s;
  }
  public String toString() {
    return super.toString() + "\t" + string;
  }
  public int length() {return 10 + length;}
  public int init(int pos) {return length;}
}
