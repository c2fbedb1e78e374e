package pexit;

import java.awt.event.ActionEvent;

/**
 * An action that makes the action to run for a record. Fired itself, it makes one for the peer
 * named by the event and runs it.
 */
public abstract class ActionFactory extends AnyAction {
    private int table;

    public ActionFactory(String name, String menu, int tbl, boolean includePopup, int index) {
        super(name, menu, tbl, includePopup, index);
        table = tbl;
    }

    /**
     * Makes the action for one record of the tab. The no passed by actionPerformed is the table
     * number given to the constructor.
     */
    public abstract Action newAction(Tabable tabable, Object record, Object[] fields, int no);

    public void actionPerformed(ActionEvent event) {
        String user = ChatTab.getName(event, false);
        // An event that names no user does nothing.
        if (user == null) return;
        // The record is the peer of the named user, and fields is null.
        newAction(Main.ui.getLastActiveTab(1), Main.db.getPeer(user), null, table).actionPerformed(event);
    }
}
