/*
 * Builds a routed response from database rows. Each row is encoded, passed through the data filter
 * if filterid is non-zero, and wrapped in a QueryRecord tagged with the GUID's n and the record
 * count.
 */
package pexit.pex;

import java.util.Vector;

import pexit.DB;
import pexit.DataFilter;
import pexit.DefaultProtocol;
import pexit.GUID;
import pexit.Main;

public class RoutedQueryResponseOut extends AnyOut {

  public QueryRecord records[];

  public RoutedQueryResponseOut(GUID my, byte filterid, int dbno, Vector data) {
    this(my, new GUID(DefaultProtocol.newQueryNumber()), filterid, dbno, data);
  }
  public RoutedQueryResponseOut(GUID my, GUID guid, byte filterid, int dbno, Vector data) {
    DataFilter filter =
      (filterid == 0 ? null : Main.getDataFilter());
    records = new QueryRecord[data.size()];
    for (int t = 0; t < records.length; t++) {
      byte b[] = DB.toBytes((Object[])data.elementAt(t), 
			    null, false);
      if (filter != null) {
        byte b2[] =	filter.filter(b, (byte)(filterid & 127),
                                      true);
        // If filtering any row fails, filtering is dropped for the whole response and the loop
        // restarts at row 0. All records are then unfiltered, and the header carries filter id 0.
        if (b2 == null) {
          filterid = 0;
          filter = null;
          t = -1;
          continue;
        }
        else {
          b = b2;
        }
      }
      records[t] =
	new QueryRecord(guid.n, records.length, b);
    }
    out = new RoutedQueryResponse(guid, dbno, records.length);
    // The header comes last because its length comes from out, which needs the final record count.
    header = new Header(my, (byte)83, filterid, length());
  }

  public final int length() {
    return ((RoutedQueryResponse)out).length();
  }

  public String toString() {
    return super.toString() + " / " + (records == null ? 0 : records.length);
  }
}
