package pexit.nut;

import pexit.DefaultProtocol;
import pexit.GUID;
import pexit.Main;

/**
marks the end of a query response.
*/
public class QueryEnd
{
	public static final int LENGTH = 16;
	
	public GUID id;
	public QueryEnd()
	{
		// Each end marker gets a new query number and registers a route with no location or
		// connection.
		id = new GUID(DefaultProtocol.newQueryNumber());
		Main.db.addRoute(new RouteLink(id, null, null));
	}
}
