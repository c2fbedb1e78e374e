package pexit.pex;

public class Query {

  public final static int LENGTH = 6;

  public byte dbno;

  public byte flags;

  // ScanStruct reads the fields in this order and sizes the arrays by init() at the first of
  // them, so the lengths come before the arrays.
  public short length;

  public short maxResponses;

  public byte[] query;

  public byte[] peerQuery;

  public Query() {}

  public Query(int d, byte q[], byte pq[], int mlimit, int fl) {
    dbno = (byte)d;
    flags = (byte)fl;
    length = q == null ? (short)0 : (short)q.length;
    query = q;
    peerQuery = pq;
    // Limits of 65535 and above end up as 0xFFFF, which as a short is -1.
    maxResponses = (mlimit > 0xFFFF ? (short)-1 : (short)mlimit);
  }

  /**
   * Splits the message after the 6 fixed bytes: this.length bytes of query, the rest peer query. A
   * 26-byte message with length 10 gives 10 and 10.
   */
  public void init(int length) {
    if (this.length < 0 || this.length > length - LENGTH) {
      throw new IllegalArgumentException("query length " + this.length
                                         + " exceeds message length " + length);
    }
    query = new byte[this.length];
    peerQuery = new byte[length - LENGTH - this.length];
  }

  /**
   * Shares the arrays with this object rather than copying them.
   */
  public Object clone() {
    return new Query(dbno, query, peerQuery, maxResponses, flags);
  }

  public String toString() {
    return super.toString() + " / " + length + " " + (query == null ? 0 : query.length) + " " + (peerQuery == null ? 0 : peerQuery.length);
  }
}
