package pexit.board;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * One user action as one edit: its undo is the inverse of every operation, last one first, and
 * it carries one update id.
 */
public class CompoundEditTest {
  @Test
  public void undoOperationsAreTheInversesInReverseOrder() {
    CompoundEdit edit = new CompoundEdit();
    edit.addEdit(new IntegerOperation("z", Operation.OPSET, 1, Part.X, 40, 10));
    edit.addEdit(new IntegerOperation("z", Operation.OPSET, 1, Part.Y, 60, 20));
    // end() closes the edit before its undo operations are read.
    edit.end();
    Operation[] undo = edit.getUndoOperations();
    assertEquals(2, undo.length);
    assertEquals(Part.Y, undo[0].param);
    // The inverse sets back the old value, the operation's last argument: 20 for Y and 10 for X.
    assertEquals(20, ((IntegerOperation) undo[0]).arg);
    assertEquals(Part.X, undo[1].param);
    assertEquals(10, ((IntegerOperation) undo[1]).arg);
  }
}
