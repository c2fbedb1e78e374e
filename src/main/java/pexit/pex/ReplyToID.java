/*
 * Length-reporting struct holding one long id; its length is always 8, and sending() does nothing.
 */
package pexit.pex;

import pexit.Length;

public class ReplyToID implements Length {
  public long id;

  public ReplyToID() {}

  public ReplyToID(long id1) {
    id = id1;
  }

  public int length() {
    return 8;
  }

  public void sending() {
  }

}
