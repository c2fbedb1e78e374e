/*
 * Keeps a shared board in step with its owner by combining local undo history with a queue of
 * local edits awaiting approval. A member who is not the owner queues each edit and sends only the
 * queue head. validateOperation checks incoming operations against the board's update id and their
 * legality, then answers the sender with code 4 or code 5. receivedOperation handles those
 * answers: on 4 it drops the head, on 5 it rolls back a rejected head or adopts the sender's
 * update id, and then it sends the next head. When other operations arrive, processOperation takes
 * pending edits off the board, applies the incoming records, then replays the pending edits over
 * them. The owner bypasses the queue and broadcasts each edit at once, advancing the update id
 * each time.
 */
package pexit.board;

import java.util.Vector;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import pexit.DB;
import pexit.DefaultDB;
import pexit.pex.MessageSender;
import pexit.util.Util;

public class OperationManager extends UndoManager {
  protected Board board;
  /* list of edits not acknowledged */
  protected Vector approving;

  public OperationManager(Board board, long editable) {
    this.board = board;
    approving = new Vector();
  }

  /**
   * The method returns false when the records were a reply and have been consumed, or when they
   * hold something other than an Operation or MessageSender. It returns true when they should be
   * applied as ordinary operations.
   */
  public synchronized boolean receivedOperation(Object[] records) {
    for (int j = 0, len = records.length; j < len; j++) {
      if (records[j] instanceof MessageSender)
        continue;
      if (!(records[j] instanceof Operation)) {
        return false;
      }
      Operation op1 = (Operation) records[j];
      // A code 4 reply accepts the queue head. The head is dropped, the update id advances, and
      // the next pending edit goes out.
      if (op1.op == 4) {
        if (approving.size() > 0) {
          approving.removeElementAt(0);// remove one by one
        }
        board.nextUpdateID();
        sendNextApproving();
        return false;
      }
      if (op1.op == 5) {
        // Param -1 means the head was rejected. Later pending edits are undone, leaving only the
        // head applied. The head is then reverted and discarded, and the rest are replayed and the
        // next one sent. Any other param carries the sender's update id, which is adopted before
        // the head is resent with it.
        if (op1.param == -1) {
          undoApproving(1);
          removeBadOperation();
          redoApproving();
          sendNextApproving();
        } else {
          board.setCurrentUpdateID(op1.updateid);
          sendNextApproving();
        }
        return false;
      }
    }
    return true;
  }

  public synchronized void processOperation(Object[] records, String message,
    String toRoom, Object[] guestlist, boolean member) {
    // Records stamped with an update id below the current one are treated as stale. They neither
    // advance the id nor trigger a resend of the head.
    boolean forward = true;
    if (!member) {
      if (records != null) {
        long updateid = board.getCurrentUpdateID();
        if (getUpdateID(records) < updateid) {
          forward = false;
        }
      }
      if (forward) {
        board.nextUpdateID();
      }
      // All pending local edits come off first, so the incoming records apply to the state they
      // were made against.
      undoApproving(0);
    }
    if (guestlist == null) {
      for (int i = 0; i < records.length; i++) {
        if (records[i] instanceof Operation) {
          board.doOperation((Operation) records[i], message, toRoom);
        }
      }
    } else {
      board.gotObject(guestlist);
    }
    if (!member) {
      // The pending edits are reapplied on top. The head is resent only when the id advanced,
      // because _sendOperation stamps it with the new id.
      redoApproving();
      if (forward) {
        sendNextApproving();
      }
    }
  }

  /**
   * Sends the head of the queue, skipping and discarding edits whose part has no record in its
   * zone, except a removal: its part went from the board with its record here (an undone new part,
   * a deleted one). An edit that can still be redone was undone locally, so its undo operations
   * are what get sent.
   */
  protected void sendNextApproving() {
    Operation[] ops = null;
    Object[] partrecord = null;
    Undoable edit = getNextApproving();
    while (edit != null) {
      if (edit.canRedo())
        ops = edit.getUndoOperations();
      else
        ops = edit.getOperations();

      // An edit with no operations stops sending, and the edit stays at the head.
      if (ops.length == 0)
        return;

      Part part = ops[0].getPart();
      if (part != null)
        partrecord = DefaultManager.getPartRecord(ops[0].getZone(), part);
      if (partrecord != null || ops[0].op == Operation.OPREMOVE)
        break;

      // Clearing ops means nothing is sent if the queue empties while skipping.
      ops = null;
      approving.removeElementAt(0);
      edit = getNextApproving();
    }
    if (ops != null) {
      _sendOperation( (String) board.getZone()[3], "", "", ops, true);
    }
  }

