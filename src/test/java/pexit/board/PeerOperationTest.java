package pexit.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;

import javax.swing.JPanel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pexit.DefaultDB;
import pexit.Main;

/**
 * Operations of another member applied to this member's board, with the parts kept in table 11
 * as the program keeps them: a move arrives, is undone and redone; a removal takes the part off
 * the board and out of the table.
 */
public class PeerOperationTest {
  @Rule
  public TemporaryFolder home = new TemporaryFolder();

  private Object[] zone;
  private DefaultBoard board;
  private Oval oval;

  @Before
  public void setUp() {
    Main.home = home.getRoot().getPath() + File.separator;
    DefaultDB db = new DefaultDB();
    Main.setDB(db);
    db.loadAll();
    DefaultManager.current = new DefaultManager();
    zone = db.getZone("/Search/File/Audio");
    board = new DefaultBoard(0, 0, 400, 300);
    board.init(0, 0, 400, 300, true);
    board.setZone(zone);
    // A plain panel gives the parts' components a parent without opening a window.
    board.initPanel(new JPanel());
    DefaultManager.current.addBoard(zone[3], board);
    oval = new Oval();
    oval.setBoard(board);
    oval.init(10, 10, 50, 50, false);
    // nextID gives the oval an id the board has not used.
    oval.setID(board.nextID());
    // The oval's record goes into table 11, so the removal can be checked against the table.
    DefaultManager.addPartRecord(zone, oval);
  }

  @Test
  public void aMoveIsAppliedUndoneAndRedone() {
    IntegerOperation op = new IntegerOperation((String) zone[3], Operation.OPSET, oval.getID(), Part.X, 40, 10);
    board.doOperation(op, "peer", null);
    assertEquals(40, oval.getBounds().x);
    // The move updates both the part's bounds and its component's position.
    assertEquals(40, oval.getComponent().getX());
    op.undo();
    assertEquals(10, oval.getComponent().getX());
    op.redo();
    assertEquals(40, oval.getComponent().getX());
  }

  @Test
  public void aRemovalTakesThePartOffTheBoardAndTheTable() {
    board.doOperation(new ObjectOperation((String) zone[3], Operation.OPREMOVE, oval.getID(), 0, null, null), "peer", null);
    assertFalse(board.getParts().contains(oval));
    // The removed part's component must be detached from the panel.
    assertNull(oval.getComponent().getParent());
    // The part's record must be gone from the zone's table.
    assertNull(DefaultManager.getPartRecord(zone, oval));
  }
}
