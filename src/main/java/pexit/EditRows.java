/*
 * Declares a grid of records addressed by row y and column x, with counts, whole-record and
 * single-cell access, selection, the editing column and the zone.
 */
package pexit;

public interface EditRows {
	public int getRows();
	public void setRows(int rows);
	public int getColumns();
	public void setColumns(int columns);
	public Object[] getRecord(int y);
	public void setRecord(int y, Object[] row);
	public void changedRow(int y);
	public void addRow();
	public int getSelectedRow();
	public void setSelectedRow(int selectedRow);
	public int getEditingColumn();
	public Object getValue(int y, int x);
	public void setValue(int y, int x, Object value);
	public Object[] getZone();
}
