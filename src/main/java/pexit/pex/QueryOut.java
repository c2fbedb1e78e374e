/*
 * Outgoing query. Database 6 uses header type 82 and any other uses 80, and the body length is 6
 * plus both arrays. fl becomes this message's flags, while flags goes into the Query.
 */
package pexit.pex;

public class QueryOut extends AnyOut {

  public QueryOut(int d, int hops, byte q[], byte pq[], int mlimit, int fl, byte f, int flags) {
    super(new Header(d == 6 ? (byte)82 : (byte)80, f, Query.LENGTH 
		     + (q == null ? 0 : q.length) + (pq == null ? 0 : pq.length), hops),
          new Query(d, q, pq, mlimit, flags));
    this.flags = fl;
  }
}
