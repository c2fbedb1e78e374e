package pexit.yh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import pexit.Connection;
import pexit.DB;
import pexit.DefaultDB;
import pexit.GroupManager;
import pexit.Main;
import pexit.NetBoot;
import pexit.ScanStruct;
import pexit.UserInterface;
import pexit.UserPassword;
import pexit.Zone;
import ymsg.YmsgServer;

/**
 * The yh part against the YMSG stand-in on this machine. The program signs on as "alice"; "bob"
 * is another signed-on user: his login goes through the part's own challenge answer, and the
 * records he gets afterwards are kept as they come.
 */
public class YhTest {
    static YmsgServer server;
    static Client client;

    @BeforeClass
    public static void signOn() throws Exception {
        NetBoot.ui();
        server = new YmsgServer(0);
        server.addAccount("alice", "wonder");
        server.addAccount("bob", "builder");
        server.start();
        Other bob = Other.signOn("bob", "builder"); // bob has alice in his list, as he added her while she was away
        bob.send(0x83, new Pair(1, "bob"), new Pair(7, "alice"), new Pair(65, "Friends"));
        bob.await(0x83);
        bob.close();
        Main.db.setParameter("yh", Byte.valueOf((byte)8), "127.0.0.1:" + server.getPort());
        GroupManager.addUp("yh", "YH id", new UserPassword("alice", "wonder", false), 1);
        client = new Client();
        Main.addPlugin(client.getClass().getName(), client, true);
        client.loaded();
        client.call("IDLE", null);
        assertTrue(NetBoot.await(() -> Client.gm.logon));
    }

    static Object[] peer(String name) {
        return Main.db.getPeer(Client.protocolNo, name, null);
    }

    /**
     * Adding bob in the members window puts him in alice's list on the server, which then tells
     * alice when he signs on and off; removing him takes him out of the zone once the server has
     * answered.
     */
    @Test
    public void buddyListAndPresence() throws Exception {
        Object[] bobPeer = peer("bob");
        Object[] friends = GroupManager.getGroup("Friends");
        DB.setFlag(friends, 8, 7); // I own my friends zone, as Main.initialize makes it
        Main.db.addMember((Zone)friends[1], DefaultDB.toUser(bobPeer), 0, 0, false);
        Main.protocol.setMemberLevel("/Chat/Friends", bobPeer, 3, -2);
        Other bob = Other.signOn("bob", "builder");
        assertTrue(NetBoot.await(() -> DB.getFlag(bobPeer, 17) >= 5));
        bob.close();
        assertTrue(NetBoot.await(() -> DB.getFlag(bobPeer, 17) < 5));
        assertFalse("Online".equals(UserInterface.getPeerDoing(bobPeer, "doing"))); // the status text his sign-off leaves
        Main.protocol.deleteMember(friends, bobPeer);
        assertTrue(NetBoot.await(() -> Main.db.getMember("/Chat/Friends", DefaultDB.toUser(bobPeer), false) == null));
    }

    @Test
    public void instantMessage() throws Exception {
        Object[] bobPeer = peer("bob");
        Other bob = Other.signOn("bob", "builder");
        Vector to = new Vector();
        to.addElement(bobPeer);
        assertTrue(client.send(1, to, null, null, null, null, "hello bob", 0, new Object[0], 0, 0, 0L));
        Other.Got im = bob.await(6);
        assertEquals("alice", im.get(4));
        assertEquals("hello bob", im.get(14));
        bob.send(6, new Pair(1, "bob"), new Pair(5, "alice"), new Pair(14, "hello alice"));
        assertTrue(NetBoot.await(() -> NetBoot.heard.contains("hello alice")));
        bob.close();
    }

