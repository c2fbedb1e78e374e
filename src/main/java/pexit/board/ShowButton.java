package pexit.board;

import java.util.BitSet;
import java.util.Vector;

import pexit.Action;
import pexit.DB;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.OvalButton;
import pexit.QueryField;
import pexit.Util;
import pexit.Zone;

/**
 * This OvalButton shows the Board of a given zone.  If the Board is not
 * loaded, it queries the zone's site for the most recent version of it.
 */
public class ShowButton extends OvalButton {

  /**
   * Zone name; the key for Main.db.getZone and for the current manager's getBoard.
   */
  private String zone;

  public ShowButton(Action action, String zone) {
    super(action);
    this.zone = zone; 
  }

  public void showBoard() {
    // This local record shadows the field; its element 1 is the Zone object and element 4 the peer
    // name used by query.
    Object[] zone = Main.db.getZone(this.zone);
    Board board = DefaultManager.current.getBoard(this.zone);
    if (board != null) {
      // we've already got a reconstructed board
      if (board.isInitialized()) {
        board.setVisible(true);
      // the board is not yet initialized; rebuild it from the stored zone
      } else if (DB.getFlag(zone, 8) == 7) {
        DefaultBoard.reconstructBoard((Zone)zone[1], true, this);
      }
      // Runs for every loaded board, initialized or not, even when the flag check does not match.
      board.activate();
      return;
    }
    // all else fails, we query the site that had the page
    query(zone);
  }
  
  /**
   * queries the site of the given zone record for versions newer than the
   * latest one known locally
   */
  public void query(Object[] record) {
    QueryField[] fields = new QueryField[1];
    fields[0] = new QueryField(0, 28, (Zone)record[1]);
    Vector tempResponses = Main.db.query(11, fields, -1, 0);
    // Stays -1 when nothing is stored, so the request becomes ">-1" and asks for every version.
    long version = -1;
    // Keeps the largest version found in element 1 of the responses.
    for (int i = 0; i < tempResponses.size(); i++) {
      long temp = Util.longValue(
        ((Object[])tempResponses.elementAt(i))[1]    
      );
      if (temp > version) version = temp;
    }

    // ask only for versions newer than the latest one found
    Object[][] region = new Object[1][];
    region[0] = Main.db.newRecord(record);
    // Element 1 of the request record becomes a lower bound, e.g. ">42".
    region[0][1] = ">" + version;

    int handle = DefaultProtocol.initQuery(11, 11, -1, 
      64, 
      (Zone)record[1],
      DefaultProtocol.MAXRESPONSESIN
    );
    // Sent only to the peer named in element 4 of the zone record.
    DefaultProtocol.queryOne(
      Main.db.getPeer((String)record[4]), 11, 
      record, handle, new BitSet(0), 
      region, 0, 
      false, false, -1, true,
      64
      );

  }

  public String getZoneName() {
    return zone;
  }
}
