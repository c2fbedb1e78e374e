package pexit;

/* The list of search parameters. */
class SearchResultsTab$SearchList extends EditList {
    private final SearchResultsTab tab;

    public SearchResultsTab$SearchList(SearchResultsTab tab) {
        this.tab = tab;
    }

    /*
     * Keep and or list synced. Always add one more to the parent.
     */
    public synchronized void addRow() {
        super.addRow();
        // Keeps both lists the same length; each one only adds to the other when the other is
        // shorter, so the calls do not go on forever.
        if (getRows() > tab.andOrList.getRows())
            tab.andOrList.addRow();
    }

    /* Delete a row and one in the list too. */
    public synchronized int deleteRow(int row) {
        int count = super.deleteRow(row);
        if (getRows() < tab.andOrList.getRows())
            tab.andOrList.deleteRow(row);
        return (count);
    }

    /** Keep results list synced. */
    public void displayWidth(int col, int pix, int handle) {
        super.displayWidth(col, pix, handle);
        tab.resultsList.setWidths(getWidths());
        // Marks the widths as changed, so save stores them.
        tab.resultsList.widthsChanged = true;
    }
}
