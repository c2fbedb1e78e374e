/*
 * Archive table of messages for one zone, optionally tied to one user, stored in a file named
 * after the table type and the zone. Records are Object arrays: field 1 holds the index, 4 the
 * description with an optional recipient prefix, 6 marks attachments, 8 holds the file name and 12
 * the status flag. Loading is lazy: most accessors first call loadRecords, which reads the file
 * once, takes the highest index from the file's leading Long and moves attachment records into a
 * separate list. Saving temporarily puts both back. Query results are filtered to the querying
 * peer and have their last field trimmed.
 */
package pexit;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class MessageTable extends DefaultTable
{
    /**
     * Zone path of this archive. A null user makes it a zone archive created under the zone's
     * parent; otherwise it is created under /Chat/Friends.
     */
    private String zone = null;
    private String user = null;
    
    /**
     * Highest message index seen. It is kept in the file as its first element.
     */
    private long highestIndex;
    /**
     * Set by loadRecords so the file is read only once. save writes nothing until it is true.
     */
    private boolean loaded;
    /**
     * Sort key that selects a threaded sort, ordered by field 1.
     */
    public static final int THREADTREE = 13;

    public MessageTable()
    {
        highestIndex = 0;
        loaded = false;
    }

    public MessageTable(String zone, String user)
    {
        this();
        
        this.zone = zone;
        this.user = user;

        try
        {
            // Any failure while creating the zone is ignored, so the table is still registered.
            createZoneIfMissing(zone, user);
        }
        catch (Exception e)
        {
        }

        String fileName = getFileName();
        // The returned index identifies this table in later Main.db.query calls, such as the one
        // in deleteRecord.
        tableIndex = Main.db.addTable(zone, fileName, "/Search/File", new int[]
        {
            1
        }, this);

        // A zone archive loads no records here. addRecord reads the same level flag, and with a
        // level below 7 it does not take the add path.
        if (user == null)
        {
            int level = DB.getFlag(Main.db.getZone(zone), 8);
            if (level != 7)
                setHighestIndex(9223372036854774807L);
        }
        else
            loadRecords();
    }

    public static MessageTable getTable(Class mClass, String zone,
            String type)
    {
        // Returns the first table whose class equals mClass, or any MessageTable when mClass is
        // null, and whose zone name equals zone.
        for (int i = 0; i < DB.NTABLES; i++)
        {
            Table table = DefaultDB.getTable(i);
            if ((mClass == null && table instanceof MessageTable || table
                    .getClass() == mClass)
                    && ((MessageTable) table).getZoneName().equals(zone))
                return (MessageTable) table;
        }
        return null;
    }
    
    protected void loadRecords()
    {
        if (loaded)
            return;

        load(getFileName());
        // Set even when load fails, so a missing file is not read again.
        loaded = true;
    }

    // moves attachment records out of the table into the attachment list
    public boolean load(String fileName)
    {
        if (!super.load(fileName))
            return false;

        // The leading Long is the highest index written by save.
        highestIndex = ((Long) table.elementAt(0)).longValue();
        table.removeElementAt(0);

        // i advances only when a record is kept, because removeElementAt shifts the later elements
        // down.
        for (int i = 0; i < table.size();)
        {
            Object[] record = (Object[]) table.elementAt(i);

            // Because && binds tighter than ||, this means: a Number, or a String that contains
            // attach=true.
            if (record[6] instanceof Number || record[6] instanceof String
                    && ((String)record[6]).indexOf("attach=true") != -1)
            {
                table.removeElementAt(i);
                attachments.addElement(record);
            }
            else
                i++;
        }
        return true;
    }

    public void save()
    {
        if (zone == null)
            return;

        save(getFileName());
    }

    // move attachment records into the table
    public boolean save(String fileName)
    {
        // A table that was never read returns true without writing, so its file is not overwritten
        // with an empty table.
        if (!loaded)
            return true;
        
        // Attachments are appended after the regular records.
        for (int i = 0; i < attachments.size(); i++)
            table.addElement(attachments.elementAt(i));

        // Both are taken out of the in-memory table again after writing.
        table.insertElementAt(new Long(highestIndex), 0);
        boolean saved = Main.db.save(fileName, table);
        table.removeElementAt(0);
        // This relies on the attachments being at the end. For example, 5 records plus 2
        // attachments plus the Long make 8 elements; removing the Long leaves 7, and setSize(5)
        // leaves the regular records.
        table.setSize(table.size() - attachments.size());
        return saved;
    }

    /**
     * Creates and registers a child zone: slot 3 takes the zone path, 5 a title and 10 the archive
     * layout. For example, the name Archive with a null user and a parent path /Chat/Room gives
     * the title "Message Archive for /Chat/Room".
     */
    public static Object[] createSubZone(String name, Object[] parent,
            String zone, String userName)
    {
        Object[] child = Main.db.newChildZone(parent, true);
    
        child[3] = zone;
        child[5] = "Message " + name + " for " + (userName == null ? parent[3] : userName);
        child[10] = Main.db.getLayout("/~/Archive");
    
        DB.setOption(child, 18, "-v", "");
        
        Main.db.addRecord(6, child);
        return child;
    }

    public synchronized void clear()
    {
        // Loads before clearing, so loaded is true and the next save writes the emptied table.
        loadRecords();
        super.clear();
        attachments.removeAllElements();
    }

    private void updateHighestIndex(Object[] r)
    {
        loadRecords();

        // A record without an index leaves highestIndex alone. The index only ever rises here.
        if (r[1] == null)
            return;

        long val = Util.longValue(r[1]);
        if (val > highestIndex)
            highestIndex = val;
    }

    public synchronized void addRecord(Object[] r)
    {
        loadRecords();
        boolean add = true;

        if (user == null)
        {
            int level = DB.getFlag(Main.db.getZone(zone), 8);
            add = level < 7 ? false : true;
        }
        // set means this record receives a fresh index from Main.newIndex rather than keeping its
        // own.
        boolean set = add && r[1] == null;

        // A message not addressed to this node always gets a fresh index and status 2. A message
        // of an archive subzone is the owner's (fetched from him or got in the room), so a member
        // keeps the owner's index unless it is to another user, also while his level in the room
        // is 0 (the owner's Exit and Shutdown ejects the members, whose windows stay open).
        Object[] to = Main.db.getZone((Zone) r[0]);
        if (to != null && ((String) to[3]).endsWith("/Archive"))
            to = null;
        if (!DefaultProtocol.isForMe(to, getTo(r)))
            set = true;

        // When adding, a record whose fields 5, 6 and 7 are all null is dropped silently.
        if (add && r[5] == null && r[6] == null && r[7] == null)
            return;

        if (!set)
        {
            updateHighestIndex(r);

            // attachment records are kept apart from the table
            if (r[6] != null && (r[6] instanceof Number || ((String)r[6]).indexOf("attach=true") != -1))
            {
                // An attachment whose index is already present is not added again; only
                // refreshNeeded is raised.
                if (r[1] != null)
                {
                    long rIndex = Util.longValue(r[1]);
                    for (int i = 0; i < attachments.size(); i++)
                        if (rIndex == Util.longValue(((Object[])attachments.elementAt(i))[1]))
                        {
                            refreshNeeded = true;
                            return;
                        }
                }
                else
                {
                    // An attachment without an index takes the next one. For example, with a
                    // highest index of 41 it gets 42, and 42 becomes the new highest.
                    r[1] = new Long(getHighestIndex()+1);
                    setHighestIndex(getHighestIndex()+1);
                }
                attachments.addElement(r);
                return;
            }
        }
        // The set path gets status 2 and never updates highestIndex. A kept index gets status 0.
        if (set)
            r[1] = Main.newIndex();

        if (!set)
            setStatusFlag(r, (byte) 0);
        else
            setStatusFlag(r, (byte) 2);

        // check if everything is fine with local file names
        if (r[8] != null)
        {
            Object[] zone = Main.db.getZone((Zone) r[0]);
            // An archive subzone uses its parent zone, so the path matches the directory
            // getLocalFileName builds.
            if (((String) zone[3]).endsWith("/Archive"))
                zone = Main.db.getParent(zone);

            String fileName = getLocalFileName(zone, r);
            // r[8] is replaced by the local path only when that file exists.
            if ((new File(fileName)).exists())
                r[8] = fileName;
        }
        super.addRecord(r);
    }

    public static String getLocalFileName(Object[] zone, Object[] record)
    {
        if (record[8] == null || !(record[8] instanceof String))
            return null;

        String fileName = (String) record[8];
        // The directory part is stripped at the last backslash, or at the last slash if there is
        // no backslash. For example, C:\in\a.txt becomes a.txt, which is then placed under the
        // archived zone directory.
        int p = fileName.lastIndexOf('\\');
        if (p < 0)
            p = fileName.lastIndexOf('/');
        if (p >= 0)
            fileName = fileName.substring(p + 1);

        return getArchivedZoneDir(zone) + File.separator + fileName;
    }

    public static String getArchivedZoneDir(Object[] zone)
    {
        // When option 18 with svchat is absent and the zone is not under /Chat/Friends, the data
        // directory is used as it is. Otherwise the zone path, without its leading slash and with
        // platform separators, is appended. For example, /Chat/Friends/bob/Archive becomes
        // Chat/Friends/bob/Archive.
        if (DB.getOption(zone, 18, "svchat") == null 
            && !((String) zone[3]).startsWith("/Chat/Friends"))
        {            
            return Main.getData();
        }
        
        return Main.getData() + 
            ((String)zone[3]).substring(1).replace('/',File.separatorChar);

    }

    public long getHighestIndex()
    {
        return highestIndex;
    }

    public void setHighestIndex(long value)
    {
        highestIndex = value;
    }
    
    /**
     * Scans regular records only, not attachments, and casts field 1 to Number, so every record
     * must have an index. An empty table gives 0.
     */
    public long searchHighestIndex()
    {
        long ind = 0;
        for (int i = 0, size = table.size(); i < size; i++)
        {
            Object[] record = (Object[]) table.elementAt(i);
            long index = ((Number) record[1]).longValue();
            if (index > ind)
                ind = index;
        }
        return ind;
    }

    public long getLowestIndex()
    {
        // Includes attachments. An empty table with no attachments returns Long.MAX_VALUE.
        long ind = Long.MAX_VALUE;

        for (int i = 0, size = table.size(); i < size; i++)
        {
            Object[] record = (Object[]) table.elementAt(i);
            if (record[1] != null)
            {
                long index = Util.longValue(record[1]);
                if (index < ind)
                    ind = index;
            }
        }

        for (int i = 0, size = attachments.size(); i < size; i++)
        {
            Object[] record = (Object[]) attachments.elementAt(i);
            long index = Util.longValue(record[1]);
            if (index < ind)
                ind = index;
        }
        return ind;
    }

    public String getZoneName()
    {
        return zone;
    }

    private static void setStatusFlag(Object[] r, byte status)
    {
        // Records of 12 fields or fewer have no status slot and are left unchanged.
        if (r.length <= 12)
            return;

        DB.setFlag(r, 12, status);
    }

    private String getFileName()
    {
        // The replace runs before substring(1) so the leading separator, now a dash, is dropped.
        // For example, /Chat/Room/Archive gives arch-Chat-Room-Archive.pex.
        String zname = zone.replace('/', '-').substring(1);

        return getType() + "-" + zname + ".pex";
    }

    // deletes the record together with its files and attachments
    public synchronized boolean deleteRecord(Object q[])
    {
        loadRecords();

        Vector v;

        if ((v = Main.db.query(tableIndex, q, 1, 0)).size() == 0)
            return false;

        // find the first matching record
        Object[] r = (Object[])v.elementAt(0);
        // Files are deleted only when the record names a file and its status flag is not 3.
        if (r[8] != null && DB.getFlag(r, 12) != 3) 
        {
            // we will extract names of attached messages
            Vector attachments = getAttachments(r);
            
            for (int i = 0; i < attachments.size(); i++)
            {
                Object[] obj = findAttachment((String) attachments
                        .elementAt(i));
                if (obj != null)
                {
                    (new File((String) obj[8])).delete();
                    // The matched attachment record is also dropped from the in-memory list, so
                    // the next save no longer writes it.
                    this.attachments.removeElement(obj);
                }
            }

            // then we can delete the main file
            new File((String) r[8]).delete();
        }
        refreshNeeded = true;
        boolean deleted = super.deleteRecord(r);
        // This compares the query's index, not the found record's. When the deleted record held
        // the highest index, it is recomputed from the remaining regular records.
        if (Util.longValue(q[1]) == highestIndex)
            highestIndex = searchHighestIndex();
        
        return deleted;
    }

    private Vector getAttachments(Object[] r)
    {
        Vector res = new Vector();
        // The chat handler is chosen by the suffix of the record's file name. No handler gives an
        // empty result.
        ChatHandler handler = Main.db.getChatHandler(DefaultDB.getSuffix((String) r[8]));
        if (handler == null)
            return res;

        DBFile[] dbfiles = handler.getChatfileRecords((String) r[8]);

        if (dbfiles == null || dbfiles.length <= 1)
            return res;

        // The first returned record is skipped; the file names of the others are collected.
        for (int i = 1; i < dbfiles.length; i++)
            res.addElement(dbfiles[i].rec[8]);

        return res;
    }

    private Object[] findAttachment(String fileName)
    {
        // Only the names after the last platform separator are compared, so the same name in
        // different directories also matches.
        int i = fileName.lastIndexOf(File.separator);
        fileName = fileName.substring(i + 1);

        for (i = 0; i < attachments.size(); i++)
        {   
            Object[] r = (Object[])attachments.elementAt(i);
            String name = (String) r[8];

            int j = name.lastIndexOf(File.separator);
            name = name.substring(j + 1);

            if (fileName.equals(name))
                return r;
        }

        return null;
    }

    public Object[] getOptions(Object[] r)
    {
        Vector res = getAttachments(r);
        return pexit.util.Util.vectorToArray(res, Object.class); 
    }
        
    // returns true if the table was changed since the last refresh
    public boolean needRefresh()
    {
        return refreshNeeded;
    }

    // clears the refresh flag
    public void wasRefreshed()
    {
        refreshNeeded = false;
    }

    public void setZone(String zone)
    {
        this.zone = zone;
    }
    
    public void setUser(String user)
    {
        this.user = user;
    }
    
    public String getUser()
    {
        return user;
    }
    
    public String getType()
    {
        return "arch";
    }

    public String getDescription()
    {
        return "Archive";
    }

    public void setTableIndex(int index)
    {
        tableIndex = index;
    }

    public int getTableIndex()
    {
        return tableIndex;
    }

    /**
     * Raised by deleteRecord and by a duplicate attachment in addRecord, and cleared by
     * wasRefreshed.
     */
    private int tableIndex = -1;
    private boolean refreshNeeded = false;
    private Vector attachments = new Vector();

    // writes all loaded message tables to disk
    public void shutdown()
    {
        // This saves every registered MessageTable, not only this one.
        for (int i = 0; i < DB.NTABLES; i++)
        {
            Table table = DefaultDB.getTable(i);
            if (table instanceof MessageTable)
                ((MessageTable) table).save();
        }
    }

    // creates the archive zone under its parent or under /Chat/Friends for a user
    private void createZoneIfMissing(String zone, String userName)
    {
        if (Main.db.getZone(zone) != null)
            return;

        Object[] parent = null;
        if (userName == null)
            parent = Main.db.getZone(zone.substring(0, zone.lastIndexOf('/')));
        else
            parent = Main.db.getZone("/Chat/Friends");
        
        createSubZone(getDescription(), parent, zone, userName);
    }

    /**
     * Finds all records from this table and returns them in Vector.
     */

    public Vector getAll()
    {
        loadRecords();
        return super.getAll();
    }

    /**
     * Finds all records from this table and returns them as an Enumeration.
     */

    public Enumeration getAllAsEnumeration()
    {
        loadRecords();
        return super.getAllAsEnumeration();
    }

    /**
     * Executes the query and, for a given pattern record, drops messages
     * addressed to other peers and trims the last field of each result.
     */

    public Vector query(Object r[], QueryField[] fields, int cross, int value)
    {
        loadRecords();

        Vector res = super.query(r, fields, cross, value);

        if (r != null)
        {
            Connection user = null;
            // The querying peer comes from field 18 when it holds a Connection, and its trust is
            // passed on.
            if (r[18] instanceof Connection)
                user = (Connection) r[18];

            // segregates entries that are not mine
            filter(r, user  != null ? (int) user.trust : 0, tableIndex, fields, res);
            trimRecords(res);
        }
        return res;
    }

    public Enumeration queryAsEnumeration(Object r[], QueryField[] fields, int cross, int value)
    {
        loadRecords();
        return super.queryAsEnumeration(r, fields, cross, value);
    }

    private void filter(Object[] r, int trust, int tableIndex, QueryField[] fields, Vector res)
    {
        for (int i = 0; i < res.size();)
        {
            if (!isVisibleTo((Object[]) res.elementAt(i), r))
                res.removeElementAt(i);
            else
                i++;
        }
    }

    // a message with a recipient is visible only to that peer
    private boolean isVisibleTo(Object[] message, Object[] query)
    {
        String to = getTo(message);
        if (to == null)
            return true;

        Object[] toUser = Main.db.getPeer(to, false, false, false);
        // Identity comparison: the recipient must resolve to the very same array that was passed
        // as the query record.
        return toUser != null && toUser == query;
    }

    public static void setTo(Object[] r, String to)
    {
        if (to == null || to.length() == 0)
            return;

        // An existing description is first stripped of its prefix, so prefixes do not pile up. For
        // example, hello with to set to ann gives "(to: ann) hello".
        String description = "";
        if (r[4] != null)
            description = getDescription(r);

        r[4] = "(to: " + to + ") " + description;
    }

    public static String getTo(Object[] r)
    {
        if (r[4] == null)
            return null;

        String text = (String) r[4];
        if (text.length() == 0)
            return null;

        // Uses the last "(to: " and the last ")". For example, "(to: ann) hi" yields ann.
        int s = text.lastIndexOf("(to: ");
        int e = text.lastIndexOf(")");

        String value = null;
        if (e != -1 && s != -1)
            value = text.substring(s + "(to: ".length(), e);

        return value;
    }

    public static void setDescription(Object[] r, String text)
    {
        // Reads the recipient before overwriting field 4, so it is kept around the new text.
        String value = getTo(r);
        r[4] = text;

        if (value == null)
            return;

        setTo(r, value);
    }

    public static String getDescription(Object[] r)
    {
        String text = (String) r[4];
        String to = getTo(r);

        if (to == null || to.length() == 0)
            return text;

        // Removes exactly the prefix that setTo writes.
        return text.substring(("(to: " + to + ") ").length());
    }

    private void trimRecords(Vector vector)
    {
        for (int i = 0; i < vector.size(); i++)
        {
            Object[] r = (Object[]) vector.elementAt(i);
            Object[] cutr = new Object[r.length - 1];
            // Each result is replaced by the result of setLength with one field fewer.
            vector.setElementAt(pexit.util.Util.setLength(r, r.length - 1), i);
        }
    }

    public synchronized boolean deleteRecord(int index)
    {
        Object[] r = (Object[]) table.elementAt(index);
        // A record with status flag 1 cannot be deleted, and false is returned.
        if (r.length > 12 && DB.getFlag(r, 12) == 1)
            return false;

        return super.deleteRecord(index);
    }

    public int getVersion()
    {
        return 0x02020000;
    }

    public synchronized Object[] getRecord(int field, Object key)
    {
        Object[] record = super.getRecord(field, key);
        
        // Only a lookup by file name (field 8) falls back to the attachment list.
        if (record != null || field != 8)
            return record;
        
        // The key is reduced to its file part plus suffix, then matched against the end of each
        // attachment's file name.
        key = DefaultDB.getFilePart(key.toString()) + DefaultDB.getSuffix(key.toString());

        for (int i = 0; i < attachments.size(); i++)
        {
            Object[] r = (Object[]) attachments.elementAt(i);

            if (((String) r[8]).endsWith(key.toString()))
                return r;
        }
        return null;
    }

    public synchronized void sort(int index, boolean forward, CompareFunc mc)
    {
        // THREADTREE sorts forward by index, then applies threadSort.
        boolean threaded = index == THREADTREE;
        
        if (threaded)
            index = 1;

        super.sort(index, threaded ? true : forward, mc);

        if (threaded)
            threadSort();
    }
}
