package pexit.pex;

import static org.junit.Assert.*;

import java.awt.Frame;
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

import pexit.ChatHandler;
import pexit.ChatParser;
import pexit.ChatTab;
import pexit.ConstructableImage;
import pexit.Copier;
import pexit.DBFile;
import pexit.DB;
import pexit.DefaultCopier;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.Loader;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.MessageDataOutput;
import pexit.NetBoot;
import pexit.Profile;
import pexit.Zone;

/**
 * The jobs between two peers on this machine: this program (NetBoot, user "tester") runs each job
 * and the second instance (Other, user "bob", started as its own program) answers it; what
 * arrives there is read from its log (level 5 logs each message received).
 */
public class PeerJobsIT {
    static Other bob;
    static Object[] bobRecord;

    @BeforeClass
    public static void start() throws Exception {
        // Other presses keys with a Robot, and the tests open windows, so a display is required.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        NetBoot.ui();
        // the class loader the plug-in jars get at start (JarLoader), which received objects are made with
        new Loader();
        // as Main.initialize does at start: I own my friends' room, public and temporary rooms
        String[] mine = { "/Chat/Friends", "/~/Public", "/Chat/Chatrooms/Temporary" };
        for (String zone : mine) {
            Object[] row = Main.db.getZone(zone);
            row[4] = Main.getMyUser();
            row[8] = new Byte((byte)7);
        }
        // Other's constructor writes this instance's current tables into bob's home, so the room
        // owners set above must come first.
        bob = new Other("bob");
        // this instance learns of bob from a line of its pexit.rc, read on the idle call
        bob.meet();
        bobRecord = Main.db.getPeer(0, "bob", null, false, false, false);
        // This checks that the rc line gave bob's record his own address and port.
        assertEquals("127.0.0.1:" + bob.port, bobRecord[4]);
        // Community: bob's status Friend (trust 6) makes him a member of /Chat/Friends
        DB.setFlag(bobRecord, 15, 6);
        Main.pex.changePeer(0, bobRecord);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (bob != null) bob.stop();
    }

