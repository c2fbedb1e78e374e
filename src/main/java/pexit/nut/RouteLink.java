/*
 * Extends the pex route link with a network address, which is parsed only when a location is given
 * and otherwise stays null.
 */
package pexit.nut;

import pexit.Address;
import pexit.GUID;
import pexit.StreamConnection;

public class RouteLink extends pexit.pex.RouteLink
{
	public Address address;
	public RouteLink(GUID id, String location, StreamConnection connection)
	{
		super(id, connection);
		if (location != null)
			address = new Address(location);
	}
}
