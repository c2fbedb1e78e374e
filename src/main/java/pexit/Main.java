/*
 * Starts a peer-to-peer chat and file-sharing client and holds its shared state and component
 * registry. main() lays out the home directories, loads the database, builds the local user row
 * myself, registers built-in parts and jar plugins through addPlugin, creates the interface, logs
 * on to a registrar and then starts this thread. addPlugin records each plugin in table 9 and
 * chains it into static slots such as verifier and the filters. checkLogon polls logonResult while
 * loggedonOK moves retries across registrars. The run loop ticks every 100 ms to send IDLE,
 * INACTIVE and key checks, and Main's own IDLE runs pexit.rc commands.
 */
package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.image.ImageProducer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

import pexit.pex.Peer;
import pexit.pex.Server;
import pexit.util.FileUtil;
import pexit.util.MessageBox;
import pexit.util.Str;

/**
 * The single instance is both a Thread, whose run method is the timer loop, and a plugin
 * registered under "pexit.Main", so its own getWaitSecs and call("IDLE") are driven by that same
 * loop. Main keeps parameters 0 to 14 and 100 to 104 itself and forwards the other ranges to the
 * interface, the peer and the protocol.
 */
public class Main extends Thread implements Configurable, SimpleParameters, Idleable {
  public final static String COPYRIGHT = "Copyright (C) 2000-2002 Example Corp. All rights reserved.";
    /**
     * Smaller numbers are more severe. log prints a message only when its level is at most
     * logLevel, so with the default WARNING only ERROR and WARNING lines appear; logPrefixes is
     * indexed by these values.
     */
    public final static int DEBUG = 5,
                            DETAIL = 4,
                            MESSAGE = 3,
                            WARNING = 2,
                            ERROR = 1;
    public final static String UNKNOWN = "unknown";
    public final static String TITLE = "Pexit";
    /**
     * Default port for a new myself address. The stream server listens on the configured port and
     * the datagram server on the next one, so 8182 also occupies 8183.
     */
    public final static int PORT = 8182;

    /**
     * localAddress comes from -ip or from the host's own address in main. externalAddress stays
     * null until setExternalIP, and until then the getters return "" or 0 instead of throwing.
     */
    private static InetAddress localAddress, externalAddress = null;

    /**
     * Defaults are set in the static block. maxUploads and maxRetries are parameters 4 and 8, and
     * nWorkers is handed to the protocol once at start.
     */
    static int nWorkers,
               maxUploads,
               maxRetries;
    /**
     * Parameters 6 and 7; this class only stores and reports them.
     */
    static boolean booleanSetting6,
                   booleanSetting7;
    /**
     * Parameter 10. getSocksServer and main treat null or empty as no proxy.
     */
    static String socksServer;
    static int socksPort;
    /**
     * Parameter 13, exposed only through useConnectionTrust().
     */
    private static boolean useConnectionTrust;
    /**
     * Hex text of Util.encrypt applied to the password, while passwordLength holds the plain
     * length. checkLogon treats a null password or a zero length as no account and clears the
     * stored user name.
     */
    static String password;
    static int passwordLength;

    /**
     * Set by loggedonOK on success and by logon when there is no registrar record. shutdown forces
     * an exit while it is false.
     */
    static volatile boolean loggedOn;
    /**
     * True while the next logon should create an account rather than check an existing one.
     * loggedonOK flips it when the registrar answers "No such user" or "Name in use".
     */
    private static volatile boolean newAccount;

    /**
     * Staged logon values. setUser and checkLogon fill userName, passwordText, encodedPassword and
     * savedPasswordLength. They are copied into myself[3], password and passwordLength only by
     * loggedonOK on success, or by logon when a new account is being created.
     */
    private static int savedPasswordLength;
    private static String userName,
                          passwordText,
                          encodedPassword;
    /**
     * isNewUser is true when no named local user existed at start. forceLogon makes checkLogon
     * show the logon dialog even when an account is stored.
     */
    private static volatile boolean isNewUser,
                                    forceLogon;
    /**
     * Progress of the current logon: 1 waiting, 2 retrying after one recoverable reply, 3 refused,
     * 4 no registrar record, 5 no registrar reachable, 6 logged on. main waits while it is below
     * 3, and checkLogon polls it.
     */
    private static volatile byte logonResult;

    /**
     * Ends with a file separator once main has normalised it; every other path here is built by
     * appending to it.
     */
    public static String home;
    /**
     * Each ends with a separator. Parameters 0 to 2 can move the first three through
     * ensureDirectory. centralArchiver (parameter 14) is the user name that isArchiver compares
     * with myself[3].
     */
    static String downloadsDir,
                  trustedDir,
                  dataDir,
                  centralArchiver;
    // Temporary files (played playlists, message bodies); installedPath is set only by an installer
    // that has already registered the players, so without one DefaultHandler fills in its defaults.
    static String tempDir = System.getProperty("java.io.tmpdir") + File.separator,
                  installedPath;

    /**
     * The one instance made by main(). It is also the lock for setStatus, gotWakeup and the
     * main-frame shutdown.
     */
    static volatile Main main;

    public static volatile DefaultProtocol protocol;

    /**
     * This slot and the single-interface slots below hold the head of a chain built by addPlugin.
     * An arriving plugin is either absorbed by the current head's stack or becomes the new head
     * after stacking the old one.
     */
    private static volatile SocketFactory socketFactory;

    public static volatile DefaultStreamServer streamServer;

    public static volatile DefaultDatagramServer datagramServer;

    static volatile DefaultHandler handler;

    static volatile ExtendedQuery extendedQuery;

    static volatile SecurityManager securityManager;

    static volatile ChatParser chatParser;

    static volatile CentralArchive centralArchive;

    /**
     * A Peer or the subclass chosen by myTrust in main; many calls here go through it: logon,
     * wakeup, administration and upgrades.
     */
    public static volatile Peer pex;

    public static volatile HttpPeer http;

    public static volatile DefaultDB db;

    static volatile Verifier verifier;

    static volatile WinUtil winUtil;

    static volatile Classifier classifier;

    static volatile ChatFilter chatFilter;

    static volatile QueryFilter queryFilter;

    static volatile QueryResultsFilter queryResultsFilter;

    static volatile QueryResultsOutFilter queryResultsOutFilter;

    static volatile DownloadFilter downloadFilter;

    static volatile DataFilter dataFilter;

    static volatile FileFilter fileFilter;

    public static volatile ChatManager chatManager;

    public static volatile AlertManager alertManager;

    public static volatile Painter painter;

    public static volatile UserInterface ui;

    /**
     * Changed only through setStatus or accessSetStatus. status(), statusTip, setOnline and
     * setIcon write to whichever object is current.
     */
    private static volatile Status status;

    /**
     * Filled by addPlugin with every plugin that implements ZoneExtender.
     */
    public static volatile Vector zoneExtenders;

    static volatile Image image;

    public static int chatEncoding;

    /**
     * Count of 100 ms ticks of the run loop. Every tenth tick drives the per-second work, and
     * every 3000th tick, about five minutes, drives the key checks.
     */
    static volatile int idleTicks;

    /**
     * Row of table 3 describing the local user. This code uses index 3 for the name, 4 for
     * "ip:port", 6 for details, 7 and 8 for per-zone chat and file bit sets, 9 for a count and 10
     * for a total size, flag 11 for speed, flag 16 for firewall and option 19 for activities.
     */
    public static volatile Object[] myself;
    /**
     * registeredKey keeps the first key any successful logon reported. runKey is replaced by each
     * reply that carries a second key.
     */
    private static String userKey,
                          registeredKey,
                          runKey;
    /**
     * Command template for opening pages, stored as parameter 9. exec substitutes the page for %1
     * or %L. When it is null at start, initialize picks one from the handler table.
     */
    static volatile String browser;

    /**
     * Bundle named "pexit", loaded in main. getProperty returns null until then.
     */
    static ResourceBundle resourceBundle;


    static {
        // The worker, upload and retry counts are ready before main() or any saved parameter is
        // applied.
        nWorkers = 6;
        maxUploads = 2;
        maxRetries = 10;
        zoneExtenders = new Vector();
    }

    /**
     * MODE is fixed to RELEASE.
     */
    public final static int RELEASE = 0,
                            SERVER = 1,
                            MODE = RELEASE;
    /**
     * Changed with -loglevel. logFile is replaced with -logfile.
     */
    public static int logLevel = WARNING;
    public static PrintStream logFile = System.out;
    /**
     * Record index counter. newIndex adds 10 before returning it, fixIndex raises it past the
     * stored records at start, and parameter 103 stores it.
     */
    public static int index = 10;
    /**
     * zoneOwner is set by -Z and turns on the periodic owner administration. interfaced is cleared
     * by -I. autoConnect is only read here.
     */
    private static volatile boolean zoneOwner = false,
                                    autoConnect = true,
                                    interfaced= true;
    /**
     * loggedonOK checks NOSERVER by identity, so callers must pass this constant itself. NOUSER
     * and INUSE are searched for inside the reply text.
     */
    public static final String NOSERVER = "Could not connect to registrar.",
                                      NOUSER = "No such user",
                                      INUSE = "Name in use";
    /**
     * Cleared when running without a registrar: the "---" argument, a start without a first logon,
     * or no reachable registrar.
     */
    public static boolean verify = true;
    /**
     * True only while checkRunning waits for an already running copy to answer.
     */
    public static volatile boolean waking;
    /**
     * Shortest inactivity time, in milliseconds, asked for by any Activated plugin.
     * Integer.MAX_VALUE means none, so the run loop never counts inactivity down and activated
     * never sends ACTIVE.
     */
    private static int minInactiveMillis = Integer.MAX_VALUE;
    /**
     * startedAt is fixed at start. activatedAt is moved by activated() and marks the start of the
     * current inactivity.
     */
    private static long startedAt,
                        activatedAt;
    /**
     * Set by didWakeup. checkRunning exits the process as soon as it sees it.
     */
    private static volatile boolean wokeUp;
    /**
     * Role of this node. The values 8, 9 and 10 choose the Server, Redirector and Coordinator
     * peers in main, and 8 or more also uses the peer for connections and does owner
     * administration. The default 3 gives a plain Peer.
     */
    private static byte myTrust = 3;
    /**
     * registrars is the list the current logon is trying, and registrarIndex is its position. It
     * is set to null when the logon succeeds or there is nothing to try, which checkLogon reads as
     * "no wait needed".
     */
    private static Vector loaders,
                          registrars;
    private static int registrarIndex;
    /**
     * wizardOnStart comes from -w and makes a newly created account run the wizard. noPlugins
     * comes from -P and drops every subprotocol except the peer.
     */
    private static boolean wizardOnStart,
                           runWizard,
                           noPlugins;
    /**
     * Used only by a Server started without a first logon, which logs on to the peer of this name.
     * keyRange is handed to the Server peer.
     */
    private static String registrarPeerName;
    private static int keyRange = 1;
    /**
     * shutdown tells main() to stop between startup steps. initialized is set once plugins have
     * been notified, and shutdown(true) on another thread waits for it.
     */
    private static boolean shutdown,
                           initialized;
    private static Thread starter; // the thread running main(), which sets initialized
    /**
     * Created by the constructor and hidden near the end of main. getBestFrame falls back to it
     * while the main frame is not yet visible.
     */
    static Main$Splash splash;
    /**
     * stopped ends the run loop. adminCountdown counts Main's own IDLE calls down to the next
     * owner administration.
     */
    private boolean stopped;
    private boolean enabled = true;
    private int adminInterval = 60;
    private int adminCountdown = 60;

    /**
     * Parallel tables indexed by a letter's position in "bBcdfilsS". For example, "i" is position
     * 5, which gives int.class for the method lookup and Integer for building the value from text.
     * "S" means String.
     */
    private static final Class[] primitiveTypes = { boolean.class,  byte.class, char.class, double.class,
                                                   float.class,   int.class,  long.class,  short.class,
                                                   classOf("java.lang.String") },
                                wrapperTypes = { classOf("java.lang.Boolean"),   classOf("java.lang.Byte"),
                                                 classOf("java.lang.Character"), classOf("java.lang.Double"),
                                                 classOf("java.lang.Float"),     classOf("java.lang.Integer"),
                                                 classOf("java.lang.Long"),      classOf("java.lang.Short"),
                                                 classOf("java.lang.String") };

    private static boolean running;
    /**
     * Indexed by bits 4 and 5 of a tagged version's low byte.
     */
    private static final String[] versionTags = { "Alpha-", "Beta-", "RC-", "FC-" };
    private static DateFormat timeFormat = new SimpleDateFormat("MMM dd HH:mm");
    /**
     * ERROR and WARNING lines get a prefix; lines at other levels are printed bare.
     */
    static final String[] logPrefixes = { "", "ERROR: ", "WARNING: ", "", "", "" };
    private Configurator configurator;
    private static Main$ConfPanel confPanel;
    private static Window wizardWindow;

    public static final int getNWorkers() {
        return nWorkers;
    }

     public static final int getMaxUploads() {
        return maxUploads;
    }
     public static final int getMaxRetries() {
        return maxRetries;
    }
     public static final String getSocksServer() {
        // Example: server "proxy" with port 1080 gives "proxy:1080". An unset or empty server
        // gives null.
        return (socksServer == null || socksServer.length() == 0) ? null
           : new StringBuffer().append(socksServer).append(":").append(socksPort).toString();
    }
     public static final boolean useConnectionTrust() {
        return useConnectionTrust;
    }
     public static final String getPassword() {
        return password;
    }

    public static boolean isArchiver() {
        // True only when the configured central archiver name equals the local user name in
        // myself[3].
        return getCentralArchiver() != null && getCentralArchiver().equals(getMyself(3));
    }
    public static void setForceLogon(boolean forceLogon) {
        Main.forceLogon = forceLogon;
    }
    public static boolean isNewUser() {
        return isNewUser;
    }

     public static final String getHome() {
        return home;
    }
     public static final String getDownloads() {
        return downloadsDir;
    }
     public static final String getTrusted() {
        return trustedDir;
    }
     public static final String getData() {
        return dataDir;
    }
    public static String getCentralArchiver() {
        return centralArchiver;
    }

