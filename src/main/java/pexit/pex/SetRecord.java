/*
 * Struct with a database number and a record's bytes; getLength is 1 plus the byte count.
 */
package pexit.pex;

public class SetRecord {

  public final static int LENGTH = 1;

  public byte dbno;

  public byte[] bs;

  public SetRecord() {}

  public SetRecord(int dbno, byte bs[]) {
    this.dbno = (byte)dbno;
    this.bs = bs;
  }

  public int getLength() {
    return LENGTH + bs.length;
  }
}
