/*
 * Plugin interface for comparing and matching values, building query fields from a layout and
 * selected data, and turning fields into bytes.
 */
package pexit;

import java.util.BitSet;

public interface ExtendedQuery extends Plugin
{
	public int compare (Object obj, QueryField field)
			throws Exception;
	public int match (String value, String regex);
	public QueryField[] toQuery (Layout layout, BitSet selection,
			Object[][] data, boolean useKeys, boolean useEditable);
	public byte[] toBytes (QueryField[] fields);
}
