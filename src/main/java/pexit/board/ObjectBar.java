package pexit.board;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *  ObjectBar is a special case subclass of DefaultBar which specifies areas to put a JScrollList containing
 * the selected objects in the board.  This is subclass because it has a specific preferred location (the east side).
 *
 */
public class ObjectBar extends DefaultBar implements ListSelectionListener {
  JList list;
  Vector shownParts = new Vector();

  public ObjectBar() {
    this.setUI(new CustomToolBarUI());
  }


  /**
   *  create a new bar.
   *
   * @return    new bar object
   */
  public Bar newBar() {
    return new ObjectBar();
  }


  public void setBoard(Board b) {
    super.setBoard(b);
    // The UI is set again here as well as in the constructor.
    this.setUI(new CustomToolBarUI());
    list = new JList();
    JScrollPane pane = new JScrollPane(list);
    pane.createVerticalScrollBar();
    list.setFixedCellWidth(150);
    list.setVisibleRowCount(5);
    list.addListSelectionListener(this);
    this.add(pane);
  }


  /**
   * This method allows the bar to specify the largest size to which it is
   * prepared to grow.  Sub-classes should implement this.
   *
   *@return         Maximum Dimension - <code>null</code> if it doesn't care.
   */
  public Dimension getMaxSize() {
    // The computed size is not used; null is returned, meaning no maximum.
    Dimension dim = list.getSize();
    Dimension max = new Dimension(dim.width + 10, dim.height + 10);
    return null;
  }


  /**
   * This method allows the bar to specify the position where it prefers to be placed.  Sub-classes should override this.
   *
   *@return         "East"
   */
  public String getPreferredPosition() {
    return BorderLayout.EAST;
  }


  /**
   * implementation of ListSelectionListener
   *
   * @param evt ListSelectionEvent
   * @see ListSelectionEvent
   */
  public void valueChanged(ListSelectionEvent evt) {
    // Only final events are handled; events with the adjusting flag set are ignored.
    if (evt.getValueIsAdjusting())
      return;
    // List indices are used as indices into the parts shown by setList, in the same order.
    Vector v = shownParts;
    int indices[] = list.getSelectedIndices();
    if (indices.length == 0)
      return;
    if (indices.length == 1) {
      board.setCurrent((Part) v.elementAt(indices[0]));
      board.setSelected((Part) v.elementAt(indices[0]));
      return;
    }
    // With several rows picked there is no current part; the first becomes the selection and the
    // rest are added to it.
    board.setCurrent(null);
    board.setSelected((Part) v.elementAt(indices[0]));
    for (int i = 1; i < indices.length; i++)
      board.addSelected((Part) v.elementAt(indices[i]));
  }


  /**
   * This sets the list displayed. This really should be strings correspont to description
   * selected objects
   *
   * @param v Vector of Parts
   */
  public void setList(Vector v) {
    Vector v2 = new Vector();
    Vector parts = new Vector();
    int c = v.size();
    for (int i = 0; i < c; i++) {
      Part p = (Part) v.elementAt(i);
      // A null entry ends the list; any parts after it are not shown.
      if (p == null)
        break;
      String s = p.getType();
      // Selector parts are left out of the list.
      if (s.equals("selector"))
        continue;
      parts.addElement(p);
      // Each row is the type joined to the ID with no separator, e.g. "mindicon" and 7 give
      // "mindicon7".
      String s2 = s + p.getID();
      v2.addElement(s2);
    }
    shownParts = parts;
    list.setListData(v2);

  }


  /**
   *  get the types for the bars. comma separated list
   *
   * @return    types
   */
  public String getTypes() {
    return "basic,Objects";
  }


  /**
   * Returns the title to be shown in the dialog
   *
   * @return String
   */
  public String getTitle() {
    return "Objects";
  }

}// ObjectBar