     public static final Main getMain() {
        return main;
    }
    public static final DefaultProtocol getProtocol() {
        return protocol;
    }
    public static final void setProtocol(DefaultProtocol protocol1) {
        protocol = protocol1;
    }
    public static final SocketFactory getSocketFactory() {
        return socketFactory;
    }
    public static final void setSocketFactory(SocketFactory socketFactory1) {
        socketFactory = socketFactory1;
    }
    public static final DefaultStreamServer getStreamServer() {
        return streamServer;
    }
    public static final void setStreamServer(DefaultStreamServer streamServer1) {
        streamServer = streamServer1;
    }
    public static final DefaultDatagramServer getDatagramServer() {
        return datagramServer;
    }
    public static final void setDatagramServer(DefaultDatagramServer datagramServer1) {
        datagramServer = datagramServer1;
    }
    public static final DefaultHandler getHandler() {
        return handler;
    }
    public static final void setHandler(DefaultHandler handler1) {
        handler = handler1;
    }
    public static final ExtendedQuery getExtendedQuery() {
        return extendedQuery;
    }
    public static final void setExtendedQuery(ExtendedQuery extendedQuery1) {
        extendedQuery = extendedQuery1;
    }
    public static final SecurityManager getSecurityManager() {
        return securityManager;
    }
    public static final void setSecurityManager(SecurityManager securityManager1) {
        securityManager = securityManager1;
    }
    public static final ChatParser getChatParser() {
        return chatParser;
    }
    public static final void setChatParser(ChatParser chatParser1) {
        chatParser = chatParser1;
    }
    public static final CentralArchive getCentralArchive() {
        return centralArchive;
    }
    public static final void setCentralArchive(CentralArchive centralArchive1) {
        centralArchive = centralArchive1;
    }
    public static final Peer getPex() {
        return pex;
    }
    public static final HttpPeer getHttp() {
        return http;
    }
    public static final void setHttp(HttpPeer http1) {
        http = http1;
    }
    public static final DefaultDB getDB() {
        return db;
    }
    public static final void setDB(DefaultDB db1) {
        db = db1;
    }
    public static final Verifier getVerifier() {
        return verifier;
    }
    public static final void setVerifier(Verifier verifier1) {
        verifier = verifier1;
    }
    public static final WinUtil getWinUtil() {
        return winUtil;
    }
    public static final void setWinUtil(WinUtil winUtil1) {
        winUtil = winUtil1;
    }
    public static final Classifier getClassifier() {
        return classifier;
    }
    public static final void setClassifier(Classifier classifier1) {
        classifier = classifier1;
    }
    public static final ChatFilter getChatFilter() {
        return chatFilter;
    }
    public static final void setChatFilter(ChatFilter chatFilter1) {
        chatFilter = chatFilter1;
    }
    public static final QueryFilter getQueryFilter() {
        return queryFilter;
    }
    public static final void setQueryFilter(QueryFilter queryFilter1) {
        queryFilter = queryFilter1;
    }
    public static final QueryResultsFilter getQueryResultsFilter() {
        return queryResultsFilter;
    }
    public static final void setQueryResultsFilter(QueryResultsFilter queryResultsFilter1) {
        queryResultsFilter = queryResultsFilter1;
    }
    public static final QueryResultsOutFilter getQueryResultsOutFilter() {
        return queryResultsOutFilter;
    }
    public static final void setQueryResultsOutFilter(QueryResultsOutFilter queryResultsOutFilter1) {
        queryResultsOutFilter = queryResultsOutFilter1;
    }
    public static final DownloadFilter getDownloadFilter() {
        return downloadFilter;
    }
    public static final void setDownloadFilter(DownloadFilter downloadFilter1) {
        downloadFilter = downloadFilter1;
    }
    public static final DataFilter getDataFilter() {
        return dataFilter;
    }
    public static final void setDataFilter(DataFilter dataFilter1) {
        dataFilter = dataFilter1;
    }
    public static final FileFilter getFileFilter() {
        return fileFilter;
    }
    public static final void setFileFilter(FileFilter fileFilter1) {
        fileFilter = fileFilter1;
    }
    public static final ChatManager getChatManager() {
        return chatManager;
    }
    public static final void setChatManager(ChatManager chatManager1) {
        chatManager = chatManager1;
    }
    public static final AlertManager getAlertManager() {
        return alertManager;
    }
    public static final void setAlertManager(AlertManager alertManager1) {
        alertManager = alertManager1;
    }
    public static final Painter getPainter() {
        return painter;
    }
    public static final void setPainter(Painter painter1) {
        painter = painter1;
    }
    public static final Frame getFrame() {
        // Null-safe, unlike getMainFrame and setFrame, which need ui to exist.
        return ui == null ? null : ui.frame;
    }
    public static final void setFrame(Frame frame) {
        ui.frame = frame;
    }
    public static final MainFrame getMainFrame() {
        return ui.mainFrame;
    }
    public static final void setMainFrame(MainFrame mainFrame) {
        ui.mainFrame = mainFrame;
    }
    public static final UserInterface getUI() {
        return ui;
    }
    public static final void setUI(UserInterface ui1) {
        ui = ui1;
    }
    public static final Status getStatus() {
        return status;
    }

    /**
     * Moves the display to a new Status. The old object's texts, icons and tips for slots 3, -1,
     * -2 and -3 are copied over, and its texts are blanked. Passing the current object or null
     * does nothing. An exception while copying is ignored, and the switch still happens.
     */
    public static final void setStatus(Status status1) {
        synchronized (main) {
            if (status1 == status || status1 == null)
                return;
            try {
                status1.setStatus(3, status.getStatus(3));
                status1.setIcon(-1, null, false);
                status1.setStatus(-1, status.getStatus(-1));
                status1.setIcons(-1, status.getIcons(-1));
                status1.setTip(-1, status.getTip(-1));
                status1.setIcon(-2, null, false);
                status1.setStatus(-2, status.getStatus(-2));
                status1.setIcons(-2, status.getIcons(-2));
                status1.setTip(-2, status.getTip(-2));
                status1.setIconic(-3, "online: ", "protocol", "", false);
                status1.setTip(-3, status.getTip(-3));
                status1.setIcons(-3, status.getIcons(-3));
                status.setStatus(3, "");
                status.setStatus(-1, "");
                status.setStatus(-2, "");
                status.setStatus(-3, "");
                // A component is repainted so the blanked texts disappear at once.
                if (status instanceof Component)
                    ((Component)status).repaint();
            }
            catch (Exception exc) {
            }
            status = status1;
        }
    }

    public static final Vector getZoneExtenders() {
        return zoneExtenders;
    }

    public static final void addZoneExtender(ZoneExtender zoneExtender) {
        zoneExtenders.addElement(zoneExtender);
    }

    public static final void removeZoneExtender(ZoneExtender zoneExtender) {
        zoneExtenders.removeElement(zoneExtender);
    }

    public static final int getChatEncoding() {
        return chatEncoding;
    }

    public static final void setChatEncoding(int chatEncoding1) {
        chatEncoding = chatEncoding1;
    }

    public static final Object getMyself(int field) {
        // Throws until initMyself has built myself.
        return myself[field];
    }

    public static final int getMyFlag(int field) {
        return DB.getFlag(myself, field);
    }

    public static final String getUserKey() {
        return userKey;
    }

    public static final String getRegisteredKey() {
        return registeredKey;
    }

    public static final String getRunKey() {
        return runKey;
    }

    public static final String getBrowser() {
        return browser;
    }

    public static ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    public static final String getProperty(final String property) {
        // Returns null for a missing key and also before main has loaded the bundle.
        try {
            return resourceBundle.getString(property);
        }
        catch (Exception exc) {
            return null;
        }
    }

    public static final Long getIndex() {
        return new Long(index);
    }

    public static final Long newIndex() {
        // Advances before returning: with index 10, the first call returns 20 and leaves index at
        // 20.
        return new Long(index += 10);
    }

    public static final boolean isZoneOwner() {
        return zoneOwner;
    }

    public static final boolean isAutoConnect() {
        return autoConnect;
    }

    public static final boolean isInterfaced() {
        return interfaced;
    }

    public static long getStartedAt() {
        return startedAt;
    }

    public static long getActivatedAt() {
        return activatedAt;
    }

    /**
     * Starts the client. The steps run in a fixed order because later ones read what earlier ones
     * set: home before the directories, the database before myself, myself before the port, the
     * peer before checkRunning, the handler before initialize, plugins before the interface, and
     * logon before the interface is started. Any Throwable lands in the catch, which exits with 1
     * unless a shutdown was requested.
     */
    public static void main(final String[] args) {
        try {
            // Both clocks start together, so getInactiveMillis counts from start until the first
            // activated() call.
            activatedAt = startedAt = System.currentTimeMillis();
            starter = Thread.currentThread();
            main = new Main();
            log(DETAIL, "Starting...");
            status(MESSAGE, "Starting...");
            // False only when "---" was given; the registrar logon is then skipped below.
            boolean first = parseArgs(args, true);
            // Without -h, home is "/pexit/", or "c:\pexit\" on Windows, built from TITLE.
            if (Main.home == null) {
                home = new StringBuffer().append(File.separator)
                    .append(TITLE.toLowerCase()).append(File.separator).toString();
                if (onOS("win"))
                    home = new StringBuffer().append("c:").append(home).toString();
            }
            // Example: "-h /opt/px" becomes "/opt/px/", so names can be appended directly.
            if (!home.endsWith(File.separator))
                home = new StringBuffer().append(home).append(File.separator).toString();
            // Runs any pexit.rc commands before anything else exists. A "shutdown" line there
            // exits at once, because the process is not logged on yet and the db-dependent steps
            // fail quietly.
            main.call("IDLE", main);
            // Without -ip, the host's own address is used.
            if (localAddress == null)
                localAddress = InetAddress.getLocalHost();
            // GUID takes the numeric local address as its default.
            GUID.setDefaultIP(Main.getMyIntIP());
            downloadsDir = new StringBuffer().append(home).append("downloads")
                    .append(File.separator).toString();
            dataDir = new StringBuffer().append(home).append("data").append(File.separator).toString();
            new File(downloadsDir).mkdirs(); // also creates home
            // mkdir is enough here because the mkdirs for downloadsDir has already created home.
            new File(dataDir).mkdir();
            trustedDir = new StringBuffer().append(home).append("trusted").append(File.separator).toString();
            new File(trustedDir).mkdir();
            Main.log(DETAIL, "Loading database...");
            Main.status(MESSAGE, "Loading database...");
            // Loaded before the database.
            resourceBundle = ResourceBundle.getBundle(TITLE.toLowerCase());
            db = new DefaultDB();
            // loadAll reports a problem as text, and startup continues with whatever it read.
            String dbError = db.loadAll();
            if (dbError != null)
                Main.log(WARNING, new StringBuffer().append("Failed to load: ").append(dbError).toString());
            // Moves the record index above the records just loaded.
            fixIndex();
            initMyself();
            // The chat-zone bit set starts empty on every run; setZoneChat fills it again.
            myself[7] = new Bits();
            // The port comes from myself[4], so this can run only after initMyself.
            GUID.setDefaultPort(Main.getPort());
            // Main and the database are the first rows of table 9. addPlugin calls Main.load,
            // which hands Main to DefaultPlugin.load.
            addPlugin("pexit.Main", main, true);
            addPlugin("pexit.DefaultDB", db, true);
            // A stored SOCKS server becomes the JVM-wide socksProxyHost property, which the
            // standard socket classes read. Port 0 leaves socksProxyPort unset.
            if (socksServer != null && socksServer.length() != 0) {
                Properties properties = System.getProperties();
                properties.put("socksProxyHost", socksServer);
                if (socksPort != 0)
                    properties.put("socksProxyPort", new Integer(socksPort).toString());
                System.setProperties(properties);
            }
            Main.log(DETAIL, "Starting listeners...");
            Main.status(MESSAGE, "Starting listeners...");
            // The protocol is created from the worker count.
            protocol = DefaultProtocol.setWorkers(nWorkers);
            addPlugin("pexit.DefaultProtocol", protocol, true);
            http = new HttpPeer();
            // The peer class depends on myTrust. The values 8, 9 and 10 load the Server,
            // Redirector and Coordinator classes by name; any other value gets a plain Peer.
            switch (myTrust) {
                case 8:
                    pex = (Peer)Class.forName("pexit.pex.Server").newInstance();
                    break;
                case 9:
                    pex = (Peer)Class.forName("pexit.pex.Redirector").newInstance();
                    break;
                case 10:
                    pex = (Peer)Class.forName("pexit.pex.Coordinator").newInstance();
                    break;
                default:
                    pex = new Peer();
                    break;
            }
            // Both are registered under their runtime class names, so a loaded subclass appears
            // under its own name.
            Subprotocol[] pexes = { pex, http };
            for (int ix = 0; ix < pexes.length; ix++)
                addPlugin(pexes[ix].getClass().getName(), pexes[ix], true);
            Main.log(MESSAGE, new StringBuffer().append("Starting ").append(getMyUser()).toString());
            // Needs pex for the wakeup message and myself for the port, and may exit the process
            // if a copy is already running. setRunning then marks this copy with the "running"
            // file.
            checkRunning();
            setRunning(true);
            // The stream server must start. The datagram server on port+1 and the parts below may
            // fail, and addPluginFailed only logs that.
            streamServer = new DefaultStreamServer(getPort(), getMyInetIP());
            addPlugin("pexit.DefaultStreamServer", streamServer, true);
            try {
                datagramServer = new DefaultDatagramServer(Main.getPort()+1, getMyInetIP());
                addPlugin("pexit.DefaultDatagramServer", datagramServer, true);
            }
            catch (Throwable throwable) {
                addPluginFailed("pexit.DefaultDatagramServer", throwable);
            }
            try {
                // initialize runs after registration, and a failure in either step is logged the
                // same way.
                handler = new DefaultHandler();
                addPlugin("pexit.DefaultHandler", handler, true);
                handler.initialize();
            }
            catch (Throwable throwable) {
                addPluginFailed("pexit.DefaultHandler", throwable);
            }
            try {
                addPlugin("pexit.PluginManager", new PluginManager(), true);
            }
            catch (Throwable throwable) {
                addPluginFailed("pexit.PluginManager", throwable);
            }
          // Runs after the handler exists: when no browser is set, it looks up the handler's
          // ".html" entry by the handler's title.
          main.initialize();
          // These two are optional and fail silently.
          try {
                addPlugin("pexit.MessageQueueFactory", new MessageQueueFactory(), true);
            }
            catch (Throwable throwable) {
            }
            try {
                addPlugin("pexit.MessageTable", new MessageTable(), true);
            }
            catch (Throwable throwable) {
            }
            Main.log(DETAIL, "Loading plugins...");
            Main.status(MESSAGE, "Loading plugins...");
            // Jars in "plugins" are loaded with the trusted flag off and those in "trusted" with
            // it on; both directories sit under home.
            JarLoader.loadJars(new StringBuffer().append(home).append("plugins").toString(), ".jar", false, false);
            JarLoader.loadJars(new StringBuffer().append(home).append("trusted").toString(), ".jar", false, true);
            Main.log(DETAIL, "Creating user interface...");
            Main.status(MESSAGE, "Creating user interface...");
            // Now that every subprotocol is registered, the Protocol field of the zone table
            // offers their names.
            db.getField("Protocol", DB.tableZones[2]).values = DefaultProtocol.getSubprotocolNames(-1);
            ui = new UserInterface();
            addPlugin("pexit.UserInterface", ui, true);
            Main.log(DETAIL, "Creating frame...");
            ZoneFrame frame = new ZoneFrame();
            ui.setFrame(frame);
            addPlugin("pexit.ZoneFrame", frame, true);
            Main.log(DETAIL, "Registering...");
            Main.status(MESSAGE, "Registering...");
            if (painter != null)
                painter.loaded();
            // On a normal start, a cancelled logon ends main here. checkLogon has already shut
            // down when the user was never logged on.
            if (first) {
                if (!main.checkLogon(null, false))
                    return;
            }
            else {
                // With "---", no registrar check is done. Only a Server with registrarPeerName set
                // logs on, and it logs on to that named peer.
                verify = false;
                if (myTrust == 8 && registrarPeerName != null)
                    logon(null, db.getPeer(0, null, registrarPeerName, true, false, false));
            }
            Main.log(DETAIL, "Starting plugins...");
            Main.status(MESSAGE, "Starting plugins...");
            db.fixProtocols();
            // Every plugin's loaded() runs before initialized is set, which releases any
            // shutdown(true) waiting on another thread.
            notifyLoaded();
            initialized = true;
            // Checked between steps so that a shutdown requested during startup stops main from
            // continuing.
            if (shutdown)
                return;
            SwingUtilities.invokeAndWait(new Main$1());
            frame.init();
            ui.loadMenus(frame);
            ui.loadActions();
            loadZoneNames(1, "recentc.pex");
            loadZoneNames(2, "recentl.pex");
            loadBookmarks();
            ui.getZoneChooser().init();
            // Applied only when the trust is 8, where pex is a Server.
            if (myTrust == 8)
                ((Server)pex).setKeyRange(keyRange);
            loaders = Loader.getLoaders();
            if (shutdown)
                return;
            // A start without a first logon skips this wait, because no registrar logon was
            // started. The loop polls every 100 ms.
            if (first) {
                // wait until the logon has reached a final result
                while (logonResult < 3) {
                    try {
                        sleep(100);
                    }
                    catch (Exception exc) {
                    }
                }
            }
            // Set by loggedonOK when a new account was created with -w.
            if (runWizard) {
                newWizard(null);
                showConfPanel();
            }
            if (shutdown)
                return;
            Main.log(DETAIL, "Starting user interface...");
            Main.status(MESSAGE, "Starting user interface...");
            // Both are told of the logon before the splash is hidden and the default zones are
            // selected.
            protocol.loggedOn();
            ui.loggedOn();
            SwingUtilities.invokeLater(new Main$2());
            splash.setVisible(false);
            splash = null;
            Main.log(DETAIL, "Running...");
            Main.status(MESSAGE, "");
            // Selecting two zones in turn leaves "/Chat/Friends" as the current one.
            ui.getZoneChooser().setZoneName("/Search/File/Audio");
            ui.getZoneChooser().setZoneName("/Chat/Friends");
            ui.getZoneChooser().showAlertCount();
            // A loopback address would be advertised in myself[4], so the user is warned.
            if (getMyIP().equals("127.0.0.1"))
                status(ERROR, "Your IP address appears to be 127.0.0.1. This setting\n"
                    + "may result in problems with communicating with other peers.\n"
                    + "Please check your system configuration.");
            // Starts run(), the periodic loop; main() itself returns after this.
            main.start();
        }
        catch (Throwable throwable) {
            // When a shutdown was requested, the process exits quietly with 0. Otherwise the user
            // sees the reinstall message, the trace may be shown, and the exit code is 1. Both
            // paths remove the running file.
            if (!shutdown) {
                final String err = "Bad installation. Please reinstall.";
                System.out.println(err);
                MessageBox.error(err);
                reportError(throwable);
            }
            setRunning(false);
            System.exit(shutdown ? 0 : 1);
        }
    }

