package pexit;

import java.util.Enumeration;

public final class MatrixEnumeration implements Enumeration
{
	private Matrix m;
	private boolean started;

	public MatrixEnumeration (Matrix m)
	{
		this.m = m;
		started = false;
	}

	public boolean hasMoreElements()
	{
		if (m == null)
			return false;
		// The first node counts only if it holds a value; an empty head is skipped.
		if ( ! started && (m.o != null) )
			return true;
		if (m.nextElt != null)
			return true;
		return hasMoreRows ();
	}

	/**
	* Is there another row that has elements as o!=null or nextElt!=null.
	*/
	public boolean hasMoreRows ()
	{
		if (m.nextRow == null)
			return false;
		Matrix n = m.nextRow;
		while ((n.o == null) && (n.nextElt == null))
		{
			n = n.nextRow;
			if (n == null)
				return false;
		}
		return true;
	}

	public Object nextElement()
	{
		// The start node is returned on the first call only if it holds a value, otherwise the
		// walk begins after it.
		if ( ! started )
		{
			started = true;
			if (m.o != null)
				return m.o;
		}
		if (m == null)
			return null;
		if (m.nextElt != null)
			m = m.nextElt;
		else // go to next row
		{
			m = nextRowNode ();
			if (m == null)
				return null;
		}
		return m.o;
	}

	public int currRow ()
	{
		return m.row;
	}

	public int currCol ()
	{
		return m.col;
	}

	/**
	* Go to the next row that is not empty and return the value of its
	* first node.
	*/
	public Object nextRow ()
	{
		m = nextRowNode ();
		return m.o;
	}

	/**
	* Advance to a certain row.
	*/
	public Object advanceTo (int r)
		throws IllegalArgumentException
	{
		started = true;
		// Only forward moves are allowed; on failure the position is restored before throwing.
		if ( (r < m.row) || (r == m.row) )
			throw new IllegalArgumentException ("r must be greater than "
					+"current row: r="+r+"current row="+m.row);
		Matrix oldM = m;
		while (m.row < r)
		{
			if ( (m = nextRowNode ()) == null)
			{
				m = oldM;
				throw new IllegalArgumentException ("requested row too large: r="+r);
			}
		}
		return m.o;
	}

	/**
	* Find the next row that has a value or further elements.  The row's
	* head is returned if it holds a value, otherwise the node after it.
	*/
	private Matrix nextRowNode ()
	{
		started = true;
		Matrix n = m.nextRow;
		if (n == null)
			return null;
		while ((n.o == null) && (n.nextElt == null))
		{
			n = n.nextRow;
			if (n == null)
				return null;
		}
		// An empty row head is skipped, returning the first node of the row instead.
		if (n.o != null)
			return n;
		else
			return n.nextElt;
	}
}
