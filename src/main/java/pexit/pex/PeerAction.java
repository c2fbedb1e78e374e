/*
 * Action tied to one Peer; firing it opens the peers dialog through Peer's static accessor with
 * the event source.
 */
package pexit.pex;

import java.awt.event.ActionEvent;

import pexit.AnyAction;
import pexit.Main;
import pexit.Tabable;

class PeerAction extends AnyAction {
    private final Peer this$0;

    PeerAction(Peer this$0, String methodName, String title, int accelerator, boolean shift, int mnemonic) {
        super(methodName, title, accelerator, shift, mnemonic);
        this.this$0 = this$0;
    }

    public void actionPerformed(ActionEvent event) {
        Peer.accessShowPeersDialog(this$0, event.getSource());
    }

    public void checkEnabled(Tabable tabable, int row, int col) {
        // Ignores tabable, row and column; enabled only while the current table number is 2.
        setEnabled(Main.ui.getTableNo() == 2);
    }
}
