package pexit;

public class HomogeneousTable extends DefaultTable {
    public static final String COPYRIGHT = "Copyright (C) 2000-2002 " +
				    "Acme" + " Software. All rights reserved.";
    /**
     * When this is set, every added record is stored under this zone's id in field 0.
     */
    protected Object[] zone;

    /** Set the zone this table should be using.
     */
    public final void setZone(final Object[] value) {
        zone = value;
    }
                                                                                        
    /** Return the zone set for this table.
     * @return the zone set for this table
     */
    public final Object[] getZone() {
        return zone;
    }

    /* Override */
    public synchronized void addRecord(Object[] record) {
        if (zone!=null && !record[0].equals(zone[1])) {
            // Work on a copy so the caller's record keeps its zone ID
            record = record.clone();
            record[0] = zone[1];
        }
        super.addRecord(record);
    }
}
