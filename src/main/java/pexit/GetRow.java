package pexit;

/**
 * Callback that takes a table ID and a maximum row count.
 */
public interface GetRow {

	public void getRows(int tableID, int maxRow);
}
