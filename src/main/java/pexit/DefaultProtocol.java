/*
 * Runs a pool of worker threads that keep scanning the shared connections list, claim each ready
 * connection by marking it busy, and run its doWork. The same class is the plugin through which
 * searches, downloads, chat sends and subprotocol registration are routed. Queries are tracked as
 * QueryState objects in one table keyed both by type and by number, and gotQueryResponse stores,
 * shows and counts incoming records until the limit calls stopQuery. Transfers are Copier objects
 * in two lists that the IDLE callback times out, retries with backoff and restarts. Subprotocols
 * sit in one growing array whose slot numbers are the protocol numbers read from peer records.
 * Socket closing is handed to Closer threads through a queue.
 */
package pexit;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

import lombok.SneakyThrows;

import pexit.util.MessageBox;
import pexit.util.Str;

/**
 * DefaultProtocol is the core implementation of handling network connections.
 */

public class DefaultProtocol extends Thread implements Plugin, SimpleParameters, Idleable {
public final static String COPYRIGHT = "Copyright (C) 2000-2002 Sample Software Inc. All rights reserved.";
public final static String TITLE = "DefaultProtocol";
  /**
   * MAXRESPONSESOUT through SWAPPERCENT are read and written through get/setParameter ids 20 to
   * 24.
   */
  public static int MAXRESPONSESOUT = 20;
  public static int MAXDIRECTRESPONSESOUT = 100;
  /**
   * stopQuery restores this limit on a stopped query; state 0 together with this limit is how
   * stopQuery recognises a query it has already reset.
   */
  public static int MAXRESPONSESIN = 100;
  /**
   * addConnection closes the oldest connections while the list is longer than this.
   */
  public static int MAXPEERS = 1000;
  public static int SWAPPERCENT = 5;
  /**
   * WORKERSLEEP is the pause in ms between worker passes and the divisor in calcWaitFailure.
   * WORKERLONGSLEEP is used instead by workers whose id is not below the connection count.
   */
  public static int WORKERSLEEP = 5;
  public static int WORKERLONGSLEEP = 500;


/**
 * Recomputed by setWaitFailure from seconds and the worker count; setWorkers sets it for 60
 * seconds.
 */
public static short WAITFAILURE = 310;
  public static int SOTIMEOUT = 100;
  public static int SOTIMEOUTFAST = 100;
  public static int MAXTIMEOUTS = 60;
  /**
   * Two minutes in ms; get/setParameter id 25.
   */
  public static int FAILEDTIMEOUT = 2 * 60 * 1000; 
  public static int MAXSENDCOUNT = 1000;
  /**
   * Levels picked from choices (index 0 None to 3 Maximum) through parameter ids 26 to 28.
   * QUERYENCRYPTION feeds the data filter in query and queryOne; FILECOMPRESSION is shifted left
   * two bits in getFileEncoding.
   */
  public static int QUERYENCRYPTION = 0;
  public static int CHATENCRYPTION = 0;
  public static int FILECOMPRESSION = 0;
  /**
   * A query state packs an operation in bits 6-7 (QUERYOP: IGNORE, ADDRECORD, DISPLAY or both) and
   * a response type in bits 0-5 (QUERYDB). For example ADDRECORD | DISPLAY | 2 is 194.
   */
  public static final int IGNORE = 0;
  public static final int ADDRECORD = 64;
  public static final int DISPLAY = 128;
  public static final int QUERYDB = 63;
  public static final int QUERYOP = 192;
  public static final int FLAGMASK = 255;
  /**
   * Download modes. OVERWRITE, APPEND and CANCEL equal the choice indexes returned by the
   * three-button confirm dialogs in download; ASK (-1) means prompt.
   */
  public final static int ASK = -1;
  public final static int OVERWRITE = 0;
  public final static int APPEND = 1;
  public final static int CANCEL = 2;
  /**
   * Category indexes into subprotocolNames and subprotocolIndexes; SUBALL (-1) selects the whole
   * registry.
   */
  public final static int SUBALL = -1;
  public final static int SUBFILE = 0;
  public final static int SUBCHAT = 1;
  public final static int SUBOTHER = 2;
  public final static int SUBOWNER = 3;
  public final static int NSUBPROTOCOLTYPES = 4;
/**
 * Query numbers start from the clock truncated to int and count up in newQueryNumber.
 */
private static int queryNumber = (int)System.currentTimeMillis();
  /**
   * Registry of subprotocol slots; a slot number is the protocol number given to
   * getSubprotocol(int). A subprotocol with several comma-separated names takes one slot per name.
   * Null slots stand for names registered through checkProtocol or getSubprotocolNo without an
   * implementation.
   */
  static Subprotocol[] subprotocols = new Subprotocol[0];
  /**
   * Per category, the names, and at the same positions in subprotocolIndexes, the slot each name
   * maps to.
   */
  static String[][] subprotocolNames = new String[4][0];
  /**
   * Every distinct name in registration order; its positions are not slot numbers.
   */
  static String[] allProtocolNames = new String[0];
  static int[][] subprotocolIndexes = new int[4][0];
  /**
   * Connections scanned by the workers; a connection is taken only while it is not busy.
   */
  public static Vector connections = new Vector();

  /**
   * First worker created; returned by setWorkers and passed to each QueryState.
   */
  private static DefaultProtocol current;
  /**
   * A Byte key holds the default QueryState for a query type, and an Integer key holds the state
   * of a numbered query. The two wrapper types never compare equal, so the keys cannot collide,
   * and one state may sit under both.
   */
  private static Hashtable queries = new Hashtable();
  /**
   * Two Copier lists: index 0 holds downloads (saved by save, looked up by download row) and index
   * 1 holds uploads (counted by copyStart).
   */
  private static Vector[] copiers = new Vector[2];
  /**
   * Target pool size. Workers with an id at or above workerCount + stuckWorkers leave after their
   * current pass.
   */
  static volatile int workerCount;
  /**
   * Number of workers found stuck at the last report. It raises the exit threshold so that
   * replacements can be added.
   */
  static volatile int stuckWorkers;
  int id;
  private static Vector workers;
  /**
   * Connection or other object this worker is handling, or null when idle. It is read by
   * getAvailableWorkers, findDoing and the stuck report.
   */
  public Object doing;
  /**
   * One bit per worker id. Each report in call sets it to all ones, and a worker clears its bit
   * when it finishes a pass, so a bit still set at the next report marks a worker that has not
   * finished a pass since.
   */
  private static int stuckMask;
  /**
   * retryCopiers times out copiers that stay in Connecting longer than 5 minutes or in Running
   * longer than 10.
   */
  protected static long connectTimeout = 5 * 60 * 1000;
  protected static long runTimeout = 10 * 60 * 1000;
  /**
   * IDLE call counter: every 10th call retries copiers, and the 30th runs the reports and resets
   * it.
   */
  protected static int calls;
  /**
   * Set on the first retryCopiers run so saved downloads are reloaded only once.
   */
  private static boolean downloadsLoaded;
  private final static String[] choices = { "None", "Minimum", "Medium", "Maximum" };
  /**
   * Live Closer threads and the connections waiting for them; Closer reaches both through
   * closers() and closeQueue().
   */
  private static Vector closers = new Vector();
  private static Vector closeQueue = new Vector();
  /**
   * Cached Class for pexit.Subprotocol, filled on first use in getZoneMemberProtocols.
   */
  static Class subprotocolClass;

  static {
    // Creates the two copier lists and the worker list before any constructor can register a
    // worker.
    int n = copiers.length;
    for (int i = 0; i < n; ++i) {
      copiers[i] = new Vector();
    }
    workers = new Vector();
  }   
  /** 
   * Constructor for the DefaultProtocol Worker Threads.
   */
  DefaultProtocol() {
    // Worker with id 0 at normal priority.
    this(0,false);
  }
  /**
   * Registers and starts a worker thread; lowPriority puts it one step below NORM_PRIORITY, and
   * the first worker becomes current. On the first construction two default query states are
   * installed, neither with a number. Type 6 gets ADDRECORD, giving state 70: stored but not
   * shown. Type 3 is answered as type 2 with ADDRECORD | DISPLAY, giving state 194 in window 2.
   */
  DefaultProtocol(int id, boolean lowPriority) {
    this.id = id;
    setPriority(Thread.NORM_PRIORITY - (lowPriority ? 1 : 0));
    workers.addElement(this);
    if (current == null) {
      current = this;
    }
    start();
    // The thread is already started here, so its first pass can begin before these defaults exist.
    if (queries.size() == 0) {
      initQuery(6,6,6,ADDRECORD,null,-1,false);
      initQuery(3,2,2,QUERYOP,null,-1,false);
    }
  }

/**
 * Grows the pool to n workers, with ids continuing from the current size. For n = 4 from empty,
 * ids 0-3 are created and only id 3 (above n / 2 = 2) is low priority. Shrinking happens in run:
 * lowering workerCount makes the surplus workers exit. The wait-failure count is then recomputed
 * for 60 seconds with the new count.
 */
public static DefaultProtocol setWorkers(int n) {
  for (int i = workers.size(); i < n; ++i) {
    new DefaultProtocol(i, (i > n / 2));
  }
  workerCount = n;
  setWaitFailure(0x3C);
  return current;
}
public static int getWorkers() {
  return workers.size();
}
/**
 * Counts workers whose doing is null, that is, not inside a connection's work at this moment.
 */
public static int getAvailableWorkers() {
  int n = 0;
  int m = workers.size();
  for (int i = 0; i < m; ++i) {
    if (((DefaultProtocol)(workers.elementAt(i))).doing == null) {
      ++n;
    }
  }
  return n;
}
  /**
   * Looks up a query state by its number, or by its type when no number is given.
   */
  private static QueryState findQuery(int type, int queryno) {
    // Keys are built the same way initQuery stores them: a Byte for the type default and an
    // Integer for numbered queries. A missing key gives null.
    return (QueryState)queries.get(queryno == -1 ? (Object)new Byte((byte)type) : new Integer(queryno));
  }
public static void setWaitFailure(int n) {
  WAITFAILURE = calcWaitFailure(n);
}
/**
 * Gives the count n whose triangular number n(n-1)/2, divided among workerCount workers and
 * multiplied by WORKERSLEEP ms, covers the given seconds. Example with 4 workers and WORKERSLEEP
 * 5: 60 s gives sqrt(60*1000*2*4/5) = sqrt(96000) = 309. The product is int arithmetic, so seconds
 * * 2000 * workerCount must stay below 2^31. With workerCount 0 the result is 0.
 */
public static short calcWaitFailure(int seconds) {
  return (short)(int)Math.sqrt(seconds * 1000 * 2 * workerCount / WORKERSLEEP);
}
/**
 * Reverse of calcWaitFailure, with integer division at each step. Example: 309 failures with 4
 * workers gives 309*308/2 = 47586, then /4 = 11896, *5 = 59480 ms, /1000 = 59 s. workerCount must
 * be non-zero.
 */
public static short calcWaitSeconds(short failures) {
  return (short)(failures * (failures - 1) / 2 / workerCount * WORKERSLEEP / 1000);
}
  /**
   * Publishes a connection to the workers. It is appended, the status count is refreshed, and the
   * oldest entries (index 0) are closed while the list exceeds MAXPEERS. Busy is cleared last, so
   * the connection becomes eligible for the workers only after the trimming.
   */
  public static void addConnection(Connection connection) {
    if (Main.isLogging(5)) Main.log(5,connection.subprotocol.getTitle() + ": addConnection: " + connection);

    connections.addElement(connection);
    updateConnectionStatus();

    while (connections.size() > MAXPEERS) {
      close((Connection)connections.elementAt(0));
    }

    connection.setBusy(false);
  }


/**
 * Shown only when a UI exists and our own trust is below DB.TRUSTSERVER.
 */
private static void updateConnectionStatus() {
  if (Main.ui != null && Main.getMyTrust() < DB.TRUSTSERVER) {
    Main.status(-1,Integer.toString(connections.size()));
    Main.statusTip(-1,connections.size() + " Connections");
  }
}
  /**
   * Builds a connection and registers it. A null from newConnection is returned as is and nothing
   * is added. flags is set before registration so the first worker pass already sees it.
   */
  public Connection addConnection(String address, Subprotocol subprotocol, int state, Object other, int flags) {
    Connection callConnection;

    if ((callConnection = Connection.newConnection(address,subprotocol,state,other)) != null) {
      callConnection.flags = flags;
      addConnection(callConnection);
    }

    return callConnection;
  }

