/*
 * Copies a file over a direct peer link, sending an acknowledgment of received bytes or, in chat
 * mode, asking the peer for a file by command. makeConnection records the mode and subprotocol and
 * opens a connection through Main.protocol. newConnection then branches on that mode: it either
 * attaches the link to this copier for data, or sends cd and get commands and closes. The shared
 * peer record's slot 18 holds whichever connection or copier currently stands for the peer, and
 * setRunning, copyEnd, remove and the set/unset methods swap it. After an unsuccessful copy with
 * hotZone set, queryHotZone turns the downloaded listing into query responses.
 */
package pexit.irc;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamTokenizer;

import pexit.Connection;
import pexit.DefaultCopier;
import pexit.DefaultDB;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.SearchOptions;
import pexit.StreamConnection;
import pexit.Subprotocol;
import pexit.util.Str;

public class DCCCopier extends DefaultCopier {

  /**
   * Modes: DCC_SEND passes data to the parent copier, DCC_CHAT sends cd/get commands, and DCC_DONE
   * marks that those commands have gone out.
   */
  public static final int DCC_SEND = 0;
  public static final int DCC_CHAT = 1;
  public static final int DCC_DONE = 2;

  /**
   * Shared peer record: index 3 holds the peer's name, index 4 is passed to toUser, and index 18
   * holds the peer's current link.
   */
  Object[] peer;
  /**
   * Holds the value of peer[18] saved by setAsPeerConnection, so unsetAsPeerConnection can restore
   * it.
   */
  Object previousPeer;
  boolean hotZone = false;
  public int state = DCC_SEND;

  protected String host;
  Subprotocol subprotocol;

  public DCCCopier(int type, String source, String target, int start, long at, long length, InputStream is, OutputStream os, int max, Object[] peer, Object[] parent) {
    super(type, source, target, start, at, length, parent, is, os, max);
    this.peer = peer;
  }

  /**
   * Data reaches the parent copier only in DCC_SEND mode; other modes drop it but still return
   * true.
   */
  public boolean write(byte[] data, int len, int off) throws IOException {
    if( state == DCC_SEND ) {
      boolean res = super.write(data, len, off);
      // Acknowledges after every write, so the peer sees the running byte count.
      sendPosition();
      return res;
    }
    return true;
  }

  private void sendPosition() {
    // Send the current position to the peer as four big-endian bytes.
    byte[] position = new byte[4];
    // Only the low 32 bits of at are sent; at = 70000 (0x00011170) gives bytes 0x00, 0x01, 0x11,
    // 0x70.
    position[0] = (byte)((at >> 24) & 0xFF);
    position[1] = (byte)((at >> 16) & 0xFF);
    position[2] = (byte)((at >> 8) & 0xFF);
    position[3] = (byte)((at >> 0) & 0xFF);

    // Errors here are swallowed, so a failed acknowledgment does not stop the copy.
    try {
      connection.os.write(position);
      connection.os.flush();
    } catch (Exception e) {}
  }

  public void newConnection(StreamConnection connection) {
    try {
      if( state == DCC_SEND ) {
        connection.copier = this;
        setConnection(connection);
        ((Connection)connection).mode = 0;

        peer[18] = connection;
        setStatus("Running");
      } else {
        // Walk the peer's path with "cd" commands, then request the file with "get".
        String rawfile = getFile();
        // Each backslash-separated part but the last becomes a cd command and the last becomes
        // get, so music\a.mp3 gives "cd music" then "get a.mp3".
        String[] path = Str.getTokens(rawfile, "\\");

        for( int i=0; i<path.length-1; i++ ) {
          String cd = "cd " + path[i] + "\n";
          connection.os.write(cd.getBytes());
        }

        String get = "get " + path[path.length-1] + "\n";
        ((Connection)connection).send(get,false);
        connection.os.write(get.getBytes());
        connection.os.flush();
        // Closes right after the commands, and DCC_DONE makes any later write discard its data.
        connection.close();
        state = DCC_DONE;
      }
    } catch (Exception e) {}
  }

  public void makeConnection(String rawfile, Subprotocol p, int state) {
    // make a new direct connection to the peer of this copier

    this.state = state;
    this.subprotocol = p;

    Connection connection = Main.protocol.addConnection(rawfile, p, -1, this, 0);
    connection.mode = 1;
    setStarted(true);
  }

  /**
   * On start, the protocol connection is dropped and this copier replaces it as peer[18]; the name
   * in slot 3 is normalized.
   */
  public synchronized boolean setRunning(boolean running) {
    if( running ) {
      Main.protocol.removeConnection(connection);
      connection = null;

      // This copier now takes the place of the peer's connection
      peer[18] = this;
      peer[3] = DefaultDB.toName((String)peer[3]);
    }
    return super.setRunning(running);
  }

