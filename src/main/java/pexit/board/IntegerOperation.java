/*
 * Records a change to one integer parameter of a part, holding the new value in arg and the
 * original in oarg. undo and redo call the superclass and then doit, which writes oarg or arg to
 * the part and ends its reshape operation. getUndoOperations returns the same change with the two
 * values swapped.
 */
package pexit.board;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class IntegerOperation extends Operation
{
	public static final int LENGTH = 4;

	public int arg;

	protected int oarg; // original

	public IntegerOperation()
	{
	}

	public IntegerOperation(
		String zone,
		int op,
		int part,
		int param,
		int arg,
		int oarg)
	{
		super(zone, op, part, param);
		this.arg = arg;
		this.oarg = oarg;
	}

	public void sending()
	{
	}

	public int length()
	{
		// Adds 4 bytes for the int argument to the base length.
		return super.length() + LENGTH;
	}

	public void setOriginalValue(Object value)
	{
		// Non-Integer values are ignored and leave oarg unchanged.
		if (value instanceof Integer)
		{
			oarg = ((Integer)value).intValue();
		}
	}

	public void undo() throws CannotUndoException
	{
		super.undo();
		doit(true);
	}
	public void redo() throws CannotRedoException
	{
		super.redo();
		doit(false);
	}

	protected void doit(boolean undo)
		throws CannotUndoException, CannotRedoException
	{
		getBoard();
		Part p = getPart();
		if (p == null)
		{
			// With the part gone, hasBeenDone becomes true after a failed undo and false after a
			// failed redo, and the matching exception is then thrown.
			super.hasBeenDone = undo;
			if (undo)
			{
				throw new CannotUndoException();
			}
			else
			{
				throw new CannotRedoException();
			}
		}
		p.setParameter(
			new Integer(super.param),
			undo ? new Integer(oarg) : new Integer(arg),
			2);

		p.endReshapeOperation();
	}

	public Object getArgument()
	{
		return new Integer(arg);
	}

	public Operation[] getUndoOperations()
	{
		return new Operation[] {
			new IntegerOperation(znm, op, part, param, oarg, arg)
		};
	}
}
