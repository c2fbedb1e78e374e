package pexit;

import java.awt.event.ActionEvent;

//
// TableEvent.java: An event will be fired if any data in a table is changed.
//
//

public class TableEvent extends ActionEvent {

    /**
     * Kinds of change for the event id. The source is always the frame from Main.getBestFrame(),
     * so the event does not carry the table component.
     */
    static public final int ADD = 1;
    static public final int DELETE = 2;
    static public final int REPLACE = 3;

    public int tbl;
    public int xid;
    public Object[] rec, xrec;
    public boolean multiple;

    public TableEvent(int id, int tbl, int xid, Object[] rec, Object[] xrec, boolean multiple) {
        super(Main.getBestFrame(), id, null);
        this.tbl = tbl;
        this.xid = xid;
        this.rec = rec;
        this.xrec = xrec;
        this.multiple = multiple;
    }
}
