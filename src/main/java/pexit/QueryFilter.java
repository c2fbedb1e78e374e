package pexit;

import java.util.BitSet;

/**
 * Determines if a record would pass on a query filter.
 * @see pexit.QueryField
 */
public interface QueryFilter extends Plugin {

    /**
     * Determines if a record would pass on a query filter.
     * @param record the record to test
     * @param WHEREs the rows of query values
     * @param qual the query fields
     * @return true if the record passes, false otherwise
     */
    public abstract boolean filter(Object[] record, int fno, Object vals[], int lsFno,
            BitSet sources, Object[][] WHEREs, QueryField[] qual, byte[] FRS,
            byte[] addons, int face, int back);
}
