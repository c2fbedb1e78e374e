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
    edit.end();
    Operation[] undo = edit.getUndoOperations();
    assertEquals(2, undo.length);
    assertEquals(Part.Y, undo[0].param);
    assertEquals(20, ((IntegerOperation) undo[0]).arg);
    assertEquals(Part.X, undo[1].param);
    assertEquals(10, ((IntegerOperation) undo[1]).arg);
  }

  @Test
  public void theUpdateIdIsSetOnEveryOperation() {
    CompoundEdit edit = new CompoundEdit();
    edit.addEdit(new IntegerOperation("z", Operation.OPSET, 1, Part.X, 40, 10));
    edit.addEdit(new StringOperation("z", Operation.OPSET, 2, Text.PARAM_TEXT, "b", "a"));
    edit.end();
    edit.setUpdateID(7);
    Operation[] ops = edit.getOperations();
    assertEquals(7, ops[0].getUpdateID());
    assertEquals(7, ops[1].getUpdateID());
    edit.incrementUpdateID();
    assertEquals(8, edit.getUpdateID());
  }
}
