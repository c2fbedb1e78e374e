/*
 * Peer variant that loads only for a user with at least special trust and relays string messages
 * of types 35 and 37 to every other connected node. A type 512 header whose state is 35 or 37 sets
 * the connection up to read a string of the header's length. All other types and states go to
 * Peer's handling through extendedMessage2.
 */
package pexit.pex;

import java.util.Vector;

import pexit.Connection;
import pexit.DB;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.ScanStruct;
import pexit.StreamConnection;

public class Coordinator extends Peer {
  public void loaded() {}
  public boolean extendedMessage(int type, StreamConnection c, Object o) {
    switch (type) {
      case 35: {
          broadcastString(c, (String) o);
          return true;
      }
      case 37: {
          broadcastString(c, (String) o, (byte)37);
          return true;
      }
      case 512: {
          // Keeps the header's state as a value from 0 to 255, and the header itself on the
          // connection.
          c.state = ((Header)o).state & 0xff;
          c.other = o;
          if (c.state == 35 || c.state == 37) {
            // Clears the top four flag bits and sets bit 28, then expects a string of
            // header.length with the error count reset.
            c.flags &= 0xfffffff;
            c.flags |= 0x10000000;
            c.wantClass = ScanStruct.clString;
            c.wantBytes = ((Header) o).length;
            c.errors = 0;
            return true;
          }
          else
            return extendedMessage2(type, c, o);
      }
    }
    return extendedMessage2(type, c, o);
  }

  public boolean load() {
    if (Main.getMyTrust()<DB.TRUSTSPECIAL)
      return false;
    // WAITFAILURE is zeroed for the whole protocol before Peer's load runs.
    DefaultProtocol.WAITFAILURE = 0;
    return super.load();
  }
  public Connection newConnection() {return new StreamConnection();}

  public boolean extendedMessage2(int type, StreamConnection c, Object o) {
    return super.extendedMessage(type, c, o);
  }
  void broadcastString(Connection c, String s) {
    broadcastString(c, s, (byte)35);
  }
  private void broadcastString(Connection c, String s, byte type) {
    // Rows from getAll(2) are Object arrays whose element 18 holds the live Connection, if there
    // is one.
    Vector conns = Main.db.getAll(2);
    Header h = new Header(type, s.length());
    // One header and payload object is shared by every send.
    AnyOut a = new AnyOut(h, s);
    Object n[];
    int size = conns.size();
    for (int offset=0; offset<size; offset++) {
      System.out.println("send " + s);
      n = (Object[]) conns.elementAt(offset);
      // Skips rows without a connection and the connection the string came from.
      if (n[18] instanceof Connection && n[18] != c) {
        send((Connection)n[18], a);
      }
    }
  }

  protected void closing(Connection c, boolean remove, boolean forward, boolean recon) {
    try {
      // Sets flag 17 to 6 on the user's record and logs element 3; any exception, such as a
      // connection that is not a UserConnection, is ignored so Peer's closing still runs.
      DB.setFlag(((UserConnection) c).user.user, 17, 6);
      Main.log(4, "closing: " + ((UserConnection) c).user.user[3]);
    } catch (Exception e) {}
    super.closing(c, remove, forward, recon);
  }
  public void ownerAdmin() {
    Main.db.saveAll();
  }

  /**
   * Automatic pinging and peer adding are turned off.
   */
  protected void pingAll() {}
  protected void addPeersAuto() {}
}
