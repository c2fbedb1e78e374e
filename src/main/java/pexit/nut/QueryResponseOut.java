/*
 * Builds a query response from result rows: one record per row, a response block, an end marker,
 * and a header whose length covers all three.
 */
package pexit.nut;

import java.util.Vector;

import pexit.GUID;

public class QueryResponseOut
{
	public Header header;
	public QueryResponse response;
	public QueryRecord[] records;
	public QueryEnd end;
	
	public QueryResponseOut(GUID guid, Vector rows)
	{
		records = new QueryRecord[rows.size()];
		for (int i=0; i < records.length; i++)
			records[i] = new QueryRecord((Object[])rows.elementAt(i));
		
		// For example, two records of 20 and 30 bytes give 11+16+20+30 = 77.
		int size = QueryResponse.LENGTH + QueryEnd.LENGTH;
		for (int i=0; i < records.length; i++)
			size += records[i].length();
		response = new QueryResponse(records.length);
		header=new Header(guid,(byte)0x81,size);
		end = new QueryEnd();
	}
}
