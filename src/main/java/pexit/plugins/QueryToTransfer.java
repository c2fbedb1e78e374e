package pexit.plugins;

import java.io.File;
import java.util.BitSet;
import java.util.Vector;

import pexit.DefaultProtocol;
import pexit.Layout;
import pexit.Main;
import pexit.MessageTable;
import pexit.QueryField;
import pexit.TransferCallback;
import pexit.TransferManager;
import pexit.Util;
import pexit.Zone;
import pexit.util.Str;

/**
 * Used to do a Query and then Transfer all the results of the query, then store them in an archive.
 */
public class QueryToTransfer implements TransferCallback
{
  public static final String COPYRIGHT = "Copyright (C) 2000-2002 Acme Software Ltd. All rights reserved.";

  // possible states of this query
  public static final int QUERYING = 0;
  public static final int PROCESSING = 1;
  public static final int TRANSFERING = 2;
  public static final int FINISHED = 3;

  // contructor arguments
  protected Object[] zone;
  protected Object[] peer;
  protected int dest_tbl;
  protected Object[][] query_recs;
  protected BitSet ors;
  protected int queryflags;
  protected int maxresponses;
  protected boolean get_files;
  protected boolean ignore_attach;

  // transfer agent
  protected Object agent;

  // transman used for transfers if files are being transfered.
  protected TransferManager transman=null;

  // list of file records for all successfull queries
  protected Vector filerecs;
  protected Vector toget;

  // variables to track state of query and progress
  protected int state;
  protected long send_time;
  protected int visqresults=0;
  protected int realqresults=0;
  protected int ftoget=0;
  protected int frecd=0;
  protected long highest=-1;
  protected long lowest=-1;

  /**
   * Creates the query.
   * @param _zone zone to query.
   * @param _peer peer to query from.
   * @param _dest_tbl destination table to insert records into.
   * @param _query_recs query fields and displayed values of each record for advanced query.
   * @param _ors results from interface form advanced query.
   * @param _queryflags initial query flags.
   * @param _maxresponses maximum number of responses.
   * @param _get_files true if files in results should be get also.
   * @param _ignore_attach true if records marked as attachments are stored without getting their files.
   */
  public QueryToTransfer(Object[] _zone, Object[] _peer, int _dest_tbl, Object[][] _query_recs,
    BitSet _ors, int _queryflags, int _maxresponses, boolean _get_files, boolean _ignore_attach)
  {
    zone = _zone;
    peer = _peer;
    dest_tbl = _dest_tbl;
    query_recs = _query_recs;
    ors = _ors;
    queryflags = _queryflags;
    maxresponses = _maxresponses;
    get_files = _get_files;
    ignore_attach = _ignore_attach;
  }

  /**
   * Does the query.
   */
  public void doQuery()
  {
    // simple fields
    String peeraddr = (String)peer[3];
    // The only simple field is the peer address taken from peer[3].
    QueryField[] simple_fields = {new QueryField(3, 24, peeraddr)};

    for (int i=0; i<query_recs.length; i++)
    {
      // Overwrites the first slot of every caller-supplied query record with zone[1], so the
      // caller's arrays are changed.
      query_recs[i][0] = zone[1];
    }

    int query_type = DefaultProtocol.initQuery(1, 15, -1, 64, (Zone)zone[1], DefaultProtocol.MAXRESPONSESIN);
    QueryField[] extra_fields = Main.getExtendedQuery().toQuery((Layout)zone[10], ors, query_recs, false, false);
    byte[] e_fields = Main.getExtendedQuery().toBytes(extra_fields);
    byte[] s_fields = QueryField.toBytes(simple_fields);

    // query
    DefaultProtocol.queryOne(peer, 1, zone, query_type, ors, query_recs, simple_fields, e_fields, s_fields, 65, (maxresponses == -1) ? DefaultProtocol.MAXRESPONSESIN : maxresponses, false, false, queryflags);
    // The expiry in isFinished is measured from this time. Until doQuery runs, send_time is 0, so
    // isFinished reports expiry at once.
    send_time = System.currentTimeMillis();
    state = QUERYING;
  }

  /**
   * Gets state.
   * @return state.
   */
  public synchronized int getState()
  {
    return state;
  }

  /**
   * Called when the file transfer reports its status; stores the file records and finishes.
   * @param name name of transfer (ignore).
   * @param num transfer progress value (ignored).
   * @param bytes transfer progress text (ignored).
   * @param received number of files received.
   * @param totalbytes transfer progress text (ignored).
   */
  public synchronized void status(String name, int num, String bytes, int received, String totalbytes)
  {
    // Every collected file record is stored, whatever the received count. filerecs exists only
    // when get_files is set, which is the only case where getFiles starts the transfer that
    // reports here.
    for (int i=0; i<filerecs.size(); i++)
    {
      Object[] rec = (Object[])filerecs.elementAt(i);
      Main.db.query(1, rec, 1, 1);
      Main.db.addRecord(1, rec);
    }
    frecd = received;
    state = FINISHED;
  }

  /**
   * Called whenever the query is finished so the result can be processed.
   */
  public void queryFinished(int numresponses)
  {
    // if results are already being processed or files transferred, quit: processResults' stop
    // query calls this again.
    if (state == PROCESSING || state == TRANSFERING)
    {
      return;
    }
    else if (numresponses == 0)
    {
      state = FINISHED;
    }
    else
    {
      // update state
      state = PROCESSING;

      // process results
      Vector results = Main.db.getAll(15);
      // processResults clears query table 15 and sends the stop query packet. Results therefore
      // have to be read from table 15 before this call.
      processResults(results);

      // get files
      if (get_files)
      {
        getFiles();
      }
      else
      {
        state = FINISHED;
      }
    }
  }