    /**
     * Logs at WARNING a built-in component that could not be created; startup goes on without it.
     */
    public static void addPluginFailed(String pluginName, Throwable throwable) {
        Main.log(WARNING, new StringBuffer().append("Built in (").append(pluginName).append(") failed to load: ")
            .append(throwable).toString());
    }

    /**
     * Reads options from the command line, or from a pexit.rc line that starts with "-". Example:
     * {"-h", "/opt/px", "-w"} sets home and wizardOnStart and returns true. The result is false
     * when "---" comes after the last "-C". "-h" or "-ip" without a value is a bad argument, which
     * is logged and thrown. "-loglevel" as the last token throws an index exception.
     */
    private static boolean parseArgs(String[] strings, boolean first) throws Exception {
      boolean retVal = true;
        int i = 0;
        while (i < strings.length) {
            String arg = strings[i];
            if (arg.equals("-h") && i < strings.length-1)
                home = strings[++i];
            else if (arg.equals("-ip") && i < strings.length-1)
                localAddress = InetAddress.getByName(strings[++i]);
            else if (arg.equals("-loglevel"))
                logLevel = Util.intValue(strings[++i]);
            else if (arg.length() == 3 && arg.charAt(0) == '-' && arg.charAt(1) == '-' && arg.charAt(2) == '-') {
                // The warning dialog appears only during the start-up parse; a pexit.rc line only
                // turns verification off.
                warnNoRegistrar(first);
                retVal = false;
            }
            else if (arg.equals("-logfile")) {
                try {
                    // The previous log file is closed unless it is standard output. If the new
                    // file cannot be opened, including when no name follows, logging goes back to
                    // standard output.
                    if (logFile != System.out)
                      logFile.close();
                }
                catch (Exception exc1) {
                }
                try {
                    logFile = new PrintStream(new FileOutputStream(strings[++i]));
                }
                catch (Exception exc2) {
                    logFile = System.out;
                }
            }
            else if (arg.equals("-C")) {
                retVal = true;
            }
            else if (arg.equals("-Z"))
                zoneOwner = true;
            else if (arg.equals("-w"))
                wizardOnStart = true;
            else if (arg.equals("-P"))
                noPlugins = true;
            else if (arg.equals("-I"))
                interfaced = false;
            else {
                String msg;
                log(ERROR, msg = new StringBuffer().append("Bad argument: ").append(arg)
                    .append(", Usage: pexit [-h home_directory] [-loglevel level_1_to_9] [-logfile file_name]")
                    .toString());
                throw new Exception(msg);
            }
            i++;
        }
      return retVal;
    }

    private static void reportError(Throwable exc) {
      if (MessageBox.magic == '\u0018') {
        try {
          StringWriter sw = new StringWriter();
          exc.printStackTrace(new PrintWriter(sw));
          MessageBox.error(sw.toString());
        }
        catch (Throwable exc2) {
        }
      }
    }

    /**
     * Private, so main() makes the one instance. It creates the splash with the logo image, which
     * getBestFrame uses until the main frame is visible.
     */
    private Main() {
        splash = new Main$Splash(this, "logo.gif");
    }

    /**
     * Timer loop. Each plugin row in table 9 keeps two countdowns: row[8] holds the seconds to the
     * next IDLE call, and row[9] holds the seconds of further inactivity before INACTIVE, or
     * Boolean true once INACTIVE was sent. The loop sleeps 100 ms per tick, does the countdowns
     * every tenth tick and the key checks every 3000th, and ignores any Throwable, so only stopped
     * ends it.
     */
    public void run() {
        // Runs four steps below its original priority; shutdown raises it again.
        setPriority(getPriority()-4);
        // Seeds both countdowns from each plugin's current request and finds the shortest
        // inactivity time.
        Vector idlers = db.getAll(9);
        for (int i = 0, l = idlers.size(); i < l; i++) {
            Object[] row = (Object[])idlers.elementAt(i);
            Plugin plugin = (Plugin)row[10];
            if (plugin instanceof Idleable)
                row[8] = new Integer(((Idleable)plugin).getWaitSecs());
            if (plugin instanceof Activated) {
                int inactiveSecs = ((Activated)plugin).getInactiveSecs();
                if (inactiveSecs*1000 < minInactiveMillis)
                    minInactiveMillis = inactiveSecs*1000;
                row[9] = new Integer(inactiveSecs);
            }
        }
        // Start of the current ten-tick window.
        long startTime = System.currentTimeMillis();
        while (!stopped) {
            try {
                // every tenth tick (about once a second) count down the plugin timers
                if (++idleTicks % 10 == 0) {
                    long now = System.currentTimeMillis();
                    // Elapsed time of the last ten ticks in tenths of a second, ideally about 10
                    // since each tick sleeps 100 ms. A value over 20 means the ten ticks took more
                    // than two seconds, so plugin calls are slowing the loop.
                    int overuse = (int)(now-startTime)/100;
                    if (overuse > 20)
                        Main.log(WARNING, new StringBuffer().append("main: Overuse factor: ").append(overuse).toString());
                    startTime = now;
                    // 3000 ticks of 100 ms is about five minutes.
                    boolean full = (idleTicks % 3000 == 0);
                    // Inactivity countdowns advance only once the user has been inactive for the
                    // shortest time any plugin asked for.
                    boolean idleCheck = getInactiveMillis() >= minInactiveMillis;
                    Vector plugins = db.getAll(9);
                    for (int pi = 0, size = plugins.size(); pi < size; pi++) {
                        Object[] row = (Object[])plugins.elementAt(pi);
                        Plugin plugin = (Plugin)row[10];
                        if (plugin instanceof Idleable) {
                            // A missing count is taken as 0. When the decrement reaches exactly 0,
                            // IDLE is sent and the count restarts from getWaitSecs. With 60, which
                            // Main returns, IDLE comes about once a minute.
                            int idleSecs = row[8] instanceof Number ? ((Number)row[8]).intValue() : 0;
                            if (--idleSecs == 0) {
                                try {
                                    plugin.call("IDLE", this);
                                }
                                catch (Throwable throwable) {
                                }
                              try {
                                 idleSecs = ((Idleable)plugin).getWaitSecs();
                              }
                              catch (Throwable throwable) {
                              }
                            }
                            row[8] = new Integer(idleSecs);
                        }
                        // Example: with getInactiveSecs 300, nothing counts until the user has
                        // been inactive for 300 s; then row[9] drops by one each second. At 0,
                        // INACTIVE is sent and row[9] becomes Boolean true, so it is not sent
                        // again. activated() resets only rows already marked true, so a partial
                        // countdown is kept across activity.
                        if (idleCheck && plugin instanceof Activated && row[9] instanceof Number) {
                            int inactiveSecs = ((Number)row[9]).intValue()-1;
                            if (inactiveSecs <= 0) {
                                row[9] = new Boolean(true);
                                try {
                                    plugin.call("INACTIVE", this);
                                }
                                catch (Throwable throwable) {
                                }
                                try {
                                    // The plugin may now ask for a shorter time, which lowers
                                    // minInactiveMillis; nothing here raises that minimum again.
                                    inactiveSecs = ((Activated)plugin).getInactiveSecs();
                                    if (inactiveSecs*1000 < minInactiveMillis)
                                        minInactiveMillis = inactiveSecs*1000;
                                }
                                catch (Throwable throwable) {
                                }
                            }
                            else
                                row[9] = new Integer(inactiveSecs);
                        }
                        // About every five minutes, each Keyed plugin checks its key.
                        if (full && plugin instanceof Keyed)
                            ((Keyed)plugin).checkKey();
                    }
                }
                sleep(100);
            }
            catch (Throwable throwable) {
            }
        }
    }

    /**
     * Main's own IDLE interval in seconds, so pexit.rc is read about once a minute.
     */
    public int getWaitSecs() {
        return 60;
    }

