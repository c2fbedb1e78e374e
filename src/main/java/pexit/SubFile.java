package pexit;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;

/**
 * File protocol subclasses of a protocol can provide the following interface.
 */
public interface SubFile extends Subprotocol, QueryStopper {

  // Push types.
  int NOPUSH = 0;
  /**
   * PUSH and PUSHTHROUGH are values getPushType may return; 0 means no push.
   */
  int PUSH = 1;
  int PUSHTHROUGH = 2;

  //----------------------------------- Files

  /**
   * Query for a set of records (e.g. files from a shared folder).
   */
  boolean query(Object[] zone, int zoneType, Object[] peer, int peerType,
    BitSet edits, Object[][] records, QueryField[] fields, byte[] content,
    byte[] path, byte[] fileName, int start, int count, int tag, boolean sort,
    boolean reverse, int query);

  /**
   * Download from a peer.
   */
  boolean download(Object[] zone, Object[] peer, Copier copier);

  /**
   * Get a copier.
   */
  Copier getCopier(int mode, String protocol, String zone, int marker,
    long offset, long want, InputStream is, OutputStream os);

  /**
   * Copy has ended.
   * @param copier object associated with the transfer.
   * @param failure whether failure occurred.
   */
  void copyEnd(Copier copier, boolean failure);

  /**
   * Add or remove from hotlist
   * @param zone the zone.
   * @param add remove or add.
   */
  boolean setHotlist(Object[] zone, boolean add);

  /**
   * @return the push type, NOPUSH, PUSH or PUSHTHROUGH.
   */
  public int getPushType();

  /**
   * Push content across.
   */
  public boolean push(Object[] zone, Object[] user, Copier copier);
}
