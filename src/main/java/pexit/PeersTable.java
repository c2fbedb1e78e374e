/*
 * Keeps the peer records of the database as object arrays in the inherited table, with a static
 * hashtable that maps a protocol-plus-name-or-path key to each record. Each add, delete, set and
 * update first asks the peer's subprotocol through change(), which may veto it; add and delete
 * also keep the hashtable in step. Saving writes copies of only the flagged records, with the
 * protocol number turned into its name, and fixProtocols and upgrade turn names back into numbers
 * before the index is rebuilt. startUpdate must run before saveUpdate, because it stores the host
 * and path that saveUpdate compares against.
 */
package pexit;

import java.util.Hashtable;
import java.util.Vector;

public class PeersTable extends HomogeneousTable {
    public static final String COPYRIGHT = "Copyright (C) 2000-2002 Sample Soft Inc. All rights reserved.";

    /**
     * Index from peerKey strings to records, shared by every instance and replaced as a whole by
     * buildPeers.
     */
    protected static Hashtable peers;
    /**
     * Field 3 and field 4 of the record as they were at startUpdate, so saveUpdate can tell
     * whether either changed.
     */
    String host, path;

    public boolean load(String filename) {
    	// The index is built only when the superclass load succeeded.
    	boolean isInited = super.load(filename);
    	if (isInited)
            buildPeers();
    	return isInited;
    }
    
    public void loaded() {
        setZone(Main.db.getZone(DB.getTableZone(2)));
    }

    public boolean save(String filename) {
        return Main.db.save(filename, exportRecords());
    }

    private void buildPeers() {
    	// A fresh table drops keys of earlier records; if two records give the same key, the later
    	// one in the table wins.
    	peers = new Hashtable();
    	int length = table.size();
    	for (int i = 0; i < length; i++) {
    		Object recordObjs[] = (Object[])table.elementAt(i);
    		peers.put(peerKey(recordObjs), recordObjs);
    	}
    }
    
    private Vector exportRecords() {
        Vector vt = new Vector();
		String subnames[] = DefaultProtocol.getSubprotocolNames(-1);
		for (int i = 0; i < table.size(); i++) {
			try {
	            Object[] info = (Object[])table.elementAt(i);
	            // Only records whose flag 15 is positive are written; any exception while copying
	            // a record skips just that record.
	            if (DB.getFlag(info, 15) > 0) {
	                // Fields 17 and 18 are cleared and field 14 rewritten on a shallow copy, so
	                // the live record is left as it was.
	                Object[] record = info.clone();
	                record[18] = null;
	                record[17] = null;
	                int p = DB.getFlag(record, 14);
	                // A record with protocol 0 has flag 16 capped to 1 when it is 2 or more.
	                if (p == 0 && DB.getFlag(record, 16) >= 2)
	                	DB.setFlag(record, 16, 1);
	                // store the protocol by name rather than by number
	                if (p > 0 && p < subnames.length)
	                	record[14] = subnames[p];
	                vt.addElement(record);
	            }
			} catch (Exception e) {	continue; }
        }
        return vt;
    }

	/**
	 * Reverses the export: a protocol name in field 14 becomes its index in the subprotocol names,
	 * and names with no match are left as strings.
	 */
	public void fixProtocols() {
		String subnames[] = DefaultProtocol.getSubprotocolNames(-1);
		for (int i = table.size()-1; i >= 0; i--) {
 	        Object[] record = (Object[])table.elementAt(i);
 	        if (record[14] instanceof String) {
 	        	DefaultProtocol.checkProtocol((String)record[14]);
 	        	int newP = pexit.util.Util.indexOf(subnames, record[14]);
 	        	// if newP<0, the peer doesn't match any of our protocols.
 	        	if ( newP >= 0 )
 	        		DB.setFlag(record, 14, newP);
 	        }
		}
	}

    public synchronized void addRecord(Object[] recordObjs) {
        // A vetoed add changes neither the index nor the table.
        if (!change(0, recordObjs)) return;
        peers.put(peerKey(recordObjs), recordObjs);
        super.addRecord(recordObjs);
    }

    private String peerKey(Object[] recordObjs) {
    	// Field 14 is the protocol (null counts as "0"), field 3 the name and field 4 the path.
    	String strKey = peerKey(
    			(recordObjs[14] == null ? "0" : recordObjs[14].toString()),
    			(String)recordObjs[3], (String)recordObjs[4]);
		return strKey;
    }

    /**
     * Bit 1 of peerQueryFields keeps the name and bit 2 keeps the path; any exception, such as a
     * protocol that is not a number, keeps both. With protocol "3", name "h", path "p" and fields
     * 2 the key is "3:/p"; with fields 3 it is "3:h".
     */
    private String peerKey(String protocol, String name, String path) {
    	if (name != null && path != null) {
	        try {
	            int protoNo = Integer.parseInt(protocol);
	            int fields = ((SubOwner)DefaultProtocol.getSubprotocol(protoNo)).peerQueryFields(protoNo);
	            if ((fields & 1) == 0) name = null;
	            if ((fields & 2) == 0) path = null;
	        } catch (Exception e) {	}
    	}
        return protocol +
    			( name != null ? ":"+name : ":/"+path );
    }

