/*
 * Narrow one-column table holding the And/Or joiner for each condition row, kept the same length
 * as the dialog's selection list. Adding or deleting a row here does the same there whenever this
 * list grows past it or shrinks below it.
 */
package pexit.plugins;

import java.awt.Dimension;

import pexit.EditList;

class ChatRedirectorDialog$AndOrList extends EditList {
	private final ChatRedirectorDialog owner;

	public ChatRedirectorDialog$AndOrList(ChatRedirectorDialog owner) {
	    this.owner = owner;
	    setColumns(1);
	    try {
		setHeadings(new String[]{"And / Or"});
	    } catch(Exception foo) {
					// ignored
	    }
	    setChoice(0, new String[]{"And", "Or"});
	    inited = true;
	    newWidths();
	    setEditable(true);
	}

	public Dimension getPreferredSize() {
	    Dimension it = super.getPreferredSize();
	    it.width = 54;
	    return it;
	}

	public synchronized void addRow() {
	    super.addRow();
	    int n = getRows();
	    setValue(n - 1, 0, "And");

	    // The size check stops the two lists from calling each other's addRow without end, because
	    // SelectionList.addRow calls back here only while it is the longer list.
	    if(n > owner.selectionList.getRows())
		owner.selectionList.addRow();
	}

	public synchronized int deleteRow(int r) {
	    int y = super.deleteRow(r);
	    int n = getRows();
	    if(n <= 0)
		setValue(0, 0, "And");
	    else if(n < owner.selectionList.getRows())
		owner.selectionList.deleteRow(r);
	    return y;
	}

	protected void setCell(int row, int col, Object val, boolean paint) {
	    // Writes to row 0 through setCell are dropped, since the first condition has no earlier
	    // one to join.
	    if(row == 0)
		return;
	    super.setCell(row, col, val, paint);
	}
    }
