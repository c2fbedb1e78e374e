package pexit;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import pexit.pex.Peer;

/**
 * Starts the core as Main.main does up to its listeners, on 127.0.0.1 in a fresh home, for the
 * tests of the network parts (irc, nut, slsk, rss); ui() adds the window's parts the chat and
 * transfer code use, without showing a frame, and keeps the texts received (heard).
 */
public class NetBoot {
    /**
     * Guards start so the core is built once per JVM, whichever test class calls it first.
     */
    private static boolean started;
    /** The search results received, as the parts handed them on (nothing is stored or shown). */
    public static final Vector results = new Vector();
    /** The texts the chat code handed on as received (trimmed). */
    public static final Vector heard = new Vector();

    /** Sets this machine's address to 127.0.0.1, as "-ip 127.0.0.1" does. */
    public static void localhost() throws Exception {
        // The field is private; setting it by reflection stands in for the command-line option.
        Field address = Main.class.getDeclaredField("localAddress");
        address.setAccessible(true);
        address.set(null, InetAddress.getByName("127.0.0.1"));
        // Must follow the address change, since GUIDs take the address read here.
        GUID.setDefaultIP(Main.getMyIntIP());
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        localhost();
        // A fresh temporary home per JVM; the trailing separator is needed because paths are made
        // by concatenation.
        Main.home = Files.createTempDirectory("pexit").toString() + File.separator;
        Main.downloadsDir = Main.home + "downloads" + File.separator;
        Main.dataDir = Main.home + "data" + File.separator;
        new File(Main.downloadsDir).mkdir();
        new File(Main.dataDir).mkdir();
        Field status = Main.class.getDeclaredField("status");
        status.setAccessible(true);
        Constructor main = Main.class.getDeclaredConstructor();
        main.setAccessible(true);
        Main.main = (Main)main.newInstance();
        status.set(null, new Quiet());
        Main.db = new DefaultDB();
        Main.db.loadAll();
        Method initMyself = Main.class.getDeclaredMethod("initMyself");
        initMyself.setAccessible(true);
        initMyself.invoke(null);
        // Field 3 is my user name, fixed so tests can name themselves.
        Main.myself[3] = "tester";
        Main.addPlugin("pexit.Main", Main.main, true);
        Main.addPlugin("pexit.DefaultDB", Main.db, true);
        // A free port keeps several runs on one machine from clashing.
        Main.setPort(freePort());
        Main.protocol = DefaultProtocol.setWorkers(4);
        Main.addPlugin("pexit.DefaultProtocol", Main.protocol, true);
        Main.http = new HttpPeer();
        Main.pex = new Peer();
        Main.addPlugin(Main.pex.getClass().getName(), Main.pex, true);
        Main.addPlugin(Main.http.getClass().getName(), Main.http, true);
        Main.streamServer = new DefaultStreamServer(Main.getPort(), Main.getMyInetIP());
        Main.addPlugin("pexit.DefaultStreamServer", Main.streamServer, true);
        // Every search result passes through this filter, so the tests see results without a
        // window.
        Main.queryResultsFilter = new Results();
        started = true;
    }

    /** Adds the window's parts the chat code shows its messages and transfers in. */
    public static synchronized void ui() throws Exception {
        start();
        // The UserInterface is made only once; later calls keep it.
        if (Main.ui == null) ui(new UserInterface());
    }

    /** Makes ui the window, its chat tab the active one as in the program's window, with quiet plug-ins. */
    public static void ui(UserInterface ui) {
        Main.setChatParser(new Plain());
        Main.setAlertManager(new Alerts());
        Main.chatManager = new Heard();
        Main.ui = ui;
        // Tab 1, the chat tab, becomes the active one, as the chat code expects.
        ui.setLastActive((LastActive)ui.getTab(1));
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; it is closed so the caller can bind it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** Waits up to ten seconds for a condition. */
    public static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 100 tries of 100 ms, ten seconds; the check after the loop counts a condition met on the
        // last sleep.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        return done.getAsBoolean();
    }

    /** The first result of a search whose file name (field 8) is name, waiting up to ten seconds. */
    public static Object[] result(String name) throws InterruptedException {
        // A one-element array, since the lambda cannot assign a local.
        Object[][] found = new Object[1][];
        await(() -> {
            for (int i = 0; i < results.size() && found[0] == null; i++)
                if (name.equals(((Object[])results.elementAt(i))[8])) found[0] = (Object[])results.elementAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    static class Results extends DefaultPlugin implements QueryResultsFilter {
        public Object[] filter(Object[] peer, int trust, int op, int type, int window, Object[] record) {
            results.addElement(record);
            // Each record is kept in arrival order.
            return null;
        }
        public void finished(Zone zone, Object[] query, int count, int responses) {}
    }

    /** Keeps what the chat code hands on as received. */
    static class Heard extends DefaultPlugin implements ChatManager {
        /**
         * Never returns null: with no fields an empty array is handed back.
         */
        public Object[] sending(String myUser, String user, String chat, String date, String filename, String subject, Object[] fields) { return fields != null ? fields : new Object[0]; }
        public long messageID(String myUser, String user, String chat, String date, String filename, String subject, Object[] fields) { return 0; }
        public String received(long id, Object[] fields, String myUser, String user, String chat, String date, String filename, String subject, Object[] attachmentFiles, int bytes, boolean handled) {
            // Trimmed so tests can compare the text without line ends; subject must not be null.
            heard.addElement(subject.trim());
            return subject;
        }
    }

    /** Leaves chat text as it is: the skinned parser needs the look the window loads. */
    static class Plain extends DefaultPlugin implements ChatParser {
        public void parseMessage(String source, String defname, int defcol, int defstyle, int flags, Vector attachments, int offset) {}
        public String format(String source, Object[] record, ComposerCallback callback) { return source; }
        public void receivedCustomEmoticon(Object[] data, String filename, Image emoticonPicture) {}
    }

    static class Alerts extends DefaultPlugin implements AlertManager {
        public int parseStatus(String cmd, String s) { return -1; }
        public void alert(String cmd, Object[] s, int id) {}
    }

    static class Quiet implements Status {
        public void setStatus(int i, String s) {}
        public String getStatus(int i) { return ""; }
        public void setTip(int i, String s) {}
        public String getTip(int i) { return ""; }
        public void setIconic(int i, String prefix, String key, String protocol, boolean on) {}
        public void setIcon(int i, Image image, boolean align) {}
        public Component[] getIcons(int i) { return null; }
        public void setIcons(int i, Component[] icons) {}
    }
}
