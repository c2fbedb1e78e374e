/*
 * Runs batch downloads: each request becomes a TransferAgent that either first sends a search
 * query and collects its results or starts from a given list of file records, then downloads them
 * one at a time up to a count limit. Agents sit in the transfers list, and each idle call runs
 * doUpdates, which calls update on every agent and drops the ones that report false or whose
 * copier reads Stopped. update steps through states in order: query pending, waiting for results,
 * start pending, then polling the current copier and moving to the next record when it ends. Query
 * stop events from the protocol are passed to all agents, so a waiting agent can collect its
 * results early.
 */
package pexit;

import java.io.File;
import java.util.BitSet;
import java.util.Vector;

public class TransferManager extends DefaultPlugin
    implements QueryStopper, Idleable {
    /**
     * Active TransferAgent objects; doUpdates, stopQuery and stopTransfer hold its lock while they
     * walk or remove entries.
     */
    protected Vector transfers = new Vector();
    /**
     * Both limits are milliseconds compared against System.currentTimeMillis: results are not read
     * until 30000 ms after the query unless a stop arrives, and an empty result only fails once
     * 240000 ms have passed.
     */
    public static int MINQUERYTIME = 30000;
    public static int MAXQUERYTIME = 240000;

    /**
     * One batch download; as a CompareFunc it orders records by peer, so filter can sort the list
     * before downloading.
     */
    class TransferAgent implements CompareFunc {
        /**
         * Query form: nothing is sent here; needsQuery makes the first update issue the search
         * with these parameters, and maxTransfers caps how many of the results are downloaded.
         */
        public TransferAgent(String name, int table, String zone, int level,
                             BitSet set, Object[][] values,
                             QueryField[] fields, boolean exact,
                             boolean all, int max, int maxTransfers,
                             String localDir, boolean hide, int flags,
                             TransferCallback callback) {
            this.level = -1;
            autoPlay = false;
            startPending = false;
            this.name = name;
            this.table = table;
            this.zone = zone;
            this.level = level;
            this.set = set;
            this.values = values;
            this.fields = fields;
            this.exact = exact;
            this.matchAll = all;
            this.max = max;
            total = maxTransfers;
            this.localDir = localDir;
            this.hide = hide;
            this.callback = callback;
            this.flags = flags;
            needsQuery = true;
        }

        /**
         * List form: the files are already known, so no query is made and startPending makes the
         * next update begin the first download. With filter set, the list is sorted by peer first.
         */
        public TransferAgent(String name, int table, String zone,
                             Vector files, boolean filter,
                             int maxTransfers, String localDir,
                             boolean hide, boolean autoPlay,
                             TransferCallback callback) {
            level = -1;
            this.autoPlay = false;
            startPending = false;
            this.name = name;
            this.table = table;
            this.zone = zone;
            this.files = files;
            total = maxTransfers;
            this.localDir = localDir;
            this.hide = hide;
            this.autoPlay = autoPlay;
            this.callback = callback;
            needsQuery = false;
            startTime = System.currentTimeMillis();
            if(filter)
                filter();
            startPending = true;
        }

        /**
         * Returns false when the agent is done or has failed, which makes doUpdates drop it; true
         * keeps it being polled. queryID is only used to stop the query once results are
         * collected.
         */
        public synchronized boolean update(boolean showStatus,
                                           int queryID) {
            long currentTime = System.currentTimeMillis();
            // First call only: sends the query and records its start time, which both timeouts
            // below measure from.
            if(needsQuery) {
                Object[] zone = Main.db.getZone(this.zone);
                int newQueryID = DefaultProtocol.initQuery(table, 15, -1, 64, (Zone) zone[1], max);
                ExtendedQuery q = Main.getExtendedQuery();
                byte[] qbuf = q.toBytes(q.toQuery((Layout) zone[10], null, values, exact, matchAll));
                byte[] buf = QueryField.toBytes(fields);
                startTime = currentTime; 
                DefaultProtocol.query(table, zone, newQueryID, this.level, this.set, values, fields, qbuf, buf, 0x40 | table, max, false, false, flags);
                needsQuery = false;
                return true;
            }
            // Waiting for results. Without showStatus the agent waits out MINQUERYTIME: started at
            // 0 and polled at 10000, 0 >= 10000 - 30000 holds, so it returns and keeps waiting.
            if(files == null) {
                if(!showStatus && startTime >= currentTime-
                   MINQUERYTIME)
                    return true;
                // Results are read from table 15, the same number passed to initQuery, and that
                // table is cleared after copying so a later query starts empty.
                files = Main.db.getAll(15);
                // Results are taken if any arrived or if the query is still under MAXQUERYTIME
                // old; only an empty result after 240000 ms fails.
                if(files != null && files.size() != 0 ||
                   startTime >= currentTime-MAXQUERYTIME) {
                    // Cloned before clear(15), so the agent keeps its own list.
                    files = files == null ? new Vector() : (Vector) files.clone();
                    DefaultProtocol.stopQuery(table, zone, queryID);
                    Main.db.clear(15);
                    // With total 0, getOne stops at once, so sorting is skipped.
                    if(total > 0)
                        filter();
                    return getOne(false);
                }
                failed("Query timed out");
                return false;
            }
            // Set by the list constructor so the first download starts on the first poll.
            if(startPending) {
                startPending = false;
                return getOne(false);
            }
            if(copier == null)
                return false;
            String status = copier.getStatus();
            // A finished file counts toward total; getOne(true) drops the head record and starts
            // the next one.
            if(status.equals("Finished")) {
                completed++;
                return getOne(true);
            }
            else if(status.startsWith("Failed") || status.startsWith("Stopped")) {
                // Failed or stopped: the partly written local file is deleted, and the record is
                // skipped without counting toward total.
                File tempFile = new File(copier.getFile());
                tempFile.delete();
                copier.remove();
                return getOne(true);
            }
            else
                return true;
        }

        /**
         * Starts the download of the head record and returns true once one is running. show true
         * means the head was already handled and is removed first; the catch lets this pass on an
         * empty list. Records whose copier reports Failed right away are skipped in turn. When
         * total is reached or the list runs out, it reports completed to the callback, if there is
         * one, and returns false.
         */
        public boolean getOne(boolean show) {
            while(true) {
                try {
                    if(show)
                        files.removeElementAt(0);
                }
                catch(Exception e) {}
                // Example: with total 3 and completed 3 the loop stops here even if records
                // remain.
                if(completed >= total ||
                   files.size() == 0)
                    break;
                Main.status(3, "Getting file " + (completed+1)
                            + " of " + total);
                Object[] record = (Object[]) files.elementAt(0);
                Object[] peer = Main.db.getPeer((String) record[7]);
                // stopTransfer takes the same lock, so it waits until the new copier is set.
                synchronized(this) {
                    String local = toLocal(record, peer);
                    SubFile p = (SubFile) DefaultProtocol.
                        getSubprotocol(DefaultDB.
                                       getProtocolNo(peer));
                    String user = DefaultDB.toUser(peer);
                    int verbosity = (hide ? 0 : 3);
                    // The peer's subprotocol may supply its own copier; record[9] is used as the
                    // file size.
                    copier = p.
                        getCopier(0, // direction
                                  local,
                                  user,
                                  DB.getFlag(peer,
                                             11),
                                  0L,  // offset
                                  Util.longValue(record[9]),//size
                                  null,
                                  null);
                    if(copier != null) {
                        copier.setVerbosity(verbosity);
                        copier.setRecord(record);
                    } else {
                        // Used when the subprotocol gives no copier.
                        copier = new DefaultCopier
                            (0,
                             local,
                             user,
                             DB.getFlag(peer,
                                        11),
                             0L,// offset
                             Util.longValue(record[9]),//size
                             record,
                             null,
                             null,
                             verbosity,
                             null);
                    }
                    // After the call the status is checked: anything but Failed counts as running,
                    // verbosity drops to 2, and with autoPlay the file's handler is started at
                    // once.
                    Main.protocol.download(record, peer,
                                           local,
                                           0, // offset
                                           true,
                                           hide,
                                           copier);
                    if(copier != null) {
                        if(!copier.getStatus().startsWith("Failed")) {
                            copier.setVerbosity(2);
                            if(autoPlay) {
                                Handler handler = copier.getHandler();
                                if(handler != null)
                                    handler.handle(copier,
                                        -1L, true, null);
                                else
                                    Main.status(2,
                                                "Saving, but cannot play that file type");
                            }
                            return true;
                        }
                        copier.remove();
                    }
                    // A failed start marks the head as handled, so the next pass removes it and
                    // tries the next record.
                    show = true;
                }
            }
            if(callback != null) {
                callback.status(name, table, zone, completed, null);
                return false;
            } else {
                return false;
            }
        }

        /**
         * Maps a record's remote path, record[8], to a local path. With no localDir the protocol
         * decides, using the peer's trust and flag 14. Otherwise both separator styles become the
         * platform one and only the last name is kept: on '/' systems "a\b\c.mp3" gives "c.mp3",
         * which is appended to localDir as it is, with no separator added.
         */
        public String toLocal(Object[] record, Object[] peer) {
            String remote = (String) record[8];
            if(localDir == null) {
                return DefaultProtocol.toLocal
                    (remote, DefaultProtocol.getTrust(peer),
                     DB.getFlag(peer, 14));
            }
            else {
                remote = remote.
                    replace(File.separatorChar == '/' ? '\\' : '/',
                            File.separatorChar);
                int slash = remote.lastIndexOf(File.separatorChar);
                if(slash >= 0)
                    remote = remote.substring(slash+1);
                return localDir + remote;
            }
        }

        /**
         * Sorts files in place by peer, through lessThan.
         */
        public void filter() {
            if(files != null) {
                HSort.hsort(this, files);
            }
        }

        /**
         * Called for every protocol query stop. It is ignored once files are held, or if table or
         * zone differ, where a null zone matches any zone. update(true, ...) skips the
         * MINQUERYTIME wait and collects the results now.
         */
        public void stopQuery(int table, String zone, int queryID) {
            if(files != null) // already got the files
                return;
            if(table != this.table ||
               (zone != null && !zone.equals(this.zone)))
                return;
            update(true, queryID);
        }

        /**
         * Removes the current copier under the agent lock; the file list is left unchanged.
         */
        public void stopTransfer() {
            synchronized(this) {
                if(copier != null) {
                    copier.remove();
                }
            }
        }

        /**
         * Records from the same peer, record[7], compare as less-than; otherwise the looked-up
         * peer records are compared with comparePeers, and ties count as less.
         */
        public boolean lessThan(Object one, Object two) {
            Object[] rec1 = (Object[]) one;
            Object[] rec2 = (Object[]) two;
            Object peer1 = rec1[7];
            Object peer2 = rec2[7];
            if(peer1.equals(peer2))
                return true;
            Object[] p1, p2;
            p1 = Main.db.getPeer((String) rec1[7]);
            p2 = Main.db.getPeer((String) rec2[7]);
            return DefaultDB.comparePeers(p1, p2,
                                          true) <= 0;
        }

        /**
         * With a callback, the message goes there together with the completed count; otherwise it
         * is shown as a status message.
         */
        public void failed(String message) {
            if(callback != null) {
                callback.status(name, table, zone, completed, message);
                return;
            }
            Main.status(1, "Transfer \""+name+"\" failed.\n"+
                        message);
        }

        /**
         * completed counts finished downloads and total caps them; max is passed to the query.
         */
        int level, max, total, completed, table;
        BitSet set;
        Object[][] values;
        QueryField[] fields; 
        String name, zone, localDir;
        boolean exact, matchAll, hide, autoPlay, startPending;
        /**
         * Null in the query form until results arrive; the head element is the record being
         * downloaded.
         */
        Vector files;
        long startTime;
        boolean needsQuery;
        TransferCallback callback;
        int flags;
        /**
         * The current download; getOne replaces it under the agent lock.
         */
        Copier copier;
    }

    /**
     * One second while any agent is tracked, so idle calls keep coming; zero when there are none.
     */
    public int getWaitSecs() {
        return transfers.size() == 0 ? 0 : 1;
    }

    /**
     * Idle notifications drive all agent progress.
     */
    public void call(String message, Object param) {
        if(message == "IDLE")
            doUpdates();
    }

    /**
     * An agent is dropped when its copier reports Stopped, in which case update is not called, or
     * when update returns false. After a removal, i and size are decremented so the next agent,
     * now at index i, is not skipped.
     */
    protected synchronized void doUpdates() {
        synchronized(transfers) {
            int size = transfers.size();
            for(int i = 0; i < size; i++) {
                TransferAgent agent =
                    (TransferAgent) transfers.elementAt(i);
                if(agent.copier != null &&
                   agent.copier.getStatus().equals("Stopped") ||
                   !agent.update(false, 0)) {
                    transfers.removeElementAt(i--);
                    size--;
                }
            }
        }
    }

    /**
     * Passes a query stop to every agent; each one checks table and zone itself.
     */
    public void stopQuery(int table, String zone, int queryID) {
        synchronized(transfers) {
            for(int i = 0, size = transfers.size(); i < size; i++)
                ((TransferAgent) transfers.elementAt(i)).
                    stopQuery(table, zone, queryID);
        }
    }

    public void clearQuery(int table, String zone, int queryID,
                           Vector files) {
    }

    /**
     * what must be a handle returned by getFiles; unknown handles are ignored.
     */
    public void stopTransfer(Object what) {
        synchronized(transfers) {
            int index = transfers.indexOf(what);
            if(index == -1)
                return;
            TransferAgent agent =
                (TransferAgent) transfers.elementAt(index);
            agent.stopTransfer();
            transfers.removeElement(agent);
        }
    }

    /**
     * Query form. The agent is added and updated at once, so its query is sent before this
     * returns; the returned agent is the handle for stopTransfer.
     */
    public Object getFiles(String name, int table, String zone,
                           int level, BitSet set, Object[][] values,
                           QueryField[] fields, boolean exact,
                           boolean all, int max, int maxTransfers,
                           String localDir, boolean hide,
                           int flags, TransferCallback callback) {
        Object agent = new TransferAgent
            (name, table, zone, level, set, values, fields, exact, all, max, maxTransfers, localDir, hide, flags, callback);
        transfers.addElement(agent);
        doUpdates();
        Main.db.setWaitSecs(this, 1);
        return agent;
    }

    /**
     * autoPlay defaults to false.
     */
    public Object getFiles(String name, int table, String zone,
                           Vector files, boolean filter,
                           int maxFiles, String localDir,
                           boolean hide, TransferCallback callback) {
        return getFiles(name, table, zone, files, filter, maxFiles,
                        localDir, hide, false, callback);
    }

    /**
     * List form; the immediate doUpdates starts the first download.
     */
    public Object getFiles(String name, int table, String zone,
                           Vector files, boolean filter,
                           int maxFiles, String localDir,
                           boolean hide, boolean autoPlay,
                           TransferCallback callback) {
        Object agent = new TransferAgent
            (name, table, zone, files, filter, maxFiles, localDir,
             hide, autoPlay, callback);
        transfers.addElement(agent);
        doUpdates();
        Main.db.setWaitSecs(this, 1);
        return agent;
    }

    public int getVersion() {
        return 33554432;
    }
}
