package pexit.pex;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import pexit.ConstructableImage;
import pexit.DB;
import pexit.Main;
import pexit.NetBoot;

/**
 * The second instance of a two-peer test: pexit.Main started as its own program on 127.0.0.1
 * in a fresh home, on its own port, with the plug-in jars (and skin) of the build. Its home is written
 * beforehand with this program's own table files (DefaultDB.save): the "Pexit" port record,
 * its self record and a peer record of this (in-process) instance. Needs NetBoot.ui() first.
 */
public class Other {
    public final String name;
    public final int port;
    public final File home;
    public final Process process;
    /** a file the other shares in its library */
    public File shared;
    public final byte[] tune = new byte[5000];

    public Other(String name) throws Exception {
        this.name = name;
        port = NetBoot.freePort() + 2;
        home = Files.createTempDirectory("pexit-other").toFile();
        File plugins = new File(home, "plugins");
        plugins.mkdir();
        // target/plugins must exist, or listFiles returns null and the loop throws.
        for (File jar : new File("target/plugins").listFiles((d, n) -> n.endsWith(".jar")))
            Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath());
        Vector config = new Vector();
        for (Object o : Main.db.getAll(0)) {
            // The clone keeps the port change below out of this instance's own records.
            Object[] rec = ((Object[])o).clone();
            // Only the Pexit port record takes the other's port. Every other record is copied as
            // this instance has it.
            if ("Pexit".equals(rec[3]) && ((Number)rec[4]).intValue() == 3) rec[5] = new Integer(port);
            config.addElement(rec);
        }
        save(config, "configuration.pex");
        Object[] me = Main.myself.clone();
        me[3] = name;
        // The other's self record carries its own name and address, so the two instances stay
        // distinct.
        me[4] = "127.0.0.1:" + port;
        me[7] = null;
        Vector myself = new Vector();
        myself.addElement(me);
        save(myself, "myself.pex");
        Vector peers = new Vector();
        // the servers too, all on this machine: without its server record the slsk part would
        // fall back to its built-in outside address
        peers.addAll(Main.db.getAll(2));
        Object[] a = Main.myself.clone();
        // Table 2 must hold at least one record, or elementAt(0) throws.
        a[0] = ((Object[])Main.db.getAll(2).elementAt(0))[0];
        // Status 6 is Friend, the same value PeerJobsIT gives bob.
        a[15] = new Byte((byte)6);
        peers.addElement(a);
        save(peers, "peers.pex");
        // this instance is the other's friend (a member of its /Chat/Friends, as Peer.changePeer
        // makes a peer marked Friend)
        Vector members = new Vector(Main.db.getAll(7));
        Object[] friend = Main.db.newRecord(DB.TBLMEMBERS | DB.DBZONE);
        friend[DB.MEMBERNAME] = Main.getMyUser();
        friend[DB.MEMBERZONE] = ((Object[])Main.db.getZone("/Chat/Friends"))[1];
        DB.setFlag(friend, DB.MEMBERLEVEL, 4);
        DB.setFlag(friend, DB.MEMBERMAXLEVEL, 6);
        members.addElement(friend);
        save(members, "members.pex");
        shared = new File(home, "shared.mp3");
        // This is the same pattern as NutTest; tests compare a download against this array.
        for (int i = 0; i < tune.length; i++) tune[i] = (byte)(i * 7);
        Files.write(shared.toPath(), tune);
        Object[] file = Main.db.newRecord("/Search/File/Audio");
        file[1] = new Long(1); // its library index, as the library table gives a file added to it
        file[3] = "shared tune";
        file[8] = shared.getPath();
        file[9] = new Long(tune.length);
        Vector library = new Vector();
        library.addElement(file);
        // its profile (My Profile keeps it in the library under /Search/Personal/Interests)
        Object[] profile = Main.db.newRecord("/Search/Personal/Interests");
        profile[3] = "chess";
        // This is the other's own pex: address, built as meet() builds it.
        profile[7] = "pex:" + name + "/127.0.0.1:" + port;
        // its avatar (the picture of My Profile)
        profile[13] = new ConstructableImage(picture);
        library.addElement(profile);
        save(library, "library.pex");
        // a custom emoticon of its own, as Add a Custom Emoticon keeps it (DefaultChatParser)
        Object[] emoticon = Main.db.newRecord(Main.db.getZone("/~/Emoticons"));
        emoticon[1] = new Long(0L);
        emoticon[3] = new ConstructableImage(picture);
        emoticon[4] = EMOTICON;
        Vector emoticons = new Vector();
        emoticons.addElement(emoticon);
        save(emoticons, "emoticons.pex");
        // The seed runs after the default tables are written and before the process starts, so a
        // test can add or replace tables.
        if (seed != null) seed.accept(this);
        String java = System.getProperty("java.home") + "/bin/java";
        // ISO-8859-1 matches the charset log() uses to read the log. test-classes is on the class
        // path so that main can be a test class such as PhoneIT.
        process = new ProcessBuilder(java, "-Dfile.encoding=ISO-8859-1",
            "--add-exports", "java.desktop/com.sun.java.swing.plaf.motif=ALL-UNNAMED",
            "-cp", "target/classes" + File.pathSeparator + "target/lib/*" + File.pathSeparator + "target/test-classes", main,
            "-h", home.getPath() + File.separator, "-ip", "127.0.0.1", "-loglevel", "5",
            "-logfile", new File(home, "log.txt").getPath(), "-I", "---")
            .redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
        // "---" shows its "No registrar" box: answer it (and any other box) with Enter, which
        // presses the focused Ok, until the other is up.
        Robot robot = new Robot();
        // This waits at most about 60 seconds and returns then whether or not UP has appeared in
        // the log.
        for (int i = 0; i < 60 && !log().contains(UP); i++) {
            Thread.sleep(1000);
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
        }
    }

    /** Picks a level in the zones window's Membership Level box (ZoneNode.changeLevel); run in the other by "invoke" in its pexit.rc. */
    public static class Level {
        public int join(String zone, int level) {
            // The other's Level.join returns whatever tryJoin returns.
            return Main.ui.tryJoin(Main.pex, Main.db.getZone(zone), level);
        }
    }

    /**
     * Saves a file of user's library, as Save File on a hit of his does, on a connection of its own
     * (which brings him its record, as after a restart); run in the other by "invoke" in its pexit.rc.
     */
    public static class Fetch {
        public void get(String user, String path) {
            Object[] file = Main.db.newRecord("/Search/File/Audio");
            file[7] = user;
            file[8] = path;
            // user is the only peer the other talks to: close every connection, his and its own
            for (Object c : pexit.DefaultProtocol.connections.toArray()) pexit.DefaultProtocol.close((pexit.Connection)c);
            Main.protocol.download(file, Main.db.getPeer(user), Main.getDownloads() + "fetched", pexit.DefaultProtocol.OVERWRITE, false, false, null);
        }
    }

    /** Logs whom the Transfers window's Sending list names; run in the other by "invoke" in its pexit.rc. */
    public static class Sending {
        public void log() {
            // Only the first 20 rows are looked at.
            for (int row = 0; row < 20; row++) {
                pexit.Copier upload = pexit.DefaultProtocol.getCopier(1, row);
                if (upload != null) Main.log(1, "Sending to " + upload.getUser());
            }
        }
    }

    /** writes more of the other's home before it starts (tables of a test's own) */
    public static java.util.function.Consumer<Other> seed;

    /** the class the other runs: pexit.Main, or a test's main that drives it */
    public static String main = "pexit.Main";
    /**
     * This is the log text the constructor waits for before returning.
     */
    static final String UP = "Running...";
    /** the tag of the other's custom emoticon */
    public static final String EMOTICON = ":bob:";
    /** the picture of its emoticon and avatar, 3 by 2 */
    public static final BufferedImage picture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);

    /**
     * Has the other run these lines of control (pexit.rc), as it does at its next idle minute; returns
     * once it has read them (it deletes the file then).
     */
    public void control(String... lines) throws Exception {
        File rc = new File(home, "pexit.rc");
        // The trailing newline ends the last line as well.
        Files.write(rc.toPath(), (String.join("\n", lines) + "\n").getBytes());
        // The other deletes the file once it has read it. This waits at most about 70 seconds and
        // returns either way.
        for (int i = 0; i < 70 && rc.exists(); i++) Thread.sleep(1000);
    }

    void save(Vector v, String file) {
        Main.db.save(new File(home, file).getPath(), v);
    }

    /** The other's log so far. */
    public String log() throws Exception {
        if (!new File(home, "log.txt").exists()) return "";
        // The other runs with -Dfile.encoding=ISO-8859-1, so its log is read in the same charset.
        return new String(Files.readAllBytes(new File(home, "log.txt").toPath()), "ISO-8859-1");
    }

    /** This program learns of the other by README's pexit.rc line (a peer of status Unknown), read on its next idle call. */
    public void meet() throws Exception {
        // This writes this instance's own pexit.rc, not the other's. The fields are tab separated.
        Files.write(new File(Main.getHome(), "pexit.rc").toPath(), ("invoke pexit.DefaultDB\tgetPeer\t\tb\tb\tb\tpex:" + name + "/127.0.0.1:" + port + "\ttrue\ttrue\ttrue\n").getBytes());
        // The idle call makes the rc file be read now instead of at the next idle minute.
        Main.getMain().call("IDLE", null);
    }

    public void stop() throws Exception {
        // Waiting for the exit first means the process is no longer writing files when they are
        // deleted.
        process.destroy();
        process.waitFor();
        try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(home.toPath())) {
            // Reverse order deletes each file before the directory that holds it.
            all.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }
}
