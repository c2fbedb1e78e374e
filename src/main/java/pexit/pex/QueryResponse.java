/*
 * Response struct giving a database number and a record count, followed by this node's own name
 * (Main.myself field 3) with a newline. Its length is 3 plus that name's length.
 */
package pexit.pex;

import pexit.Main;

public class QueryResponse {

  public final static int LENGTH = 3;

  public byte dbno;

  public short nrecs;

  public String name;

  public QueryResponse() {}

  public QueryResponse(int dbno, int nrecs) {
    this.dbno = (byte)dbno;
    this.nrecs = (short)nrecs;
    name = (String)Main.myself[3] + '\n';
  }

  public final int length() {
    return LENGTH + name.length();
  }

  public String toString() {
    return super.toString() + " / " + nrecs;
  }
}
