package pexit;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

// Note: This is a TextPlus, with a TextEditBase (aggregate relation),
// with both having the value, as is and displayed form. Optionally,
// the TextPlus can delegate to the TextEditBase, so that there's only
// one set of object values & display form both updated.

public class EditCell extends TextPlus
{
protected TextEditBase my;
protected boolean owner;
protected int row;

public EditCell(MultiList list)
{
super(list);

setOpaque(false);
}

public EditCell(Object obj)
{
super(obj);

setOpaque(false);
}

public EditCell(ShowBox list, int row, int col, int wid, int hyt, TextEditBase master)
{
super(list instanceof MultiList ? (MultiList)list : null);

setOpaque(false);
lines= hyt;

this.row= row;

// Without a master, this cell makes its own hidden TextEdit and owns it.
if (master != null)
  my= master;
else
  {
  my= new TextEdit(list, row, col, wid, hyt, this);
  my.setVisible(false); // No drawing.

  owner= true;
  }

if (!(list instanceof MultiList))
  setDrawing(274);
}

public TextEditBase getTextEdit()
{
return(my);
}

public void setOwner(boolean owner)
{
this.owner= owner;
}

public int getRow()
{
return(row);
}

public void setValue(Object value)
{
// An owner pushes the value into its editor first; a null value is then swapped for the editor's
// own value.
if (owner)
  {
  my.setValue(value);

  if (value == null)
    value= my.getValue();
  }

if (my == null)
  {
  super.setValue(value);
  return;
  }

// Checkbox cells accept only Boolean values; any other value shows as false.
if (my.isCheckbox())
  super.setValue(value instanceof Boolean ? value : new Boolean(false));
else
  {
  super.setValue(value);
  // Must be after, because String may skip/etc. if no cache yet/etc.
  setText(owner ? my.getText() : TextEditBase.toString(my.getFormatter(), my.getValues(), value));
  }
}

public void setRowNumber(int row)
{
this.row= row;
}

public void _setValue(Object value)
{
super.setValue(value);
}

public Object getValue()
{
return(owner ? my.getValue() : super.getValue());
}

public void setCheckbox(boolean on)
{
if (owner)
  my.setCheckbox(on);
super.setCheckbox(on);
}

public void _setCheckbox(boolean on)
{
super.setCheckbox(on);
}

/**
 * The clone uses this cell's editor as its master, so it does not own it.
 */
public Object clone()
{
EditCell ec= new EditCell(my.db, row, my.col, my.cols, my.rows, my);

ec.setValue(object);
ec.setText(text);

return(ec);
}

public boolean isFocusTraversable()
{
return(true);
}

public void requestFocus()
{
my.requestFocus();
}

public void lostFocus()
{
my.lostFocus();
}

public boolean isChanged()
{
return(my.isChanged());
}

public void addRow(int n)
{
row += n;

// Only an owned editor has its row shifted with the cell.
if (owner)
  my.row= row;
}

public void drawRow()
{
if (list != null)
  list.drawRows(row, 1, true);
else
  repaint();
}

// Sends a mouse release at this cell's location.
public void mouseOp(int button)
{
Point p= getLocation();
mouseOp(new MouseEvent(my, MouseEvent.MOUSE_RELEASED, 0, 0, p.x, p.y, 0,
    false), button);
}

// We are used as if a Swing Component, but we do not need almost all
// of the overhead.
public void validate()
{
}

public void revalidate()
{
}

public void repaint(long millis, int x, int y, int width, int height)
{
}

public void repaint(Rectangle rect)
{
}

public void repaint()
{
}

protected void firePropertyChange(String name, Object oldValue, Object newValue)
{
// Only events whose name is the same "text" string object are passed on; all other property
// changes are dropped.
if (name == "text")
  super.firePropertyChange(name, oldValue, newValue);
}
} // End of EditCell() class.
