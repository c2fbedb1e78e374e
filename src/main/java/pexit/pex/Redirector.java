/*
 * Peer that answers each of five message types by sending the next name from servers.txt in
 * round-robin order and then closing the connection. load refuses to start below special trust,
 * otherwise loads the list and defers to Peer. ownerAdmin saves the database and reloads the list.
 * For message 512, a header whose state is from 33 to 58 sets the connection up to read its body
 * as a string; everything else goes to the inherited handling through extendedMessage2.
 */
package pexit.pex;

import pexit.Connection;
import pexit.DB;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.ScanStruct;
import pexit.StreamConnection;
import pexit.util.FileUtil;
import pexit.util.Str;

/**
 * Answers clients with the address of another server from servers.txt.
 */
public class Redirector extends Peer {
  public static String servers[];

  public void loaded() {
  }

  public boolean extendedMessage(int ID, StreamConnection c, Object mes) {
    switch (ID) {
      case 33:
      case 35:
      case 37:
      case 39:
      case 53:
        sendServer(c);
        return true;
      case 512:
        // The header's state byte decides the handling, and states outside 33..58 go to the
        // inherited handler.
        c.state = ((Header)mes).state&0xFF;
        c.other = mes;
        if (c.state < 33 || c.state > 58) {
          return extendedMessage2(ID, c, mes);
        }
	// Clears the top four flag bits, and state 53 then sets bit 29.
	c.flags &= 0xfffffff;
        c.wantClass = ScanStruct.clString;
        if (c.state == 53) {
	  c.flags |= 0x20000000;
	}
        c.wantBytes = ((Header)mes).length;
        c.errors = 0;
        return true;
    }
    return extendedMessage2(ID, c, mes);
  }

  public static int serverN;

  public boolean load() {
    if (Main.getMyTrust() < DB.TRUSTSPECIAL) {
      return false;
    }
    DefaultProtocol.setWaitFailure(20);
    loadServers();
    return super.load();
  }

  protected void loadServers() {
    String sservers = FileUtil.read(Main.getHome() + "servers.txt");
    // With no list there is nothing to answer with, so the process exits.
    if (sservers == null) {
      System.exit(1);
    }
    servers = Str.getTokens(sservers, "\n");
  }

  // round-robin over the loaded servers
  protected String getServer() {
    // The index wraps to 0 once it reaches the end, so with 3 servers the calls return 0, 1, 2, 0.
    // A shorter reloaded list also wraps here. serverN is static and shared.
    if (serverN >= servers.length) {
      serverN = 0;
    }
    return servers[serverN++];
  }

  public Connection newConnection() {
    return new StreamConnection();
  }

  public boolean extendedMessage2(int ID, StreamConnection c, Object mes) {
    return super.extendedMessage(ID, c, mes);
  }
  
  // tell the client which server to use, then drop the connection
  void sendServer(Connection c) {
    String s = getServer();
    send(c, new AnyOut(new Header((byte)50, s.length()),
		       s));
    DefaultProtocol.close(c);
  }

  protected void closing(Connection conn, boolean r, boolean w, boolean u) {
    try {
      // Any exception, such as a connection that isn't a UserConnection, is ignored, so the
      // superclass closing always runs.
      DB.setFlag(((UserConnection)conn).user.user, 17, 6);
      Main.log(4, "closing: " + ((UserConnection)conn).user.user[3]);
    } catch(Exception ex) {
    }
    super.closing(conn, r, w, u);
  }

  public void ownerAdmin() {
    Main.db.saveAll();
    loadServers();
  }

  protected void pingAll() {
  }

  protected void addPeersAuto() {
  }
}
