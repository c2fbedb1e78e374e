/*
 * An undoable edit that carries an update ID plus the operations it applies and those that reverse
 * it.
 */
package pexit.board;

import javax.swing.undo.UndoableEdit;

public interface Undoable
extends UndoableEdit
{
  public long getUpdateID();
  public void setUpdateID(long u);
  public void incrementUpdateID();
  public void setSignificant(boolean sig);
  public Operation[] getOperations();
  public Operation[] getUndoOperations();
  public boolean isOperationLegal();
  
}//Undoable