    /**
     * Handles Main's IDLE event. Events are compared by identity, which matches the "IDLE" literal
     * that the run loop and main() pass. A pexit.rc file in home is run line by line through
     * runControl and then deleted, and a line that asks for shutdown exits the process. Servers
     * and zone owners also count these calls down to ownerAdmin.
     */
    public void call(String event, Object contextObject) {
        if (event != "IDLE")
            return;
        try {
            File rcFile = new File(new StringBuffer().append(home).append("pexit.rc").toString());
            if (rcFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(rcFile));
                for (String line; (line = reader.readLine()) != null;) {
                    if (runControl(line)) {
                        reader.close();
                        rcFile.delete();
                        // shutdown(true) ends in System.exit, so no further lines are read.
                        shutdown(true);
                    }
                }
                reader.close();
                rcFile.delete();
            }
            // Example: adminCountdown starts at 60, so the first ownerAdmin comes after 60 IDLE
            // calls, about an hour, and each later one after 15, about every quarter hour. An
            // "admin" command resets the count to 60.
            if ((myTrust >= 8 || zoneOwner) && --adminCountdown == 0) {
                adminCountdown = 15;
                pex.ownerAdmin();
            }
        }
        catch (Throwable exc) {
            // On any error the command file is deleted, so a failing line is not run again a
            // minute later.
            Main.log(ERROR, new StringBuffer().append("main: ").append(exc.getMessage()).toString());
            new File(new StringBuffer().append(home).append("pexit.rc").toString()).delete();
        }
    }

    /**
     * Runs one control command and returns true only for "shutdown". The prefix forms cut a fixed
     * length before tokenizing: "add " is 4 characters, while "delete " and "invoke " are 7.
     * Unknown commands are ignored.
     */
    public boolean runControl(String cmd) throws Exception {
        if (cmd.equals("shutdown"))
            return true;
        if (cmd.equals("load")) {
            db.loadAll();
            return false;
        }
        if (cmd.equals("save")) {
            db.saveAll();
            return false;
        }
        if (cmd.equals("admin")) {
            adminCountdown = 60;
            pex.ownerAdmin();
            return false;
        }
        if (cmd.startsWith("-")) {
            parseArgs(Str.getTokens(cmd, null), false);
            return false;
        }
        if (cmd.startsWith("add")) {
            add(Str.getTokens(cmd.substring(4), null));
            return false;
        }
        if (cmd.startsWith("delete")) {
            delete(Str.getTokens(cmd.substring(7), null));
            return false;
        }
        if (cmd.startsWith("invoke")) {
            invoke(cmd.substring(7));
            return false;
        }
        // The upgrade commands exist only when pex is a Server. After the command token come the
        // name and the version text, which versionNumber turns into a number. "upgrade" also
        // passes a third token and true; "!upgrade" passes null and false.
        if (pex instanceof Server) {
            if (cmd.startsWith("upgrade")) {
                Str str = new Str(cmd);
                str.getToken();
                ((Server)pex).upgrade(str.getToken(), versionNumber(str.getToken()), str.getToken(), true);
                return false;
            }
            if (cmd.startsWith("!upgrade")) {
                Str str = new Str(cmd);
                str.getToken();
                ((Server)pex).upgrade(str.getToken(), versionNumber(str.getToken()), null, false);
                return false;
            }
        }
        return false;
    }

    /**
     * Calls a method by reflection from a tab-separated line: the target, the method name, then n
     * type tokens followed by n value tokens. The target is "%" plus a context letter, or a class
     * name resolved to its registered plugin or a new instance. Example:
     * "java.lang.System\tgetProperty\tS\tos.name" passes the String "os.name"; System cannot be
     * instantiated, so the target is null and the static method still runs. Returns the result's
     * text or null.
     */
    public static String invoke(String params) throws Exception {
        Object target;
        Str param = new Str(params);
        param.delimiters = "\t";
        param.skipwhite = false;
        String tok = param.getToken();
        Class targetClass;
        // For a "%" target the class is the context object's own class, or Object when the letter
        // is unknown, so the method must be declared on that class or inherited by it.
        if (tok.length() == 2 && tok.charAt(0) == '%') {
            targetClass = (target = contextObject(tok.charAt(1))) == null ? classOf("java.lang.Object") : target.getClass();
        }
        else {
            targetClass = Loader.classForName(tok);
            target = findOrCreate(targetClass, tok);
        }

        tok = param.getToken();
        String[] parms = param.getTokens();
        // An odd trailing token is ignored: five tokens give two parameters, with their values at
        // positions 2 and 3.
        Class[] parmTypes = new Class[parms.length/2];
        Object[] args = new Object[parmTypes.length];
        Class[] stringType = new Class[] { classOf("java.lang.String") };

        // the first half of the tokens are the parameter types, the second half the values
        String type = "";
        for (int i = 0; i < parmTypes.length; i++) {
            String srcType = parms[i];
            int colon;
            // "x:name" builds the value as type x but looks the method up with the class name. For
            // example, "i:java.lang.Object" passes an Integer to a method declared with an Object
            // parameter.
            if ((colon = srcType.indexOf(':')) >= 0) {
                type = srcType.substring(colon+1);
                srcType = srcType.substring(0, colon);
            }
            // An empty type means String, one letter selects from primitiveTypes, and anything
            // longer is a class name. A letter outside "bBcdfilsS" gives index -1 and an exception
            // that reaches the caller.
            Class valueClass = srcType.length() == 0 ? classOf("java.lang.String") :
               (srcType.length() == 1 ? primitiveTypes["bBcdfilsS".indexOf(srcType.charAt(0))] : Loader.classForName(srcType));
            Class wrapper = srcType.length() == 1 ? wrapperTypes["bBcdfilsS".indexOf(srcType.charAt(0))] : valueClass;
            parmTypes[i] = valueClass;
            if (colon >= 0)
              parmTypes[i] = Loader.classForName(type);
            String value = parms[i+parmTypes.length];
            // "%" plus a letter passes a context object, and String parameters take the text as it
            // is. Anything else is built with the wrapper's String constructor, falling back to
            // its no-argument constructor.
            if (value.length() == 2 && value.charAt(0) == '%')
                args[i] = contextObject(value.charAt(1));
            else if (parmTypes[i] == classOf("java.lang.String"))
              args[i] = value;
            else {
                try {
                  args[i] = wrapper.getConstructor(stringType).newInstance(new String[] { value });
                }
                catch (Exception exc) {
                  args[i] = wrapper.newInstance();
                }
            }
        }

        // getMethod finds only public methods, including inherited ones, whose parameter classes
        // match exactly.
        Object result = targetClass.getMethod(tok, parmTypes).invoke(target, args);
        return result == null ? null : result.toString();
    }

    /**
     * Maps one letter to a live object for invoke targets and arguments. For example, 'p' gives
     * the port as an Integer and 'D' the database. Unknown letters give null.
     */
    private static Object contextObject(char context) {
        switch (context) {
            case 'h':
                return getHome();
            case 'd':
                return Main.getDownloads();
            case 'a':
                return Main.getData();
            case 'H':
                return Main.getHandler();
            case 'p':
                return new Integer(Main.getPort());
            case 'i':
                return Main.getMyIP();
            case 'u':
                return Main.getMyUser();
            case 'M':
                return Main.getMain();
            case 'P':
                return protocol;
            case 'F':
                return Main.getFrame();
            case 'U':
                return ui;
            case 'T':
                return http;
            case 'X':
                return pex;
            case 'm':
                return Main.myself;
            case 'D':
                return db;
            case 'G':
                return Main.getMainFrame();
        }
        return null;
    }

    /**
     * Sets a public field and returns its previous value.
     */
    public static Object set(String clsName, String field, Object value) throws Exception {
        return getOrSet(clsName, field, value, true);
    }

    public static Object get(String clsName, String field) throws Exception {
        return getOrSet(clsName, field, null, false);
    }

    /**
     * The old value is read before writing. getField finds only public fields, and the target may
     * be null for a static field when the class cannot be created.
     */
    private static Object getOrSet(String clsName, String field, Object value, boolean set) throws Exception {
        Class targetClass = Loader.classForName(clsName);
        Object target = findOrCreate(targetClass, clsName);
        java.lang.reflect.Field fld = targetClass.getField(field);
        Object result = fld.get(target);
        if (set)
            fld.set(target, value);
        return result;
    }

    /**
     * Prefers the running plugin registered in table 9 under this name (field 3), so commands
     * reach the live instance. Otherwise it returns a new instance, or null when the class has no
     * usable no-argument constructor.
     */
    private static Object findOrCreate(Class cls, String name) {
        Object[] row = db.getRecord(9, 3, name);
        try {
          return row == null || row[10] == null ? cls.newInstance() : row[10];
        }
        catch (Exception exc) {
          return null;
        }
    }

    /**
     * Adds one record. parms[0] is the table number, and parms[1] is the zone name whose row
     * supplies the new record and, in slot 10, its Layout. Values from parms[2] onward fill the
     * fields from 3 onward, so parms[2] goes to record[3] and parms[3] to record[4], each
     * converted by its layout field.
     */
    private static void add(String[] parms) {
        int zone = Util.intValue(parms[0]);
        Object[] zoneRow = Main.db.getZone(parms[1]);
        Object[] record = db.newRecord(zoneRow);
        Layout layout = (Layout)zoneRow[10];
        for (int i = 2; i < parms.length; i++)
            record[i-2+3] = layout.getField(i-2+3).toObject(parms[i]);
        db.addRecord(zone, record);
    }

    /**
     * Table -1 on a Server deletes a registered user by name; otherwise deleteRecord receives the
     * table, the field number and the key.
     */
    private static void delete(String[] parms) {
        int zone = Util.intValue(parms[0]), field = Util.intValue(parms[1]);
        if (zone == -1 && myTrust == 8)
            ((Server)pex).deleteUser(parms[2]);
        else
            db.deleteRecord(zone, field, parms[2]);
    }

    /**
     * Relative jar paths are taken under home.
     */
    static void loadJar(String jarPath, boolean other, boolean trusted) {
        JarLoader.loadJar(absolutePath(jarPath), other, trusted);
    }

    /**
     * Registers a plugin, which must agree to load; with -P, the peer is the only subprotocol
     * kept. An existing row in table 9 (name in field 3) is reused, and a stored row whose flag 7
     * lacks value 1 is skipped unless forcePersistence. Flag 7 then always gets value 1, and value
     * 2 exactly when forcePersistence holds. record[4] becomes a mask of the interfaces the plugin
     * implements, and record[10] holds the instance. Any Throwable ends registration silently,
     * after whatever slots were already set.
     */
    public static void addPlugin(String name, Plugin plugin, boolean forcePersistence) {
      try {
        if (!plugin.load())
          return;
        if (noPlugins && plugin instanceof Subprotocol && !(plugin instanceof Peer))
          return;
        long flagInts = 0L;
        boolean update = false;
        // A null name falls back to the class name.
        if (name == null)
          name = plugin.getClass().getName();
        Object[] record = db.getRecord(9, 3, name);
        if (record != null) {
          if (!forcePersistence && (DB.getFlag(record, 7) & 1) == 0)
            return;
          update = true;
        }
        else {
          // A new row is added to table 9 only at the end, once the mask is known.
          record = db.newRecord(Integer.MIN_VALUE | 9);
        }
        record[3] = name;
        record[6] = plugin.getTitle();
        DB.setFlag(record, 7, (DB.getFlag(record, 7) & ~2) | (forcePersistence ? 2 : 0) | 1);
        record[10] = plugin;
        if (plugin instanceof Configurable)
            flagInts |= 0x1L;
        if (plugin instanceof SimpleParameters)
            flagInts |= 0x2L;
        if (plugin instanceof FlexParameters)
            flagInts |= 0x4L;
        if (plugin instanceof Idleable)
            flagInts |= 0x8L;
        if (plugin instanceof Actionable)
            flagInts |= 0x80L;
        if (plugin instanceof Tabable)
            flagInts |= 0x40L;
        if (plugin instanceof Table)
            flagInts |= 0x80000L;
        if (plugin instanceof MessageHandler)
            flagInts |= 0x20000L;
        if (plugin instanceof ZoneExtender) {
            flagInts |= 0x100000L;
            addZoneExtender((ZoneExtender)plugin);
        }
        if (plugin instanceof QueryStopper)
            flagInts |= 0x1000L;
        if (plugin instanceof Keyed)
            flagInts |= 0x40000000L;
        if (plugin instanceof Status)
          flagInts |= 0x80000000L;
        if (plugin instanceof Wizard)
            flagInts |= 0x400000000L;
        if (plugin instanceof CodingFilter)
          flagInts |= 0x20000000L;
        if (plugin instanceof MainFrame)
          flagInts |= 0x100000000L;
        if (plugin instanceof Extended)
            flagInts |= 0x80000000000L;
        // The stacking pattern used for every chained slot below. With an empty slot, the plugin
        // fills it. Otherwise the current head's stack(plugin) may absorb it; if that returns
        // false, the newcomer stacks the head and takes its place. Example: verifier A is loaded,
        // then B; A.stack(B) returns false, so B.stack(A) runs and verifier becomes B.
        if (plugin instanceof Verifier) {
            flagInts |= 0x10L;
            if (verifier == null)
              verifier = ((Verifier)plugin);
            else if (!verifier.stack(plugin)) {
                plugin.stack(verifier);
                verifier = (Verifier)plugin;
            }
        }
        if (plugin instanceof Classifier) {
            flagInts |= 0x200000000L;
            if (classifier == null)
                classifier = ((Classifier)plugin);
            else if (!classifier.stack(plugin)) {
              plugin.stack(classifier);
              classifier = (Classifier)plugin;
            }
        }
        if (plugin instanceof ChatFilter) {
            flagInts |= 0x400000L;
            if (chatFilter == null)
                chatFilter = ((ChatFilter)plugin);
            else if (!chatFilter.stack(plugin)) {
              plugin.stack(chatFilter);
              chatFilter = (ChatFilter)plugin;
            }
        }
        if (plugin instanceof QueryFilter) {
            flagInts |= 0x800000L;
            if (queryFilter == null)
              queryFilter = ((QueryFilter)plugin);
            else if (!queryFilter.stack(plugin)) {
              plugin.stack(queryFilter);
              queryFilter = (QueryFilter)plugin;
            }
        }
        if (plugin instanceof QueryResultsFilter) {
            flagInts |= 0x1000000L;
            if (queryResultsFilter == null)
              queryResultsFilter = ((QueryResultsFilter)plugin);
            else if (!queryResultsFilter.stack(plugin)) {
              plugin.stack(queryResultsFilter);
              queryResultsFilter = (QueryResultsFilter)plugin;
            }
        }
        if (plugin instanceof QueryResultsOutFilter) {
            flagInts |= 0x2000000L;
            if (queryResultsOutFilter == null)
              queryResultsOutFilter = ((QueryResultsOutFilter)plugin);
            else if (!queryResultsOutFilter.stack(plugin)) {
              plugin.stack(queryResultsOutFilter);
              queryResultsOutFilter = (QueryResultsOutFilter)plugin;
            }
        }
        if (plugin instanceof DownloadFilter) {
            flagInts |= 0x4000000L;
            if (downloadFilter == null)
              downloadFilter = ((DownloadFilter)plugin);
            else if (!downloadFilter.stack(plugin)) {
              plugin.stack(downloadFilter);
              downloadFilter = (DownloadFilter)plugin;
            }
        }
        if (plugin instanceof DataFilter) {
            flagInts |= 0x8000000L;
            if (dataFilter == null)
              dataFilter = (DataFilter)plugin;
            else if (!dataFilter.stack(plugin)) {
              plugin.stack(dataFilter);
              dataFilter = (DataFilter)plugin;
            }
        }
        if (plugin instanceof FileFilter) {
            flagInts |= 0x10000000L;
            if (fileFilter == null)
              fileFilter = (FileFilter)plugin;
            else if (!fileFilter.stack(plugin)) {
              plugin.stack(fileFilter);
              fileFilter = (FileFilter)plugin;
            }
        }
        if (plugin instanceof ChatManager) {
            flagInts |= 0x40000L;
            if (chatManager == null)
              chatManager = ((ChatManager)plugin);
            else if (!chatManager.stack(plugin)) {
              plugin.stack(chatManager);
              chatManager = (ChatManager)plugin;
            }
        }
        if (plugin instanceof AlertManager) {
            flagInts |= 0x4000000000L;
            if (alertManager == null)
                alertManager = ((AlertManager)plugin);
            else if (!alertManager.stack(plugin)) {
                plugin.stack(alertManager);
                alertManager = (AlertManager)plugin;
            }
        }
        if (plugin instanceof Painter) {
            flagInts |= 0x20L;
            if (painter == null)
              painter = ((Painter)plugin);
            else if (!painter.stack(plugin)) {
              plugin.stack(painter);
              painter = (Painter)plugin;
            }
        }
        if (plugin instanceof ExtendedQuery) {
            flagInts |= 0x200000L;
            if (extendedQuery == null)
                extendedQuery = ((ExtendedQuery)plugin);
            else if (!extendedQuery.stack(plugin)) {
                plugin.stack(extendedQuery);
                extendedQuery = (ExtendedQuery)plugin;
            }
        }
        if (plugin instanceof SecurityManager) {
            flagInts |= 0x1000000000L;
            if (securityManager == null)
                securityManager = ((SecurityManager)plugin);
            else if (!securityManager.stack(plugin)) {
                plugin.stack(securityManager);
                securityManager = (SecurityManager)plugin;
            }
        }
        if (plugin instanceof SocketFactory) {
            flagInts |= 0x800000000L;
            if (socketFactory == null)
                socketFactory = ((SocketFactory)plugin);
            else if (!socketFactory.stack(plugin)) {
                plugin.stack(socketFactory);
                socketFactory = (SocketFactory)plugin;
            }
        }
        if (plugin instanceof ChatParser) {
            flagInts |= 0x2000000000L;
            if (chatParser == null)
              chatParser = ((ChatParser)plugin);
            else if (!chatParser.stack(plugin)) {
              plugin.stack(chatParser);
              chatParser = (ChatParser)plugin;
            }
        }
        // The central archive and Windows utility slots are replaced, not chained.
        if (plugin instanceof CentralArchive)
            setCentralArchive((CentralArchive)plugin);
        if (plugin instanceof WinUtil)
          setWinUtil((WinUtil)plugin);
        // A suffixer is handed the mask as built so far, including its handler, chat handler and
        // parser bits; bits added later are not included.
        if (plugin instanceof Suffixer) {
          if (plugin instanceof Handler)
              flagInts |= 0x4000L;
          if (plugin instanceof ChatHandler)
              flagInts |= 0x8000L;
          if (plugin instanceof Parser)
              flagInts |= 0x2000L;
          db.addSuffixer(flagInts, (Suffixer)plugin);
        }
        if (plugin instanceof BoardPart)
            flagInts |= 0x10000L;
        if (plugin instanceof Activated)
            flagInts |= 0x8000000000L;
        if (plugin instanceof ChatViewFactory)
          flagInts |= 0x10000000000L;
        // A plugin of several kinds is marked as SubFile first, then SubChat, then SubOther, but
        // it is added to the protocol once.
        if (plugin instanceof SubFile || plugin instanceof SubChat || plugin instanceof SubOther) {
          flagInts |= plugin instanceof SubFile ? 0x200L
            : plugin instanceof SubChat ? 0x100L : 0x400L;
          DefaultProtocol.addSubprotocol((Subprotocol)plugin);
        }
        // A main frame that is also an AWT Frame becomes the interface's frame.
        if (plugin instanceof MainFrame && plugin instanceof Frame)
          ui.setFrame((Frame)plugin);
        // The mask is written for an existing row too; that row is already in the table and is not
        // added again.
        record[4] = new Long(flagInts);
        if (!update)
            db.addRecord(9, record);
      }
      catch (Throwable throwable) {
      }
    }

    /**
     * Prints the trace to the log, asks whether to continue, and exits with 1 unless the answer is
     * 0.
     */
    private static void pluginLoadFailed(String name, Throwable exc) {
        exc.printStackTrace(logFile);
        String msg = new StringBuffer().append("Failed to load plugin: ").append(name).append("\n").append("Continue?").toString();
        System.out.println(msg);
        int answer = MessageBox.confirm(getBestFrame(), "Load Error", msg);
        reportError(exc);
        if (answer != 0) {
            setRunning(false);
            System.exit(1);
        }
    }

    /**
     * Calls loaded() on every registered plugin in table order. A failure is named by the plugin's
     * title, or by its class name when the title fails, and passed to pluginLoadFailed, which may
     * end the process.
     */
    private static void notifyLoaded() {
        Plugin plugin =  null;
        Vector plugins = db.getAll(9);
        for (int i = 0, size = plugins.size(); i < size; i++) {
            Object[] row = (Object[])plugins.elementAt(i);
            try {
                plugin = (Plugin)row[10];
                if (plugin != null)
                  plugin.loaded();
            }
            catch (Throwable throwable) {
                String name = null;
                try {
                  name = plugin.getTitle();
                }
                catch (Throwable throwable2) {
                }
                if (name == null)
                    name = plugin.getClass().getName();
                pluginLoadFailed(name, throwable);
            }
        }
    }

    /**
     * Returns "" while no address is known.
     */
    public static String getMyIP() {
        try {
            return localAddress.getHostAddress();
        }
        catch (Exception exc) {
            return "";
        }
    }

    /**
     * Returns 0 while no address is known.
     */
    public static int getMyIntIP() {
        try {
            return Address.toInt(localAddress.getAddress());
        }
        catch (Exception exc) {
            return 0;
        }
    }

    public static InetAddress getMyInetIP() {
        return localAddress;
    }

    public static String getMyExternalIP() {
        try {
            return externalAddress.getHostAddress();
        }
        catch (Exception exc) {
            return "";
        }
    }

    public static int getMyExternalIntIP() {
        try {
            return Address.toInt(externalAddress.getAddress());
        }
        catch (Exception exc) {
            return 0;
        }
    }

    public static InetAddress getMyExternalInetIP() {
        return externalAddress;
    }

    /**
     * An address that cannot be resolved leaves the old one in place.
     */
    public static void setExternalIP(int ip) {
        try {
            externalAddress = InetAddress.getByName(Address.toIP(ip));
        }
        catch (Exception exc) {
        }
    }

    /**
     * Combines the peer's title with the local user row.
     */
    public static String getMyUser() {
        return DefaultDB.toUser(pex.getTitle(), myself);
    }

    /**
     * Builds myself from table 3. With no users yet, a fresh row gets this IP with the default
     * PORT, zero counters and empty bit sets; only a server takes userName as its name, and any
     * other node is marked as a new user. With a stored row, servers overwrite its name and other
     * nodes read it, an empty name meaning a new account. The address keeps the stored port with
     * the current IP, so "A:9000" on a host now at B becomes "B:9000". The count in slot 9 is then
     * taken from table 1.
     */
    private static void initMyself() {
        Vector users = db.getAll(3);
        if (users.size() <= 0) {
            myself = db.newRecord(Integer.MIN_VALUE | 3);
            myself[4] = new StringBuffer().append(getMyIP()).append(":").append(Integer.toString(PORT)).toString();
            myself[3] = (myTrust == 8) ? userName : "";
            myself[9] = new Long(0L);
            myself[10] = new Long(0L);
            myself[7] = new Bits();
            myself[8] = new Bits();
            DB.setFlag(myself, 11, 0);
            myself[12] = new Long(0L);
            myself[13] = new Long(0L);
            DB.setFlag(myself, 14, 0);
            DB.setFlag(myself, 15, 0);
            DB.setFlag(myself, 17, 5);
            db.addRecord(3, myself);
            isNewUser = (myTrust != 8);
        }
        else {
            myself = (Object[])users.elementAt(0);
            if (myTrust == 8)
                myself[3] = userName;
            else {
                userName = (String)myself[3];
                if (userName == null || userName.length() == 0) {
                    newAccount = true;
                    isNewUser = true;
                }
            }
            int savedPort;
            try {
                // A stored address without a readable port falls back to PORT.
                savedPort = Main.getPort();
            }
            catch (Exception exc) {
                savedPort = PORT;
            }
            myself[4] = new StringBuffer().append(getMyIP()).append(":").append(savedPort).toString();
        }
        myself[9] = new Long(db.getAll(1).size());
    }

    /**
     * Reads the number after the first colon of myself[4], so "A:8182" gives 8182.
     */
    public static int getPort() {
        String address = (String)myself[4];
        return Integer.parseInt(address.substring(address.indexOf(':')+1));
    }

    /**
     * Changes the port in myself[4] and restarts the listeners: port 9000 moves the stream server
     * to 9000 and the datagram server to 9001. Passing the current port does nothing.
     */
    public static void setPort(int port) {
      if (Main.getPort() == port)
        return;
      GUID.setDefaultPort(port);
      String address = (String)myself[4];
      int colon = address.indexOf(':');
      myself[4] = new StringBuffer().append(address.substring(0, colon+1)).append(port).toString();
      if (streamServer != null) {
          streamServer.shutdown();
          streamServer = new DefaultStreamServer(port, getMyInetIP());
      }
      if (datagramServer != null) {
          datagramServer.shutdown();
          datagramServer = new DefaultDatagramServer(port+1, getMyInetIP());
      }
    }

    public static byte getMyTrust() {
        return myTrust;
    }

    public static boolean isFirewall() {
        return DefaultDB.isFirewall(myself);
    }

    /**
     * Sets flag 16 of myself; isFirewall reads it back through DefaultDB.
     */
    public static void setFirewall(boolean on) {
        DB.setFlag(myself, 16, on ? 1 : 0);
    }

    /**
     * Option 19 of myself holds one value per activity name.
     */
    public static void setDoing(String doing, String addr) {
        DB.setOption(myself, 19, doing, addr);
    }

    public static String getDoing(String doing) {
        return DB.getOption(myself, 19, doing);
    }

    /**
     * Both return null until a Classifier is registered.
     */
    public static String getZoneForFile(String path) {
        return classifier == null ? null : classifier.getZoneForFile(path);
    }

    public static String getSuffixesForZone(String zone) {
        return classifier == null ? null : classifier.getSuffixesForZone(zone);
    }

    /**
     * Runs the first logon, or the setup dialog when setup is true, and waits for the result. It
     * returns false only when the dialog was cancelled; it first shuts down if the user was never
     * logged on and this is not setup, and restores newAccount. A stored account logs on without a
     * dialog unless forceLogon is set. A refused logon turns this into a new account and shows the
     * dialog again; an unreachable registrar ends in a warning and true.
     */
    public boolean checkLogon(Object owner, boolean setup) {
        // Without a stored password the stored name is dropped, so the account is treated as new.
        if (password == null || passwordLength == 0)
            myself[3] = "";
        if (myself[3]== null || ((String)myself[3]).length() == 0) {
            Main.password = null;
            Main.passwordLength = 0;
            newAccount = true;
        }
        userName = (String)myself[3];
        savedPasswordLength = passwordLength;

        // The stored values are staged, and the dialog path may change them before logon.
        encodedPassword = password;
        passwordText = "";
        boolean wasSetup = newAccount;
        retry:
        while (true) {
            // 1 means waiting for a registrar's first reply.
            logonResult = 1;
            if (!setup && !forceLogon && !newAccount)
                logon(null);
            else {
                Logon logon =
                    new Logon(owner == null ? getBestFrame() : ui.getBestFrame(owner), userName, passwordText, passwordText, (String)myself[6],
                              DB.getFlag(myself, 11), loggedOn, newAccount || setup, forceLogon);
                if (logon.cancelled) {
                    if (!loggedOn && !setup) {
                        Main.status(MESSAGE, "Shutting down");
                        shutdown(true);
                    }
                    newAccount = wasSetup;
                    return false;
                }
            }

            // Null registrars means no reply is pending: either the logon already succeeded or
            // there was no registrar record.
            if (registrars == null)
                break;

            // wait for the registrar's answer while the logon state or the registrar keeps changing
            int index = registrarIndex;
            byte lastLogonResult = 1;
            while (true) {
                // Waits up to 200 times 200 ms, that is 40 seconds, for logonResult to differ from
                // the last value seen.
                for (int i = 0; logonResult == lastLogonResult && i < 200; i++) {
                    try {
                        sleep(200);
                    }
                    catch (Exception e) {
                    }
                }

                // While the result is still 1 or 2, a change from 1 to 2 or a move to another
                // registrar restarts the wait. Otherwise the wait timed out, and NOSERVER is
                // passed to loggedonOK, which retries or moves on. Example with one unreachable
                // registrar: 40 s, a retry that sets 2, another 40 s, then result 5; the loop ends
                // and the user is warned.
                if (logonResult == 1 || logonResult == 2) {
                    if (lastLogonResult != logonResult) {
                        lastLogonResult = logonResult;
                        continue;
                    }
                    if (index != registrarIndex) {
                        index = registrarIndex;
                        continue;
                    }
                    try {
                        loggedonOK((Object[])registrars.elementAt(registrarIndex), NOSERVER);
                        if (logonResult != 5)
                            continue;
                    }
                    catch (Exception exc) {
                    }
                }
                // A refused logon (3) makes the next attempt create an account and shows the
                // dialog again. A success (6) or unreachable registrars (5) end the loop.
                if (!loggedOn && logonResult != 5) {
                    newAccount = true;
                    continue retry;
                }
                break;
            }
            break;
        }
        if (logonResult == 5)
            warnNoRegistrar(true);
        return true;
    }

    /**
     * Stages new credentials, encoding the password the same way setPassword does, and clears
     * loggedOn until a reply succeeds. An empty name starts no logon; otherwise the old encoded
     * password is passed along.
     */
    public static void setUser(String user, String password1, String details) {
        String lastPassword = getPassword();
        loggedOn = false;
        userName = user;
        passwordText = password1;
        savedPasswordLength = password1.length();
        encodedPassword = Util.toHexString(Util.encrypt(passwordText));
        myself[6] = details;
        if (user == null || user.length() == 0)
            return;
        logon(lastPassword);
        if (logonResult == 5)
            warnNoRegistrar(true);
    }

    /**
     * Takes effect at once and tells the peer "name\tnew\told", with both passwords encoded.
     * Returns the peer's answer.
     */
    public static boolean setPassword(String password1, String details) {
        String lastPassword = Main.getPassword();
        Main.passwordLength = password1.length();
        Main.password = Util.toHexString(Util.encrypt(password1));
        myself[6] = details;
        return pex.setDetails(new StringBuffer().append(myself[3]).append("\t").append(Main.password).append("\t").append(lastPassword).toString());
    }

    public static boolean logoff() {
        return pex.logoff((String)myself[3]);
    }

    public static void setMySpeed(int speed) {
        DB.setFlag(myself, 11, speed);
    }

    /**
     * Records user activity. When the user was inactive for at least the shortest requested time,
     * each Activated plugin whose row[9] is Boolean true, meaning INACTIVE was sent, gets ACTIVE
     * and a fresh countdown. activatedAt is updated on every call.
     */
    public static void activated() {
        long millis = System.currentTimeMillis();
        if (millis-activatedAt >= minInactiveMillis) {
            Vector activatedPlugins = db.getPlugins(0x8000000000L);
            for (int i = 0, size = activatedPlugins.size(); i < size; i++) {
                Object[] row = (Object[])activatedPlugins.elementAt(i);
                Plugin plugin = (Plugin)row[10];
                if (row[9] instanceof Boolean) {
                    try {
                        plugin.call("ACTIVE", main);
                    }
                    catch (Throwable throwable) {
                    }
                    try {
                        int inactiveSecs = ((Activated)plugin).getInactiveSecs();
                        if (inactiveSecs*1000 < minInactiveMillis)
                            minInactiveMillis = inactiveSecs*1000;
                        row[9] = new Integer(inactiveSecs);
                    }
                    catch (Throwable throwable) {
                    }
                }
            }
        }
        activatedAt = millis;
    }

    public long getInactiveMillis() {
        return System.currentTimeMillis()-activatedAt;
    }

    /**
     * Asks an already running copy at this address to come forward, then waits for its answer
     * through didWakeup, which exits this copy with 0. Without an answer, startup goes on after
     * the full wait, which is 5 seconds when the port could be bound.
     */
    private static void checkRunning() {
        Main.status(MESSAGE, "Checking for a running copy...");
        waking = true;
        pex.sendWakeup(myself, password == null ? "" : password);
        int i = 5;
        try {
            // The socket, with a backlog of 1, only probes the port and is closed at once.
            ServerSocket socket = new ServerSocket(getPort(), 1, getMyInetIP());
            socket.close();
        }
        catch (Exception exc) {
            // the port is taken, so give a running copy longer to answer
            i = 30;
        }
        for (int seconds = 0; seconds < i; seconds++) {
            if (wokeUp)
                System.exit(0);
            try {
                sleep(1000);
            }
            catch (Exception exc) {
            }
        }
        waking = false;
    }

    /**
     * Brings this copy to the front when another copy sent a wakeup. When the view type is not 0,
     * the first tab's window comes to the front; otherwise the main frame is shown and its windows
     * are cascaded.
     */
    public static void gotWakeup() {
        synchronized (main) {
            if (ui.getViewType() != 0)
                ((Window)ui.getWindow((Component)ui.getTab(0), false)).toFront();
            else {
                Window frame = getFrame();
                if (frame != null) {
                    frame.show();
                    ui.cascade(true);
                }
            }
        }
    }

    public static void didWakeup() {
        wokeUp = true;
    }

    public static void setZoneChat(int zone, boolean on) {
        DB.setFlagBit(myself, 7, Zone.toLinear(zone), on);
    }

    /**
     * Updates the totals in myself. The count in slot 9 changes by add and the size in slot 10 by
     * add*size, so add 1 with size 1000 adds 1 and 1000, and add -1 takes them back. A zone with
     * bit 0x40000000 set is counted under its built-in parent, or under 0 when it has none. The
     * zone's bit in slot 8 is set when subtract is positive and cleared otherwise.
     */
    public static void addZoneFile(int zone, int add, int subtract, long size) {
        myself[9] = new Long(((Long)myself[9]).longValue()+add);
        if ((zone & 0x40000000) != 0) {
            Zone zoneObject = Zone.newZone(zone, -1, null);
            int ix;
            zone = (ix = zoneObject.getBuiltinParentNo()) == -1 ? 0 : ix;
        }
        DB.setFlagBit(myself, 8, Zone.toLinear(zone), subtract > 0);
        myself[10] = new Long(((Long)myself[10]).longValue()+add*size);
    }

    /**
     * Nodes of trust 8 or higher get their connections from the peer.
     */
    public static StreamConnection newConnection() {
        return myTrust < 8 ? new StreamConnection() : (StreamConnection)pex.newConnection(null);
    }

    /**
     * Starts a logon at the first registrar from db.getServers(0). When there are none, servers
     * return quietly, while other nodes are treated as logged on with result 4 after an error
     * dialog. For a new account, the staged name and password are committed first.
     */
    private static void logon(String lastPassword) {
        Main.status(MESSAGE, "Registering...");
        registrars = db.getServers(0);
        if (registrars.size() == 0) {
            registrars = null;
            if (myTrust >= 8)
                return;
            loggedOn = true;
            newAccount = false;
            Main.log(ERROR, "No system to check registration");
            logonResult = 4;
            MessageBox.error(getBestFrame(),
                             "The registrar record has been lost from your database.\n" +
                             "Pexit cannot verify that other users are logged on\n" +
                             "You should reinstall.");
            return;
        }
        if (newAccount) {
            myself[3] = userName;
            passwordLength = savedPasswordLength;
            password = encodedPassword;
        }
        registrarIndex = 0;
        logon(lastPassword, (Object[])registrars.elementAt(registrarIndex));
    }

    /**
     * Returns the main frame once it is visible or the splash is gone; otherwise returns the
     * splash, which may be null.
     */
    public static Frame getBestFrame() {
        try {
            Frame best = getFrame();
            if (best != null && (splash == null || best.isVisible()))
                return best;
        }
        catch (Exception exc) {
        }
        return splash;
    }

    /**
     * Sends the staged name and encoded password to one registrar; newAccount decides whether the
     * account is created.
     */
    public static void logon(String lastPassword, Object[] logonTo) {
        pex.logon(logonTo, userName, encodedPassword, lastPassword, newAccount);
    }

    /**
     * Handles a registrar's reply. A reply starting with "OK" is tab-separated:
     * "OK\tuser1\tK1\tK2\t1f" sets the registrar row's name to "user1", keeps K1 as registeredKey
     * if none was set, makes K2 the runKey and sets the GUID default to 0x1f, which is 31. The
     * staged credentials are then committed and saved. Other replies retry or move on, and the
     * last failure gives 5 for NOSERVER or 3 otherwise. Returns true only for OK.
     */
    public static boolean loggedonOK(Object[] logonTo, String result) {
        if (result == null)
            result = "Registration Failed";
        if (result.startsWith("OK")) {
            registrars = null;
            Str str = new Str(result, "\t");
            str.getToken();

            String user;
            if ((user = str.getToken()) != null) {
              logonTo[3] = user;

              // The root zone's owner becomes the registrar as a pex user, and the chatrooms zone
              // takes the same owner when it has none.
              Object[] zone = db.getZone("/");
              zone[4] = DefaultDB.toUser("pex", (String)logonTo[3], (String)logonTo[4]);
              Object[] chatrooms = db.getZone("/Chat/Chatrooms");
              if (chatrooms[4] == null)
                chatrooms[4] = zone[4];
            }
            String key = str.getToken();
            if (registeredKey == null)
                registeredKey = key;
            String newKey = str.getToken();
            if (newKey != null)
                runKey = newKey;
            String defaultOtherHex = str.getToken();
            if (defaultOtherHex != null) {
                try {
                    GUID.setDefaultOther(Integer.parseInt(defaultOtherHex, 16));
                }
                catch (Exception exc) {
                }
            }
            myself[3] = userName;
            passwordLength = savedPasswordLength;
            password = encodedPassword;
            loggedOn = true;
            db.save(3);
            DefaultPlugin.save(main);
            db.save(0);
            if (newAccount && wizardOnStart)
              runWizard = true;
            newAccount = false;
            logonResult = 6;
            status(MESSAGE, "Logged on to Pexit registar");
            Main.log(MESSAGE, "Logged on to Pexit registar");
            setOnline("pex", true);
            return true;
        }
        if (registrars != null) {
            Main.status(MESSAGE, result);
            // Each of these three retries applies only to a registrar's first reply (logonResult
            // 1). An unknown user switches to creating the account, a name in use with a stored
            // password switches back to logging on, and no server retries the same registrar once.
            if (logonResult <= 1 && !newAccount && result.indexOf(NOUSER) >= 0) {
                logonResult = 2;
                newAccount = true;
                logon(null, (Object[])registrars.elementAt(registrarIndex));
                return false;
            }
            if (logonResult <= 1 && newAccount && result.indexOf(INUSE) >= 0 && password != null && passwordLength != 0) {
                logonResult = 2;
                newAccount = false;
                logon(null, (Object[])registrars.elementAt(registrarIndex));
                return false;
            }
            if (logonResult <= 1 && result == NOSERVER) {
                logonResult = 2;
                logon(null, (Object[])registrars.elementAt(registrarIndex));
                return false;
            }
            // Otherwise the next registrar is tried, with the wait state set back to 1.
            if (++registrarIndex < registrars.size()) {
                logonResult = 1;
                logon(null, (Object[])registrars.elementAt(registrarIndex));
                return false;
            }
        }
        status(ERROR, result);
        // The index is reset so that a later logon starts at the first registrar again, and a
        // failed new account loses its name.
        registrarIndex = 0;
        logonResult = result == NOSERVER ? (byte)5 : (byte)3;
        if (newAccount)
            myself[3] = "";
        return false;
    }

    /**
     * Installs a prepared "name.new" file. The path is made native, and relative names are put
     * under home, so "lib/x.jar" with home "/pexit/" becomes "/pexit/lib/x.jar". Returns -1 for a
     * path outside home or a .new file of another length (that file is deleted); a missing file
     * counts as length 0. Returns 0 when FileUtil swaps the file in, keeping ".old", and -2 when
     * the swap fails.
     */
    public static int upgrade(String filename, long length) {
      filename = filename.replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
      if (!filename.startsWith(Main.home))
        filename = new StringBuffer().append(Main.home).append(filename).toString();
      if (!isUnderHome(filename))
        return -1;
      File upgrade = new File(new StringBuffer().append(filename).append(".new").toString());
      if (!(upgrade.length() == length)) {
        upgrade.delete();
        return -1;
      }
      FileUtil fileUtil = new FileUtil(filename, ".old", 1);
      return fileUtil.swapNewFile() ? 0 : -2;
    }

    /**
     * Merges an update archive "name.up" into the archive "name". Entries named in the update
     * replace those of the same name, the rest are copied, and the result is written to
     * "name.new", swapped in, and the .up file deleted. Returns 0 on success, -1 for a path
     * outside home or a missing file, -2 when the swap fails and -3 for other errors.
     */
    public static int upgrade(String filename) {
      try {
        filename = filename.replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
        if (!filename.startsWith(Main.home))
          filename = new StringBuffer().append(Main.home).append(filename).toString();
        if (!isUnderHome(filename))
          return -1;
        File exeFile = new File(filename);
        File upFile = new File(new StringBuffer().append(filename).append(".up").toString());
        ZipFile exeZip = new ZipFile(exeFile);
        ZipFile upZip = new ZipFile(upFile);
        File newFile = new File(new StringBuffer().append(filename).append(".new").toString());
        ZipOutputStream newZip = new ZipOutputStream(new FileOutputStream(newFile));
        byte[] buf = new byte[1024];
        // keep the entries that the upgrade does not replace, then add all upgrade entries
        for (Enumeration entries = exeZip.entries(); entries.hasMoreElements();) {
          ZipEntry entry = (ZipEntry)entries.nextElement();
          String name = entry.getName();
          boolean upgrading = false;
          // Each original entry is looked up by a full scan of the update's entries.
          for (Enumeration e2 = upZip.entries(); e2.hasMoreElements();) {
            ZipEntry e = (ZipEntry)e2.nextElement();
            if (e.getName().equals(name)) {
              upgrading = true;
              break;
            }
          }
          if (!upgrading)
            copyEntry(exeZip, entry, newZip, buf);
        }
        for (Enumeration entries2 = upZip.entries(); entries2.hasMoreElements();) {
          ZipEntry entry2 = (ZipEntry)entries2.nextElement();
          copyEntry(upZip, entry2, newZip, buf);
        }
        newZip.close();
        exeZip.close();
        upZip.close();
        FileUtil fileUtil = new FileUtil(filename, ".old", 1);
        if (!fileUtil.swapNewFile())
          return -2;
        upFile.delete();
        return 0;
      }
      catch (FileNotFoundException exc) {
        return -1;
      }
      catch (Exception exc2) {
        log(DETAIL, new StringBuffer().append("^^^^^^^^^^^^^^^^^^^^^^^^^^").append(exc2.toString()).toString());
        return -3;
      }
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The separator added to the base
     * keeps "/pexit2/x" from passing as a path under "/pexit". Any IOException counts as outside.
     */
    private static boolean isUnderHome(String path) {
        try {
            String base = new File(Main.home).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            if (!base.endsWith(File.separator))
                base = new StringBuffer().append(base).append(File.separator).toString();
            return target.startsWith(base);
        }
        catch (IOException exc) {
            return false;
        }
    }

    /**
     * Copies one entry's bytes through the shared buffer; putNextEntry reuses the source entry's
     * metadata.
     */
    private static void copyEntry(final ZipFile file, final ZipEntry entry, final ZipOutputStream stream, final byte[] bytes) throws IOException {
        stream.putNextEntry(entry);
        InputStream input = file.getInputStream(entry);
        int len = 0;
        while ((len = input.read(bytes)) != -1)
            stream.write(bytes, 0, len);
    }

    /**
     * Asks every registered plugin to save; one failure does not stop the rest.
     */
    public static void saveConfiguration() {
        Vector plugins = db.getAll(9);
        for (int i = 0, l = plugins.size(); i < l; i++) {
            try {
                ((Plugin)((Object[])plugins.elementAt(i))[10]).save();
            }
            catch (Throwable throwable) {
            }
        }
    }

    /**
     * Asks every registered plugin to shut down; one failure does not stop the rest.
     */
    public static void shutdownAll() {
        Vector plugins = db.getAll(9);
        for (int i = 0, l = plugins.size(); i < l; i++) {
            try {
                ((Plugin)((Object[])plugins.elementAt(i))[10]).shutdown();
            }
            catch (Throwable throwable) {
            }
        }
    }

    /**
     * Ends the session, and always exits when there is no logon or no password. On exit it first
     * waits for startup unless it is running on the starting thread, then sets shutdown, logs off,
     * stops run() and removes the running file. Plugin configuration is saved and the main frame
     * and windows are closed. Plugins are shut down only on exit, and the database is saved. An
     * exit then waits 4 seconds before System.exit(0).
     */
    public void shutdown(boolean exit) {
        Main.log(MESSAGE, new StringBuffer().append("Shutdown").append(exit ? " and exit..." : "...").toString());
        if (!loggedOn || password == null)
            exit = true;
        if (exit) {
            // Exit waits until startup has set initialized, so that main() sees the shutdown flag
            // and returns instead of racing this thread. The starting thread itself (a cancelled
            // first logon, a shutdown line in pexit.rc) goes straight on to exit.
            while (!initialized && Thread.currentThread() != starter) {
                try {
                    sleep(10);
                }
                catch (Exception exc) {
                }
            }
            shutdown = true;
            // Raises the Main thread, which run() lowered, above normal priority.
            this.setPriority(Thread.NORM_PRIORITY+1);
            try {
                logoff();
            }
            catch (Throwable throwable) {
            }
            stopped = true;
            setRunning(false);
        }
        if (db != null) // none yet when pexit.rc is read at start
            saveConfiguration();
        synchronized (main) {
            try {
                getMainFrame().shutdown();
            }
            catch (Throwable throwable) {
            }
        }
        if (ui != null)
            ui.closeAllWindows(true);
        if (exit) {
            try {
              shutdownAll();
            }
            catch (Throwable throwable) {
            }
        }
        try {
            String err = db.saveAll();
            if (err != null)
              Main.log(ERROR, new StringBuffer().append("Failed to save: ").append(err).toString());
        }
        catch (Throwable throwable) {
        }
        Main.log(MESSAGE, "Configuration saved. Closing connections...");
        if (exit) {
            try {
              sleep(4000);
            }
            catch (Exception exc) {
            }
            System.exit(0);
        }
    }

    /**
     * The plugin-interface shutdown is empty; shutting down the process is done by
     * shutdown(boolean).
     */
    public void shutdown() {
    }

    /**
     * Keeps a "running" marker file in home in step with the running flag; it is created at start
     * and removed at exit.
     */
    private static void setRunning(boolean on) {
        File runningFile = new File(Main.home+"running");
        boolean isOn = runningFile.exists();
        if (on && !isOn)
            try {
                new FileOutputStream(runningFile).close();
            }
            catch (IOException exc) {
            }
        if (!on && isOn)
            runningFile.delete();
        running = on;
    }

    /**
     * Turns verification off and, when asked, tells the user.
     */
    static void warnNoRegistrar(boolean warn) {
        verify = false;
        if (warn)
          MessageBox.warning(getBestFrame(), "No registrar - cannot verify that other users are logged on.");
    }

    /**
     * Case-insensitive substring test on os.name, so "win" matches any Windows name. A missing
     * property gives false.
     */
    public static boolean onOS(String osName) {
        try {
            return System.getProperty("os.name").toLowerCase().indexOf(osName) >= 0;
        }
        catch (Exception exc) {
            return false;
        }
    }

    /**
     * True for a "mac" os.name whose os.version is missing, empty or starts with a digit.
     */
    public static boolean isOldMac() {
        String osVersion;
        return onOS("mac") &&
            ((osVersion = System.getProperty("os.version")) == null ||
             osVersion.length() == 0 ||
             osVersion.charAt(0) >= '0' && osVersion.charAt(0) <= '9');
    }

    /**
     * Keeps absolute paths, meaning those that start with the separator or, on Windows, with a
     * drive letter and colon. Others go under home, so "plugins/a.jar" becomes home plus
     * "plugins/a.jar". An empty path throws.
     */
    public static String absolutePath(String path) {
        return path.charAt(0) == File.separatorChar ||
           onOS("win") && path.length() > 2 && path.charAt(1) == ':' ? path : new StringBuffer().append(home).append(path).toString();
    }

    /**
     * Runs a command template. Example: "viewer %1" with "/pexit/help/a b.html" runs viewer with
     * the whole path as one argument, and %% becomes %. The fully substituted command string is
     * kept only for the failure log. Returns null when the process cannot start.
     */
    public static Process exec(String command, String param) {
        Str parms = new Str(command);
        parms.escape = 0;
        String[] args = parms.getTokens();
        // substitute into each argument so that the parameter stays a single argument
        for (int i = 0; i < args.length; i++)
            args[i] = Str.replaceAll(Str.replaceAll(Str.replaceAll(args[i], "%1", param),
               "%L", param), "%%", "%");
        command = Str.replaceAll(Str.replaceAll(Str.replaceAll(command, "%1", param),
           "%L", param), "%%", "%");
        try {
            return Runtime.getRuntime().exec(args);
        }
        catch (Exception exc) {
            Main.log(WARNING, new StringBuffer().append("Failed to run: ").append(command).toString());
        }
        return null;
    }

    /**
     * Without a browser command, the ".html" handler opens the page and null is returned; with
     * one, exec runs it.
     */
    public static Process browse(String path) {
        if (browser == null || browser.length() == 0) {
            Handler handler = db.getHandler(".html");
            if (handler != null)
              handler.handle(path, true, null);
            return null;
        }
        return exec(browser, path);
    }

    /**
     * Help pages live in the "help" directory under home.
     */
    public static Process help(String name) {
        return browse(new StringBuffer().append(Main.home).append("help").append(File.separator).append(name).toString());
    }

    /**
     * Builds a mailto link from the parts as given, with no encoding, and opens it like a page.
     */
    public static Process mailTo(String user, String subject, String message) {
        StringBuffer buf = new StringBuffer();
        buf.append("mailto:");
        buf.append(user);
        buf.append("?subject=");
        buf.append(subject);
        buf.append("&body=");
        buf.append(message);
        return browse(buf.toString());
    }

    /**
     * The invitation text ends with the local user name from myself[3].
     */
    public static Process invite(String addr) {
        return mailTo(addr, "Try this Pexit software",
           "Check out this Pexit software. (You can download it from http://www.download.example). It does chat, " +
           "instant messaging and peer-to-peer file transfers. It has some cool features. By the way, my Pexit name is " +
           Main.getMyself(3));
    }

    /**
     * Formats a packed version. Bits 24-31, 16-23 and 8-15 are the three numbers, and the low byte
     * is an optional suffix. When bit 6 or 7 of that byte is set, bits 4-5 choose the tag and bits
     * 0-3 give its number; otherwise the byte is printed as a number. Examples: 0x02040000 gives
     * "2.4.0", 0x02040005 gives "2.4.0-5", and 0x020400D2 gives "2.4.0-Beta-2", since 0xD2 has tag
     * bits 01 and number 2.
     */
    public static String versionString(int version) {
        return new StringBuffer().append(version >> 24 & 0xFF).append(".").append(version >> 16 & 0xFF).append(".")
            .append(version >> 8 & 0xFF).append((byte)version != 0 ?
                    new StringBuffer().append("-").append((version & 0xC0) != 0 ?
                new StringBuffer().append(versionTags[(version & 0x30) >> 4]).append(Integer.toString(version & 0xF)).toString()
                : Integer.toString(version & 0xFF)).toString() : "").toString();
    }

    /**
     * Parses text such as "2.4.0-Beta-2" back into that layout: 2<<24, 4<<16 and 0<<8, then the
     * suffix. A numeric suffix is ORed in directly. A named tag is matched against versionTags,
     * and "Beta-" at index 1 with number 2 ORs in 0x10+0xC0+2, which is 0xD2. Any parse failure
     * returns 0.
     */
    public static int versionNumber(String version) {
        try {
            Str parser = new Str(version, ".");
            int r = Integer.parseInt(parser.getToken()) << 24;
            r |= Integer.parseInt(parser.getToken()) << 16;
            parser = new Str(parser.getToken(), "-");
            r |= Integer.parseInt(parser.getToken()) << 8;
            String tag = parser.getToken();
            if (tag != null) {
                r |= Util.intValue(tag);
                tag = new StringBuffer().append(tag).append("-").toString();
                for (int i = 0; i < versionTags.length; i++) {
                    if (tag.equals(versionTags[i])) {
                        r |= (i << 4)+0xC0+Util.intValue(parser.getToken());
                        break;
                    }
                }
            }
            return r;
        }
        catch (Exception exc) {
        }
        return 0;
    }

    /**
     * Compares the three numbers first, then the suffix bytes. Example: "2.4.0-Beta-2" (0xD2, 210)
     * against "2.4.0" (0 becomes 256) gives -46, so the beta sorts first. A numbered build
     * "2.4.0-5" becomes 261 and sorts after plain "2.4.0".
     */
    public static int compareVersions(int v1, int v2) {
        int r = ((v1 >> 8) & 0xFFFFFF)-((v2 >> 8) & 0xFFFFFF);
        if (r != 0)
            return r;
        v1 = v1 & 0xFF;
        v2 = v2 & 0xFF;
        // plain releases sort after the tagged pre-releases of the same version
        if ((v1 & 0xC0) == 0)
            v1 |= 0x100;
        if ((v2 & 0xC0) == 0)
            v2 |= 0x100;
        return v1-v2;
    }

    /**
     * Stamps each line with month, day and time; levels outside logPrefixes get no prefix.
     */
    public static final void log(int level, String message) {
        if (!isLogging(level))
           return;
        logFile.println(new StringBuffer().append(timeFormat.format(new Date())).append(": ")
            .append(level >= 0 && level < logPrefixes.length ? logPrefixes[level] : "").append(message).toString());
    }

    public static final boolean isLogging(int level) {
        return  level <= logLevel;
    }

    /**
     * Offers the answers in the order Save, Don't Save, Cancel and returns what MessageBox.confirm
     * reports.
     */
    public static int okChanges() {
        String[] answers = { "Save", "Don't Save", "Cancel" };
        return MessageBox.confirm(getBestFrame(), "Save Changes?", "Save Changes?", answers);
    }

    /**
     * Sends data to every peer that db.getPeers selects for the flag, with "!name!" for that peer
     * put before the destination format.
     */
    public static void sendFriends(int peerFlag, String conversation, String destDefault, String destFormat, Object[] data) {
        Vector friends = db.getPeers(peerFlag, 6, 7, false);
        for (int i = 0, size = friends.size(); i < size; i++) {
            Object[] friend = (Object[])friends.elementAt(i);
            protocol.send(friend, null, conversation, destDefault,
                          new StringBuffer().append("!").append((String)friend[3]).append("!").append(destFormat).toString(),
                data, 0, 1);
        }
    }

    /**
     * Builds a text report: the user name, the OS name, and one line per registered plugin, using
     * the plugin's text form or the stored title when the row has no instance.
     */
    public static String getSummary() {
        StringBuffer summary = new StringBuffer();
        summary.append((String)myself[3]);
        summary.append('\n');
        try {
          summary.append(System.getProperty("os.name"));
        }
        catch (Exception exc) {
        }
        summary.append('\n');
        Vector plugins = db.getAll(9);
        for (int j = 0, size = plugins.size(); j < size; j++) {
            Object[] record = (Object[])plugins.elementAt(j);
            summary.append(record[10] == null ? record[6] : record[10].toString());
            summary.append('\n');
        }
        return summary.toString();
    }

    /**
     * Adds the stored recent zone names to the interface from last to first, skipping names no
     * longer in the database. Returns false when the file is missing or empty.
     */
    static boolean loadZoneNames(int zoneType, String filename) {
        Vector recentZones = (Vector)db.load(filename);
        if (recentZones == null || recentZones.size() == 0)
            return false;
        for (int i = recentZones.size()-1; i >= 0; i--) {
            String zoneName = (String)recentZones.elementAt(i);
            if (db.getZone(zoneName) != null)
              ui.addZoneName(zoneName);
        }
        return true;
    }

    /**
     * Adds the stored bookmarks in order; returns false when there are none.
     */
    static boolean loadBookmarks() {
        Vector bookmarks = (Vector)db.load("bookmarks.pex");
        if (bookmarks == null || bookmarks.size() == 0)
          return false;
        for (int i = 0, size = bookmarks.size(); i < size; i++) {
            String zoneName = (String)bookmarks.elementAt(i);
            ui.addBookmark(zoneName);
        }
        return true;
    }

    public String getTitle() {
      return TITLE;
    }

    /**
     * Hands Main to DefaultPlugin.load and always agrees to be registered.
     */
    public boolean load() {
        DefaultPlugin.load(this);
        return true;
    }

    public void loaded() {
    }

    /**
     * When the Friends zone is not owned by the current user name, six personal zones are given to
     * that user at once, each also getting 7 in field 8. If no browser is set, the handler table
     * is searched for the handler's ".html" entry and then for "*". The first match's command
     * becomes the browser and is stored as parameter 9 of "Pexit"; that record is created when
     * missing.
     */
    void initialize() {
        String[] zones = { "/Chat/Friends", "/~/Public", "/Search/Server/Security", "/~/Playlist",
                           "/Chat", "/Chat/Chatrooms/Temporary" };
        Object[] row = db.getZone(zones[0]);
        if (!getMyUser().equals(row[4])) {
            for (int i = 0; i < zones.length; i++) {
                row = db.getZone(zones[i]);
                row[4] = getMyUser();
                row[8] = new Byte((byte)7);
            }
        }
        if (browser == null) {
            QueryField[] queryFields = new QueryField[2];
            queryFields[0] = new QueryField(3, 24, handler.getTitle());
            queryFields[1] = new QueryField(5, 24, ".html");
            Vector extensionHandlers = db.query(0, queryFields, 1, 0);
            if (extensionHandlers.size() == 0) {
                queryFields[1].value = "*";
                extensionHandlers = db.query(0, queryFields, 1, 0);
            }
            if (extensionHandlers.size() > 0) {
                browser = (String)((Object[])extensionHandlers.elementAt(0))[4];
                Byte defaultParm;
                Object[] defaults = db.getParameterRecord("Pexit", defaultParm = new Byte((byte)9));
                if (defaults == null) {
                    defaults = db.newRecord(Integer.MIN_VALUE);
                    defaults[3] = "Pexit";
                    defaults[6] = "Default HTML browser for help";
                    defaults[4] = defaultParm;
                    db.addRecord(0, defaults);
                }
                defaults[5] = browser;
            }
        }
    }

    /**
     * Applies one parameter and returns an error message or null. Directories go through
     * ensureDirectory and keep their old value on failure, the port restarts the listeners, and a
     * changed archiver role switches the central archive on or off. Keys 20-29 and 120-129 go to
     * the protocol, 30-39 and 130-139 to the peer, and 40-49 and 140-149 to the interface. Any
     * other unknown key is ignored.
     */
    public String setParameter(Object key, Object value) {
        int parm = ((Number)key).intValue();
        switch (parm) {
            case 0: {
                String dir = (String)value;
                if (dir != null && dir.length() != 0) {
                    String absolute = ensureDirectory(dir, downloadsDir);
                    if (absolute == null)
                        return "Cannot create downloads directory";
                    downloadsDir = absolute;
                }
            }
            break;
            case 1: {
                String dir = (String)value;
                if (dir != null && dir.length() != 0) {
                    String absolute = ensureDirectory(dir, trustedDir);
                    if (absolute == null)
                        return "Cannot create trusted downloads directory";
                    trustedDir = absolute;
                }
            }
            break;
            case 2: {
                String dir = (String)value;
                if (dir != null && dir.length() != 0) {
                    String absolute = ensureDirectory(dir, dataDir);
                    if (absolute == null)
                        return "Cannot create data directory";
                    dataDir =  absolute;
                }
            }
            break;
            case 3: {
                int i = Util.intValue(value);
                setPort(i);
                value = new Integer(i);
            }
            break;
            case 4: {
                int i = Util.intValue(value);
                if (i < 0)
                    return "The number of file sends must be at least zero.";
                maxUploads = i;
                value = new Integer(i);
            }
            break;
            case 5: {
                boolean b = Util.booleanValue(value);
                setFirewall(b);
                value = new Boolean(b);
            }
            break;
            case 6: {
                booleanSetting6 = Util.booleanValue(value);
                value = new Boolean(booleanSetting6);
            }
            break;
            case 7: {
                booleanSetting7 = Util.booleanValue(value);
                value = new Boolean(booleanSetting7);
            }
            break;
            case 8: {
                maxRetries = Util.intValue(value);
                value = new Integer(maxRetries);
            }
            break;
            case 9: {
                browser = (String)value;
            }
            break;
            case 10: {
                socksServer = (String)value;
            }
            break;
            case 11: {
              socksPort = Util.intValue(value);
            }
            break;
            case 13: {
                useConnectionTrust = Util.booleanValue(value);
                value = new Boolean(useConnectionTrust);
            }
            break;
            case 14: {
            // Example: if this user becomes the archiver, was is false and the archive is enabled;
            // losing the role disables it.
            boolean was = isArchiver();
                centralArchiver = (String)value;
                if (was != isArchiver() && getCentralArchive() != null)
                  getCentralArchive().setEnabled(!was);
            }
            break;
            case 100:
                password = (String)value;
                break;
            case 101:
                passwordLength = Util.intValue(value);
                break;
            case 102:
                myself[6] = (String)value;
                break;
            case 103:
                index = Util.intValue(value);
                break;
            case 104:
                forceLogon = Util.booleanValue(value);
                break;
            default:
                if (parm >= 40 && parm < 50 || parm >= 140 && parm < 150)
                    return ui.setParameter(key, value);
                if (parm >= 30 && parm < 40 || parm >= 130 && parm < 140)
                    return pex.setParameter(key, value);
                if (parm >= 20 && parm < 30 || parm >= 120 && parm < 130)
                    return protocol.setParameter(key, value);
                break;
        }
        return null;
    }

    /**
     * Saves the recent zones and bookmarks to their files, then Main's parameters.
     */
    public void save() {
      db.save("recentl.pex", ui.getRecentZones());
      db.save("bookmarks.pex", ui.getBookmarks());
      DefaultPlugin.save(this);
    }

    /**
     * Reports the keys Main keeps itself. The forwarded ranges are not asked of their owners here
     * and give null.
     */
    public Object getParameter(Object key) {
        int parm = ((Number)key).intValue();
        switch (parm) {
            case 0:
                return downloadsDir;
            case 1:
                return trustedDir;
            case 2:
                return dataDir;
            case 3:
                return new Integer(getPort());
            case 4:
                return new Integer(maxUploads);
            case 5:
                return new Boolean(isFirewall());
            case 6:
                return new Boolean(booleanSetting6);
            case 7:
                return new Boolean(booleanSetting7);
            case 8:
                return new Integer(maxRetries);
            case 9:
                return browser;
            case 10:
                return socksServer;
            case 11:
                return new Integer(socksPort);
            case 13:
                return new Boolean(useConnectionTrust);
            case 14:
                return centralArchiver;
            case 100:
                return password;
            case 101:
                return new Integer(passwordLength);
            case 102:
                return (String)myself[6];
            case 103:
                return new Integer(index);
            case 104:
                return new Boolean(forceLogon);
        }
        return null;
    }

    /**
     * Main offers no choices of its own. Forwarded keys use the same ranges as setParameter.
     */
    public String[] getChoices(Object key) {
        int parm = ((Number)key).intValue();
        if (parm >= 40 && parm < 50 || parm >= 140 && parm < 150)
            return ui.getChoices(key);
        if (parm >= 30 && parm < 40 || parm >= 130 && parm < 140)
            return pex.getChoices(key);
        if (parm >= 20 && parm < 30 || parm >= 120 && parm < 130)
            return protocol.getChoices(key);
        return null;
    }

    // keeps the record index above the records already in the heterogeneous tables
    private static void fixIndex() {
        // Example: with 150 records and index 1000, 1000 is not above 1500, so index becomes 3000,
        // and newIndex then hands out 3010 and up.
        int total = 0;
        for (int i = 0; i < DefaultDB.tables.length; i++)
            if (DefaultDB.tables[i] instanceof HeterogeneousTable)
                total += db.getAll(i).size();
        if (index <= total*10)
            index = total*20;
    }

    /**
     * Makes a directory setting absolute with a trailing separator, so "dl" becomes home plus
     * "dl/". The current value is returned unchanged. Otherwise the directory is created when
     * missing, and null is returned if that fails.
     */
    private String ensureDirectory(String split, String expect) {
        split = absolutePath(split);
        if (!split.endsWith(File.separator))
            split = new StringBuffer().append(split).append(File.separator).toString();
        if (expect.equals(split))
            return expect;
        File directory = new File(split);
        if (!directory.isDirectory() && !directory.mkdirs())
            return null;
        return split;
    }

    /**
     * 0x02040000 reads as "2.4.0" through versionString.
     */
    public int getVersion() {
        return 0x02040000;
    }
    public Component getAbout() {
        return DefaultPlugin.getAbout(this);
    }
    /**
     * Main never absorbs another plugin.
     */
    public boolean stack(Plugin plugin) {
        return false;
    }
    public String toString() {
        return DefaultPlugin.toString(this);
    }
    /**
     * Builds the settings panel from the parameter records in table 0 that belong to Main, the
     * protocol, the peer or the interface. Two more field conditions filter them, at most 1000
     * rows are taken, and the interface adjusts the list first. endConfiguration needs this to
     * have run.
     */
    public void startConfiguration(Container container) {
        QueryField[] queryFields = new QueryField[6];
        queryFields[0] = new QueryField(3, 24, getTitle());
        queryFields[1] = new QueryField(3, 88, protocol.getTitle());
        queryFields[2] = new QueryField(3, 88, pex.getTitle());
        queryFields[3] = new QueryField(3, 88, ui.getTitle());
        queryFields[4] = new QueryField(4, 9, new Byte((byte)0));
        queryFields[5] = new QueryField(4, 17, new Byte((byte)99));
        Vector parms = db.query(0, queryFields, 1000, 0);
        ui.fixConfiguration(parms);
        configurator = new Configurator(container, parms, this);
    }
    /**
     * Applies the edited values; configurator exists only after startConfiguration.
     */
    public boolean endConfiguration() {
        return configurator.applySimple();
    }

    /**
     * These helpers write to whichever Status is current.
     */
    public static void status(int type, String text) {
      status.setStatus(type, text);
    }

    public static void statusTip(int type, String tip) {
      status.setTip(type, tip);
    }

    public static void setOnline(String peerType, boolean on) {
      status.setIconic(-3, "online: ", "protocol", peerType, on);
    }

    public static void setIcon(int displayType, Image icon, boolean spin) {
      status.setIcon(displayType, icon, spin);
    }

    public static Image getImage(String filename, Object getWith) {
      return getImage(getBestFrame(), filename, getWith, true);
    }

    public static Image getImage(String filename, Object getWith, boolean usePainter) {
      return getImage(getBestFrame(), filename, getWith, usePainter);
    }

    private static Image getImage(Frame base, String filename, Object getWith, boolean usePainter) {
      try {
        return usePainter ? painter.getImage(filename)
          : base.createImage((ImageProducer)getWith.getClass().getResource(filename).getContent());
      }
      catch (Exception resourceExc) {
        try {
          return base.createImage((ImageProducer)
            new URL(new StringBuffer().append("file:///").append(filename).toString()).getContent());
        }
        catch (Exception fileExc) {
          return null;
        }
      }
    }

    /**
     * Shows the setup panel in a modal 500 by 220 dialog centred on the screen; on a 1024 by 768
     * screen it sits at 262, 274. show() blocks until the dialog closes.
     */
    private static void showConfPanel() {
        confPanel = new Main$ConfPanel();
        JDialog dialog = new JDialog(getBestFrame(), "Pexit Setup", true);
        Dimension size = dialog.getToolkit().getScreenSize();
        Dimension cpsize = new Dimension(500, 220);
        dialog.setBounds((size.width-cpsize.width)/2, (size.height-cpsize.height)/2, cpsize.width, cpsize.height);
        dialog.getContentPane().add(confPanel);
        dialog.show();
    }

    /**
     * Before removing the panel, ends configuration for each configurable chat subprotocol that
     * has a title and that isConfigured, given its position, reports as not configured.
     */
    private static void hideConfPanel() {
        if (confPanel == null)
            return;
        Subprotocol[] subprotocols = DefaultProtocol.getSubProtocols(-1);
        for (int i = 0; i < subprotocols.length; i++) {
            if (subprotocols[i] instanceof Configurable && subprotocols[i] instanceof SubChat &&
                !((SubChat)subprotocols[i]).isConfigured(i) && subprotocols[i].getTitle() != null)
                ((Configurable)subprotocols[i]).endConfiguration();
        }
        ui.remove(confPanel);
        confPanel = null;
    }

    /**
     * Keeps one wizard window, and later calls show it again, jumping to card when one is given. A
     * new window is at least 648 wide and exactly 467 high, and Main$5 listens to its window
     * events.
     */
    public static void newWizard(String card) {
        if (wizardWindow != null) {
            if (card != null)
              ((StartWizard)((RootPaneContainer)wizardWindow).getContentPane().getComponent(0)).gotoCard(card);
            wizardWindow.show();
            return;
        }
        wizardWindow = (Window)ui.getWindow(
            ui.newWindow("Pexit Helper", new StartWizard(Main.getFrame(), card), true), false);
        Dimension size = wizardWindow.getSize();
        if (size.width < 648)
            size.width = 648;
        size.height = 467;
        wizardWindow.setSize(size);
        wizardWindow.addWindowListener(new Main$5());
    }

    /**
     * Loads jawt.dll from the running Java's bin directory using a Windows path; any failure is
     * ignored.
     */
    public static void loadJawt() {
        try {
            String jdkHome = System.getProperty("java.home");
            System.load(new StringBuffer().append(jdkHome).append("\\bin\\jawt.dll").toString());
        }
        catch (Throwable throwable) {
        }
    }

    // accessors for the helper classes
    static Status accessStatus() {
        return status;
    }

    /**
     * Turns a missing class into NoClassDefFoundError. The static type tables use it, so a missing
     * class there stops this class from initialising.
     */
    static Class classOf(String className) {
        try {
          return Class.forName(className);
        }
        catch (ClassNotFoundException exc) {
          throw new NoClassDefFoundError(exc.getMessage());
        }
    }

    /**
     * Sets the status field directly, without the copying that setStatus does.
     */
    static Status accessSetStatus(Status status1) {
        status = status1;
        return status1;
    }

    static Image accessGetImage(Frame base, String filename, Object getWith, boolean usePainter) {
        return getImage(base, filename, getWith, usePainter);
    }

    static void accessHideConfPanel() {
        hideConfPanel();
    }

    static Main$ConfPanel accessSetConfPanel(Main$ConfPanel confPanel1) {
        confPanel = confPanel1;
        return confPanel1;
    }

    static Window accessWizardWindow() {
        return wizardWindow;
    }

    static Window accessSetWizardWindow(Window wizardWindow1) {
        wizardWindow = wizardWindow1;
        return wizardWindow1;
    }
}
