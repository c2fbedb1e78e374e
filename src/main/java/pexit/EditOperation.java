/*
 * Holds one edit: an operation code with the row, column and value it applies to.
 */
package pexit;

public class EditOperation
{
public int operation;
public int row;
public int col;
public Object value;

public EditOperation(int op, int row, int col, Object value)
{
operation= op;
this.row= row;
this.col= col;
this.value= value;
}
} // End of EditOperation class.
