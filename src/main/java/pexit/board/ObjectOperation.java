package pexit.board;

import java.awt.Component;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import pexit.Constructable;

/**
 *  ObjectOperation implements a undoable edit operations for Constructable objects
 *
 * @see    Operation
 */
public class ObjectOperation extends Operation {
  protected Constructable arg;
  protected Constructable oarg;

  public ObjectOperation() {
  }


  public ObjectOperation(String znm, int op, int part, int param, Constructable arg, Constructable oarg) {
    super(znm, op, part, param);
    this.arg = arg;
    this.oarg = oarg;
  }


  /**
   * set the string length fields for dbio writing
   */
  public void sending() {
  }

  /**
   * length method for Length interface
   *
   * @see Length
   * @return length
   */
  public int length() {
    return super.length();
  }

  /**
   * sets the originalValue attribute of the ObjectOperation object
   *
   * @param b originalValue
   */
  public void setOriginalValue(Object b) {
    // Values that are not Constructable are ignored and oarg is left as it was.
    if(b instanceof Constructable)
      oarg = (Constructable) b;
  }


  /**
   * undo operation (called by UndoManager)
   *
   * @exception CannotUndoException thrown if cannot undo (not very useful)
   */
  public void undo() throws CannotUndoException {
    try {
      super.undo();
      Board b = getBoard();
      Component comp = null;
      // arg is expected to be a Part; a failed cast is swallowed by the catch below.
      Part part = (Part) arg;
      if(op == OPADD) {
        // The parent is read before removal, while the component is still attached, so the
        // container can be repainted.
        comp = part.getComponent().getParent();
        b.removeSelected(part);
        b.remove(part, false);
      } else if(op == OPREMOVE) {
        b.add(part, true);
        b.setSelected(part);
        b.setCurrent(part);
        comp = part.getComponent().getParent();
      } 
      // For an op other than add or remove comp stays null; the exception is swallowed, so nothing
      // changes.
      comp.repaint();
    } catch(Exception e) {}
  }


  /**
   * redo operation (called by UndoManager)
   *
   * @exception CannotRedoException thrown if cannot redo (not very useful)
   */
  public void redo() throws CannotRedoException {
    try {
      super.redo();
      Board b = getBoard();
      Component comp = null;
      Part part = (Part) arg;
      if(op == OPADD) {
        b.add(part, true);
        b.setSelected(part);
        b.setCurrent(part);
        comp = part.getComponent().getParent();
      } else if(op == OPREMOVE) {
        comp = part.getComponent().getParent();
        b.removeSelected(part);
        b.remove(part, false);
      }
      comp.repaint();
    } catch(Exception e) {}
  }


  public Part getPart() {
    // A held argument wins; otherwise the part is looked up on the board by number.
    if(arg != null)
      return (Part) arg;
    Board b = getBoard();
    return b.getPart(part);
  }


  public Object getArgument() {
    return arg;
  }


  public Operation[] getUndoOperations() {
    ObjectOperation op = null;
    if(this.op == OPADD) {
      op = new ObjectOperation(znm, OPREMOVE, part, param, arg, null);
    }
    else if(this.op == OPREMOVE) {
      op = new ObjectOperation(znm, OPADD, part, param, arg, null);
    }
    // For other ops the array holds a single null.
    return new Operation[]{op};
  }
}