  protected Undoable getNextApproving() {
    if (approving.size() == 0)
      return null;
    return (Undoable) approving.elementAt(0);
  }

  /**
   * Entries are reverted from the tail down to start, so later edits come off first. An applied
   * edit is undone; an edit undone locally, which cannot be undone, is redone instead.
   */
  protected void undoApproving(int start) {
    UndoableEdit edit;
    for (int i = approving.size() - 1; i >= start; i--) {
      edit = ( (Undoable) approving.elementAt(i));
      if (edit.canUndo()) {
        undoEdit(edit);
      } else if (edits.indexOf(edit) != -1) {
        redo(false);
      } else {
        edit.redo();
      }
    }
  }

  /**
   * The head is reverted the same way and also removed from the history, so it can no longer be
   * undone or redone.
   */
  protected void removeBadOperation() {
    UndoableEdit edit = (Undoable) approving.elementAt(0);
    approving.removeElementAt(0);
    if (edit.canUndo()) {
      undoEdit(edit);
    } else {
      edit.redo();
    }
    edits.removeElement(edit);
  }

  /** An edit in the history is undone through undo(false), one outside it directly. */
  private void undoEdit(UndoableEdit edit) {
    if (edits.indexOf(edit) != -1) {
      undo(false);
    } else {
      edit.undo();
    }
  }

  protected void redoApproving() {
    Undoable edit;
    // the index only advances for legal edits; removed ones shift the rest down
    for (int i = 0; i < approving.size(); ) {
      edit = ( (Undoable) approving.elementAt(i));
      if (edit.canUndo()) {
        if (edit.isOperationLegal()) {
          if (edits.indexOf(edit) != -1) {
            undo(false);
          } else {
            edit.undo();
          }
          i++;
        } else {
          approving.remove(edit);
          edits.remove(edit);
        }
      } else {
        if (edit.isOperationLegal()) {
          if (edits.indexOf(edit) != -1) {
            redo(false);
          } else {
            edit.redo();
          }
          i++;
        } else {
          approving.remove(edit);
          edits.remove(edit);
        }
      }
    }
  }

  protected boolean validateOperation(Object[] records, String message) {
    long updateid = -1;
    Operation op;
    for (int i = 0, len = records.length; i < len; i++) {
      if (records[i] instanceof MessageSender)
        continue;
      if (!(records[i] instanceof Operation))
        return false;
      op = (Operation) records[i];
      // Reply codes 4 and 5 are not checked. Only the first checked record is compared with the
      // current update id.
      if (op.op == 4 || op.op == 5)
        continue;
      if (updateid == -1) {
        long now = board.getCurrentUpdateID();
        // On a mismatch the sender receives code 5 with the current id, which its
        // receivedOperation adopts before resending.
        if (now != op.updateid) {
          Operation op1 = new Operation( (String) board.getZone()[3],
                                        5, 0, 0);
          op1.setUpdateID(now);
          sendUserOperation(DefaultDB.toName(message), op1, false);
          return false;
        }
        updateid = op.updateid;
      }
      // An illegal operation is answered with code 5 and param -1, which makes the sender roll the
      // edit back.
      if (!((Part) board).isOperationLegal(op)) {
        Operation op1 = new Operation( (String) board.getZone()[3],
                                      5, 0, -1);
        sendUserOperation(DefaultDB.toName(message), op1, false);
        return false;
      }
    }
    Operation op1 = new Operation( (String) board.getZone()[3],
                                  4, 0, 0);
    sendUserOperation(DefaultDB.toName(message), op1, false);
    board.nextUpdateID();
    return true;
  }

  public void sendOperation(Vector recordv, boolean ontop) {
    sendOperation(Util.vectorToArray(recordv), ontop);
  }

  public void sendOperation(Operation op, boolean ontop) {
    sendOperation(new Object[] {
                  op}
                  , ontop);
  }

  public synchronized void sendOperation(Object[] records, boolean ontop) {
    boolean owner = isOwner();
    // The records become one edit, so a single undo reverses all of them.
    javax.swing.undo.CompoundEdit edit = new CompoundEdit();
    for (int i = 0; i < records.length; i++) {
      edit.addEdit( (Operation) records[i]);
    }
    edit.end();
    if (ontop)
      addEdit(edit);
    // A non-owner sends only when this edit is alone in the queue. Otherwise it waits until the
    // edits ahead of it are answered.
    if (!owner)
      approving.addElement(edit);
    if (owner)
      board.nextUpdateID();
    else if (!isSingleApproving())
      return;
    _sendOperation( (String) board.getZone()[3], "", "", records, true);

  }