  /**
   * Marks the connection busy before removing it, so a worker that reaches it in the list skips
   * it; it stays busy afterwards. Returns whether it was in the list.
   */
  public boolean removeConnection(Connection connection) {
    if (connection != null) {
      connection.setBusy(true);
    }

    return connections.removeElement(connection);
  }

  /**
   * Worker loop. Each pass walks connections, claims a connection by setting busy under its
   * monitor, runs its work, then releases it. m selects a full pass (1) or a fast pass (0). A fast
   * pass takes only connections whose canSend() is true; a full pass also takes one that cannot
   * send once its waitCount reaches waitUntil. j records whether any doWork call returned true.
   */
  public void run() {
    int i = 0;
    int j = 0;
    int k = 0;
    int m = 0;
    Connection connection = null;

    // l1 is the start of the current interval, used to space full passes WORKERSLEEP ms apart
    // while work keeps coming.
    for (long l1 = System.currentTimeMillis(); ; ) {
      try {
        j = 0;
        for (k = 0; k < (i = connections.size()); ++k) {
          connection = (Connection)connections.elementAt(k);
          // The unlocked test avoids taking the monitor of a connection another worker holds; the
          // test is repeated inside the lock.
          if (connection.isBusy()) continue;
          synchronized (connection) {
            // waitCount is bumped only in full passes, because m == 0 short-circuits the rest of
            // the test.
            if (connection.isBusy() || (m == 0 || connection.waitCount++ < connection.waitUntil) && connection.canSend() == false) continue;
            connection.waitCount = 0;
            connection.setBusy(true);
          }

          // doing is published for the stuck report and findDoing while the work runs.
          doing = connection;

          // doWork is evaluated before the other tests, so it runs at most nine times per claim.
          // The loop ends at the first false, after the eighth counted success, or when busy no
          // longer equals 1.
          for (int n = 0; connection.doWork() && n < 8 && connection.busy == 1; ++n) {
            j = 1;
          }

          connection.setBusy(false);
          doing = null;
        }
        // 1 << id ^ -1 parses as (1 << id) ^ -1, the complement of this worker's bit. Java masks
        // int shift counts to five bits, so id 32 shares bit 0.
        stuckMask &= (1 << id ^ -1);
        // After a pass that did work, and while there are more connections than this id, the
        // worker goes straight into the next pass. That pass is a full one only if WORKERSLEEP ms
        // have passed since l1.
        if (j != 0 && i > (id)) {
          long l2;
          if ((l2 = System.currentTimeMillis()) >= l1 + WORKERSLEEP) {
            l1 = l2;
            m = 1;
          } else {
            m = 0;
          }
        } else {
          // Idle pass: workers whose id is at least the connection count sleep WORKERLONGSLEEP,
          // the others WORKERSLEEP, and the next pass is full. An interrupt ends the sleep early
          // and leaves m and l1 as they were.
          try {
            Thread.sleep(i <= (id)?WORKERLONGSLEEP:WORKERSLEEP);
            l1 = System.currentTimeMillis();
            m = 1;
          } catch (Exception e) {
          }
        }
        // Stuck workers raise this threshold, so a replacement created in call does not exit at
        // once.
        if (id >= (workerCount + stuckWorkers)) {
          workers.removeElement(this);
          break;
        }
      } catch (Throwable t) {
        // A Throwable from a pass is logged and the loop goes on. If it came from doWork, the
        // release of busy and doing below it is skipped, leaving both as they were.
        Main.log(1,"DefaultProtocol Internal: " + t);
      }
    }
  }

/**
 * Interval of the IDLE callback in seconds; startCopiers takes 1000 ms off each retry delay per
 * call.
 */
public int getWaitSecs() {
  return 1;
}
/**
 * Handles only the "IDLE" callback. Each call advances retry countdowns, and every 10th call
 * reloads saved downloads once and retries failed or timed-out copiers. Every 30th call dumps
 * connections, reports workers and stuck ones, and adds a worker when stuck ones leave the pool
 * short. That call also resets stuckMask and stops old closers.
 */
public void call(String type, Object data) {
  if (type == "IDLE") {
    startCopiers(false);
    if (++calls % 0xA == 0) {
      retryCopiers();
    }
    if (calls < 0x1E) return;
    calls = 0;
    dumpConnections();
    if (Main.isLogging(5)) {
      Main.log(5,workers.size() + " worker threads, " + getAvailableWorkers() + " available");
    }
    // stuckMask was set to -1 by the previous report, so a bit still set belongs to a worker that
    // has not finished a pass since then. The first report sees 0 and skips this block unless
    // logging at level 5.
    if (stuckMask != 0 || Main.isLogging(5)) {
      int i = 0;
      for (int j = 0; j < workers.size(); ++j) {
        int k;
        if ((k = (stuckMask & (1 << j))) != 0 || (Main.isLogging(5) && ((DefaultProtocol)(workers.elementAt(j))).doing != null)) {
          if (k != 0) {
            ++i;
          }
          Main.log(5,"worker thread " + j + "/" + workers.size() + ((k != 0? " *** stuck *** " : " ") + ((DefaultProtocol)(workers.elementAt(j))).doing)); 
        }
      }
      // stuckWorkers is recomputed only inside this block; when the block is skipped the previous
      // count stays.
      stuckWorkers = i;
      // At most one replacement per report. Example: target 4, 1 stuck and 4 workers gives a fifth
      // worker with id 4.
      if ((workerCount + stuckWorkers) > workers.size()) {
        new DefaultProtocol(workers.size(),false);
      }
    }
    // Re-arms the stuck check for the next 30-call interval.
    stuckMask = -1;
    long time = 0x0L;
    time = System.currentTimeMillis();
    // Each Closer refreshes started on every loop turn, so this stops and drops each Closer whose
    // last turn began before the time read just above.
    synchronized (closers) {
      for (int i = closers.size() - 1; i >= 0; --i) {
        Closer closer = (Closer)(closers.elementAt(i));
        if (closer.started < time) {
          closer.stop();
          closers.removeElementAt(i);
        }
      }
    }
  } 
}

  /**
   * Level-5 log of each connection's busy, mode, flags, state and wanted data. An entry that fails
   * to print, for example because the list shrank meanwhile, is skipped.
   */
  public static void dumpConnections() {
    int i = 0;

    if (Main.isLogging(5) == false) return;
    for (int j = 0; j < (i = connections.size()); ++j) {
      try {
        Connection connection = (Connection)connections.elementAt(j);
        Main.log(5,"Connection[" + j + "]: " + connection + " " + connection.busy + " " + connection.mode + " " + connection.flags + " " + connection.state + " " + connection.wantRecs + " " + connection.wantBytes + " " + connection.wantClass + " " + connection.waitCount);
      } catch (Exception e) {
      }
    }
  }

  public static void dumpWorkers() {
    if (Main.isLogging(5) == false) return;
    for (int i = 0; i < workers.size(); ++i) {
      Main.log(5,"worker thread " + i + " " + ((DefaultProtocol)(workers.elementAt(i))).doing);
    }
  }
  /**
   * Finds the worker whose doing equals the given object. A null argument throws inside the try
   * and yields null.
   */
  public static DefaultProtocol findDoing(Object doing) {
    try {
      for (int i = 0; i < workers.size(); ++i) {
        if (doing.equals(((DefaultProtocol)(workers.elementAt(i))).doing)) {
          return(DefaultProtocol)workers.elementAt(i);
        }
      }
    } catch (Exception e) {
    }
    return null;
  }
/**
 * The first run re-queues downloads that save stored in table 4. Each one whose file at field 8 is
 * shorter than the size in field 9 has its peer loaded from field 7 and restarts in APPEND mode
 * without dialogs. Then each restartable copier in both lists that is below the retry limit (0
 * means unlimited) is handled. It is timed out, or ended if it failed for a reason not containing
 * firewall, local or retr; other statuses are left alone.
 */
private static void retryCopiers() {
  if (downloadsLoaded == false) {
    downloadsLoaded = true;
    Vector downloads = Main.db.getAll(4);
    int ndownloads = downloads.size();
    for (int i = 0; i < ndownloads; ++i) {
      try {
        Object[] download = (Object[])downloads.elementAt(i);
        File f = new File((String)download[8]);
        long size = Util.longValue(download[9]);
        if (f.length() < size) {
          Main.db.getPeer((String)download[7]);
          Main.protocol.download(download,APPEND,false,false,null);
        }
      } catch (Exception e) {
      }  
    }
  }
  for (int i = 0; i < 2; ++i) {
    int n;
    if ((n = copiers[i].size()) == 0) continue;
    for (int j = 0; j < n; ++j) {
      Copier copier = (Copier)(copiers[i].elementAt(j));
      if (copier == null || copier.isRestartable() == false) continue;
      String status = copier.getStatus();
      int retries = copier.getRetries();
      if (Main.getMaxRetries() != 0 && retries >= Main.getMaxRetries()) continue;
      String desc ;
      if ((status.startsWith("Connecting") && status.indexOf("queued") ==
           -1 && copier.isTimeout(connectTimeout)) || (status.startsWith("Running") && copier.isTimeout(runTimeout))) {
        Connection connection = copier.getConnection();
        if (connection != null) {
          // Failing the connection records the timeout on it; unlike the failed case, the copier
          // is not ended here.
          connection.failure("Timed out ",new IOException());
        }
        desc = " - timed out";
      } else {
        if (status.startsWith("Failed") &&
            status.indexOf("firewall") < 0 &&
            status.indexOf("local") < 0 &&
            status.indexOf("retr") < 0) {
          // desc keeps the text after "Failed"; for example "Failed - refused" gives " - refused".
          desc = status.substring("Failed".length());
        } else {
          continue;
        }
        copier.copyEnd(false);
      }
      // The retry is counted for both timed-out and failed copiers. Once it reaches a non-zero
      // limit the copier is marked Failed, and later runs skip it.
      ++retries;
      copier.setRetries(retries);
      if (Main.getMaxRetries() == 0 || retries < Main.getMaxRetries()) {
        copier.setStatus("Retrying" + desc);
        // Backoff is 5 << retries seconds: retry 1 waits 10 s, 2 waits 20 s, and 10 would be 5120
        // s, capped at 3600. Clamping to 16 first keeps the shift small; 5 << 16 already exceeds
        // the cap.
        if (retries < 0 || retries > 16) {
          retries = 16;
        }
        retries = 5 << retries;
        if (retries > 60 * 60) {
          retries = 60 * 60;
        }
        // startCopiers counts this down by 1000 ms per IDLE call and restarts the copier at zero
        // or below.
        copier.setTimeLeft(retries * 1000);
      } else {
        copier.setStatus("Failed" + desc);
      }
    }
  }
}
/**
 * Restarts Retrying copiers whose countdown has run out, taking 1000 ms off each on every call.
 * With enforce true the countdown is ignored and only the first Retrying copier of each list is
 * restarted; the break leaves only that list's loop.
 */
public void startCopiers(boolean enforce) {
  for (int i = 0; i < 2; ++i) {
    int n;
    if ((n = copiers[i].size()) == 0) continue;
    for (int j = 0; j < n; ++j) {
      Copier copier = (Copier)(copiers[i].elementAt(j));
      if (copier == null || copier.isRestartable() == false) continue;
      if (copier.getStatus().startsWith("Retrying")) {
        if (enforce == true) {
          copier.setRunning(true);
          break;
        }
        long ts = copier.getTimeLeft() - 1000;
        copier.setTimeLeft(ts);
        if (ts <= 0) {
          copier.setRunning(true);
        }
      }
    }
  }
}
/**
 * Closes and unregisters a connection; mode 5, which isDisconnectedPeer also treats as
 * disconnected, makes it do nothing. The subprotocol is told first, while the connection is still
 * listed. Then the connection is removed, the status count updated, and the connection itself
 * closed.
 */
public static void close(Connection connection) {
  synchronized (connection) {
    if (connection.mode == 5) return;
  }
  if (connection.subprotocol != null) {
    connection.subprotocol.close(connection);
  }
  connections.removeElement(connection);
  updateConnectionStatus();
  connection.close();
}
/**
 * Closes, reconnects and re-registers. On a failed connect the connection stays out of the list
 * and false is returned.
 */
public static boolean reopen(Connection connection, boolean useProxy) {
  DefaultProtocol.close(connection);
  if (connection.connect(useProxy) == false) return false;
  DefaultProtocol.addConnection(connection);
  return true;
}
public int getSocketCount() {
  return connections.size();
}
/**
 * Counts connections matching all filters. A null subprotocol, and 0x80000000 (Integer.MIN_VALUE)
 * for mode or state, match anything.
 */
public static int getConnectionCount(Subprotocol subprotocol, int mode, int state) {
  int count = 0;
  int n = connections.size();
  for (int i = 0; i < n; ++i) {
    if ((subprotocol == null || ((Connection)(connections.elementAt(i))).subprotocol == subprotocol) && (mode == 0x80000000 || ((Connection)(connections.elementAt(i))).mode == mode) && (state == 0x80000000 || ((Connection)(connections.elementAt(i))).state == state)) {
      ++count;
    }
  }
  return count;
}
/**
 * Debug print of the count, then up to 50 bytes from start as hex; start + length must lie within
 * data.
 */
public static void showBytes(byte[] data, int start, int length) {
  if (length > 50) {
    length = 50;
  }
  System.out.print(length + " / ");
  for (int i = start; i < start + length; ++i) {
    System.out.print(Integer.toHexString(data[i] & 0xFF) + " ");
  }
  System.out.println();
}
/**
 * Sets doing for the calling worker so the stuck report shows what it is in; on any other thread
 * it does nothing.
 */
public static void setDoing(Object doing) {
  Object thread;
  if ((thread = Thread.currentThread()) instanceof DefaultProtocol) {
    ((DefaultProtocol)thread).doing = doing;
  }
}
  /**
   * The low six bits of flags (QUERYDB) give the query type, which by default is also the response
   * type and UI window. Type 1 shows in window 15; type 3 is answered with type 2 records shown in
   * window 2. Example: flags 0xC3 gives type 3, response type 2, window 2 and state 192 | 2 = 194.
   * A new query number is always allocated.
   */
  public static int initQuery(int flags, Zone zone, int max) {
    int queryType = flags & QUERYDB;
    int responseType = queryType;
    int uiWindow = queryType;
    switch (queryType) {
      case 1:
        uiWindow = 15;
        break;
      case 3:
        responseType = 2;
        uiWindow = 2;
        break;
    }
    return initQuery(queryType, responseType, uiWindow, flags, zone, max);
  }

