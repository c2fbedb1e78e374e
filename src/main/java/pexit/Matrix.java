package pexit;

import java.io.Serializable;

import pexit.util.Cell;

/**
* This class provides a sparse linked list matrix implementation of a tabular
* structure, where each element's value is an object stored in a cell in the
* table.  Each cell in a matrix has a row number and a column number.  Every
* node links to the next node in its row, to the next row and to the head
* of its own row.
* <p>
* Column 0 is special because it is the first column in each row that always
* exists, even if no cells are set at elements in column 0, it is a place
* holder for pointing to the next row in the matrix.
*<br><code>
* Row&nbsp;&nbsp;Col&nbsp;&nbsp;&nbsp;Data<br>
* -----------------------<br>
*   0&nbsp;&nbsp;&nbsp;&nbsp;0<br>
*   0&nbsp;&nbsp;&nbsp;&nbsp;3&nbsp;&nbsp;&nbsp;Obj 0 3<br>
*   0&nbsp;&nbsp;&nbsp;&nbsp;9&nbsp;&nbsp;&nbsp;Obj 0 9<br>
*   0&nbsp;&nbsp;12&nbsp;&nbsp;&nbsp;Obj 0 12<br>
*   1&nbsp;&nbsp;&nbsp;&nbsp;0<br>
*   2&nbsp;&nbsp;&nbsp;&nbsp;0<br>
*   2&nbsp;&nbsp;&nbsp;&nbsp;4&nbsp;&nbsp;&nbsp;Obj 2 4<br>
*   3&nbsp;&nbsp;&nbsp;&nbsp;0<br>
*   3&nbsp;&nbsp;&nbsp;&nbsp;7&nbsp;&nbsp;&nbsp;Obj 3 7<br>
*   4&nbsp;&nbsp;&nbsp;&nbsp;0<br>
*   5&nbsp;&nbsp;&nbsp;&nbsp;0<br>
*   5&nbsp;&nbsp;&nbsp;&nbsp;3&nbsp;&nbsp;&nbsp;Obj 5 3<br>
*   5&nbsp;&nbsp;&nbsp;&nbsp;6&nbsp;&nbsp;&nbsp;Obj 5 6<br>
*   5&nbsp;&nbsp;12&nbsp;&nbsp;&nbsp;Obj 5 12<br>
*   6&nbsp;&nbsp;&nbsp;&nbsp;0<br>
*   6&nbsp;&nbsp;&nbsp;&nbsp;2&nbsp;&nbsp;&nbsp;Obj 6 2<br></code>
*/
public final class Matrix implements Serializable
{
	/**
	 * Column 0 node of this node's row; a column 0 node points to itself.
	 */
	Matrix rowHead;
	/**
	 * Every node in a row holds the same nextRow, so a row can be left from any of its nodes;
	 * setNextRow keeps this true.
	 */
	Matrix nextRow;
	/**
	 * Next node to the right in the same row; columns rise strictly along this chain.
	 */
	Matrix nextElt;
	int row;
	int col;

	/**
	* The value of the node.  Can be any object.
	*/
	Object o;

	///////////////////////////////////////////////
	// CONSTRUCTORS
	///////////////////////////////////////////////

	/**
	* Default constructor creates an empty matrix.
	*/
	public Matrix ()
	{
		// The head is row 0, column 0 and is never replaced, since callers hold a reference to it.
		this.rowHead = this;
	}

	private Matrix (int row, int col, Object value)
	{
		this (row, col, value, null);
	}

	/**
	* Creates a node.  Without a row head, a node outside column 0 gets a
	* new column 0 head for its row, and a column 0 node is its own head.
	*/
	private Matrix (int row, int col, Object value, Matrix rowHead
			, Matrix nextRow, Matrix nextElt)
	{
		if (rowHead == null)
		{
			// A node beyond column 0 cannot start a row, so a column 0 head is built that points
			// forward to it and shares its nextRow.
			if (col != 0)
				this.rowHead = new Matrix (row, 0, null, null, nextRow, this);
			else
				this.rowHead = this;
		}
		else
		{
			this.rowHead = rowHead;
		}
		this.row = row;
		this.col = col;
		this.o = value;
		this.nextRow = nextRow;
		this.nextElt = nextElt;
	}

