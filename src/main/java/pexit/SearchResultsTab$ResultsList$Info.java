package pexit;

/* Holds the peer record and the group of an individual result record. */
class SearchResultsTab$ResultsList$Info extends Number {
    private Object[] peer;

    public Object group;
    /** the record's own index at its peer */
    Object index;
    private final SearchResultsTab$ResultsList list;

    public SearchResultsTab$ResultsList$Info(SearchResultsTab$ResultsList list, Object[] peerRec) {
        this.list = list;
        peer = peerRec;
    }

    public int intValue() {
        // An Info with no group counts as -1, so the records sort by group.
        return (group == null ? -1 : Util.intValue(group));
    }

    public long longValue() {
        return (intValue());
    }

    public float floatValue() {
        return (intValue());
    }

    public double doubleValue() {
        return (intValue());
    }

    /** Return the peer record held by the given info. */
    static Object[] getPeer(SearchResultsTab$ResultsList$Info info) {
        return info.peer;
    }
}
