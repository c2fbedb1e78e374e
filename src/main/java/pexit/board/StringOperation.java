package pexit.board;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/** a class for operations where the arg is a String */
public class StringOperation extends Operation {
  /**
   * Set only by sending(), so it must run before init reads the length back.
   */
  public short len;
  public String arg;
  protected String oarg;

  public StringOperation() { }

  /** fills in the operation instance.
   * and the fields of parent class Operation */
  public StringOperation(String znm, int op, int part, int param, String arg, String oarg) {
    super(znm, op, part, param);
    this.arg = arg;
    this.oarg = oarg;
  }

  /** returns the length of the string argument */
  public int init(int offset) { return len; }

  /**
   * The short holds string lengths up to 32767.
   */
  public void sending() { len = (short)arg.length(); }

  /** returns the length of the operation */
  public int length() { return super.length() + 2 + arg.length(); }

  public void setOriginalValue(Object value) {
    if (value instanceof String) oarg = (String)value;
  }

  public void undo() throws CannotUndoException {
    super.undo();
    doit(true);
  }

  public void redo() throws CannotRedoException {
    super.redo();
    doit(false);
  }

  /**
   * performs the operation on the Part's Parameter
   */
  protected void doit(boolean back) throws CannotUndoException, CannotRedoException {

    getBoard();
    Part b = getPart();
    // hasBeenDone is set to back: true after a failed undo, false after a failed redo.
    if (b == null) {
      hasBeenDone = back;
      if (back) throw new CannotUndoException();
      else throw new CannotRedoException();
    }
    // back picks the original value when undoing and the new value when redoing.
    b.setParameter(new Integer(param), back ? oarg : arg, 2);
    b.endReshapeOperation();
  }

  public Object getArgument() { return arg; }

  /** returns an operation that reverts the current operation */
  public Operation[] getUndoOperations() {
    // Same target with arg and oarg swapped, so applying it restores the old string.
    return new Operation[]{
      new StringOperation(znm, op, part, param, oarg, arg)
    };
  }

}