	/**
	* This constructor is not synchronized.  The calling method
	* is responsible for thread safety.
	*/
	private Matrix (int row, int col, Object value, Matrix nextRow
			, Matrix nextElt)
	{
		this (row, col, value, null, nextRow, nextElt);
	}

	/**
	* This constructor is not synchronized.  The calling method
	* is responsible for thread safety.
	*/
	private Matrix (int row, int col, Object value, Matrix nextRow)
	{
		this (row, col, value, null, nextRow, null);
	}

	///////////////////////////////////////////////
	// PUBLIC INSTANCE METHODS
	///////////////////////////////////////////////

	/**
	* Add a value to the matrix at the element specified by row, col.
	* @throws IllegalArgumentException if column 0 of the row already holds
	*    a value and col is 0.
	*/
	public synchronized void addElement (int row, int col, Object obj)
			throws IllegalArgumentException
	{
		// nearest returns the last node at or before (row, col), or the head of the last row
		// before row when row is absent.
		Matrix elt = nearest (row, col);
		if (elt.row == row)
		{
			// Only column 0 can match an existing node here; for any other equal column a second
			// node with the same column is linked after it.
			if (col == elt.col)
			{
				if (col == 0)
				{
					if (elt.o != null)
						throw new IllegalArgumentException ("Element already in Matrix");
					else // column 0 holds no value yet
					{
						elt.o = obj;
						return;
					}
				}
			}
			// The new node goes right after elt, so columns stay in order, and takes elt's nextRow
			// and row head.
			elt.nextElt = new Matrix (row, col, obj, elt.rowHead, elt.nextRow, elt.nextElt);
			return;
		}
		// the row doesn't exist yet, link a new one after the nearest row
		elt.setNextRow(new Matrix (row, col, obj, elt.nextRow).rowHead);
	}

	/**
	* Replace the value at the specified row,col, or add a node there if
	* there is none.
	*/
	public synchronized void updateElement (int row, int col, Object obj)
	{
		Matrix elt = nearest (row, col);
		try {
			// nearest never returns null, so in practice only the two other branches run.
			if (elt == null) // add it using special add method
			{
				addElement (row, col, obj);
				return;
			}
			else if ((elt.row == row) && (elt.col == col))
			{
				elt.o = obj;
			}
			else
				elt.addElement (row, col, obj);
		} catch (IllegalArgumentException e) { e.printStackTrace(); }
	}

	/**
	* Unlinks everything from the head element.  The garbage collector can
	* deal with the rest.
	*/
	public synchronized void removeAllElements ()
	{
		// by setting the nextRow and nextElt to null, all other nodes
		// become unreachable.
		this.nextRow = null;
		this.nextElt = null;
		this.o = null;
	}

	/**
	* Get the value that's stored at the node specicied by the row/col.
	* Throws ArrayIndexOutOfBoundsException if something isn't stored at the
	* node.
	*/
	public synchronized Object elementAt (int row, int col)
		throws ArrayIndexOutOfBoundsException
	{
		Matrix elt = nearest (row, col);
		if ( (elt == null) || (elt.row != row) || (elt.col != col)
				|| (elt.o == null) )
			throw new ArrayIndexOutOfBoundsException ("Element row="+row
					+" col="+col+" is not in matrix");
		return elt.o;
	}

	/**
	 * Get the value at the specified row/column. If the value isn't found,
	 * null is returned.
	 *
	 * @param row The row of the desired element
	 * @param col The column of the desired element
	 * @return A data structure at the matrix coordinate row x column
	 */
	public synchronized Object getCell (int row, int col) {
		Matrix elt = nearest(row,col);
		if ((elt == null) || (elt.row != row) || (elt.col != col)
		    ||(elt.o == null))
			return null;
		return elt.o;
	}

