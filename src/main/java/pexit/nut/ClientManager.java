/*
 * Wraps the inherited peer rotation so that callers only get peers whose slot 18 holds neither a
 * BadPeer nor a UserConnection. Bad entries are pruned from the shared list as they come up.
 */
package pexit.nut;

import java.util.Vector;

import pexit.BadPeer;
import pexit.PeerManager;

class ClientManager extends PeerManager {
    private final Client client;
    public ClientManager (Client client, Vector peers) {
        super(peers);
        this.client = client;
    }

    public Object[] getNext(boolean incrementFail, boolean mayInActivate, boolean random) {
        Object[] peer = null;
        int size = super.peers.size();
        // The loop is bounded by the size taken before any removal, so it ends even when every
        // entry is dropped or skipped, and then yields null.
        for (int i=0; i<size; i++) {
            peer = super.getNext(incrementFail, mayInActivate, random);
            if (peer == null)
                return null;
            // A UserConnection entry is never returned. It is removed once it has been flagged bad
            // for at least 30000 ms, and is otherwise just skipped.
            if (peer[18] instanceof UserConnection) {
                UserConnection user = (UserConnection)peer[18];
                // peers still bad after 30 seconds are dropped from the list
                if (System.currentTimeMillis() - user.start >= 30000 && user.badpeer)
                    super.peers.removeElementAt(super.at);
            }
            else if (peer[18] instanceof BadPeer)
                super.peers.removeElementAt(super.at);
            else
                return peer;
        }
        return null;

    }
}
