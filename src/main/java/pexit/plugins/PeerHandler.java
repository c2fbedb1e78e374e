/*
 * Opens a chat window for the peer behind a selected record and marks that peer in the database.
 * handle resolves the peer differently for user-oriented and peer-oriented source zones, raising
 * flag 15 to at least 2 between startUpdate and saveUpdate, then shows the chat in the objectID's
 * zone, or the public zone when its flag 9 is 0. The other Handler methods do nothing.
 */
package pexit.plugins;

import java.io.InputStream;
import java.io.OutputStream;

import pexit.Copier;
import pexit.DB;
import pexit.DefaultPlugin;
import pexit.Handler;
import pexit.HandlerCallback;
import pexit.Main;
import pexit.Zone;

/**
 * Handler that opens a chat window with a peer.
 */
public class PeerHandler extends DefaultPlugin implements Handler {
  protected final static String TITLE = "Peer Handler";
  Handler handler;

  public Copier getCopier(int mode, String username, String peername, int tcpPort, long startPos, long length, InputStream input, OutputStream output) {
    return null;
  }

  public Object handle(String objectID, Object[] fields, boolean serving, HandlerCallback cb) {
    Object[] ozone = Main.db.getZone((Zone) fields[0]);
    // File-oriented source zones and an unknown objectID produce no window.
    if (Main.db.isFileOriented(ozone)) return null;
    Object[] nzone = Main.db.getZone(objectID);
    if (nzone == null) return null;
    Object[] peerfields;
    int dbType = DB.getFlag(nzone, 9);

    if (Main.db.isUserOriented(ozone)) {
      // fields[7] names the peer; when the flagged lookup finds none, the one-argument getPeer is
      // used, and its record replaces fields for the chat window.
      peerfields = Main.db.getPeer((String) fields[7], false, false, false);
      if (peerfields == null) {
        peerfields = Main.db.getPeer((String) fields[7]);
      }
      fields = peerfields;
      Main.db.startUpdate(2, peerfields);
      if (DB.getFlag(peerfields, 15) < 2) DB.setFlag(peerfields, 15, 2);
      Main.db.saveUpdate(2, peerfields);
    } else if (Main.db.isPeerOriented(ozone)) {
      // Looks up the peer by flag 14 with fields 3 and 4; a match whose old flag 15 is 8 or more
      // stops with a status message.
      int type = DB.getFlag(fields, 14);
      String[] fields2 = { null, (String)fields[3], (String)fields[4] };
      peerfields = Main.db.getPeer(type, fields2[1], fields2[2], false, false, false);
      if (peerfields != null) { // Update existing peer
        Main.db.startUpdate(2, fields);
        int oldType = DB.getFlag(peerfields, 15);
        if (oldType < 2) DB.setFlag(peerfields, 15, 2);
        if (oldType >= 8) {
          Main.status(2, "Can not chat with server");
          return null;
        }
        Main.db.saveUpdate(2, fields);
      } else {
        // An unknown peer is added from this record before flag 15 is set.
        Main.db.tryAddPeer(fields, 2);
        Main.db.startUpdate(2, fields);
        DB.setFlag(fields, 15, 2);
        Main.db.saveUpdate(2, fields);
      }
    } else return null;

// Open a chat window for the peer.
    Object[] zone = dbType == 0 ? Main.db.getZone("/~/Public") : nzone;
    Main.ui.newChatWindow(zone, fields);
    Main.getMainFrame().setTabNo(1);

    return null;
  }

  public Object handle(String objectID, boolean serving, HandlerCallback cb) {
    return null;
  }

  public void handle(Copier sender, long length, boolean serving, HandlerCallback cb) {
  }

  public void stop(Object info) {}

  public String getSuffixes() {
    return "/~/Peer*,4";
  }

  public int getVersion() {

    return(33554432);
  }
}
