/*
 * Name with a short length field; length() adds 2, so "bob" gives 5.
 */
package pexit.pex;

public class ExtraNames {
  public short length;
  public String name;
  public ExtraNames() {}
  public ExtraNames(String n) {
    length = (short) n.length();
    name = n;
  }
  public int length() {return 2 + length;}
  public int init(int pos) {return length;}
}
