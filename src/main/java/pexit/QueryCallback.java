package pexit;

import java.util.BitSet;

/**
 * Implemented by code that runs a query built from QueryField conditions.
 */
public interface QueryCallback {
    /** 
     * Runs a query.
     * @param fld an object array for the field data
     * @param map a bit set telling which rows of stops are OR connected
     * @param stops the rows of query values
     * @param skip the query fields
     * @return an int result of the query
     */
    public abstract int query(Object[] fld, BitSet map, Object[][] stops, QueryField[] skip, boolean prefix,
            boolean suffix, int defResWindow);
}
