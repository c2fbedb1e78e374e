/*
 * Makes Swing's CompoundEdit act as one operation. Update ids are set and stepped on every child,
 * legality needs every child legal, and undo gathers the children's undo operations in reverse.
 * Copying the edits into an Operation array fails unless every child is an Operation.
 */
package pexit.board;

import java.util.Vector;

/**
 * The operations of one user action, undone and redone together, and waiting together for the
 * owner's approval.
 */
public class CompoundEdit extends javax.swing.undo.CompoundEdit implements Undoable {
  protected boolean significant = true;

  public long getUpdateID() {
    Operation[] ops = getOperations();
    // An empty edit reports -1. Otherwise the first child's id stands for the group, which holds
    // while setUpdateID keeps all children equal.
    return ops.length == 0 ? -1 : ops[0].getUpdateID();
  }

  public void setUpdateID(long u) {
    Operation[] ops = getOperations();
    for (int i = 0; i < ops.length; i++)
      ops[i].setUpdateID(u);
  }

  public void incrementUpdateID() {
    Operation[] ops = getOperations();
    for (int i = 0; i < ops.length; i++)
      ops[i].incrementUpdateID();
  }

  public void setSignificant(boolean sig) {
    significant = sig;
  }

  public boolean isSignificant() {
    // Both this flag and Swing's own check must hold, and Swing's check is true when any child is
    // significant.
    return significant && super.isSignificant();
  }

  public Operation[] getOperations() {
    Operation[] ops = new Operation[edits.size()];
    edits.copyInto(ops);
    return ops;
  }

  /** The children's undo operations, last child first. */
  public Operation[] getUndoOperations() {
    Vector v = new Vector();
    // Walking backwards undoes later children first. For children A then B, B's undo operations
    // come before A's. Null arrays and null entries are skipped.
    for (int i = edits.size() - 1; i >= 0; i--) {
      Operation[] undo = ((Operation) edits.elementAt(i)).getUndoOperations();
      if (undo == null)
        continue;
      for (int j = 0; j < undo.length; j++)
        if (undo[j] != null)
          v.addElement(undo[j]);
    }
    Operation[] ops = new Operation[v.size()];
    v.copyInto(ops);
    return ops;
  }

  public boolean isOperationLegal() {
    Operation[] ops = getOperations();
    // An edit with no children counts as legal.
    for (int i = 0; i < ops.length; i++)
      if (!ops[i].isOperationLegal())
        return false;
    return true;
  }
}