	/**
	* Removes an element at a certain row, col.
	* @throws ArrayIndexOutOfBoundsException if not found.
	*/
	public synchronized void removeElementAt (int row, int col)
			throws ArrayIndexOutOfBoundsException
	{
		Matrix posNode = nearest (row, col);
		if ( (posNode == null) || (posNode.row != row) || (posNode.col != col) )
			throw new ArrayIndexOutOfBoundsException ("Element row="+row
					+" col="+col+" is not in matrix");
		// column 0 stays in place, only its value is cleared
		if (col == 0)
		{
			posNode.o = null;
			return;
		}
		// unlink the node from its row
		Matrix colNode, prevColNode;
		// Walks from the row head instead of posNode, since the predecessor is needed to unlink
		// and nodes link only forward.
		colNode = prevColNode = posNode.rowHead;
		while (colNode.col != col)
		{
			prevColNode = colNode;
			colNode = colNode.nextElt;
		}
		prevColNode.nextElt = colNode.nextElt;
	}

	/**
	* Removes an entire row from the matrix, re-numbers the remaining
	* rows to reflect this (unless it was last row).
	*/
	public synchronized void removeRow (int row)
	{
		// Row 0 is this object, so the contents of row 1 are moved into it and every row is then
		// renumbered one lower, 1 becoming 0.
		if (row == 0) // the head node must stay, so the next row is copied into it
		{
			this.o = null;
			this.nextElt = null;
			if (this.nextRow != null)
			{
				Matrix nextR = this.nextRow;
				this.nextRow = nextR.nextRow;
				this.nextElt = nextR.nextElt;
				this.row = nextR.row;
				this.col = nextR.col;
				this.o = nextR.o;
				// go through all the elements and fix rowHeads
				for (Matrix e = this.nextElt; e != null; e = e.nextElt)
					e.rowHead = this;
				// update the rows
				for (Matrix r = this; r != null; r = r.nextRow)
					r.updateRowNum (r.row - 1);
			}
			// TODO This does not deal with the condition where row 0 is the only row, requires a mimimum of 1
			return;
		}
		// For other rows, just traverse the top matrix and stop at the right row
		Matrix nextR = this.nextRow;
		Matrix prevR = this;
		// Rows are kept in ascending order, so the search stops at the first row at or past the
		// one asked for.
		while ( (nextR != null) && (nextR.row < row) )
		{
			prevR = nextR;
			nextR = nextR.nextRow;
		}
		if (nextR == null)
			return;
		// If the row is absent the rows after the gap are still renumbered down, which closes the
		// gap; e.g. removing row 3 from rows 2,4,5 gives 2,3,4.
		if (nextR.row == row)
		{
			prevR.setNextRow(nextR.nextRow);
			nextR.o = null;
			nextR.nextElt = null;
			nextR = nextR.nextRow;
		}
		// update the row numbers of the remaining rows.
		while (nextR != null)
		{
			nextR.updateRowNum(nextR.row-1);
			nextR = nextR.nextRow;
		}
	}

	public synchronized void insertRow(int row) {
		Matrix rowNode,n;
		// Callers hold this node, so for row 0 its contents move into a new node linked after it
		// and this node becomes the empty new row 0.
		if (row == 0) { // create a new holder and link this matrix after it
			rowNode = new Matrix (0, 0, o, nextRow, nextElt);
			rowNode.setRowHead ();
			o = null;
			nextElt = null;
			setNextRow (rowNode);
			rowNode = this;
		}
		else { // find the prior row node and add a pointer in it 
			rowNode = nearest(row-1,0);
			n = new Matrix(row,0,null,rowNode.nextRow);
			rowNode.setNextRow(n);
			rowNode = n;
		}
		/* the row node has been inserted, now the run of consecutive rows
		 * that follows it needs to be bumped down a row
		 */
		if ((rowNode.nextRow != null) && (rowNode.nextRow.row == row))
		{
			for (n = rowNode.nextRow; n != null; n = n.nextRow)
			{
				n.updateRowNum(++row);
				if ((n.nextRow != null) && (n.nextRow.row != row))
					break;
			}
		}
	}

