package pexit.pex;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.io.File;
import java.nio.file.Files;
import java.util.BitSet;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pexit.ChatParser;
import pexit.Copier;
import pexit.DB;
import pexit.DefaultCopier;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.NetBoot;

/**
 * The jobs between two peers on this machine: this program (NetBoot, user "tester") runs each job
 * and the second instance (Other, user "bob", started as its own program) answers it; what
 * arrives there is read from its log (level 5 logs each message received).
 */
public class PeerJobsTest {
    static Other bob;
    static Object[] bobRecord;

    @BeforeClass
    public static void start() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        NetBoot.ui();
        // as Main.initialize does at start: I own my friends' room, public and temporary rooms
        String[] mine = { "/Chat/Friends", "/~/Public", "/Chat/Chatrooms/Temporary" };
        for (String zone : mine) {
            Object[] row = Main.db.getZone(zone);
            row[4] = Main.getMyUser();
            row[8] = new Byte((byte)7);
        }
        bob = new Other("bob");
        // bob, knowing this instance, connects at start; his record here comes from that handshake
        String user = "pex:bob/127.0.0.1:" + bob.port;
        assertTrue("bob never connected", NetBoot.await(() -> Main.db.getPeer(0, null, "127.0.0.1:" + bob.port, false, false, false) != null));
        bobRecord = Main.db.getPeer(user);
        // Community: bob's status Friend (trust 6) makes him a member of /Chat/Friends
        DB.setFlag(bobRecord, 15, 6);
        Main.pex.changePeer(0, bobRecord);
    }

    @AfterClass
    public static void stop() {
        if (bob != null) bob.stop();
    }

    static boolean bobGot(String text) throws Exception {
        return NetBoot.await(() -> {
            try {
                return bob.log().contains(text);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** A private chat with bob and a line to the friends' room reach him. */
    @Test(timeout = 60000)
    public void chat() throws Exception {
        Main.ui.joinZone(Main.pex, null, DefaultDB.toUser(bobRecord), true, true);
        // what ChatTab.sendChat hands the protocol for the private and for the room's input line
        assertTrue(Main.protocol.send(1, bobRecord, null, null, null, "hello bob", 0, new Object[0], 0, -1));
        assertTrue(bobGot("hello bob"));
        assertTrue(Main.protocol.send(0, null, null, "/Chat/Friends", null, "hello friends", 0, new Object[0], 0, -1));
        assertTrue(bobGot("/Chat/Friends\tpex:tester"));
        Thread.sleep(Integer.getInteger("peek", 0));
    }

    /** A search across the peers finds bob's shared file; its download arrives whole. */
    @Test(timeout = 60000)
    public void searchAndDownload() throws Exception {
        Object[] zone = Main.db.getZone("/Search/File/Audio");
        Object[] words = Main.db.newRecord(zone);
        words[3] = "shared";
        DefaultProtocol.query(1, zone, -1, new BitSet(), new Object[][] { words }, null, 1 | DefaultProtocol.ADDRECORD, false, true, 100);
        Object[][] hit = new Object[1][];
        assertTrue(NetBoot.await(() -> {
            for (Object r : NetBoot.results)
                if (((String)((Object[])r)[8]).endsWith("shared.mp3")) hit[0] = (Object[])r;
            return hit[0] != null;
        }));
        File local = new File(Main.getDownloads(), "shared.mp3");
        Copier copier = new DefaultCopier(0, local.getPath(), (String)hit[0][7], 0, 0, bob.tune.length, hit[0], null, null, Copier.HIDDEN);
        assertSame(copier, Main.protocol.download(hit[0], Main.db.getPeer((String)hit[0][7]), local.getPath(), DefaultProtocol.OVERWRITE, false, false, copier));
        assertTrue(NetBoot.await(() -> copier.isFinished()));
        assertArrayEquals(bob.tune, Files.readAllBytes(local.toPath()));
        assertTrue(bobGot("Upload finished: " + bob.shared.getPath()));
    }

    /** Browsing bob's library (HotZone tab) asks him for it; he answers with what he shares. */
    @Test(timeout = 60000)
    public void browse() throws Exception {
        Main.ui.queryPeer(bobRecord, Main.db.getZone("/Search/File/Audio"));
        assertTrue(bobGot(" responses: 1 to 127.0.0.1:" + Main.getPort()));
    }

    /** Viewing bob's profile brings his profile record into the library here (Peer.addInterestRecord). */
    @Test(timeout = 60000)
    public void profile() throws Exception {
        assertTrue(Main.pex.loadPeerProfile(bobRecord, 0));
        assertTrue(NetBoot.await(() -> {
            for (Object r : Main.db.getAll(1))
                if ("chess".equals(((Object[])r)[3])) return true;
            return false;
        }));
    }

    /** bob's custom emoticon, named in a chat of his, is copied here and handed to the chat parser. */
    @Test(timeout = 60000)
    public void customEmoticon() throws Exception {
        Image[] got = new Image[1];
        Main.setChatParser(new Parser() {
            public void receivedCustomEmoticon(Object[] data, String filename, Image picture) {
                System.out.println("EMO " + filename + " " + picture);
                if (Other.EMOTICON.equals(filename)) got[0] = picture;
            }
        });
        Main.logLevel = 5;
        Main.pex.loadCustomEmoticon(bobRecord, Other.EMOTICON);
        assertTrue(NetBoot.await(() -> got[0] != null));
        assertEquals(8, got[0].getWidth(null));
    }

    /** Leaves chat text as it is (as NetBoot's parser does) and takes the emoticons received. */
    static abstract class Parser extends DefaultPlugin implements ChatParser {
        public void parseMessage(String source, String defname, int defcol, int defstyle, int flags, Vector attachments, int offset) {}
        public String format(String source, Object[] record, ChatParser.ComposerCallback callback) { return source; }
    }
}