  public static int initQuery(int queryType, int responseType, int uiWindow, int flags, Zone zone, int max) {
    return initQuery(queryType,responseType,uiWindow,flags,zone,max,true);
  }

  /**
   * Creates a QueryState with the op bits from flags and the response type, no responses yet, and
   * max as the limit; a negative max means no limit in gotQueryResponse. It always replaces the
   * default for queryType under its Byte key, so responses without a known number fall back to the
   * newest state of that type. With newid it is also stored under a fresh number, which is
   * returned; otherwise -1.
   */
  public static int initQuery(int queryType, int responseType, int uiWindow, int flags, Zone zone, int max, boolean newid) {
    QueryState queryState = new QueryState(current);
    queryState.state = (short)(QUERYOP & flags | (QUERYDB & responseType));
    queryState.uiWindow = (short)uiWindow;
    queryState.zone = zone;
    queryState.responses = 0;
    queryState.maxResponses = max;
    queries.put(new Byte((byte)queryType),queryState);
    if (newid == false) return -1;
    int queryNo = newQueryNumber();
    queries.put(new Integer(queryNo),queryState);
    return queryNo;
  }

/**
 * Convenience search: builds the query and field bytes with Main.extendedQuery and QueryField,
 * then searches with a new number, no redo, inZoneOnly false and window 0.
 */
public static int query(int queryType, Object[] zone, int maxtargets, BitSet queryFields, Object[][] record, QueryField[] fields, int flags, boolean byName, boolean exact, int max) {
  return query(queryType,zone,-1,maxtargets,queryFields,record,fields,Main.extendedQuery.toBytes(Main.extendedQuery.toQuery(((Layout)zone[10]),queryFields,record,byName,exact)),QueryField.toBytes(fields),flags,max,false,false,0);
}

