/*
 * Shows a multi-column list as a tree whose row parents come from index and reference values in
 * each record. A table record keeps zone[1] in slot 0, index and reference in slots 1 and 2, and
 * data from slot 3, while toListCol and toTableCol map between record slots and list columns, with
 * the tree column shown as list column 0. Table rows are turned into visible tree rows by a
 * depth-first walk in TreePathRecursor. The last result is cached, and the cache is cleared
 * whenever rows are reparented, exchanged or removed.
 */
package pexit;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import pexit.util.Cell;

//
// ThreadedList.java: A tree-list supporting mutli columns, where rows are ordered in depth-first order,
//                    its parent table is supposed to have columns named "reference" and "index".
//

public class ThreadedList extends EditList {

    /**
     * Each instance keeps its own column indices. They are -1 until setZone runs.
     */
    protected int TL_THREADTREE = -1;
    /**
     * Record slots set by setZone: with 10 columns, TL_INDEX is 10, TL_REFERENCE 11 and
     * TL_THREADTREE 12, which toListCol maps to list columns 8, 9 and 0.
     */
    protected int TL_INDEX = -1;
    protected int TL_REFERENCE = -1;
    protected boolean threadSort = true;
    /**
     * -1 means no cached value; otherwise holds the last table row that toListRow translated.
     */
    private int cachedRow = -1;
    private int cachedListRow;

    public ThreadedList() {
        setTreeTableModel(true);
    }

    public Object[] getRecord(int row, int fixedCols, int extraCols, boolean text) {
        int dataCols = getColumns() - fixedCols - extraCols;
        // Data list column i+fixedCols goes to slot i+2, so the highest slot is dataCols+2 and
        // fits this array.
        Object[] rec = new Object[dataCols + 3];
        if (zone != null) {
            rec[0] = zone[1];
        }
        for (int i = 1; i <= dataCols; i++) {
            rec[toTableCol(i)] = text ? getCellText(row, i + fixedCols) : getValue(row, i + fixedCols);
        }
        rec[1] = getValue(row, toListCol(TL_INDEX));
        rec[2] = getValue(row, toListCol(TL_REFERENCE));
        return rec;
    }

    protected boolean _setRecord(int row, Object[] record, Object[] reserve,
                                 boolean repaint) {
        try {
            synchronized (this) {
                if (threadSort) {
                    int parent = -1;
                    // A null or -1 reference leaves parent at -1. Otherwise the nearest earlier
                    // row whose slot 1 equals this reference wins: if rows 1 and 3 both match for
                    // row 5, parent is 3.
                    if (record[2] != null && Util.intValue(record[2]) != -1) {
                        long ref = Util.longValue(record[2]);
                        for (int i = row - 1; i >= 0; i--) {
                            if (Util.longValue(getRecord(i)[1]) == ref) {
                                parent = i;
                                break;
                            }
                        }
                    }
                    setParent(row, parent);
                    // Reparenting can move rows in the tree, so the cached row mapping is dropped.
                    clearCache();
                }
                super._setRecord(row, record, null, repaint);
            }
            int cols = getColumns();
            if ((byte) DB.getFlag(record, 12) == 3) {
                cols--;
            }
            setValue(row, toListCol(TL_INDEX), record[1]);
            setValue(row, toListCol(TL_REFERENCE), record[2]);
            String descr = MessageTable.getDescription(record);
            // Table slot 4, which is list column 2, gets the description, or an empty string when
            // there is none.
            setValue(row, toListCol(4), descr == null ? "" : descr); // hacko
        } catch (Exception e) {
            // Any exception makes the method return false instead of passing the error on.
            return false;
        }
        return true;
    }

    protected int toListRow(int row) {
        if (row == cachedRow) {
            return cachedListRow;
        } else {
            clearCache();
        }
        TreePathRecursor recursor = new TreePathRecursor(this, row);
        if (recursor.target == null) {
            return -1;
        }
        // JTree.getRowForPath gives the visible row, or -1 when the node sits in a collapsed
        // branch.
        cachedListRow = tree.getRowForPath(new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(recursor.target)));
        cachedRow = row;
        return cachedListRow;
    }

    private void clearCache() {
        cachedRow = -1;
    }

    public Cell getCell(int row, int col) {
        return super.getCell(toListRow(row), col);
    }

    public void _setValue(int row, int col, Object value) {
        super._setValue(toListRow(row), col, value);
    }

    public String getCellText(int row, int col) {
        int listRow = toListRow(row);
        return (listRow < 0) ? "" : super.getCellText(listRow, col);
    }

    public void exchangeRows(int row1, int row2) {
        clearCache();
        super.exchangeRows(row1, row2);
    }

    public void removeRow(int row) {
        clearCache();
        super.removeRow(row);
    }

    public synchronized boolean setZone(Object[] table, int zone, boolean newData, boolean doColumns) {
        // The superclass runs first so getColumns reflects the new zone before the slots are
        // derived from it.
        boolean b = super.setZone(table, zone, newData, doColumns);
        int cols = getColumns();
        TL_INDEX = cols - 3 + 3;
        TL_REFERENCE = cols - 2 + 3;
        TL_THREADTREE = cols - 1 + 3;
        setWidth(toListCol(TL_THREADTREE), 5);
        setVisible(toListCol(TL_THREADTREE), true);
        setHeading("", toListCol(TL_THREADTREE));
        FormatterLong format = new FormatterLong(1);
        this.columns[toListCol(TL_THREADTREE)].setFormatter(format);
        te[toListCol(TL_THREADTREE)].setFormatter(format);
        setVisible(toListCol(TL_INDEX), false);
        setVisible(toListCol(TL_REFERENCE), false);
        return b;
    }

    protected int toListCol(int col) {
        // Slots other than the tree slot shift down by two, so slot 3 is list column 1; toTableCol
        // reverses this.
        return col == TL_THREADTREE ? 0 : col - 3 + 1;
    }

    protected int toTableCol(int col) {
        return col == 0 ? TL_THREADTREE : col + 3 - 1;
    }

    protected int getExtraColumns() {
        return 3;
    }

}
