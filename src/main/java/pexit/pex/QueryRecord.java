/*
 * Holds one encoded record. parent packs the database number above the low 8 bits of npacket, and
 * init allocates bs from the size already read.
 */
package pexit.pex;

public class QueryRecord {

  public final static int LENGTH = 8;

  public int parent;

  public int size;

  public byte[] bs;

  public QueryRecord() {}

  public QueryRecord(int dbno, int npacket, byte buf[]) {
    // For example, dbno 2 and npacket 300 give (2<<8)|44 = 556.
    parent = (dbno << 8) | (npacket & 255);
    size = buf.length;
    bs = buf;
  }

  public void init(int length) {
    if (size < 0) {
      throw new IllegalArgumentException("record size " + size);
    }
    bs = new byte[size];
  }
  
  public final int length() {
    return LENGTH + bs.length;
  }

  public String toString() {
    return super.toString() + " / " + size;
  }
}
