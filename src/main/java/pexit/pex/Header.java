/*
 * Message header holding a GUID id, state, flags, remaining TTL, hop count and payload length.
 */
package pexit.pex;

import pexit.GUID;
import pexit.Main;

public class Header {
  public static final int LENGTH = 24;
  public GUID id;
  public byte state;
  public byte flags;
  public byte TTLRemaining;
  public byte hopsTaken;
  public int length;
  public Header(byte _state, int len) {this(_state, (byte)0, len, 0);}
  public Header(byte _state, byte fl, int len, int ID) {
    this(new GUID(ID), _state, fl, len);
  }
  public Header(GUID ID, byte _state, byte fl, int len) {
    id = ID;
    // Every new header starts at Peer.TTL with zero hops.
    TTLRemaining = Peer.TTL;
    state = _state;
    flags = fl;
    // When the user's flag 16 is at least 1, the byte's top bit is set on top of fl.
    if (Main.getMyFlag(16) >= 1)
      flags |= 0xffffff80;
    length = len;
  }
  public Header() {}
  public Object clone() {
    // The constructor resets TTL and reapplies the flag bit, so the copied TTL and hops are
    // restored afterwards; the GUID object is shared with the original.
    Header h = new Header(id, state, flags, length);
    h.TTLRemaining = TTLRemaining;
    h.hopsTaken = hopsTaken;
    return h;
  }
  public String toString() {
    return super.toString() + " | " + length + " " + state + " " + flags + " -> " + id;
  }
}
