package pexit.nut;

import pexit.GUID;
import pexit.StreamConnection;

class RouteFinder extends RouteLink {
    private final Client client;
    public RouteFinder (Client client, GUID id, String address, StreamConnection connection) {
        super(id, address, connection);
        this.client = client;
    }

    /**
     * Also equal when both have the same non-null address over the identical connection object; a
     * null address leaves only the parent test.
     */
    public boolean equals(Object o) {
        // only nut routes: pex keeps its routes in the same table, under the same query GUIDs
        return o instanceof RouteLink && (super.equals(o) ||
                                 address != null && ((RouteLink)o).address != null &&
                                 address.equals(((RouteLink)o).address) &&
                                 ((RouteLink)o).connection == ((pexit.pex.RouteLink)this).connection);
    }
}
