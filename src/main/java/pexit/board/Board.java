package pexit.board;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.AbstractButton;

/**
 * A board shared by the members of a zone. It is itself the part with id 0 of the zone's parts
 * in table 11; every other part of the zone lives on it.
 *
 * @see DefaultBoard
 */
public interface Board extends Part {
  /**
   * Element 3, the zone name, is the zone an operation names when it is sent.
   */
  void setZone(Object[] zone);
  /** The zone record; element 3 is the zone name. */
  Object[] getZone();

  /** The next free part id (pre-incremented). */
  int nextID();
  /**
   * Sets the counter that nextID pre-increments, so the next id handed out is id + 1.
   */
  void setNextID(int id);

  OperationManager getOperationManager();
  boolean isInitialized();
  void setVisible(boolean visible);
  void activate();
  void export();

  /** Puts the part on the board; onManager also stores it in table 11. */
  void add(Part part, boolean onManager);
  void remove(Part part, boolean log);
  void addTool(AbstractButton button, boolean group);

  Part getCurrent();
  void setCurrent(Part part);
  Vector getSelected();
  /** Selects only this part; null clears the selection. */
  void setSelected(Part part);
  void addSelected(Part part);
  void removeSelected(Part part);
  /** Selects the parts inside the rectangle; a width of 0 selects the part at the point. */
  void select(Rectangle r);

  void showPopup(Component c, int x, int y);
  Part getActiveTool();
  void setActiveTool(Part tool);
  void calculateDepths();

  void sendOperation(Operation op, boolean undoable);
  void sendOperation(Vector ops, boolean undoable);
  /** Records the operation in the undo history and sends it. */
  void addOperation(Operation op);

  void updateValue(Part part, int param, Object value);
  Object getCurrentParameter(int param);
  void setCurrentParameter(int param, Object value);
  void setSelectedParameter(int param, Object value, int origin);

  KeyboardBindings getKeyboardBindings();
  Vector getParts();
  /**
   * Part ids come from nextID. Id 0 is the board itself.
   */
  Part getPart(int id);

  long getCurrentUpdateID();
  void setCurrentUpdateID(long id);
  long nextUpdateID();

  /** Applies an operation received from a peer. */
  void doOperation(Operation op, String from, String to);
  /** A downloaded part record (field 5 holds the part) arrived. */
  void gotObject(Object[] partRecord);
}
