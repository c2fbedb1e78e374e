/*
 * Pairs two addresses, addrto and addruse, with a fixed length of 16; toString prints them joined
 * by "use".
 */
package pexit.pex;

import pexit.Address;

public class RouteChange {

  public final static int LENGTH = 16;

  public Address addrto;

  public Address addruse;

  public RouteChange() {
  }

  public RouteChange(Address to, Address use) {
    addrto = to;
    addruse = use;
  }

  public final int length() {
    return LENGTH;
  }

  public String toString() {
    return super.toString() + " / " + addrto + " use " + addruse;
  }

}
