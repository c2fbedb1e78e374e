package pexit;

import java.awt.Dimension;

/* The list of and or and ors. */
class SearchResultsTab$AndOrList extends EditList {
    private final SearchResultsTab tab;

    public SearchResultsTab$AndOrList(SearchResultsTab tab) {
        this.tab = tab;
        setColumns(1);
        try {
            setHeadings(new String[]
                    { "And / Or" });
        } catch (Exception e) {
        }
        setChoice(0, new String[]
                { "And", "Or" });
        // Marked as set up here, so that refresh never calls setZone on this list.
        inited = true;
    }

    /* Use a fixed width of 54. */
    public Dimension getPreferredSize() {
        Dimension superSize = super.getPreferredSize();
        superSize.width = 54;
        return (superSize);
    }

    /*
     * Just add And as default. Always one more in search list.
     */
    public synchronized void addRow() {
        super.addRow();
        int rows = getRows();
        setValue(rows - 1, 0, "And");
        // The two lists stay the same length: adding a row here adds one to the search list if it
        // is now shorter.
        if (rows > tab.searchList.getRows())
            tab.searchList.addRow();
    }

    /* Delete a row and one in the search list too. */
    public synchronized int deleteRow(int row) {
        int count = super.deleteRow(row);
        int rows = getRows();
        if (rows <= 0)
            setValue(0, 0, "And");
        else {
            if (rows < tab.searchList.getRows())
                tab.searchList.deleteRow(row);
        }
        return (count);
    }

    /** Don't set any value in the first row. */
    protected void setCell(int row, int col, Object value, boolean force) {
        // Row 0 never takes a value, because the first condition has no condition before it to be
        // joined to.
        if (row != 0)
            super.setCell(row, col, value, force);
    }
}
