/*
 * GUID that also carries a StreamConnection. Compared with a Connection, it matches only that same
 * object; otherwise GUID equality applies. getGUID returns a plain GUID without the connection.
 */
package pexit.pex;

import pexit.Connection;
import pexit.GUID;
import pexit.StreamConnection;

public class RouteLink extends GUID {

  public StreamConnection connection;

  public RouteLink(GUID addr, StreamConnection c) {
    super(addr.ip, addr.port, addr.other, addr.n);
    connection = c;
  }

  public RouteLink(String addr, StreamConnection c) {
    super(addr);
    connection = c;
  }

  public boolean equals(Object oo) {
    if (oo instanceof Connection) {
      return connection == oo;
    }
    return super.equals(oo);
  }

  public GUID getGUID() {
    return new GUID(ip, port, other, n);
  }
  
}
