package pexit.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import pexit.MessageDataOutput;

/**
 * The zone owner's check of a member's edit: an edit made on an old state of the board is refused
 * with the owner's update id, an edit on the current state is confirmed and moves the id on.
 */
public class OwnerValidationTest {
  /** What the owner's board sends, and to whom. */
  private final Vector sent = new Vector();
  private final Vector to = new Vector();
  private DefaultBoard board;
  private OperationManager manager;

  @Before
  public void setUp() {
    DefaultManager.current = new DefaultManager() {
      public void sendChat(int style, String path, String from, String extra, String message,
          MessageDataOutput bout, Object[] objs, boolean privateMsg, long seq) {
        for (int i = 0; i < objs.length; i++) {
          sent.addElement(objs[i]);
          to.addElement(message);
        }
      }
    };
    // A bare zone record with only its path at index 3 is all these checks need.
    Object[] zone = new Object[19];
    zone[3] = "/Board";
    board = new DefaultBoard(0, 0, 400, 300);
    board.init(0, 0, 400, 300, true);
    board.setZone(zone);
    manager = new OperationManager(board, 0);
    // The owner's board is at update id 5.
    board.setCurrentUpdateID(5);
  }

  @Test
  public void anEditOnAnOldStateIsRefusedWithTheOwnersId() {
    IntegerOperation op = new IntegerOperation("/Board", Operation.OPSET, 1, Part.X, 40, 10);
    // Update id 4 is older than the owner's 5, so this edit is stale.
    op.setUpdateID(4);
    assertFalse(manager.validateOperation(new Object[] { op }, "peer"));
    Operation reply = (Operation) sent.lastElement();
    assertEquals(Operation.OPUPDATEBAD, reply.op);
    assertEquals(5, reply.getUpdateID());
    // The refusal is sent privately to the member who made the edit, as "!peer!".
    assertEquals("!peer!", to.lastElement());
    // A refusal leaves the owner's id unchanged.
    assertEquals(5, board.getCurrentUpdateID());
  }

  @Test
  public void anEditOnTheCurrentStateIsConfirmed() {
    IntegerOperation op = new IntegerOperation("/Board", Operation.OPSET, 1, Part.X, 40, 10);
    op.setUpdateID(5);
    assertTrue(manager.validateOperation(new Object[] { op }, "peer"));
    assertEquals(Operation.OPUPDATEGOOD, ((Operation) sent.lastElement()).op);
    // A confirmed edit moves the id from 5 to 6.
    assertEquals(6, board.getCurrentUpdateID());
  }
}
