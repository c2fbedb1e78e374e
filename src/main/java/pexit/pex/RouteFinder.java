/*
 * Route link that also equals another RouteLink with the same ip on the same connection, whatever
 * its port, other or n.
 */
package pexit.pex;

import pexit.GUID;
import pexit.StreamConnection;

public class RouteFinder extends RouteLink {

  public RouteFinder(GUID addr, StreamConnection c) {
    super(addr, c);
  }

  public boolean equals(Object oo) {
    return super.equals(oo) || ((oo instanceof RouteLink) && ip == ((RouteLink)oo).ip && ((RouteLink)oo).connection == connection);
  }

}
