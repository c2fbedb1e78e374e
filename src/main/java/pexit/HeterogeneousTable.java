/*
 * A DefaultTable that, after the base class adds a record, gives that record a fresh
 * Main.newIndex() value at index 1.
 */
package pexit;

public class HeterogeneousTable extends DefaultTable {
    public static final String COPYRIGHT = "Copyright (C) 2000-2002 " +
				    "Acme" + " Software. All rights reserved.";
    /* Override */
    public synchronized void addRecord(Object[] record) {
        super.addRecord(record);
        record[1] = Main.newIndex();
    }
}