  public void copyEnd(boolean success) {
    // Sends a final acknowledgment before the parent ends the copy.
    sendPosition();
    super.copyEnd(success);

    // The listing is parsed only when hotZone is set and the copy did not report success.
    if( hotZone == true && success == false ) {
      queryHotZone();
    }

    unsetAsPeerConnection();
    peer[3] = DefaultDB.toName((String)peer[3]);
  }

  public boolean isTimeout(long si) {
    // The one-hour limit replaces the caller's value only while the status is "Connecting".
    if( getStatus().equals("Connecting") == true ) {
      // While connecting, allow the peer up to an hour.
      si = (long)3600 * 1000;
    }
    return super.isTimeout(si);
  }

  public void remove() {
    super.remove();
    // The connection is null once setRunning(true) has cleared it.
    if( connection != null ) {
      connection.close();
      Main.protocol.removeConnection(connection);
    }
    unsetAsPeerConnection();
  }

  public void setHotZone(boolean hotZone) {
    this.hotZone = hotZone;
  }

  protected void queryHotZone() {
    // Read the library listing this copier downloaded and report each
    // of the peer's entries in it as a query response.
    try {
      Connection connection = (Connection)peer[18];

      // The response limit comes from the UI search options, or from the protocol default when
      // there are none.
      SearchOptions search = Main.ui.getSearchOptions();
      Object[] ircZone = Main.ui.getZone(6);
      int maxResponses;

      if( search != null ) {
        maxResponses = search.getMax();
      } else {
        maxResponses = DefaultProtocol.MAXRESPONSESIN;
      }
      DefaultProtocol.initQuery(14,14,14,128,null,maxResponses);
      connection.flags = connection.flags | 0xe;

      // rec[8] is the local path of the downloaded listing.
      String rawfile = (String)rec[8];
      // Lines for this peer begin with "!" and the peer's name, such as "!bob".
      String user = "!" + DefaultDB.toName((String)peer[3]);
      String extension = DefaultDB.getSuffix(rawfile);

      if( extension.equals(".txt") == false ) {
        Main.status(3,"Couldn't read " + peer[3] + "'s library. Unsupported file format: " + rawfile);
        return;
      }

      BufferedInputStream bis = new BufferedInputStream(new FileInputStream(rawfile));
      StreamTokenizer st = new StreamTokenizer(bis);
      // Every byte is a word character except control codes 0 to 31, which split tokens, so a line
      // with spaces stays one token.
      st.resetSyntax();
      st.wordChars(0,255);
      st.whitespaceChars(0,31);
      st.eolIsSignificant(true);

      // Stops at end of file or once the response limit reaches zero.
      while( st.nextToken() != StreamTokenizer.TT_EOF && maxResponses != 0 ) {
        String data = st.sval;
        if( data != null && data.startsWith(user) == true ) {
          // There is a match
          maxResponses--;
          // Traced example: the line "!bob song.mp3 4MB" leaves "song.mp3 4MB". The first dot not
          // followed by a space is at 4, and the next space is at 8, which gives "song.mp3".
          rawfile = data.substring(user.length()+1);
          int pos = 0;
          do {
            pos = rawfile.indexOf(".",pos+1);
          } while( pos != -1 && rawfile.charAt(pos+1) == ' ' );
          int endPos = rawfile.indexOf(" ",pos);
          if( endPos == -1 ) endPos = rawfile.length();
          rawfile = rawfile.substring(0,endPos);

          Object[] rec = Main.db.newRecord(ircZone);
          rec[8] = rawfile;
          rec[7] = DefaultDB.toUser("irc",(String)peer[3],(String)peer[4]);
          // Text before the first dot ("song") fills both rec[3] and rec[4].
          rec[3] = rawfile.substring(0,rawfile.indexOf("."));
          rec[4] = rec[3];
          Main.protocol.gotQueryResponse(connection, -1, rec, null);
        }
      }
      // stopQuery is called only when the limit was not reached.
      if( maxResponses != 0 ) {
        DefaultProtocol.stopQuery(14,null,-1);
      }
      bis.close();
    } catch (Exception e) {}
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getHost() {
    return host;
  }

  // The peer record of this copier; slot 18 holds
  // either a copier or a connection
  public Object[] getPeer() {
    return peer;
  }

  /**
   * Calling this twice without unsetAsPeerConnection overwrites the saved value with this copier.
   */
  public void setAsPeerConnection() {
    previousPeer = peer[18];
    peer[18] = this;
  }

  public void unsetAsPeerConnection() {
    peer[18] = previousPeer;
  }
}
