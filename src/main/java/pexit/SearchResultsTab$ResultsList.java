package pexit;

import java.util.Vector;

/* The list of search results, grouping matching records under a parent. */
class SearchResultsTab$ResultsList extends EditResults {
    /** Indicates that a column width changed. */
    boolean widthsChanged;
    private final SearchResultsTab tab;

    public SearchResultsTab$ResultsList(SearchResultsTab tab) {
        this.tab = tab;
        orig = new Vector();
    }

    /* Wipe out old search results. */
    public void clear() {
        super.clear();
        orig = new Vector();
    }

    /* When the widths change, apply the change back to the advanced list.
     */
    public void displayWidth(int col, int pix, int handle) {
        super.displayWidth(col, pix, handle);
        tab.searchList.setWidths(getWidths());
        widthsChanged = true;
    }

    /*
     * This column and another have been adjusted. Tune the widths on our partner
     * too.
     */
    public void tuneWidths() {
        super.tuneWidths();
        tab.searchList.tuneWidths();
    }

    /** Check whether this record is a group parent, i.e. has no info attached. */
    private boolean isGroupParent(Object[] rec) {
        return (rec[2] == null);
    }

    /** Add a particular record to the list. */
    private synchronized void addRecord(Object[] rec, Object[] peerRec) {

        // Find an existing match
        int match = match(rec);

        // Prepare info for the record; [1] becomes its node in the tree, its own index is kept
        setInfo(rec, peerRec);
        ((SearchResultsTab$ResultsList$Info) rec[2]).index = rec[1];
        rec[1] = null;

        if (match == -1)
            setRecord(curRows, rec, peerRec);
        else { // is there an existing parent
            // create a parent node
            Object[] match_rec = (Object[]) orig.elementAt(match);
            Object[] root = match_rec;
            // On the first match a parent is made from the match's key fields, placed before it,
            // and given a new index; from then on, later matches join the existing parent.
            if (!isGroupParent(match_rec)) {
                root = Main.db.newRecord(tab.resultsList.getZone());

                // Store the childs field values in the parent
                if (Main.db.isFileOriented(zone)) {
                    root[9] = rec[9];
                    root[3] = rec[3];
                    root[4] = rec[4];
                } else if (!Main.db.isPeerOriented(zone)) {
                    int len = SearchResultsTab.getTableKeys(tab).length;
                    for (int i = 0; i < len; i++)
                        root[SearchResultsTab.getTableKeys(tab)[i]] = rec[SearchResultsTab.getTableKeys(tab)[i]];
                } else {
                    root[3] = rec[3];
                    root[4] = rec[4];
                    root[14] = rec[14];
                }

                root[1] = Main.newIndex();
                orig.insertElementAt(root, match);
                ((SearchResultsTab$ResultsList$Info) match_rec[2]).group = root[1];
            }
            ((SearchResultsTab$ResultsList$Info) rec[2]).group = root[1];
            // display this parent + the single record
            orig.addElement(rec);
            regroup();
        }
    }

    /**
     * Re-sort the records into their groups and rebuild the displayed rows, all
     * collapsed.
     */
    private void regroup() {
        // Sorting orders the records by group, so each parent sits with its members; the rows are
        // then rebuilt and all groups shown collapsed.
        DefaultTable.threadSort(orig);
        super.clear();
        int size, i;
        for (i = 0, size = orig.size(); i < size; i++) {
            Object[] rec = (Object[]) orig.elementAt(i);
            setRecord(getNumberOfRows(), rec, peerOf(rec));
        }
        for (i = 0, size = orig.size(); i < size; i++)
            setExpandedState(i, false);
    }

    /** Find the index of a matching record, preferring a group parent. */
    private int match(Object[] rec) {
        int fallback = -1, i, size;
        for (i = 0, size = orig.size(); i < size; i++) {
            Object[] rec2 = (Object[]) orig.elementAt(i);
            if (SearchResultsTab.getQueryResultMatch(tab).match(rec, rec2, zone, SearchResultsTab.getTableKeys(tab))) {
                // A group parent wins over an individual match, so a third matching record joins
                // the group and does not start a new one.
                if (isGroupParent(rec2))
                    return (i);
                else
                    fallback = i;
            }
        }
        return (fallback);
    }

    /** Return a vector of all records in a parent's group. */
    private synchronized Vector groupMembers(Object[] parentRec) {
        long group = Util.longValue(parentRec[1]);
        Vector members = new Vector();
        for (int i = 0, size = orig.size(); i < size; i++) {
            Object[] rec = (Object[]) orig.elementAt(i);
            if (!isGroupParent(rec))
                if (group == Util.longValue(((SearchResultsTab$ResultsList$Info) rec[2]).group))
                    members.addElement(asSent(rec));
        }
        return (members);
    }

    /*
     * Attach the info holding the peer record to an individual record. Param rec
     * The record being prepared. Param peerRec The peer record which the record
     * belongs to.
     */
    private void setInfo(Object[] rec, Object[] peerRec) {
        rec[2] = new SearchResultsTab$ResultsList$Info(this, peerRec);
    }

    /*
     * Return the "peer" (library) of this particular record. Param rec The record
     * to query. Return The peer record, or null if the record has no info, as
     * for a group parent.
     */
    private Object[] peerOf(Object[] rec) {
        if (Main.db.isPeerOriented(zone))
            return rec;
        if (!(rec[2] instanceof SearchResultsTab$ResultsList$Info))
            return null;
        return (SearchResultsTab$ResultsList$Info.getPeer((SearchResultsTab$ResultsList$Info) rec[2]));
    }

    /**
     * The record as its peer sent it, with its own index (by which nut asks for the file), to download;
     * without the list's info, as the library keeps the downloaded record.
     */
    static Object[] asSent(Object[] rec) {
        rec = rec.clone();
        rec[1] = ((SearchResultsTab$ResultsList$Info) rec[2]).index;
        rec[2] = null;
        return rec;
    }

    /** Return whether the given record is a group parent. */
    static boolean isGroupParent(SearchResultsTab$ResultsList resultsList, Object[] rec) {
        return (resultsList.isGroupParent(rec));
    }

    /** Return all records in the given parent's group. */
    static Vector groupMembers(SearchResultsTab$ResultsList resultsList, Object[] rec) {
        return (resultsList.groupMembers(rec));
    }

    /** Add a record that is the result of a search. */
    static void addRecord(SearchResultsTab$ResultsList resultsList, Object[] rec, Object[] peerRec) {
        resultsList.addRecord(rec, peerRec);
    }
}
