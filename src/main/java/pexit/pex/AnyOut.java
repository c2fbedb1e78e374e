/*
 * Pairs a Header with an outgoing payload object; flags starts at -1 and is not serialized.
 */
package pexit.pex;

public class AnyOut {
  public Header header;
  public Object out;
  public transient int flags=-1;
  public AnyOut() {}
  public AnyOut(Header h, Object o) {
    header=h;
    out=o;
  }
  public String toString() {
    return super.toString() + " >> " + out + " -> " + header.id.n;
  }
}