    /**
     * bobGot polls bob's log until the text appears or NetBoot.await gives up. A read that fails
     * while the log is being written counts as not yet.
     */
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
        // The private chat is opened first, as ChatTab does before a line is sent to it.
        Main.ui.joinZone(Main.pex, null, DefaultDB.toUser(bobRecord), true, true);
        // what ChatTab.sendChat hands the protocol for the private and for the room's input line
        assertTrue(Main.protocol.send(1, bobRecord, null, null, null, "hello bob", 0, new Object[0], 0, -1));
        assertTrue(bobGot("hello bob"));
        assertTrue(Main.protocol.send(0, null, null, "/Chat/Friends", null, "hello friends", 0, new Object[0], 0, -1));
        // The room and the sender, tab separated, in bob's log show the line reached him as a room
        // message.
        assertTrue(bobGot("/Chat/Friends\tpex:tester"));
    }

    /** A search across the peers finds bob's shared file; its download arrives whole, and bob's Transfers list names me. */
    @Test(timeout = 150000)
    public void searchAndDownload() throws Exception {
        Object[] zone = Main.db.getZone("/Search/File/Audio");
        Object[] words = Main.db.newRecord(zone);
        words[3] = "shared";
        DefaultProtocol.query(1, zone, -1, new BitSet(), new Object[][] { words }, null, 1 | DefaultProtocol.ADDRECORD, false, true, 100);
        Object[][] hit = new Object[1][];
        assertTrue(NetBoot.await(() -> {
            // Other results may have arrived as well, so the hit is picked by the name of bob's
            // file.
            for (Object r : NetBoot.results)
                if (((String)((Object[])r)[8]).endsWith("shared.mp3")) hit[0] = (Object[])r;
            return hit[0] != null;
        }));
        File local = new File(Main.getDownloads(), "shared.mp3");
        // The copier expects exactly the length of bob's tune.
        Copier copier = new DefaultCopier(0, local.getPath(), (String)hit[0][7], 0, 0, bob.tune.length, hit[0], null, null, Copier.HIDDEN);
        assertSame(copier, Main.protocol.download(hit[0], Main.db.getPeer((String)hit[0][7]), local.getPath(), DefaultProtocol.OVERWRITE, false, false, copier));
        assertTrue(NetBoot.await(() -> copier.isFinished()));
        assertArrayEquals(bob.tune, Files.readAllBytes(local.toPath()));
        // bob logs the path of the file he uploaded.
        assertTrue(bobGot("Upload finished: " + bob.shared.getPath()));
        // his Transfers list names me as its receiver, not pex: alone
        bob.control("invoke pexit.pex.Other$Sending\tlog");
        assertTrue(bobGot("Sending to " + DefaultDB.toUser(Main.myself)));
    }

    /** Browsing bob's library (HotZone tab) asks him for it; he answers with what he shares. */
    @Test(timeout = 60000)
    public void browse() throws Exception {
        Main.ui.queryPeer(bobRecord, Main.db.getZone("/Search/File/Audio"));
        // The text names this instance's port, so the logged response went to this program.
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

    /**
     * In a temporary room of mine bob is invited (the invitation reaches him with its link), then
     * banned (Eject and Ban): a join of his is refused.
     */
    @Test(timeout = 60000)
    public void temporaryRoom() throws Exception {
        Object[] room = Main.db.newTempZone();
        String name = (String)room[3];
        // Null means the join is allowed; the room starts open to bob.
        assertNull(Main.db.okToJoin(bobRecord, room, 3, 6));
        Main.db.addMember((Zone)room[1], DefaultDB.toUser(bobRecord), 0, -1, false);
        // This call sends the invitation checked below.
        Main.protocol.setMemberLevel(name, bobRecord, 3, -2);
        assertTrue(bobGot("You have been invited to join zone: " + name));
        // Level 0 is the ban; after it okToJoin must give a refusal.
        Main.protocol.setMemberLevel(name, bobRecord, 0, 0);
        assertNotNull(Main.db.okToJoin(bobRecord, room, 3, 6));
    }

    /** bob joins my temporary room as a Chatter in his zones window; my Eject (ChatTab's) reaches him. */
    @Test(timeout = 150000)
    public void eject() throws Exception {
        String name = (String)Main.db.newTempZone()[3], user = DefaultDB.toUser(bobRecord);
        // The first line adds the room under my name in bob's database, which the join on the
        // second line needs. Level 3 is logged as Chatter.
        bob.control("add 6 /~/Zone " + name + " " + Main.getMyUser(), "invoke pexit.pex.Other$Level\tjoin\t\ti\t" + name + "\t3");
        assertTrue(bobGot(name + "\t" + user + "\tChatter"));
        // The level change reaches bob and shows in his log as Non-member.
        Main.protocol.setMemberLevel(name, bobRecord, 0, -2);
        assertTrue(bobGot(name + "\t" + user + "\tNon-member"));
    }

    /**
     * My temporary room has a greeting (a text message, as Set Message as Chat Greeting keeps it);
     * bob joins it as its invitation's link has him do (the room under my name, then his join,
     * asked of his running program by lines of its pexit.rc), and the greeting reaches him.
     */
    @Test(timeout = 150000)
    public void greeting() throws Exception {
        Object[] room = Main.db.newTempZone();
        String name = (String)room[3];
        DB.setOption(room, 18, "chatg", "tWelcome to my room");
        bob.control("add 6 /~/Zone " + name + " " + Main.getMyUser(), "invoke %X\tjoin\t\ti\t" + name + "\t3");
        // bob's log is checked for the greeting text alone.
        assertTrue(bobGot("Welcome to my room"));
    }

    /** bob's status, sent to his friends as Peer.sendStatus does, shows here as what he is doing. */
    @Test(timeout = 150000)
    public void status() throws Exception {
        bob.control("invoke pexit.pex.Peer\tsendStatus\t\tBack soon!");
        // The peer record is fetched again on each poll, because the status arrives into bob's
        // record here.
        assertTrue(NetBoot.await(() -> "Back soon!".equals(DB.getOption(Main.db.getPeer(0, "bob", null, false, false, false), 20, "doing"))));
    }

    /**
     * bob's custom emoticon, asked for as the chat parser asks on a tag of his it lacks, and his
     * avatar, asked for as a chat tab with him does (Profile.loadAvatar), arrive here as pictures.
     */
    @Test(timeout = 60000)
    public void emoticonAndAvatar() throws Exception {
        Image[] emoticon = new Image[1];
        ChatParser plain = Main.getChatParser();
        // This stub parser captures the picture. The finally block restores the usual parser, so
        // later tests do not get the stub.
        class Shows extends DefaultPlugin implements ChatParser {
            public void parseMessage(String source, String defname, int defcol, int defstyle, int flags, Vector attachments, int offset) {}
            public String format(String source, Object[] record, ComposerCallback callback) { return source; }
            public void receivedCustomEmoticon(Object[] peer, String tag, Image picture) {
                if (Other.EMOTICON.equals(tag)) emoticon[0] = picture;
            }
        }
        Main.setChatParser(new Shows());
        // The frame is cleared in the finally block, because NetBoot otherwise runs without a
        // window.
        Main.setFrame(new Frame()); // the pictures are made for the window
        try {
            Main.pex.loadCustomEmoticon(bobRecord, Other.EMOTICON);
            assertTrue(NetBoot.await(() -> emoticon[0] != null));
            // The picture is 3 by 2, so a width of 3 shows it arrived intact.
            assertEquals(3, emoticon[0].getWidth(null));
        } finally {
            Main.setChatParser(plain);
            Main.setFrame(null);
        }
        // The profile is loaded before the avatar request, which needs it.
        new Profile().load();
        // the chat tab shows the avatar of the profile kept here (ChatTab.updateAvatar)
        String user = DefaultDB.toUser(bobRecord);
        Profile.loadAvatar(null, user, (zone, record) -> {});
        assertTrue(NetBoot.await(() -> Profile.getProfile(null, user) != null));
        // A height of 2 is that of Other.picture.
        assertEquals(2, ((ConstructableImage)Profile.getProfile(null, user)[13]).getHeight());
    }

    /** An instant message to bob, written and sent as the Instant Message dialog does, reaches him. */
    @Test(timeout = 60000)
    public void instantMessage() throws Exception {
        String user = DefaultDB.toUser(bobRecord);
        String handler = ChatTab.makeHandlerString(ChatTab.IM_TYPE, null, user);
        ChatHandler im = Main.db.getChatHandler(handler);
        MessageDataOutput body = im.newMessageDataOutput();
        body.initialize(null, user);
        body.open();
        byte[] text = "see you at noon".getBytes();
        body.write(text, 0, text.length);
        body.close();
        try {
            im.sendChat(1, null, user, handler, "lunch", body, new Object[] { new DBFile[0] }, true, -1L);
        } catch (NullPointerException e) {
            // sent; NetBoot has no window, so the chat tab's input line cleared after a send is missing
        }
        assertTrue(bobGot("handle called: /~/Public " + Main.getMyUser()));
        assertTrue(bobGot("lunch text/x-pex"));
        // he fetches its body from me (its name refers to my record of the files kept for sending)
        assertTrue(NetBoot.await(() -> {
            for (int row = 0; row < 20; row++) {
                Copier upload = DefaultProtocol.getCopier(1, row);
                // The .pxm file is the message body. The first such upload decides the result,
                // once it has finished.
                if (upload != null && String.valueOf(upload.getFile()).endsWith(".pxm")) return upload.isFinished();
            }
            return false;
        }));
    }
}