  public void sendUserOperation(String message, Operation op, boolean addon) {
    // A non-empty room addresses a single user, so _sendOperation leaves the records' update ids
    // untouched.
    _sendOperation( (String) board.getZone()[3], "", "!" + message + "!",
                   new Object[] {
                   op}
                   , true);
    if (addon)
      addEdit(op);
  }

  public void sendOwnerOperation(Operation op, boolean addon) {
    Object[] zone = board.getZone();
    // The target is the name derived from zone entry 4.
    String target = DefaultDB.toName( (String) zone[4]);
    _sendOperation( (String) zone[3], "", "!" + target + "!",
                   new Object[] {
                   op}
                   , true);
    if (addon)
      addEdit(op);
  }

  protected void _sendOperation(String guestlistid, String message,
                                String toRoom, Object[] records, boolean multi) {
    // Only broadcasts to the zone are stamped with the current update id.
    if (toRoom.equals("")) {
      setUpdateID(records, board.getCurrentUpdateID());
    }
    DefaultManager.current.sendChat(0, guestlistid, null, message,
                                    toRoom, null, records, multi, -1);
  }

  private boolean isOwner() {
    return DB.getFlag(board.getZone(), 8) == 7;
  }

  private boolean isSingleApproving() {
    if (approving.size() == 1) {
      return true;
    } else {
      return false;
    }
  }

  public synchronized void undo() {
    undo(true);
  }

  /**
   * Undo failures are ignored. An internal call, from the queue replay, stops after the history
   * change and sends nothing.
   */
  protected void undo(boolean isCalledManually) {
    try {
      super.undo();
    } catch (CannotUndoException e) {
      return;
    }
    if (!isCalledManually)
      return;
    Undoable edit = (Undoable) editToBeRedone();
  	if ( !isOwner()) {
      // An edit waiting behind the head was never sent, so undoing it just withdraws it. Otherwise
      // it is queued again and sent if alone; since it can now be redone, sendNextApproving sends
      // its undo operations.
      if (approving.indexOf(edit) > 0) {
        approving.removeElement(edit);
      } else {
        approving.addElement(edit);
        if (isSingleApproving()) {
          sendNextApproving();
        }
      }
    } else {
      board.nextUpdateID();
      _sendOperation( (String) board.getZone()[3], "", "", edit.getUndoOperations(), true);
    }
  }

  public synchronized void redo() {
    redo(true);
  }

  /**
   * This mirrors undo(boolean), but an owner broadcasts the edit's forward operations.
   */
  protected void redo(boolean isCalledManually) {
    try {
      super.redo();
    } catch (CannotRedoException e) {
      return;
    }
    if (!isCalledManually)
      return;
    Undoable edit = (Undoable) editToBeUndone();
  	if ( !isOwner()) {
      if (approving.indexOf(edit) > 0) {
        approving.removeElement(edit);
      } else {
        approving.addElement(edit);
        if (isSingleApproving()) {
          sendNextApproving();
        }
      }
    } else {
      board.nextUpdateID();
      _sendOperation( (String) board.getZone()[3], "", "", edit.getOperations(), true);
    }
  }

  private void setUpdateID(Object obj, long id) {
    if (obj instanceof Object[]) {
      Object[] arr = (Object[]) obj;
      for (int i = 0; i < arr.length; i++) {
        setUpdateID(arr[i], id);
      }
    } else if (obj instanceof Undoable) {
      ( (Undoable) obj).setUpdateID(id);
    }
  }

  /**
   * The search is depth-first and returns the first id that is not -1, or -1 if none is found. For
   * example, {MessageSender, operation with id 7} gives 7.
   */
  private long getUpdateID(Object obj) {
    long id;
    if (obj instanceof Object[]) {
      Object[] arr = (Object[]) obj;
      for (int i = 0; i < arr.length; i++) {
        id = getUpdateID(arr[i]);
        if (id != -1) {
          return id;
        }
      }
      return -1;
    } else if (obj instanceof Undoable) {
      return ( (Undoable) obj).getUpdateID();
    }
    return -1;
  }

}