    public synchronized boolean deleteRecord(int index) {
        Object[] recordObjs = getRecord(index);
        if (!change(1, recordObjs)) return false;
        // The index entry and the database index are removed before the row leaves the table.
        peers.remove(peerKey(recordObjs));
        Main.db.unindex(recordObjs);
        return super.deleteRecord(index);
    }

    public synchronized void setRecord(int index, Object[] recordObjs) {
        if (!change(2, recordObjs)) return;
        super.setRecord(index, recordObjs);
    }

    public boolean startUpdate(Object[] recordObjs) {
        if (!change(3, recordObjs)) return false;
        // save the name, in case it is changed.
        host = (String)recordObjs[3];
        path = (String)recordObjs[4];
        return super.startUpdate(recordObjs);
    }

    /**
     * When field 3 or 4 differs from the values saved by startUpdate (nulls compared as equal),
     * each table-7 record returned by a query on the user string built from the old host and path
     * gets field 3 set to the new user string and is added again.
     */
    public boolean saveUpdate(Object[] recordObjs) {
        if (!change(4, recordObjs)) return false;

        // if needed, update the peer objects.
        if ((host != null ? !host.equals(recordObjs[3]) : recordObjs[3] != null)
        ||  (path != null ? !path.equals(recordObjs[4]) : recordObjs[4] != null)) {
            String user = DefaultDB.toUser(recordObjs);
            String zone = DefaultDB.toUser(DefaultDB.splitUser(user)[0], host, path);

            QueryField[] field = new QueryField[1];
            field[0] = new QueryField(3, 24, zone);

            Vector vt = Main.db.query(7, field, -1, 5);
            int length = vt.size();
            for (int i = 0; i < length; i++) {
                Object[] objs = (Object[])vt.elementAt(i);
                objs[3] = user;
                Main.db.addRecord(7, objs);
            }
        }
        return super.saveUpdate(recordObjs);
    }

    /**
     * Commands are 0 add, 1 delete, 2 set, 3 startUpdate and 4 saveUpdate. Any exception,
     * including a subprotocol that is not a SubOwner, permits the change.
     */
    public boolean change(int command, Object[] recordObjs) {
        try {
            return ((SubOwner)DefaultProtocol.getSubprotocol(
                DB.getFlag(recordObjs, 14))).changePeer(command, recordObjs);
        } catch (Exception e) { }
        return true;
      }

    final Object[] get(String strZone) {
        return (Object[])peers.get(strZone);
    }

    /**
     * The table is swapped out so fixProtocols converts the new records, then restored. Records
     * whose protocol is still a name are not merged but are kept.
     */
    public boolean upgrade(Vector vtResults) {
        Vector vtOld = table;
        table = vtResults;
        fixProtocols();
        table = vtOld;
        int length = vtResults.size();
        for (int i = 0; i < length; i++) {
            Object[] recordObjs = (Object[])vtResults.elementAt(i);
        	if (recordObjs[14] instanceof String)
        			continue;
            int protocol = DB.getFlag(recordObjs, 14);
            Object oldRec[] = Main.db.getPeer(
                    protocol,
                    (String)recordObjs[3],
                    (String) recordObjs[4],
                    false,
                    false,
                    false);
            // fill in missing fields from the existing peer
            if (oldRec != null) {
                // Null fields are filled from the existing peer; fields 3 and 14 are not copied.
                if (recordObjs[4] == null) recordObjs[4] = oldRec[4];
                if (recordObjs[5] == null) recordObjs[5] = oldRec[5];
                if (recordObjs[6] == null) recordObjs[6] = oldRec[6];
                if (recordObjs[7] == null) recordObjs[7] = oldRec[7];
                if (recordObjs[8] == null) recordObjs[8] = oldRec[8];
                if (recordObjs[9] == null) recordObjs[9] = oldRec[9];
                if (recordObjs[10] == null) recordObjs[10] = oldRec[10];
                if (recordObjs[11] == null) recordObjs[11] = oldRec[11];
                if (recordObjs[12] == null) recordObjs[12] = oldRec[12];
                if (recordObjs[13] == null) recordObjs[13] = oldRec[13];
                if (recordObjs[15] == null) recordObjs[15] = oldRec[15];
                if (recordObjs[16] == null) recordObjs[16] = oldRec[16];
                if (recordObjs[17] == null) recordObjs[17] = oldRec[17];
                if (recordObjs[18] == null) recordObjs[18] = oldRec[18];
                if (recordObjs[19] == null) recordObjs[19] = oldRec[19];
                if (recordObjs[20] == null) recordObjs[20] = oldRec[20];
            }
        }
        // The new records replace the table and the index is rebuilt; the result is always true.
        table = vtResults;
        buildPeers();
        return true;
    }
}