  /**
   * Returns true if query is finished or if it should be forced to finish.
   * @return true if query is finished; false if not.
   */
  public boolean isFinished()
  {
    if (state == FINISHED) return true;

    // else, force finish if expired.
    long curtime = System.currentTimeMillis();

    // Forces the state to FINISHED once more than MAXQUERYTIME milliseconds have passed since
    // send_time, even if responses or transfers are still under way.
    if (send_time < curtime - TransferManager.MAXQUERYTIME)
    {
      // query is completed after max query time has elapsed.
      state = FINISHED;
      return true;
    }

    return false;
  }

  /**
   * Processes the results of the query and collects the records whose files should be retrieved.
   */
  protected void processResults(Vector results)
  {
    // The counters and lists are reset on each call. highest and lowest are not reset, so they
    // span every batch this object processes.
    visqresults = 0;
    realqresults = 0;
    filerecs = null;
    toget = null;

    // if processing files, setup
    if (get_files)
    {
      filerecs = new Vector();
      toget = new Vector();
    }

    int size = results.size();

    for (int i=0; i<size; i++)
    {
      Object[] rec = (Object[])results.elementAt(i);

      if (rec[1] != null)
      {
        long lindex = Util.longValue(rec[1]);
        if (lindex > highest) highest = lindex;
        // -1 means no index has been seen yet, so negative indexes are not tracked. For example,
        // indexes 5, 3 and 9 give lowest 3 and highest 9.
        if ((lindex < lowest) || (lowest == -1)) lowest = lindex;
      }

      // Attachment records are stored straight away and count only toward realqresults. They do
      // not count against maxresponses and are never transferred.
      if (ignore_attach && (rec[6] != null) && (((String)rec[6]).indexOf("attach=true") != -1))
      {
        // enforce atttach qualification
        realqresults++;
        Main.db.addRecord(dest_tbl, rec);
      }
      else if (get_files && (rec[8] != null))
      {
        // add to list of files to be retrieved
        filerecs.addElement(rec);
        toget.addElement(rec);
        visqresults++;
        realqresults++;
      }
      else
      {
        // no filename, do stright add
        Main.db.addRecord(dest_tbl, rec);
        realqresults++;
        visqresults++;
      }

      // -1 means no limit. Once the visible count reaches maxresponses, the remaining results are
      // neither stored nor fetched, but the query table is still cleared below.
      if (maxresponses != -1)
      {
         // truncate number of result records
         if (visqresults == maxresponses) break;
      }
    }

    // clear query table
    Main.db.clear(15);

    // send stop query packet
    DefaultProtocol.stopQuery(1, (String)zone[3], -1);
  }

  /**
   * Gets the files in toget from the server.
   */
  protected void getFiles()
  {
    // get file for archive
    File archivedir = new File(MessageTable.getArchivedZoneDir(Main.db.getParent(zone)));

    // cheaters way to make the stuff in getfiles work (ie. make path)
    String zonenames[] = Str.getTokens((String)zone[3], "/");

    String path = Main.getData();

    // make the directory to write the file into, skipping the first name.
    // set up for getFiles()
    for (int q=1; q<zonenames.length; q++)
    {
      // Builds the directories one level at a time, outermost first, because mkdir creates only
      // the last level. For "a/b/c" this creates data/b/ and then data/b/c/; the first name is
      // skipped.
      path = path + zonenames[q] + File.separator;
      File fpi = new File(path);
      if (!fpi.exists()) fpi.mkdir();
    }

    // Set before the transfer starts, so a quit arriving during the transfer stops the agent
    // instead of resending the stop query.
    state = TRANSFERING;

    // initiate transfer
    transman = (TransferManager)Main.db.getRecord(9, 3, "pexit.TransferManager")[10];
    // The transfer calls back into status on this object, which stores filerecs and marks the
    // query FINISHED.
    agent = transman.getFiles("archive", 1, (String)zone[3], toget, true, toget.size(), archivedir.getAbsolutePath() + File.separator, true, this);
  }

  /**
   * Called whenever the query needs to be stopped prematurely.
   */
  public synchronized void quit()
  {
    // In any state other than QUERYING or TRANSFERING, quit does nothing.
    if (state == QUERYING)
    {
      Main.db.clear(15);
      DefaultProtocol.stopQuery(1, (String)zone[3], -1);
    }
    else if (state == TRANSFERING)
    {
      transman.stopTransfer(agent);
    }
  }

  /**
   * Called when source sends stop query packet.  Does nothing.
   * @param numr number of records sent.
   * @param _tag query tag.
   */
  public void stopQuery(int numr, String _tag)
  {
  }

  /**
   * Gets the number of query results that matched the advanced query.
   * @return number of query results that matched.
   */
  public int getNumVisibleQueryResults()
  {
    return visqresults;
  }

  /**
   * Gets the number of query results that were returned by the server.
   * @return number of query results that were returned.
   */
  public int getNumRealQueryResults()
  {
    return realqresults;
  }

  /**
   * Gets the number of files transferred.
   * @return number of files transferred.
   */
  public int getNumFilesTransfered()
  {
    return frecd;
  }

  /**
   * Gets the highest index received as a result of this query, if available
   * @return highest index as long.
   */
  public long getHighestIndexReceived()
  {
    return highest;
  }

  /**
   * Gets the lowest index received as a result of this query, if available
   * @return lowest index as long.
   */
  public long getLowestIndexReceived()
  {
    return lowest;
  }

  public Object[] getZone()
  {
    return zone;
  }

  public Object[][] getQueryRecs()
  {
    return query_recs;
  }

  public BitSet getOrs()
  {
    return ors;
  }
}
