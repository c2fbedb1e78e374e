/*
 * Holds per-connection protocol state on top of a stream connection. Senders increment sequence
 * before building each FLAP header.
 */
package pexit.aim;

import java.util.Vector;

import pexit.StreamConnection;

public class AimConnection extends StreamConnection {
   public short family;
   public byte[] cookie;
   public Vector rateclass = new Vector();
   public short[] families;
   public Session next;
   public short sequence = 0;
   public ChatRoom chatroom;
   public String screenname;
   public boolean timeout;
   public long start = System.currentTimeMillis();
   public short alive;
   public boolean extendMsg;
   public boolean inited;
   public int qno;
}