	/**
	* Sorts the entire matrix using the CompareFunc object passed.
	* <p>
	* <STRONG>Note:</STRONG>If the CompareFunc object passed is an instance
	* of CompareFuncCB, then a call back will occur when a swap is done
	* which allows the user the chance to also swap data around which goes
	* along with a row (like if the matrix is a table).
	*/
	public synchronized void sort (CompareFunc comp, int sortOnColNum
			, boolean ascending)
	{
		Matrix n = this;
		boolean firstCell = true;
		Matrix min = null;
		while (n != null)
		{
			// findLeast returns the node before the best row, so that row can be unlinked and
			// relinked.
			min = findLeast (comp, n, sortOnColNum, firstCell, ascending);
			if (min != null)
			{
				// Row 0 cannot be moved because it is the head object, so its contents are swapped
				// into a new node by the one-argument swapRows.
				if ((n.row == 0) && firstCell) // only for 1st element in list
				{
					firstCell = false;
					if (comp instanceof CompareFuncCB)
						((CompareFuncCB)comp).callBackSwap (n, min.nextRow);
					swapRows (min);
					n = this;
					continue; // to catch new element n in this row
				}
				if (comp instanceof CompareFuncCB)
					((CompareFuncCB)comp).callBackSwap (n.nextRow, min.nextRow);
				swapRows (n, min);
			}
			if (firstCell)
				firstCell = false;
			else
				n = n.nextRow;
		}
	}

	/**
	* Prints all the elements in a row
	*/
	public synchronized void printRow (int theRow)
	{
		Matrix m = nearest (theRow, 0);
		if (m.row != theRow)
		{
			m = m.nextRow;
			if ((m == null) || (m.row != theRow))
			{
				System.out.println("Row "+theRow+" is not in the matrix");
				return;
			}
		}
		System.out.println("-------- Printing row "+theRow+" ----------");
		while (m != null)
		{
			System.out.println("Row="+m.row+"  Col="+m.col + "  value="+m.o);
			m = m.nextElt;
		}
	}

	/**
	* Count the rows in the matrix.
	*/
	public synchronized int rows()
	{
		Matrix top = this;
		while (top.nextRow != null)
			top = top.nextRow;
		// A trailing row with no value and no nodes is not counted; e.g. last row 4 empty gives 4,
		// else 5.
		if ((top.nextElt == null) && (top.o == null))
			return top.row;
		else
			return top.row + 1;
	}

	/**
	* Find the first missing number in a series of rows, or -1 if none is
	* missing.
	*/
	public synchronized int getMissing (int startRow, int endRow)
	{
		Matrix m = this;
		// Skips rows outside [startRow, endRow]; if the first row found isn't startRow, startRow
		// itself is missing.
		while ( (m != null) && ((m.row < startRow) || (m.row > endRow)) )
			m = m.nextRow;
		if ( (m == null) || (m.row != startRow) )
			return startRow;
		for (int r = startRow; r<=endRow; r++)
		{
			if ( (m != null) && (m.row == r) )
				m = m.nextRow;
			else
				return r;
		}
		return -1;
	}

	///////////////////////////////////////////////
	// ENUMERATION ACCESS METHODS
	///////////////////////////////////////////////
	private synchronized void updateRowNum(int r) {
		// Renumbers every node of the row and keeps a Cell value's own row number in step.
		for (Matrix n = this; n != null; n = n.nextElt) {
			n.row = r;
			if (n.o instanceof Cell) ((Cell)n.o).setRowNumber(r);
		}
	}

	public synchronized MatrixEnumeration elements() {
		return new MatrixEnumeration(this);
	}

	/**
	* Display the (r,c) and value of the current node, not the entire rest
	* of the matrix.
	*/
	public synchronized String toString()
	{
		String s = "";
		s += "Matrix: row="+row+" col="+col+" o="+o;
		return s;
	}

	///////////////////////////////////////////////
	// PRIVATE INSTANCE METHODS
	///////////////////////////////////////////////

	/**
	* Navigate to the requested row, then traverse forward along the row
	* without overshooting the requested col.  If the row isn't in the
	* matrix, the head of the last row before it is returned.
	*/
	private synchronized Matrix nearest (int row, int col)
	{
		Matrix left = this;
		// Rows can be skipped; it stops at the last row whose number is not above the one asked
		// for.
		while (row > left.row)
		{
			if ( (left.nextRow == null) || (left.nextRow.row > row) )
				return left;
			else
				left = left.nextRow;
		}
		// Stops at the last node whose column is not above col, so an absent column yields its
		// left neighbour.
		while ( (left.nextElt != null) && (col >= left.nextElt.col) )
			left = left.nextElt;
		return left;
	}

	private synchronized void setRowHead()
	{
		Matrix head = this;
		Matrix elt = this.nextElt;
		while (elt != null)
		{
			elt.rowHead = head;
			elt = elt.nextElt;
		}
	}

