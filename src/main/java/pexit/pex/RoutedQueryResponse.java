/*
 * Wraps a QueryResponse with a routing GUID; without a given GUID, one is built from a fresh query
 * number and added as a route in Main.db.
 */
package pexit.pex;

import pexit.DefaultProtocol;
import pexit.GUID;
import pexit.Main;

public class RoutedQueryResponse {
  public final static int LENGTH = 16;
  public GUID id;
  public QueryResponse qr;

  public RoutedQueryResponse() {
  }

  public RoutedQueryResponse(int dbno, int nrecs) {
    this(null, dbno, nrecs);
  }

  public RoutedQueryResponse(GUID id1, int dbno, int nrecs) {
    id = id1;
    // A supplied id is kept as is and adds no route.
    if (id == null) {
      id = new GUID(DefaultProtocol.newQueryNumber());
      Main.db.addRoute(new RouteLink(id, null));
    }
    qr = new QueryResponse(dbno, nrecs);
  }

  /**
   * Needs qr to be set, which the no-argument constructor does not do.
   */
  public final int length() {
    return LENGTH + qr.length();
  }

  public String toString() {
    return super.toString() + " / " + (qr == null ? 0 : qr.nrecs);
  }

}