  /**
   * Sends a search to a set of peers and returns its number, or -1 if queryFilter rejects it. With
   * a data filter, a second copy of the query bytes is encoded at the best level offered for
   * QUERYENCRYPTION and passed with the plain bytes. For a zone with members (field 17), the peers
   * are its members' peers when our level (flag 8) is at least 7. Otherwise the single peer named
   * in field 4 is asked through queryOne.
   */
  public static int query(int queryType, Object[] zone, int queryno, int maxtargets, BitSet queryFields, Object[][] record, QueryField[] fields, byte[] queryBytes, byte[] fieldBytes, int flags, int max, boolean redo, boolean inZoneOnly, int window) {
    if (Main.queryFilter != null && Main.queryFilter.filter(null,queryType,zone,maxtargets,queryFields,record,fields,queryBytes,fieldBytes,flags,max) == false) return -1;
    int queryLevel = 0;
    byte[] query2 = null;
    if (Main.dataFilter != null) {
      queryLevel = QUERYENCRYPTION << 0;
      queryLevel = Main.dataFilter.getBestEncoding(queryLevel);
      query2 = Main.dataFilter.filter(queryBytes,queryLevel,true);
    }
    Main.db.addStatistic(4,1);
    Vector peers = null; 
    int owner = DB.getFlag(zone,9);
    int members;
    if ((members = Util.intValue(zone[17])) > 0) {
      if (DB.getFlag(zone,8) >= 7) {
        peers = Main.db.getMemberPeers((String)zone[3],members);
      } else {
        if (zone[4] != null) {
          return queryOne(Main.db.getPeer((String)zone[4]),queryType,zone,queryno,queryFields,record,null,queryBytes,null,flags,max,true,true,window);
        }
      } 
    }
    // Fallback, also reached when member lookup gave no peers or neither branch above applied. It
    // uses all of table 2 when there is no target limit and the owner flag is 0, otherwise up to
    // maxtargets peers for that owner.
    if (peers == null || peers.size() == 0) {
      peers = (maxtargets <= 0 && owner == 0)?DefaultDB.tables[2].getAll():Main.db.getPeers(owner,maxtargets > 0?maxtargets:0,false);
    }
    // A number is taken only here, after the single-peer shortcut, which numbers the query itself
    // in queryOne.
    if (queryno == -1) {
      queryno = initQuery(flags,(zone == null)?null:(Zone)zone[1],max);
    }
    int count = 0;
    try {
      int n = peers.size();
      // Only peers whose protocol slot holds a SubFile are asked, and count is the number of query
      // calls that returned true. A failing peer is skipped; an index error from the peers vector
      // ends the loop.
      for (int i = 0; i < n; ++i) {
        Object[] peer = (Object[])peers.elementAt(i);
        Subprotocol subprotocol = getSubprotocol(DefaultDB.getProtocolNo(peer));
        try {
          if (subprotocol instanceof SubFile && ((SubFile)subprotocol).query(peer,queryType,zone,queryno,queryFields,record,fields,queryBytes,fieldBytes,query2,queryLevel,flags,max,redo,inZoneOnly,window)) {
            ++count;
          }
        } catch (Exception e) {
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
    }
    Main.status(3,"Searching " + count + " peers");
    return queryno;
  }
  /**
   * Ends a query. The results filter is told with count -1 and the response total, and the
   * numbered entry is dropped. The state is then reset to IGNORE with limit MAXRESPONSESIN, so
   * later responses are refused; a state already in that form returns early. Type 6 instead gets a
   * fresh default type-6 state, and neither the QueryStopper plugins nor the status line are told.
   */
  public static void stopQuery(int type, String user, int queryno) {
    QueryState queryState;
    if ((queryState = findQuery(type, queryno)) == null) {
      return;
    }
    queryFinished(type, queryno, null, -1, queryState.responses);
    if (queryno != -1) {
      queries.remove(new Integer(queryno));
    }
    if (queryState.state == 0 && queryState.maxResponses == MAXRESPONSESIN) return;
    if (type == 6) {
      initQuery(6,6,6,ADDRECORD,null,-1,false);
      return;
    }
    // The same object may also be the type's default under its Byte key, so responses without a
    // known number are ignored too until initQuery replaces it.
    queryState.state = 0;
    queryState.maxResponses = MAXRESPONSESIN;
    // Plugins of kind 4096 carry their QueryStopper in field 10.
    Vector filters = Main.db.getPlugins(4096L);
    int size = filters.size();
    for (int i = 0; i < size; ++i) {
      ((QueryStopper)(((Object[])filters.elementAt(i))[10])).stopQuery(type,user,queryno);
    }
    Main.status(4,"Search finished - " + queryState.responses + " response(s)");
  }
/**
 * Drops only the numbered entry and passes the query bytes to the QueryStopper plugins; the state
 * itself is unchanged and the results filter is not told.
 */
public static void clearQuery(int type, String user, int queryno, Vector queryBytes) {
  QueryState queryState = null;
  if ((queryState = findQuery(type, queryno)) == null) return ;
  if (queryno != -1) {
    queries.remove(new Integer(queryno));
  }
  Vector filters = Main.db.getPlugins(4096L);
  int size = filters.size();
  for (int i = 0; i < size; ++i) {
    ((QueryStopper)(((Object[])filters.elementAt(i))[10])).clearQuery(type,user,queryno,queryBytes);
  }
}
/**
 * Passes the state's zone and the given zone, count and responses to queryResultsFilter; nothing
 * happens without that filter or a matching state.
 */
public static void queryFinished(int type, int queryno, Object[] zone, int count, int responses) {
  if (Main.queryResultsFilter == null) return;
  QueryState queryState = null;
  if ((queryState = findQuery(type, queryno)) != null) {
    Main.queryResultsFilter.finished(queryState.zone,zone,count,responses);
  }
}
  /**
   * Single-peer search with one QueryField(3, 24, peer[3]) taken from the peer. byName and exact
   * shape the query bytes, and the call below passes true and newQuery in those two positions.
   */
  public static int queryOne (Object[] peer, int queryType, Object[] zone, int queryNo, BitSet queryFields, Object[][] record, int flags, boolean byName, boolean exact, int max, boolean newQuery, int uiWindow) {
    QueryField[] fields = new QueryField[1];
    fields[0] = new QueryField(3, 24, peer[3]);
    byte[] queryBytes = Main.extendedQuery.toBytes(Main.extendedQuery.toQuery(((Layout)zone[10]), queryFields, record, byName, exact));

    return queryOne(peer, queryType, zone, queryNo, queryFields, record, fields, queryBytes, QueryField.toBytes(fields), flags, max, true, newQuery, uiWindow);
  }

  /**
   * Sends one query to one peer, numbering it when queryNo is -1, and returns the number; it
   * returns -1 when queryFilter, given maxtargets 0, rejects it. A peer whose slot is not a
   * SubFile is still counted and numbered but not asked.
   */
  public static int queryOne (Object[] peer, int queryType, Object[] zone, int queryNo, BitSet queryFields, Object[][] record, QueryField[] fields, byte[] queryBytes, byte[] fieldBytes, int flags, int max, boolean byName, boolean exact, int uiWindow) {
    if (Main.queryFilter != null) {
      if (Main.queryFilter.filter(peer,queryType,zone,0,queryFields,record,fields,queryBytes,fieldBytes, flags, max) == false) return -1;
    }
    int queryLevel = 0;
    byte[] qb = null;
    if (Main.dataFilter != null) {
      queryLevel = QUERYENCRYPTION << 0;
      queryLevel = Main.dataFilter.getBestEncoding(queryLevel);
      qb = Main.dataFilter.filter(queryBytes,queryLevel,true);
    }
    if (queryNo == -1) {
      queryNo = initQuery(flags,(zone == null)?null:(Zone)zone[1],max);
    }
    Main.db.addStatistic(4,1);
    Subprotocol subprotocol = getSubprotocol(DefaultDB.getProtocolNo(peer));
    if (subprotocol instanceof SubFile) {
      ((SubFile)subprotocol).query(peer,queryType,zone,queryNo,queryFields,record,fields,queryBytes,fieldBytes,qb,queryLevel,flags,max,byName,exact,uiWindow);
    }
    return queryNo;
  }

  /**
   * Each call advances the clock-seeded counter by one; int overflow wraps to negative values.
   */
  public static int newQueryNumber() {
    ++queryNumber;
    return queryNumber;
  }

public static int getQueryNumber() {
  return queryNumber;
}
/**
 * Full zone record of the query's zone, or null when the query is unknown.
 */
public Object[] getQueryZone(int queryType, int queryno) {
  QueryState queryState;
  if ((queryState = findQuery(queryType, queryno)) != null) {
    return Main.db.getZone(queryState.zone);
  }
  return null;
}
public final boolean gotQueryResponse(Connection connection, int queryno, Object[] record) {
  return gotQueryResponse(connection, queryno, record,null);
}
/**
 * Handles one record returned for a query. The type comes from the connection's flags, and the
 * numbered state is used if known, else the default for that type. The op bits decide: IGNORE
 * refuses with false, ADDRECORD stores by response type and falls into DISPLAY when that bit is
 * set, and DISPLAY alone only shows. Each counted response may reach the limit, which stops the
 * query and returns false. A missing state ends in a caught NullPointerException and returns true.
 */
public boolean gotQueryResponse(Connection connection, int queryno, Object[] record, Object[] props) {
  int queryType = 0;
  QueryState queryState = null;
  queryType = (connection.flags & QUERYDB);
  if ((queryState = findQuery(queryType, queryno)) == null) {
    queryState = findQuery(queryType, -1);
  }
  try {
    int responseType = queryState.state & QUERYDB;
    // Records of a zone-bound query get the zone in field 0, except zone records (type 6).
    if (queryState.zone != null &&
        responseType != 6) {
      record[0] = queryState.zone;
    }

    switch (queryState.state & QUERYOP) {
      case IGNORE:
        return false;
      default:
        // The results filter may replace the record or return null to drop it. A dropped record is
        // neither stored nor shown, but it is still counted.
        if (Main.queryResultsFilter != null) {
          record = Main.queryResultsFilter.filter(props,connection.trust,queryState.state & QUERYOP,responseType,queryState.uiWindow,record);
          if (record == null) {
            break;
          }
        }
        switch (responseType) {
          // These types are counted and may be shown, but they are not stored.
          case 0:
          case 4:
          case 5:
          case 9:
          case 12:
            break;
          case 1:
          case 14:
          case 15:
            Main.db.addRecord(responseType, record, false);
            break;
          case 2:
          case 3:
            // tryAddPeer may refuse, and a refused peer is not counted. A peer without positive
            // trust (flag 15) is deleted if flag 17 is 2; otherwise it is saved with trust 2.
            if ((record = Main.db.tryAddPeer(record,connection.trust)) == null) {
              return true;
            }
            if (DB.getFlag(record,15) <= 0) {
              if (DB.getFlag(record,17) == 2) {
                Main.db.deleteRecord(2,record,false);
                return true;
              }
              Main.db.startUpdate(2,record);
              DB.setFlag(record,15,2);
              Main.db.saveUpdate(2,record,false);
            }
            break;
          case 6:
            // Flag 8 of -1 asks for the zone to be deleted; any other value adds or updates it. A
            // refused delete or add returns without counting.
            if (DB.getFlag(record,8) == -1) {
              if (Main.db.tryDeleteZone(record,props) == false) {
                return true;
              } 
            } else {
              String error = null;
              if ((error = Main.db.tryAddZone(record,props,connection.trust)) != null) {
                // When the update is refused for ownership and we own the parent (flag 8 at least
                // 7), sendCreateStatus is called with the props and the existing zone.
                if (error == "Can't change existing zone - not the owner.") {
                  Object[] zone2 = Main.db.getZone((String)record[3]);
                  Object[] parentZone = Main.db.getParent(zone2);
                  if (DB.getFlag(parentZone,8) >= 7) {
                    sendCreateStatus(props,zone2,0);
                  }
                }
                return true;
              }
            }
            break;
          case 7:
            // For a member other than us, getPeer is called with the member's id before the record
            // is stored.
            if (((String)record[3]).equals(Main.getMyUser()) == false) {
              Main.db.getPeer((String)record[3]);
            }
            // members are then added like any other unique record
          default:
            // A duplicate or refused record returns true without being counted.
            if (Main.db.addUniqueRecord(responseType, record,false) == false) {
              return true;
            }
            break;
        }
        // Without the DISPLAY bit the switch ends here; with it, control falls into the DISPLAY
        // case.
        if ((queryState.state & DISPLAY) == 0) break;
      case DISPLAY:
        // A negative window means the record is counted but not shown.
        if (queryState.uiWindow >= 0) {
          Main.ui.add(queryState.uiWindow,queryno,record,props,null);
          String msg = null;
          switch (responseType) {
            case 2:
            case 3:
              msg = " peer(s)";
              break;
            case 6:
              msg = " zone(s)";
              break;
            case 7:
              msg = " member(s)";
              break;
            default:
              msg = " response(s)";
              break;
          }
          // Shows the count including this record, e.g. "3 peer(s)" for the third peer.
          Main.status(4,(queryState.responses + 1) + msg);
        } 
        break;
    } 
    ++queryState.responses;
    // Example: with maxResponses 100, the hundredth counted response stops the query and returns
    // false. maxResponses below 0 means no limit.
    if (queryState.maxResponses >= 0 && queryState.responses >= queryState.maxResponses) {
      DefaultProtocol.stopQuery(queryType, null, queryno);
      return false;
    } 
  } catch (NullPointerException e) {
  } 
  return true;
} 
/**
 * Trust is flag 15 of the peer record; null gives 0.
 */
public static int getTrust(Object[] record) {
  if (record == null) return 0;
  return DB.getFlag(record,15);
}
/**
 * Field 18 holds a BadPeer marker while the peer is marked bad. An expired marker is cleared here
 * as a side effect.
 */
public static boolean isBadPeer(Object[] record) {
  if (record[18] instanceof BadPeer && ((BadPeer)record[18]).isExpired()) {
    record[18] = null;
  }
  return (record[18] instanceof BadPeer);
}
/**
 * Disconnected means field 18 is empty, holds a Connection in mode 5, or holds a BadPeer marker.
 * With onceAsGood true, an unexpired BadPeer marker does not count; an expired one is cleared and
 * counts.
 */
public static boolean isDisconnectedPeer(Object[] peer, boolean onceAsGood) {
  if (peer[18]  == null || (peer[18] instanceof BadPeer && (onceAsGood == false || isBadPeer(peer) == false)) || (peer[18] instanceof Connection && ((Connection)peer[18]).mode == 5)) {
    return true;
  } else {
    return false;
  }
}
  /**
   * Maps a remote file name to a local file name. Trusted peers may
   * place files in the trusted, download or home directory.
   */
  public static String toLocal(String name, int trust, int protocol) {
    if (isObjectName(name)) {
      return name;
    }
    // Converts the other platform's separator: where the separator is '/', backslashes become
    // slashes; elsewhere slashes become backslashes.
    String local = name.replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
    int last = local.lastIndexOf(File.separatorChar);
    if (last >= 0) {
      // Directories are kept only for trust 7 or more and protocol 0. The last directory name
      // picks trustedDir or downloadsDir; otherwise the part after "pexit" goes under Main.home.
      if (trust >= 7 && protocol == 0) {
        String directory = local.substring(0, last);
        if (directory.endsWith("trusted")) {
          return Main.trustedDir + local.substring(last + 1);
        }
        if (directory.endsWith("downloads")) {
          return Main.downloadsDir + local.substring(last + 1);
        }
        // Example on Windows: for a\pexit\lib\x.jar, "pexit" starts at 2, so index 7 is the
        // separator after it and relative is lib\x.jar. Without "pexit" only the file name
        // remains.
        int index = local.indexOf("pexit");
        if (index >= 0) {
          index += 5;
        } else {
          index = local.lastIndexOf(File.separatorChar);
        }
        String relative = local.substring(index + 1);
        // A path with any ".." segment falls through to the downloads directory, keeping only the
        // file name.
        if (staysBelowBase(relative)) {
          return Main.home + relative;
        }
      }
      local = local.substring(last + 1);
    }
    // Only the file name is kept, or the whole name when it has no separator.
    return Main.downloadsDir + local;
  }

  /**
   * True unless a separator-delimited segment is exactly ".."; empty text gives true.
   */
  private static boolean staysBelowBase(String relative) {
    java.util.StringTokenizer segments = new java.util.StringTokenizer(relative, File.separator);
    while (segments.hasMoreTokens()) {
      if (segments.nextToken().equals("..")) {
        return false;
      }
    }
    return true;
  }

  /**
   * Mode ASK, with dialogs, not an upload, and a new copier.
   */
  public Copier download(Object[] record) {
    return download(record, -1, true, false, null);
  }

  /**
   * Looks up the peer from field 7 and maps the remote name in field 8 to a local path, using the
   * peer's trust and protocol flag 14.
   */
  public Copier download(Object[] record, int mode, boolean ui, boolean uploading, Copier copier) {
    Object[] peer = Main.db.getPeer((String)record[7]);
    return download(record,peer,toLocal((String)record[8],getTrust(peer),DB.getFlag(peer,14)),mode,ui,uploading,copier);
  }
/**
 * Starts or restarts a download and returns its copier, or null when the filter vetoes, the user
 * cancels or no protocol is found. It first settles a clash with a running transfer of the same
 * local file. Then it prepares the local file, where mode decides between overwriting, appending
 * from the current length, or a dialog. Finally it picks the protocol, creates or updates the
 * copier, and tries a direct download or a push depending on firewalls.
 */
public Copier download(Object[] record, Object[] peer, String localName, int mode, boolean ui, boolean uploading, Copier copier) {
  long startPos = 0;
  if (Main.downloadFilter != null) {
    if (Main.downloadFilter.filter(record,peer,localName,mode,ui,uploading,copier) == false) return null;
  }
  long size2 = Util.longValue(record[9]);
  String remoteName = (String)record[8];
  if (ui) {
    int row = Main.ui.transferNo(0,localName);
    if (row >= 0) {
      Copier downloading = getCopier(0,row);
      // Only a different copier on the same row prompts; a retry of the same copier passes.
      if (downloading != null && downloading != copier) {
        String msg = "The requested file:\n" + remoteName + "\nis already being downloaded. The download status is:\n"
          + downloading.getStatus() + "\nDo you want to cancel the existing download and overwrite or append to the file or continue the existing download?";
        
        String[] choices = { "Cancel & Overwrite", "Cancel & Append", "Continue" };
        // The choice index matches OVERWRITE, APPEND and CANCEL. Continue, or any other answer,
        // returns null and leaves the running transfer alone.
        switch (MessageBox.confirm(Main.getFrame(), "Transfer Exists", msg, choices)) {
          case OVERWRITE:
            downloading.remove();
            mode = OVERWRITE;
            break;
          case APPEND:
            downloading.remove();
            mode = APPEND;
            break;
          default:
            return null;
        }
      }
    }
  }
  if (isObjectName(localName) == false) {
    String directoryName ;
    // Object names, which start with &, are not files, so directory creation and existence checks
    // are skipped for them.
    if ((directoryName = DefaultDB.getDirectoryPart(localName)).equals("") == false) {
      new File(directoryName).mkdirs();
    }
    File localFile;
    if ((localFile = new File(localName)).exists()) {
      // ASK (-1), and any mode other than OVERWRITE or APPEND, asks the user.
      switch (mode) {
        case OVERWRITE:
          localFile.delete();
          break;
        case APPEND:
          startPos = localFile.length();
          break;
        default:
          String msg = "The requested file:\n" + remoteName + "\nalready exists.\nIt may already have been downloaded or a previous download may have been aborted.\nDo you want to overwrite the file, append to the file or cancel the download?";
          String[] choices = { "Overwrite", "Append", "Cancel" };
          switch (MessageBox.confirm(Main.getFrame(), "File Exists", msg, choices)) {
            case OVERWRITE:
              localFile.delete();
              break;
            case APPEND:
              startPos = localFile.length();
              break;
            default:
              return null;
          }
      }
    }
  }
  SubFile subfile = null;
  try {
    // A colon after position 1 (so not a drive letter such as C:) plus a parsable URL sends the
    // download through Main.http. A malformed URL throws, and the peer's protocol is used instead.
    if (remoteName.indexOf(':') > 1) {
      if (new URL(remoteName) != null) {
        subfile = Main.http;
      }
    }
  } catch (Exception e) {
  }
  if (subfile == null) {
    subfile = (SubFile)getSubprotocol(DefaultDB.getProtocolNo(peer));
  }
  if (subfile == null) {
    if (copier != null) {
      copier.failed("No such protocol.");
    }
    return null;
  }
  // handle picks the copier implementation. The record is kept only for downloads, not uploads, so
  // handle(connection, mode) can index it later.
  if (copier == null) {
    copier = handle(0,subfile,localName,DefaultDB.toUser(peer),DB.getFlag(peer,11),startPos,size2,uploading?null:record,null,null);
  } else {
    copier.setStart(startPos);
    copier.setSize(size2);
  }
  if (copier.getVerbosity() >= 3) {
    Main.ui.newWindow(7,null,null);
  }
  int preview;
  // A peer option "-q" (DB.PEERQUEUESIZE, the peer's upload queue) above 0 shows the transfer as
  // its place in that queue: discrete steps counting down.
  if ((preview = Util.intValue(DB.getOption(peer ,20, "-q"))) > 0) {
    copier.setStart(0);
    copier.setSize(preview);
    copier.setDiscreteMode(true);
    copier.setReverseMode(true);
    copier.setProgress(preview);
  }
  // Peer behind a firewall: push type 0 cannot reach it, and push type 1 needs us not to be behind
  // one too; otherwise a push is requested. A failed push still returns the copier, unstarted.
  if (DefaultDB.isFirewall(peer)) {
    if (subfile.getPushType() == 0) {
      copier.failed("The file is behind a firewall.\nThis protocol cannot save:\n" + remoteName);
      copier.setStatus("Failed - firewalls");
      return copier;
    }
    if (subfile.getPushType() == 1 && Main.isFirewall()) {
      copier.failed("We are both behind firewalls.\nThis protocol connot save:\n" + remoteName);
      copier.setStatus("Failed - firewalls");
      return copier;
    }
    if (subfile.push(peer,record,copier)) {
      copier.setStarted(true);
      log(copier,true);
      return copier;
    } 
    return copier;
  } 
  // Open peer: a direct download is tried first. If it fails and push type 1 works from our side,
  // a push is tried and the peer gets flag 16 set to 1.
  if (subfile.download(peer,record,copier)) {
    copier.setStarted(true);
    log(copier,false);
    return copier;
  }
  if (subfile.getPushType() == 1 && Main.isFirewall() == false) {
    if (subfile.push(peer,record,copier)) {
      DB.setFlag(peer,16,1);
      copier.setStarted(true);
      log(copier,true);
      return copier;
    }
    return copier;
  }
  copier.failed("The file is behind a firewall.\nThis protocol cannot save:\n" + remoteName);
  copier.setStatus("Failed - firewalls");
  return copier;
}

private void log(Copier copier, boolean isPush) {
  if (Main.isLogging(4)) {
    Main.log(4,"Downloading: " + copier.getFile() + " " + copier.getSize() + " bytes" + (isPush?" (push)" : ""));
  }
}
/**
 * SkipCopier attaches itself to the connection as its copier.
 */
public void skip(StreamConnection connection, long bytes, Class wantClass, int wantBytes) {
  new SkipCopier(this,connection,bytes,wantClass,wantBytes);
}
/**
 * Names starting with & are object names, not file paths; an empty name is not one.
 */
public static boolean isObjectName(String name) {
  return(name.length() > 0 && name.charAt(0) == '&');
}

  /**
   * Called when a transfer ends; mode 1 on the connection labels it an upload. A finished transfer
   * adds to statistic 2 (upload) or 1 (download) and, unless canceled, is post-processed by
   * handle(connection, mode). The peer found by the connection's address gets the copier's rate in
   * field 13.
   */
  public void copyEnd(Copier copier, boolean canceled, int mode) {
    StreamConnection connection;
    connection = copier.getConnection();
    boolean done;
    done = copier.isFinished();
    // The status line is written only at verbosity 2 or more and not for data references; the log
    // line is always written.
    if (copier.getVerbosity() >= 2 && Main.db.isDataReference(copier.getFile()) == false) {
      Main.status(4, (connection.mode == 1 ? "Upload" : "Download") + (done ? " finished: " : (canceled) ? " cancelled: " : " failed: ") + copier.getFile());

    }
    Main.log(3, (connection.mode == 1 ? "Upload" : "Download") + (done ? " finished: " : (canceled) ? " cancelled: " : " failed: ") + copier.getFile()); if (done) Main.db.addStatistic((connection.mode == 1)?2:1,1);
    if (done && !canceled) {
      handle(connection,mode);
    }
    Object[] peer;
    peer = Main.db.getRecord(2,4,connection.getAddress());
    if (peer != null) {
      peer[13] = new Long((long)copier.getRate());
    }
  }

  /**
   * Uploads (mode 1) are refused while the unfinished copiers in list 1 number at least
   * Main.maxUploads; every other transfer starts.
   */
  public synchronized boolean copyStart(StreamConnection connection) {
    boolean started = true;

    if (connection.mode == 1 && countCopiers(1) >= Main.maxUploads) {
      started = false;
    }

    return started;
  }

/**
 * Chooses the copier: the subprotocol's own, then one from the handler registered for the file
 * suffix, then DefaultCopier.
 */
public static Copier handle(int type, SubFile subProtocol, String
                            file, String user, int trust, long startPos,
                            long size, Object[] record, InputStream is, OutputStream os) {
  Copier copier = null;
  if (subProtocol != null) {
    if ((copier = subProtocol.getCopier(type, file, user, trust, startPos, size, is, os)) != null) {
      return copier;
    }
  }
  Handler handler;
  if ((handler = Main.db.getHandler(DefaultDB.getSuffix(file))) != null) {
    if ((copier = handler.getCopier(type,file,user,trust,startPos,size,is,os)) != null) {
      return copier;
    }
  }
  return new DefaultCopier(type, file, user, trust, startPos, size, record, is, os);
}
/**
 * Post-processes a transfer of direction 0, and only when a set verifier confirms it. The record
 * is cloned and pointed at the local file (field 8) with field 7 cleared. Older table-1 records
 * for that file are removed, defaults filled in and the suffix parser run. Parse results -3, -1
 * and 0 keep it out of table 1, and a missing parser counts as 1, which adds it. With
 * booleanSetting6 the file is also passed to its handler.
 */
@SneakyThrows
public static void handle(StreamConnection connection, int mode) {
  if (Main.verifier != null &&
      ((connection.copier == null || Main.verifier.transferred(connection.copier.getFile(),connection.copier.getDirection() == 0) == false))) return;
  if (connection.copier.getDirection() != 0) return;
  Object[] record;
  if ((record = connection.copier.getRecord()) != null) {
    // clone() copies the array only, so the field objects are shared with the original record.
    Object[] clone;
    (clone = record.clone())[8] = connection.copier.getFile();
    clone[7] = null;
    Main.db.deleteRecord(1,8,clone[8]);
    ScanDisk.defaultFields(clone,false);
    Parser parser = Main.db.getParser(DefaultDB.getSuffix((String)clone[8]));
    // Verbosity above 2 parses with option 0, otherwise with -2.
    switch (parser == null?1:parser.parse(clone,(connection.copier.getVerbosity() > 2)?0:-2)) {
      case -3:
      case -1:
      case 0:
        break;
      default:
        Main.db.addRecord(1,clone);
        break;
    }
  }
  if (Main.booleanSetting6) {
    Handler handler = connection.copier.getHandler();
    if (handler != null) {
      handler.handle(connection.copier.getFile(),false,null);
    }
  }
}
/**
 * For peers of protocol 0, wraps the copier's output in the file filter and returns the level
 * used; 0 means nothing was wrapped. The wrapped stream also replaces the connection's os, and a
 * failure there, for example no connection, is ignored.
 */
public static int encodeFile(Copier copier, int compression, boolean local) {
  FileFilter ff = Main.getFileFilter();
  if (ff != null && DefaultDB.toProtocolNo(copier.getUser()) == 0) {
    int level = getFileEncoding(compression);
    if (level == 0) return 0;
    copier.setOutputStream(ff.filter(copier.getOutputStream(),level,local));
    try {
      copier.getConnection().os = copier.getOutputStream();
    } catch (Exception e) {
    }
    return level;
  }
  return 0;
}
/**
 * compression -1 means the configured default, FILECOMPRESSION << 2, so setting 2 becomes 8.
 * Returns the filter's best encoding, or 0 without a filter.
 */
public static int getFileEncoding(int compression) {
  CodingFilter ff = Main.getFileFilter();
  if (ff == null) return 0;
  if (compression == -1) {
    compression = FILECOMPRESSION << 2;
  }
  return ff.getBestEncoding(compression);
}
/**
 * Wraps the connection's input at level; no filter, or level 0, leaves it as it is.
 */
public static void decodeFile(StreamConnection connection, int level, boolean local) {
  FileFilter ff;
  if ((ff = Main.getFileFilter()) == null || level == 0) return;
  connection.is = ff.filter(connection.is,level,local);
}
  /**
   * An unknown name is registered under SUBOWNER with a null slot, so it gets a protocol number.
   */
  public static void checkProtocol(String protocol) {
    if (pexit.util.Util.indexOf(allProtocolNames, protocol) >= 0) {
      return;
    }
    addSubprotocol(null, protocol);

  }

  /**
   * Registers a subprotocol under each of its comma-separated names.
   */
  public static void addSubprotocol(Subprotocol subprotocol) {
    addSubprotocol(subprotocol, subprotocol.getProtocols());
  }

  /**
   * For each name a slot is appended, then the name is added to every category the object
   * implements; null goes to SUBOWNER. addProtocolName records the last slot, so the append must
   * come first. A name already in a category keeps its first slot there, though a new slot is
   * still appended. Example: "a,b" for a SubFile gives two slots, each listed under SUBFILE.
   */
  private static void addSubprotocol(Subprotocol subprotocol, String protocols) {
    Str ps;

    if (protocols == null) return;
    ps = new Str(protocols);
    ps.delimiters = ",";

    for (String protocol;; ) {
      if ((protocol = ps.getToken()) == null) break;
      Subprotocol[] temp;
      System.arraycopy(subprotocols, 0, temp = new Subprotocol[subprotocols.length + 1], 0, subprotocols.length);
      temp[subprotocols.length] = subprotocol;
      subprotocols = temp;

      if (subprotocol instanceof SubFile) {
        addProtocolName(SUBFILE, protocol);
      }

      if (subprotocol instanceof SubChat) {
        addProtocolName(SUBCHAT, protocol);
      }

      if (subprotocol instanceof SubOther) {
        addProtocolName(SUBOTHER, protocol);
      }

      if (subprotocol instanceof SubOwner || subprotocol == null) {
        addProtocolName(SUBOWNER, protocol);
      }

    }

  }

  /**
   * Comma list of the file, chat and other protocol names, in that order; chat and other names
   * already present are skipped. Empty string when there are none.
   */
  public String getAllProtocols(Subprotocol subprotocol) {
    Vector list;
    String protocols;
    list = new Vector();
    if (subprotocol instanceof SubFile && (protocols = ((SubFile)subprotocol).getProtocols()) != null) {
      Str ps = null;
      ps = new Str(protocols,",");
      for (String protocol;; ) {
        if ((protocol = ps.getToken()) == null) break;
        list.addElement(protocol);
      }

    }
    String protocols2;
    Str ps;
    if (subprotocol instanceof SubChat && (protocols2 = ((SubChat)subprotocol).getChatProtocols()) != null) {
      ps = new Str(protocols2,",");
      for (String protocol2;; ) {
        if ((protocol2 = ps.getToken()) == null) break;
        if (list.indexOf(protocol2) < 0) {
          list.addElement(protocol2);
        }
      }

    }
    String protocols3;
    Str ps2;
    if (subprotocol instanceof SubOther && (protocols3 = ((SubOther)subprotocol).getOtherProtocols()) != null) {
      ps2 = new Str(protocols3,",");
      for (String protocol3;; ) {
        if ((protocol3 = ps2.getToken()) == null) break;
        if (list.indexOf(protocol3) < 0) {
          list.addElement(protocol3);
        }
      }

    }
    if (list.size() == 0) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    int size = list.size();
    for (int i = 0; i < size; ++i) {
      sb.append((String) list.elementAt(i));
      sb.append(',');
    }
    // Drops the trailing comma.
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }
  /**
   * Adds the name, paired with the newest slot, to one category unless it is already there, and to
   * allProtocolNames unless it is present anywhere.
   */
  private static void addProtocolName(int no, String protocol) {
    String[] temp;
    int[] temp2;
    if (pexit.util.Util.indexOf(subprotocolNames[no], protocol) >= 0) {
      return;
    }
    System.arraycopy(subprotocolNames[no], 0, temp = new String[subprotocolNames[no].length + 1], 0, subprotocolNames[no].length);
    temp[subprotocolNames[no].length] = protocol;
    subprotocolNames[no] = temp;
    System.arraycopy(subprotocolIndexes[no], 0, temp2 = new int[subprotocolIndexes[no].length + 1], 0, subprotocolIndexes[no].length);
    temp2[subprotocolIndexes[no].length] = subprotocols.length - 1;
    subprotocolIndexes[no] = temp2;
    if (pexit.util.Util.indexOf(allProtocolNames, protocol) >= 0) {
      return ;
    }
    System.arraycopy(allProtocolNames, 0, temp = new String[allProtocolNames.length + 1], 0, allProtocolNames.length);
    temp[allProtocolNames.length] = protocol;
    allProtocolNames = temp;
  }

  /**
   * type -1 returns the registry array itself; other types get a new array of the category's
   * subprotocols in name order.
   */
  public static Subprotocol[] getSubProtocols(int type) {
    Subprotocol[] subs = null;
    if (type == -1) {
      return subprotocols;
    }
    subs = new Subprotocol[subprotocolIndexes[type].length];
    for (int i = 0; i < subprotocolIndexes[type].length; ++i) {
      subs[i] = subprotocols[subprotocolIndexes[type][i]];
    }
    return subs;
  }
  public static String[] getSubprotocolNames(int type) {
    if (type == -1) {
      return allProtocolNames;
    }
    return subprotocolNames[type];
  }
  /**
   * Any out-of-range number, including -1, gives null.
   */
  public static Subprotocol getSubprotocol(int no) {
    try {
      return subprotocols[no];
    } catch (Exception e) {
    }
    return null;
  }
  /**
   * type -1 searches the file protocol lists of every slot, skipping slots that are not SubFile
   * because the cast fails and is caught. Other types match only names in that category.
   */
  public static Subprotocol getSubprotocol(int type, String name) {
    if (type == -1) {
      for (int i = 0; i < subprotocols.length; ++i) {
        try {
          Str ps;
          String protocol;
          (ps = new Str(((SubFile)subprotocols[i]).getProtocols())).delimiters = ",";
          for (;;) {
            if ((protocol = ps.getToken()) == null) break;
            if (name.equals(protocol)) {
              return subprotocols[i];
            }
          }
        } catch (Exception e) {
        }
      }
      return null;
    }
    for (int i = 0; i < subprotocolIndexes[type].length; ++i) {
      if (name.equals(subprotocolNames[type][i])) {
        return subprotocols[subprotocolIndexes[type][i]];
      }
    }
    return null;
  }

  /**
   * type -1 indexes allProtocolNames by position; other types return the name whose slot is no, or
   * null.
   */
  public static String getSubprotocolName(int type, int no) {
    if (type == -1) {
      return allProtocolNames[no];
    }
    for (int i = 0; i < subprotocolIndexes[type].length; ++i) {
      if (subprotocolIndexes[type][i] == no) {
        return subprotocolNames[type][i];
      }
    }
    return null;
  }
/**
 * Slot of the given object; 0 when absent, the same as slot 0.
 */
public static int getSubprotocolNo(Subprotocol sp) {
  for (int i = 0; i < subprotocols.length; ++i) {
    if (sp == subprotocols[i]) {
      return i;
    }
  }
  return 0;
}
public static int getSubprotocolNo(int type, String name) {
  return getSubprotocolNo(type,name,true);
}
/**
 * Only the first comma token of name counts. SUBALL returns its position in allProtocolNames, and
 * a category returns its slot. An unknown name gives -1 when add is false; otherwise it is
 * registered under SUBOWNER and the new last slot is returned. A null name gives 0.
 */
public static int getSubprotocolNo(int type, String name, boolean add) {
  String protocol;
  if (name == null) return 0;

  protocol = new Str(name,",").getToken();
  if (type == SUBALL) {
    for (int j = 0, k = allProtocolNames.length; j < k; ++j) {
      if (protocol.equals(allProtocolNames[j])) {
        return j;
      }
    }
  } else {
    for (int i = 0; i < subprotocolNames[type].length; ++i) {
      if (protocol.equals(subprotocolNames[type][i])) {
        return subprotocolIndexes[type][i];
      }
    }
  }
  if (add == false) {
    return -1;
  }
  addSubprotocol(null, protocol);
  return subprotocols.length - 1;
}
/**
 * Ignores name and returns -1.
 */
public static int getSubprotocolNo(String name) {
  return -1;
}
/**
 * Slot of the index-th name in a category; a bad type or index gives 0.
 */
public static int getSubprotocolNo(int type, int index) {
  try {
    return subprotocolIndexes[type][index];
  } catch (Exception e) {
  }
  return 0;
}

/**
 * Own user of the chat protocol in slot no; null when that slot is not a SubChat.
 */
public String getMyUser(int no) {
  try {
    return ((SubChat)getSubprotocol(no)).getMyUser(no);
  } catch (Exception e) {
  }
  return null;
}
/**
 * Compares user with our identity for its protocol prefix (first token), or with Main.getMyUser()
 * when that protocol has none. An unknown prefix is registered by getSubprotocolNo. A null user
 * uses protocol 0 and compares equal to nothing.
 */
public static boolean isMyUser(String user) {
  String[] tokens;
  int protocolNo;
  String myUser;

  protocolNo = ((tokens = (user == null) ? new String[1] : DefaultDB.splitUser(user))[0] == null) ? 0 : getSubprotocolNo(SUBOWNER, tokens[0]);
  myUser = Main.protocol.getMyUser(protocolNo);

  return ((myUser == null) ? Main.getMyUser() : myUser).equals(user);

}
  /**
   * Looks for the child zone by protocol number first, then by key: null for the pex protocol,
   * otherwise its SUBOWNER name.
   */
  public Object[] getChildZone(String other, SubOwner subProtocol) {
    Object[] zone;
    int protocol = getSubprotocolNo(subProtocol);

    if ((zone = Main.db.getChildZone(other, 9, new Byte((byte)protocol))) != null) {
      return zone;
    }

    if (subProtocol == Main.getPex()) {
      return Main.db.getChildZone(other, 9, null);
    } else {
      return Main.db.getChildZone(other, 9, getSubprotocolName(SUBOWNER, protocol));
    }
  }

  public static void list(SubOwner subProtocol, Object[] parent) {
    subProtocol.list(parent, 198);
  }
  /**
   * Asks every owner protocol to list under parent.
   */
  public static void list(Object[] parent) {
    for (int i = 0; i < subprotocols.length; ++i) {
      if (subprotocols[i] instanceof SubOwner) {
        ((SubOwner)subprotocols[i]).list(parent, 198);
      }
    }
  }
public static void setDisplayedStatus(int status) {
  for (int i = 0; i < subprotocols.length; ++i) {
    if (subprotocols[i] instanceof SubChat) {
      ((SubChat)subprotocols[i]).setDisplayedStatus(status);
    }
  }
}
/**
 * Flags 1 when a target record is given, else 0; position 0.
 */
public boolean send(Object[] zone, String contents, String subject, String mood, String icon, Object[] data, int chatCounter, int messageType) {
  return send(zone == null ? 0 : 1,zone,contents,subject,mood,icon,0,data,chatCounter,messageType);
}
  /**
   * Sends a chat message. A chat manager can veto it (null data) and supply its message ID, which
   * is otherwise -1. With a record, the message goes to that one peer. Without one, subject names
   * a zone: a zone at level 7 or more goes to each member through its own protocol, any other zone
   * to the zone's protocol.
   */
  public boolean send(int flags, Object[] zone, String text, String subject, String mood, String icon, int position, Object[] data, int chatCounter, int messageType) {
    long messageID = -1;
    if (Main.chatManager != null) {
      if ((data = Main.chatManager.sending(subject, null, text, zone != null ? DefaultDB.toUser(zone) : "", mood, icon, data)) == null) {
        return false;
      }
      messageID = Main.chatManager.messageID(subject, null, text, zone != null ? DefaultDB.toUser(zone) : "", mood, icon, data);
    } 
    if (zone != null) {
      return sendToPeer(flags, zone, text, subject, mood, icon, position, data, chatCounter, messageType, messageID);
    }
    if (subject == null) {
      return false;
    }
    if (DB.getFlag(Main.db.getZone(subject),8) >= 7) {
      return sendToZoneMembers(flags, null, text, subject, mood, icon, position, data, chatCounter, messageType, messageID);
    }
    return sendToZone(flags, text, subject, mood, icon, position, data, chatCounter, messageType, messageID);
  }


/**
 * First QueueSender among the data items, or null.
 */
public static QueueSender getQueueSender(Object[] data) {
  if (data == null) {
    return null;
  }
  int size = data.length;
  for (int i = 0; i < size; ++i) {
    if (data[i] instanceof QueueSender) {
      return(QueueSender)data[i];
    }
  }
  return null;
}
/**
 * Both null means for us. A zone that is neither a group zone nor /Chat/Friends is ours when its
 * flag 8 is positive. Otherwise an id counts when it is null or equals ours.
 */
public static boolean isForMe(Object[] zone, String id) {
  if (zone == null && id == null) {
    return true;
  }
  if (zone != null && Main.db.isGroupZone(zone) == false &&
      zone[3].equals("/Chat/Friends") == false) {
    return DB.getFlag(zone, 8) > 0;

  }
  return (id == null || id.equals(Main.getMyUser()));
}
  /**
   * Sends through the peer's chat protocol. If subject names a zone the peer belongs to, the
   * member record is the recipient list; otherwise the peer itself is. Exactly one of peers and
   * members is non-null.
   */
  boolean sendToPeer(int flags, Object[] peer, String text, String subject, String mood, String icon, int position, Object[] data, int chatCounter, int messageType, long messageID) {
    if (peer == null) {
      return false;
    }
    ChatSender subprotocol = (SubChat)getSubprotocol(DefaultDB.getProtocolNo(peer));
    if (subprotocol == null) {
      return false;
    }
    Object[] zone = null;
    String myUser = DefaultDB.toUser(peer);
    if (subject != null) {
      zone = Main.db.getMember(subject, myUser, false);
    }
    Vector peers = null;
    Vector members = null;
    if (zone != null) {
      members = new Vector();
      members.addElement(zone);
    } else {
      peers = new Vector();
      peers.addElement(peer);
    }
    return subprotocol.send(flags, peers, members, text, subject, mood, icon, position, data, chatCounter, messageType, messageID);
  }

  /**
   * Sends to the zone as a whole through its protocol, with no explicit recipients.
   */
  boolean sendToZone(int flags, String text, String subject, String mood, String icon, int position, Object[] data, int chatCounter, int messageType, long messageID) {
    ChatSender subprotocol;
    if ((subprotocol =(SubChat)getSubprotocol(Main.db.getZoneProtocolNo(subject))) == null) {
      return false;
    } 
    return subprotocol.send(flags, null, null, text, subject, mood, icon, position, data, chatCounter, messageType, messageID);
  }

public boolean forward(String message, String subject, String mood, String icon, Object[] data, int chatCounter, int messageType) {
  return forward(0,null,message,subject,mood,icon,0,data,chatCounter,messageType);
}
  /**
   * Relays to the zone's members only when we own the zone (field 4 is our user), with the chat
   * manager step as in send.
   */
  public boolean forward(int flags, ChatSender sender, String text, String subject, String mood, String icon, int position, Object[] data, int chatCounter, int messageType) {
    String myUser = Main.getMyUser();
    Object[] zone = Main.db.getZone(subject);
    if (zone == null || myUser.equals(zone[4]) == false) {
      return false;
    }
    long messageID = -1;
    if (Main.chatManager != null) {
      if ((data = Main.chatManager.sending(subject, null, text, null, mood, icon, data)) == null) {
        return false;
      }
      messageID = Main.chatManager.messageID(subject, null, text, null, mood, icon, data);
    }
    return sendToZoneMembers(flags, sender, text, subject, mood, icon, position, data, chatCounter, messageType, messageID);
  }

  /**
   * With a sender, all members of type 2 go through it at once. Without one, members are grouped
   * by protocol, excluding us and anyone matching the text or user entries. Each group is then
   * sent by its SubChat, and the result is true when at least one send succeeded.
   */
  private boolean sendToZoneMembers(int flags, ChatSender sender, String text, String subject, String mood, String icon, int position, Object[] data, int chatCounter, int messageType, long messageID) {
    Main.db.getZone(subject);
    if (sender != null) {
      return sender.send(flags, null, Main.db.getMembers(subject, 2, false), text, subject, mood, icon, position, data, chatCounter, messageType, messageID);
    } else {
      String myUser = Main.getMyUser();
      Vector[] senders = sortMembersByProtocol(subject, 2, new String[] { text, myUser });
      int successes = 0;

      for (int i = 0, n = subprotocols.length; i < n; ++i) {
        if (senders[i] != null && ((SubChat)subprotocols[i]).send(flags, null, senders[i], text, subject, mood, icon, position, data, chatCounter, messageType, messageID)) {
          ++successes;
        }
      }
      return (successes > 0);
    }
  }

  /**
   * Groups zone members by protocol number for sending. A user in message whose protocol prefix
   * names a SubChat with chat zone type bit 2 puts that protocol on a skip list, and all members
   * of those protocols are left out. Members equal to a message entry, ourselves, and those
   * without a peer record are also left out. The array has one entry per slot, null where no
   * member uses it.
   */
  public static Vector[] sortMembersByProtocol(String parent, int other, String[] message) {
    String myUser = Main.getMyUser();
    Subprotocol subProtocol = null;
    Vector noChat = new Vector();
    if (message != null) {
      for (int i = 0; i < message.length; ++i) {
        if (message[i] != null) {
          if ((subProtocol = subprotocolOfUser(message[i])) instanceof SubChat
              && (((SubChat)subProtocol).getChatZoneTypes() & 2) != 0 && noChat.indexOf(subProtocol) < 0) {
            noChat.addElement(subProtocol);
          }
        }
      }
    }
    Vector[] senders = new Vector[subprotocols.length];
    Vector members = Main.db.getMembers(parent, other, false);
    int nmembers = members.size();
    for (int i = 0; i < nmembers; ++i) {
      Object[] record = (Object[])members.elementAt(i);
      String userid = (String)record[3];
      boolean skip;
      if ((noChat.indexOf(subprotocolOfUser(userid))) < 0) {
        skip = false;
        if (message != null) {
          for (int j = 0; j < message.length; ++j) {
            if (message[j] != null && message[j].equals(userid)) {
              skip = true;
              break;
            }
          }
        }
        if (skip == false && myUser.equals(record[3]) == false) {
          Object[] user = Main.db.getPeer((String)record[3], false, false, false);
          if (user != null) {
            int proto = DefaultDB.getProtocolNo(user);
            if (senders[proto] == null) {
              senders[proto] = new Vector();
            }
            senders[proto].addElement(record);
          }
        }
      }
    }
    return senders;
  }
  /**
   * Owner protocol named before the first colon of a user id; null without a colon or for an
   * unknown name.
   */
  private static Subprotocol subprotocolOfUser(String other) {
    int index;
    if ((index = other.indexOf(':')) < 0) {
      return null;
    }
    return getSubprotocol(SUBOWNER, other.substring(0, index));
  }

  /**
   * Distinct subprotocols used by zone members, counting us as slot 0, returned as a Subprotocol
   * array.
   */
  public static Subprotocol[] getZoneMemberProtocols(String zone) {
    Vector members;
    Vector protocols = new Vector();
    Object[] peer;
    Subprotocol subprotocol = null;
    int protocol = 0;
    String myUser;
    members = Main.db.getMembers(zone, 2, false);
    int size = members.size();
    myUser = Main.getMyUser();
    for (int i = 0; i < size; ++i) {
      protocol = 0;
      if (((String)((Object[])members.elementAt(i))[3]).equals(myUser) == false) {
        peer = Main.db.getPeer((String)((Object[])members.elementAt(i))[3], false, false, false);
        protocol = DefaultDB.getProtocolNo(peer);
      }
      subprotocol = getSubprotocol(protocol);
      if (protocols.indexOf(subprotocol) ==-1) {
        protocols.addElement(subprotocol);
      }
    }
    return(Subprotocol[])pexit.util.Util.vectorToArray(protocols,(subprotocolClass == null)?(subprotocolClass = classForName("pexit.Subprotocol")):subprotocolClass);

  }

  /**
   * Only zones of protocol 0 are handled, through Main.pex; any other zone gives false.
   */
  public boolean sendCreateStatus(Object[] contents, Object[] parent, int i) {
    if (Main.db.getZoneProtocolNo((String)parent[3]) == 0) {
      return Main.pex.sendCreateStatus(contents, parent, i);
    }
    return false;
  }

  public boolean loadZoneProfile(Object[] zone, int i) {
    if (zone == null) {
      return false;
    }
    return ((SubChat)getSubprotocol(Main.db.getZoneProtocolNo((String)zone[3]))).loadZoneProfile(zone, i);
  }

  public boolean loadPeerProfile(Object[] peer, int i) {
    if (peer == null) {
      return false;
    }
    return ((SubChat)getSubprotocol(DefaultDB.getProtocolNo(peer))).loadPeerProfile(peer, i);
  }
  /**
   * Converts with the owner protocol named before the colon. Without a colon or a matching
   * protocol, the input comes back unchanged.
   */
  public static String userToDisplay(String user) {
    try {
      return ((SubOwner)getSubprotocol(SUBOWNER, user.substring(0, user.indexOf(':')))).userToDisplay(user);
    } catch (Exception e) {
    }
    return user;
  }

  public static String displayToUser(String display) {
    try {
      return ((SubOwner)getSubprotocol(SUBOWNER, display.substring(0, display.indexOf(':')))).displayToUser(display);
    } catch (Exception e) {
    }
    return display;
  }

/**
 * Users match when they share the protocol token and, where the protocol's peerQueryFields enable
 * it, token 1 (bit 1) and token 2 (bit 2). A null token in user1 is not compared. Example: qfields
 * 1 compares only token 1.
 */
public boolean matchUsers(String user1, String user2) {
  int qfields;
  int pno;
  String[] tokens1 = DefaultDB.splitUser(user1);
  String[] tokens2 = DefaultDB.splitUser(user2);

  if (tokens1[0].equals(tokens2[0]) == false) {
    return false;
  }

  pno = getSubprotocolNo(SUBOWNER, tokens1[0]);
  qfields = ((SubOwner)getSubprotocol(pno)).peerQueryFields(pno);

  boolean result = true;

  if (tokens1[1] != null && (qfields & 1) != 0) {
    result = (tokens1[1].equals(tokens2[1]));
  }

  if (result == true && tokens1[2] != null && (qfields & 2) != 0) {
    result = (tokens1[2].equals(tokens2[2]));
  }
  return result;
}
/**
 * True when the request's user matches the connection's peer; false if either is missing.
 */
public static boolean isDirectConnection(Connection connection, Object[] request) {
  Object[] peer;
  peer = (connection == null) ? null : connection.getPeer();
  if (connection == null || request == null || peer == null) {
    return false;
  }
  return(Main.protocol.matchUsers(DefaultDB.toUser(request),DefaultDB.toUser(peer)));
}
public boolean setHotlist(String user, boolean hot) {
  return setHotlist(Main.db.getRecord(2,3,user),hot);
}
/**
 * Asks the peer's file protocol to change its hotlist state; false without a peer or a protocol.
 */
public boolean setHotlist(Object[] peer, boolean hotlist) {
  if (peer == null) {
    return false;
  }
  SubFile subProtocol = null;
  subProtocol = (SubFile)getSubprotocol(DefaultDB.getProtocolNo(peer));
  if (subProtocol == null) {
    return false;
  }
  return subProtocol.setHotlist(peer, hotlist);
}
/**
 * Appends without taking the list's lock, unlike the lookups below.
 */
public static void addCopier(int list, Copier copier) {
  copiers[list].addElement(copier);
}
  /**
   * Copiers of a list bound to the given connection, collected into a new vector under the list's
   * lock.
   */
  public static Vector getCopiers(int list, Connection connection) {
    Vector copiers2 = new Vector();

    synchronized (DefaultProtocol.copiers[list]) {
      for (int i = 0, n = DefaultProtocol.copiers[list].size(); i < n; ++i) {
        Copier copier = (Copier)DefaultProtocol.copiers[list].elementAt(i);
        if (copier.getConnection() != null &&
            copier.getConnection().equals(connection)) {
          copiers2.addElement(copier);
        }
      }
    }

    return copiers2;
  }

/**
 * Copiers whose user's first token from DefaultDB.splitUser equals user.
 */
public static Vector getCopiers(int list, String user) {
  Vector copiers2 = new Vector();
  synchronized (copiers[list]) {
    for (int i = 0, n = copiers[list].size(); i < n; ++i) {
      Copier copier = (Copier)copiers[list].elementAt(i);
      if (user.equals(DefaultDB.splitUser(copier.getUser())[0])) {
        copiers2.addElement(copier);
      }
    }
    return copiers2;
  }
}
/**
 * First copier with this UI row, or null.
 */
public static Copier getCopier(int list, int row) {
  synchronized (copiers[list]) {
    for (int i = 0, n = copiers[list].size(); i < n; ++i) {
      if(((Copier)copiers[list].elementAt(i)).getRow() == row) {
        return(Copier)copiers[list].elementAt(i);
      }
    }
    return null;
  }
}
/**
 * Removes the first copier with this row.
 */
public static void removeCopier(int list, int row) {
  synchronized (copiers[list]) {
    for (int i = 0, n = copiers[list].size(); i < n; ++i) {
      if(((Copier)copiers[list].elementAt(i)).getRow() == row) {
        copiers[list].removeElementAt(i--);
        return;
      }
    }
    return;
  }
}
/**
 * Decrements the row of every copier above row; removes nothing.
 */
public static void hideCopier(int list, int row) {
  synchronized (copiers[list]) {
    for (int i = 0, n = copiers[list].size(); i < n; ++i) {
      Copier copier = (Copier)copiers[list].elementAt(i);
      if(copier.getRow() > row) {
        copier.setRow(copier.getRow()-1);
      }
    }
    return;
  }
}
  /**
   * Counts copiers whose status is not exactly Finished.
   */
  public static int countCopiers(int list) {
    synchronized (copiers[list]) {
      int count = 0;

      for (int i = 0, n = copiers[list].size(); i < n; ++i) {
        if (((Copier)copiers[list].elementAt(i)).getStatus().equals("Finished") == false) {
          ++count;
        }
      }
      return count;
    }
  }
/**
 * Row of the first copier whose file-name part matches, ignoring case on Windows; -1 when none
 * matches.
 */
public static int copierNo(int list, String file) {
  boolean insensitive = Main.onOS("win");
  String f1 = DefaultDB.getFilePart(file);

  if (insensitive) {
    f1 = f1.toLowerCase();
  }
  synchronized (copiers[list]) {
    for (int i = 0, n = copiers[list].size(); i < n; ++i) {
      Copier copier = (Copier)copiers[list].elementAt(i);
      String f2 = DefaultDB.getFilePart(copier.getFile());
      if (insensitive) {
        if (f1.equals(f2.toLowerCase())) {
          return copier.getRow();
        }
      } else {
        if (f1.equals(f2)) {
          return copier.getRow();
        }
      }
    }
    return -1;
  }
}
/**
 * A Connecting copier is ended and marked Stopped at once. Otherwise the request is refused for
 * Finished transfers, for pausing a Stopped one, and for resuming one whose status mentions
 * firewall. Any other request is decided by the copier's own setRunning, and a refusal is reported
 * on the status line.
 */
public static boolean setRunning(int list, int row, boolean running) {
  Copier copier;
  if ((copier = getCopier(list,row)) != null && (copier.getStatus().equals("Connecting"))) {
    copier.copyEnd(true);
    copier.setStatus("Stopped");
    return true;
  }
  if ((copier != null && copier.getStatus() != "Finished" && ((running || !copier.getStatus().startsWith("Stopped")) && (!running || copier.getStatus().indexOf("firewall") <0)) && copier.setRunning(running))) {
    return true;
  }
  Main.status(1,"Can't " + (running?"resume":"pause") + " this transfer");
  return false;
}
  /**
   * Peers with flag 17 of 6 or more, or with a protocol other than 0, are accepted (1); Main.pex
   * checks the rest.
   */
  public int verifyUser(Object[] peer, boolean direct) {
    if (DB.getFlag(peer, 17) >= 6) {
      return 1;
    }

    if (DB.getFlag(peer, 14) != 0) {
      return 1;
    }

    return Main.pex.verifyUser(peer, direct);
  }
public boolean load() {
  return DefaultPlugin.load(this);
}
public void loaded() {
}
  /**
   * After logon, each of our zones with bit 0x40000000 set in field 1 and level 7 or more is
   * created again through its owner protocol.
   */
  public void loggedOn() {
    Object[] zone;
    Vector myZones;

    myZones = getMyZones(1);

    for (int i = 0, n = myZones.size(); i < n; ++i) {
      zone = (Object[])myZones.elementAt(i);
      if((((Number)zone[1]).intValue() & 0x40000000) != 0) {
        Subprotocol subProtocol = null;
        subProtocol = getSubprotocol(DB.getFlag(zone, 9));
        if(subProtocol instanceof SubOwner && DB.getFlag(zone,8) >= 7) {
          ((SubOwner)subProtocol).create(zone);
        }
      }
    }
  }
  /**
   * Stores parameter ids 20 to 28 into the matching statics and ignores other ids; the return is
   * always null.
   */
  public String setParameter(Object parameter, Object value) {
    Object dummy;
    switch (((Number)parameter).intValue()) {
      case 20:
        MAXRESPONSESOUT = Util.intValue(value);
        dummy = new Integer(MAXRESPONSESOUT);
        break;
      case 21:
        MAXDIRECTRESPONSESOUT = Util.intValue(value);
        dummy = new Integer(MAXDIRECTRESPONSESOUT);
        break;
      case 22:
        MAXRESPONSESIN = Util.intValue(value);
        dummy = new Integer(MAXRESPONSESIN);
        break;
      case 23:
        MAXPEERS = Util.intValue(value);
        dummy = new Integer(MAXPEERS);
        break;
      case 24:
        SWAPPERCENT = Util.intValue(value);
        dummy = new Integer(SWAPPERCENT);
        break;
      case 25:
        FAILEDTIMEOUT = Util.intValue(value);
        dummy = new Integer(FAILEDTIMEOUT);
        break;
      case 26:
        QUERYENCRYPTION = Util.intValue(value);
        dummy = new Byte((byte)QUERYENCRYPTION);
        break;
      case 27:
        FILECOMPRESSION = Util.intValue(value);
        dummy = new Byte((byte)FILECOMPRESSION);
        break;
      case 28:
        CHATENCRYPTION = Util.intValue(value);
        dummy = new Byte((byte)CHATENCRYPTION);
        break;
    }
    return null;
  }

  /**
   * Saves settings, then rewrites table 4 with the records of unfinished downloads (list 0), which
   * retryCopiers reloads on its first run. Entries that fail are skipped.
   */
  public void save() {
    DefaultPlugin.save(this);
    Main.db.clear(4);
    for (int i = 0, n = copiers[0].size(); i < n; ++i) {
      try {
        Copier copier = (Copier)copiers[0].elementAt(i);
        Object[] download = copier.getRecord();
        if (download != null && copier.getStatus().equals("Finished") == false) {
          Main.db.addRecord(4,download);
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Ids 26 to 28 come back as Byte, 20 to 25 as Integer, and any other id as null.
   */
  public Object getParameter(Object parameter) {
    switch (((Number)parameter).intValue()) {
      case 20:
        return new Integer(MAXRESPONSESOUT);
      case 21:
        return new Integer(MAXDIRECTRESPONSESOUT);
      case 22:
        return new Integer(MAXRESPONSESIN);
      case 23:
        return new Integer(MAXPEERS);
      case 24:
        return new Integer(SWAPPERCENT);
      case 25:
        return new Integer(FAILEDTIMEOUT);
      case 26:
        return new Byte((byte)QUERYENCRYPTION);
      case 27:
        return new Byte((byte)FILECOMPRESSION);
      case 28:
        return new Byte((byte)CHATENCRYPTION);
      default:
        return null;
    }
  }

  public String[] getChoices(Object parameter) {
    switch (((Number)parameter).intValue()) {
      case 26:
      case 27:
      case 28:
        return choices;
      default:
        return null;
    }
  }

  /**
   * For each of our zones with bit 0x40000000, the owner protocol closes the zone at level 7 or
   * more and otherwise joins it with 0.
   */
  public void shutdown() {
    Object[] zone;
    Vector myZones = getMyZones(1);
    for (int i = 0, n = myZones.size(); i < n; ++i) {
      zone = (Object[])myZones.elementAt(i);
      if((((Number)zone[1]).intValue() & 0x40000000) != 0) {
        Subprotocol subProtocol = null;
        subProtocol = getSubprotocol(DB.getFlag(zone, 9));
        if((subProtocol instanceof SubOwner)) {
          if(DB.getFlag(zone,8) >= 7) {
            ((SubOwner)subProtocol).close((String)zone[3]);
          } else {
            ((SubOwner)subProtocol).join((String)zone[3],0);
          }
        }
      }
    }
  }
/**
 * Queries table 6 with one field built from ownerType; loggedOn and shutdown pass 1.
 */
protected Vector getMyZones(int ownerType) {
  QueryField[] fields = new QueryField[1];
  fields[0] = new QueryField(8, 9, new Byte((byte)ownerType));
  return (Main.db.query(6,fields));
}
public String getTitle() {
  return TITLE;
}
public int getVersion() {
  return 33751040;
}
public Component getAbout() {
  return DefaultPlugin.getAbout(this);
}
public boolean stack(Plugin chain) {
  return false;
}
public String toString() {
  return DefaultPlugin.toString(this);
}
  /**
   * Queues the streams and socket for a Closer thread, and the caller returns without closing
   * anything itself. A new Closer starts whenever there are fewer closers than queued entries.
   */
  public void close(InputStream is, OutputStream os, Socket socket) {
    StreamConnection connection = new StreamConnection(); connection.is = is; connection.os = os; connection.socket = socket;
    synchronized (closeQueue) {
      closeQueue.addElement(connection);
    }
    if (closers.size() < closeQueue.size()) {
      new Closer(this);
    }
  }

  /**
   * Changes a member's access (field 5) and chat access (field 6); it returns at once for an
   * existing zone whose flag 8 is not 7. A negative value leaves that field alone. The owner
   * protocol of the peer (flag 14) is told of the chat change first, then of the access change.
   */
  public void setMemberLevel(String zoneName, Object[] peer, int newAccess, int newChatAccess) {
    Object[] zone = Main.db.getZone(zoneName);

    if ((zone != null) && (DB.getFlag(zone, 8) != 7)) {
      return;
    }

    int pno = DB.getFlag(peer, 14);
    Object[] member = Main.db.getMember(zoneName, DefaultDB.toUser(peer), false);
    int oldAccess = DB.getFlag(member, 5);
    // -1 when the member or its chat field is missing.
    int oldChatAccess = (member == null || member[6] == null) ? -1 : DB.getFlag(member, 6);

    if (member != null) {
      if (newAccess >= 0) {
        DB.setFlag(member, 5, newAccess);
      }

      if (newChatAccess >= 0) {
        DB.setFlag(member, 6, newChatAccess);
      }

    }

    // Chat access is passed on when set explicitly, or when -1 restores a member whose chat access
    // was 0 to the zone default in field 15.
    if (newChatAccess >= 0
        || newChatAccess == -1
        && member != null
        && member[6] != null
        && oldChatAccess == 0) {
      if (member != null) {
        if (newChatAccess == -1) {
          member[6] = zone[15];
        } else {
          DB.setFlag(member, 6, newChatAccess);
        }

      }

      if (subprotocols[pno] instanceof SubOwner) {
        ((SubOwner)subprotocols[pno]).setMemberMaxLevel(zoneName, peer, member, newChatAccess, oldChatAccess);
      }
    }

    if (newAccess >= 0 && subprotocols[pno] instanceof SubOwner) {
      ((SubOwner)subprotocols[pno]).setMemberLevel(zoneName, peer, member, newAccess, oldAccess);
    }

  }

/**
 * Only the zone owner (flag 8 at least 7) may delete. The peer's owner protocol does the deletion,
 * and any failure gives false.
 */
public boolean deleteMember(Object[] zone, Object[] peer) {
  if (DB.getFlag(zone, 8) < 7) {
    Main.status(1,"You cannot delete this member. You are not the zone owner.");
    return false;
  }
  try {
    return ((SubOwner)getSubprotocol(DB.getFlag(peer, 14))).deleteMember(zone, peer);
  } catch (Exception e) {
  }
  return false;
}
  /**
   * good sets flag 15 to 1, otherwise to 2. An active transfer or connection in field 18 is paused
   * and closed.
   */
  public void setPeerBlocked(Object[] peer, boolean good) {
    Main.db.startUpdate(2, peer);
    DB.setFlag(peer, 15, good?1:2);
    Main.db.saveUpdate(2, peer);
    if (peer[18] instanceof Copier) {
      Copier copier;
      StreamConnection connection = (copier = (Copier)(peer[18])).getConnection();
      copier.setRunning(false);
      close(connection);
    } else {
      if (peer[18] instanceof Connection) {
        close((StreamConnection)peer[18]);
      }
    }
  }
  @SneakyThrows
  Socket newSocket(InetAddress address, int port) {
    SocketFactory factory = Main.getSocketFactory();
    try {
      return (factory == null) ? new Socket(address, port) : factory.newSocket(address, port);
    } catch (IllegalArgumentException e) {
      throw new IOException();
    }
  }

  @SneakyThrows
  ServerSocket newServerSocket(int port, int backlog, InetAddress bindAddr) {
    SocketFactory factory = Main.getSocketFactory();
    return (factory == null) ? new ServerSocket(port, backlog, bindAddr) : factory.newServerSocket(port, backlog, bindAddr);
  }

public DatagramSocket newDatagramSocket(int port, InetAddress bindAddr) throws IOException {
  SocketFactory factory = Main.getSocketFactory();
  return (factory == null) ? new DatagramSocket(port,bindAddr) : factory.newDatagramSocket(port,bindAddr);
}
/**
 * A ClassNotFoundException becomes a NoClassDefFoundError.
 */
static Class classForName(String name) {
  try {
    return Class.forName(name);
  } catch (ClassNotFoundException e) {
    throw new NoClassDefFoundError(e.getMessage());
  }
}
  /**
   * Accessors used by Closer.
   */
  static Vector closers() {
    return closers;
  }
  static Vector closeQueue() {
    return closeQueue ;
  }
}