    @Test
    public void conference() throws Exception {
        Object[] bobPeer = peer("bob");
        Other bob = Other.signOn("bob", "builder");
        String path = Client.chatRoomRoot + "/lounge";
        Object[] room = Main.db.newChildZone(Main.db.getZone(Client.chatRoomRoot), true);
        room[3] = path;
        Main.db.addRecord(6, room);
        assertTrue(client.addMember(room, bobPeer));
        Other.Got invite = bob.await(0x18);
        assertEquals("alice", invite.get(50));
        assertEquals("lounge", invite.get(57));
        bob.send(0x19, new Pair(1, "bob"), new Pair(57, "lounge"), new Pair(3, "alice"));
        assertTrue(NetBoot.await(() -> Main.db.getMember(path, DefaultDB.toUser(bobPeer), false) != null));
        Vector members = Main.db.getMembers(path, 0, false);
        assertTrue(client.send(0, null, members, null, path, null, "hello room", 0, new Object[0], 0, 0, 0L));
        Other.Got said = bob.await(0x1D);
        assertEquals("alice", said.get(3));
        assertEquals("hello room", said.get(14));
        bob.close();
    }

    /** Offline in Set My Status makes alice invisible: bob, who has her in his list, sees her go. */
    @Test
    public void offlineStatus() throws Exception {
        Other bob = Other.signOn("bob", "builder");
        client.setDisplayedStatus(4);
        assertEquals("alice", bob.await(0x02).get(7));
        client.setDisplayedStatus(0);
        bob.close();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Other bob = Other.attempt("bob", "wrong");
        assertEquals(-1, bob.await(0x54).r.status);
        bob.close();
    }

    /** Another YMSG user: signed on by the part's own login code, then kept as plain records. */
    static class Other extends Client {
        YHConnection yc;
        boolean on;
        final Vector got = new Vector();

        /** A record as it came, with its pairs. */
        static class Got {
            YHRecord r;
            Pair[] p;
            String get(int key) {
                for (int i = 0; i < p.length; i++) if (p[i].key == key) return p[i].value;
                return null;
            }
        }

        public boolean gotMessage(Connection c, Object o, int n) {
            YHRecord r = (YHRecord)o;
            if (r.service == 0x4C || r.service == 0x57) return super.gotMessage(c, o, n);
            if (r.service == 0x55) on = true;
            Got g = new Got();
            g.r = r;
            g.p = YHLib.parsePairs(r.pairs);
            got.addElement(g);
            restart(c);
            return true;
        }

        static Other signOn(String name, String password) throws Exception {
            Other o = attempt(name, password);
            assertTrue(o.on);
            return o;
        }

        /** Goes through the login up to the server's first answer to it. */
        static Other attempt(String name, String password) throws Exception {
            Other o = new Other();
            java.lang.reflect.Field up = Client.class.getDeclaredField("up");
            up.setAccessible(true);
            up.set(o, new UserPassword(name, password, false));
            o.yc = new YHConnection();
            o.yc.subprotocol = o;
            o.yc.socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
            o.yc.is = o.yc.socket.getInputStream();
            o.yc.os = new BufferedOutputStream(o.yc.socket.getOutputStream());
            o.connect(o.yc);
            assertTrue(o.pump(() -> o.got.size() > 0));
            return o;
        }

        boolean pump(java.util.function.BooleanSupplier done) throws Exception {
            for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
                if (!yc.doWork()) Thread.sleep(5);
            return done.getAsBoolean();
        }

        /** The first record of the service that came, waiting up to ten seconds. */
        Got await(int service) throws Exception {
            Got[] found = new Got[1];
            pump(() -> {
                for (int i = 0; i < got.size() && found[0] == null; i++)
                    if (((Got)got.elementAt(i)).r.service == service) found[0] = (Got)got.elementAt(i);
                return found[0] != null;
            });
            assertTrue(found[0] != null);
            got.removeElement(found[0]);
            return found[0];
        }

        void send(int service, Pair... p) throws Exception {
            ScanStruct.sendStruct(yc.os, new YHRecord((short)service, 0, 0, p), ScanStruct.BIGENDIAN, -1);
        }

        void close() throws Exception {
            yc.socket.close();
        }
    }
}