	/**
	* Sets the nextRow of this node and every node after it in the row.
	*/
	private synchronized void setNextRow (Matrix nextRow)
	{
		Matrix elt = this;
		while (elt != null)
		{
			elt.nextRow = nextRow;
			elt = elt.nextElt;
		}
	}

	/**
	* Switch rows in the matrix.  This should only be used internally in sort!
	* The routine could be dangerous for rows without next rows.
	*/
	private synchronized void swapRows (Matrix leftBefore, Matrix leftAfter)
	{
		// Both arguments are the nodes before the rows to swap; adjacent rows, where leftAfter is
		// left, need the special case below.
		Matrix left = leftBefore.nextRow;
		Matrix leftAfterNext = left.nextRow;
		Matrix right = leftAfter.nextRow;
		Matrix rightAfterNext = right.nextRow;

		leftBefore.setNextRow(right);
		leftAfter.setNextRow (left);
		if (leftAfter == left) right.setNextRow(left);
		else right.setNextRow(leftAfterNext);
		// Row numbers are swapped after relinking so each row keeps its place number, not its old
		// one.
		left.setNextRow(rightAfterNext); // update the nodes affected by swap
		// swap the row numbers
		int temp = left.row;
		left.updateRowNum (right.row);
		right.updateRowNum (temp);
	}

	/**
	* Switch the first row with the row after leftBefore.  This should only
	* be used internally in sort!  The contents of the first row move into a
	* new node that takes the other row's place.
	*/
	private synchronized void swapRows (Matrix leftBefore)
	{
		Matrix left = leftBefore.nextRow; // leftAfter

		// create node that takes over the first row's contents
		Matrix dummy = new Matrix (-1, left.col, o, null, nextElt);
		leftBefore.rowHead.setNextRow(dummy);
		// fix placeholder
		dummy.setNextRow(left.nextRow);
		dummy.updateRowNum (left.row);
		dummy.setRowHead ();
		nextElt = left.nextElt;
		o = left.o;
		// Reapplies this row's nextRow to the nodes just taken from the other row.
		setNextRow (nextRow);
		updateRowNum (0);
		setRowHead ();
	}

	/**
	* Find the leftBefore node that points to a "smaller" right hand row.
	* Pass the leftBefore node to switch with.
	*/
	private synchronized Matrix findLeast (CompareFunc comp
			, Matrix startSearch, int colNum, boolean includeIt, boolean ascending)
	{
		Matrix leastLeftThisRow = null;

		if (!includeIt) // if it's not the first part of the search, skip the start row
			startSearch = startSearch.nextRow;
		// Fewer than two rows from the start leaves nothing to compare.
		if ( (startSearch == null) || (startSearch.nextRow == null) )
			return null;
		Matrix leftRowHead = startSearch.rowHead;
		Matrix curr = startSearch.nextRow.rowHead;
		Matrix leastRightThisRow = startSearch.nearest (startSearch.row, colNum);
		while (curr != null)
		{
			curr = curr.nearest (curr.row, colNum);
			// Rows without a node in the sort column are passed over, keeping leftRowHead as the
			// node before the next row.
			if (curr.col != colNum)
			{
				leftRowHead = curr.rowHead;
				curr = curr.nextRow;
				continue;
			}
			if (leastRightThisRow.col != colNum)
			{
				// nothing found in the column yet
				leastRightThisRow = curr;
				leastLeftThisRow = leftRowHead;
				continue;
			}
			Matrix a = ascending ? curr : leastRightThisRow;
			Matrix b = ascending ? leastRightThisRow : curr;
			boolean less;
			if (comp instanceof CompareRows)
			{
				less = comp.lessThan ( new ComparableInteger(a.row)
						, new ComparableInteger(b.row));
			}
			else
				less = comp.lessThan (a.o, b.o);
			// The operands are swapped for descending order; a tie never replaces the current best, so
			// the first of equal rows wins.
			if (less)
			{
				leastRightThisRow = curr;
				leastLeftThisRow = leftRowHead;
			}
			leftRowHead = curr.rowHead;
			curr = curr.nextRow;
		}
		return leastLeftThisRow;
	}
}
