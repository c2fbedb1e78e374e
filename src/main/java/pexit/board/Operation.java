package pexit.board;

import java.util.Vector;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import pexit.Length;
import pexit.Main;
import pexit.QueryField;

/**
 *  Operation implements a saved and undoable edit instruction for database access. Its parents are
 * UndoableEdit so these things can be handed to a UndoManager, and also Length, implying you can call
 * length() and determine how many bytes they would take up on the wire.
 *
 * @see  UndoableEdit
 * @see Length
 *
 */
public class Operation implements Length, Undoable {
  public static final int OBOARDD = 0;
  public static final int OPREMOVE = 1;
  public static final int OPSET = 2;
  public static final int OPADD = 3;
  public static final int OPUPDATEGOOD = 4;
  public static final int OPUPDATEBAD = 5;
  /**
   * Fixed byte count for the base fields; length() adds the class name's length.
   */
  public static final int LENGTH = 14;

  protected static final String UndoName = "Undo";
  protected static final String RedoName = "Redo";

  protected boolean hasBeenDone = true;
  protected String znm;

  public long updateid;
  public int part;
  public byte op;
  public byte param;

  protected boolean significant = true;

  /**
   * default constructor
   */
  public Operation() {
  }

  public Operation(String znm, int op, int part, int param) {
    // op and param are cut to a byte, so values beyond -128..127 wrap.
    this.znm = znm;
    this.op = (byte) op;
    this.part = part;
    this.param = (byte) param;
  }

  public void die() {
  }


  /**
   * undo operation (called by UndoManager)
   *
   * @exception CannotUndoException thrown if cannot undo (not very useful)
   */
  public void undo() throws CannotUndoException {
    if (!canUndo())
      throw new CannotUndoException();
    // After undo only redo is allowed, and after redo only undo, so the two alternate.
    hasBeenDone = false;
  }


  /**
   * ask undo status.
   * @return true if it can be undone
   */
  public boolean canUndo() {
    return hasBeenDone;
  }


  /**
   * redo operation (called by UndoManager)
   *
   * @exception CannotRedoException thrown if cannot redo (not very useful)
   */
  public void redo() throws CannotRedoException {
    if (!canRedo())
      throw new CannotRedoException();
    hasBeenDone = true;
  }


  /**
   * ask redo status.
   * @return true if it can be redone
   */
  public boolean canRedo() {
    return !hasBeenDone;
  }


  /**
   * indicate this object cannot absorb other edits
   * @param anEdit something new to add
   * @return always false
   */
  public boolean addEdit(UndoableEdit anEdit) {
    return false;
  }


  /**
   * indicate this object cannot do replace
   * @param anEdit something new to add
   * @return always false
   */
  public boolean replaceEdit(UndoableEdit anEdit) {
    return false;
  }


  /**
   * indicate if this operation is interesting to UndoManager
   * @return true if significant
   */
  public boolean isSignificant() {
    return significant;
  }


  /**
   * Return a String that can be used as a presentation name for this edit.
   *
   * @return empty string
   */
  public String getPresentationName() {
    return "";
  }


  /**
   * Return a String that can be used as the presentation name for
   * undoing this edit.
   *
   * @return  undo is prefix to getPresentationName
   */
  public String getUndoPresentationName() {
    String pre = "";
    String pn = getPresentationName();
    // Compared by reference, not equals; this relies on the empty literal being interned when
    // getPresentationName returns "".
    if (pn != pre)
      return UndoName + " " + pn;
    else
      return UndoName;
  }


  /**
   * Return a String that can be used as the presentation name for
   * redoing this edit.
   *
   * @return  RedoName is prefix to getPresentationName
   */
  public String getRedoPresentationName() {
    String pre = "";
    String pn = getPresentationName();
    if (pn != pre)
      return RedoName + " " + pn;
    else
      return RedoName;
  }


  public String toString() {
    return super.toString() + " hasBeenDone: " + hasBeenDone;
  }


  public Board getBoard() {
    if (znm != null)
      return DefaultManager.current.getBoard(znm);
    else
      return null;
  }
  
  
  public Part getPart() {
    getBoard();
    Object zone[] = Main.db.getZone(znm);
    QueryField qf[] = {new QueryField(0, 28, zone[1]),
      new QueryField(1, 26, new Long(part))};
    // Query 11 is keyed on the zone's second field and the part number; the Part is the sixth
    // column of the first row.
    Vector v = Main.db.query(11, qf, -1, 0);
    if (v.size() == 0)
      return null;
    Object vo[] = (Object[]) v.elementAt(0);
    return (Part) vo[5];
  }
  
  /**
   * The value the operation sets; subclasses that carry one return it.
   */
  public Object getArgument() { return null; }

  public void setZone(String znm) { this.znm = znm; }
  public Object[] getZone() { return Main.db.getZone(znm); }

  /**
   * method to allow implemenator to do any cleanup before sending on network. implementation dependant
   */
  public void sending() {}


  /**
   * get the length of the data structure in bytes
   */
  public int length() {
    // Base size plus one per character of the class name, e.g. 14 + 22 for
    // "pexit.board.Operation"... that is 21 characters, giving 35.
    return LENGTH + this.getClass().getName().length();
  }


  /**
   * get the update ID value from the transaction.
   *
   *@return    updated ID
   */
  public long getUpdateID() {
    return updateid;
  }


  /**
   * set the update ID value for the transaction.
   */
  public void setUpdateID(long uid) {
    updateid = uid;
  }


  /**
   * increment the update ID for this instance by one.
   */
  public void incrementUpdateID() {
    // Grows by one per call, with no overflow check.
    updateid = updateid + 1;
  }


  /**
   * ignored
   */
  public void setSignificant(boolean n) { }


  /**
   * get the Operations from this transaction.
   *
   * @return    Operations objects
   */
  public Operation[] getOperations() {
    Operation o[] = new Operation[1];
    o[0] = this;
    return o;
  }
  
  
/**
 * get the operations to undone all the operations this object represents.
 * @return Operation[] which are redo operations that will undo this one.
 */
  public Operation[] getUndoOperations() {
    return null;
  }


/**
 * check if this operation is legal.
 */
  public boolean isOperationLegal() {
    // The board itself is cast to Part; this throws ClassCastException when the board is not a
    // Part and NullPointerException when znm is null.
    return ((Part) getBoard()).isOperationLegal(this);
  }

}// Operation
