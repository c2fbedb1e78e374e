package pexit.aim;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import oscar.StandInServer;
import pexit.Bytes;
import pexit.DB;
import pexit.DefaultDB;
import pexit.GroupManager;
import pexit.Main;
import pexit.NetBoot;
import pexit.ScanStruct;
import pexit.UserInterface;
import pexit.UserPassword;
import pexit.Zone;

/**
 * The aim part against the OSCAR stand-in on this machine. The program signs on as the AIM user
 * "alice" and the ICQ user 1001; the other users are plain OSCAR connections built of the
 * part's wire classes.
 */
public class AimTest {
    /**
     * Shared by every test; Raw users reach it through loginPort, and service connections reach it
     * through AimLib.authPort, which holds its servicePort.
     */
    static StandInServer server;
    static int loginPort;
    static ICQ client;
    /**
     * Filled by Shown.showChat and polled by chatRoom until the room's incoming line appears.
     */
    static Vector shown = new Vector(); // texts the program showed in its chat window

    /**
     * The UI must be installed before the clients load so that shown texts reach Shown. Both the
     * login port and the service port must listen before the program tries to sign on.
     */
    @BeforeClass
    public static void signOn() throws Exception {
        NetBoot.start();
        NetBoot.ui(new Shown());
        server = new StandInServer(NetBoot.freePort());
        server.addAccount("alice", "apass");
        server.addAccount("bob", "bpass");
        server.addAccount("1001", "ipass");
        server.addAccount("1002", "jpass");
        loginPort = NetBoot.freePort();
        server.listen(loginPort, true);
        server.listen(server.servicePort, false);
        // Raw.service signs on to this same port, whatever address the server's answer names.
        AimLib.authPort = Integer.toString(server.servicePort);
        Main.db.setParameter("aim", Byte.valueOf((byte)23), "127.0.0.1:" + loginPort);
        Main.db.setParameter("icq", Byte.valueOf((byte)23), "127.0.0.1:" + loginPort);
        GroupManager.addUp("aim", "Aim screen name", new UserPassword("alice", "apass", false), 1);
        GroupManager.addUp("icq", "Icq number", new UserPassword("1001", "ipass", false), 5);
        // One ICQ instance drives both sign-ons; the test waits on its AIM groupManager and its
        // icqGroupManager.
        client = new ICQ();
        Main.addPlugin(client.getClass().getName(), client, true);
        client.loaded();
        client.call("IDLE", null);
        assertTrue(NetBoot.await(() -> client.groupManager.logon && client.icqGroupManager.logon));
    }

    /**
     * Looks up a peer under the AIM subprotocol by screen name, where icqMessage looks one up
     * under the ICQ subprotocol by number.
     */
    static Object[] aimPeer(String name) {
        return Main.db.getPeer(Client.subprotocolNo, name, null);
    }

    /** Adds the buddy to the stored list as the members window does, and waits for the server. */
    static Object[] addFriend(String name) throws Exception {
        // The server's count is read before the add, so the wait below only needs a rise and works
        // whatever an earlier test left listed.
        Object[] peer = aimPeer(name);
        Object[] friends = GroupManager.getGroup("Buddies");
        int before = server.buddies("alice", name);
        Main.db.addMember((Zone)friends[1], DefaultDB.toUser(peer), 0, 0, false);
        Main.protocol.setMemberLevel("/Chat/Buddies", peer, 3, -2);
        assertTrue(NetBoot.await(() -> server.buddies("alice", name) > before));
        return peer;
    }

    @Test
    public void buddyListAndPresence() throws Exception {
        // Bob must be on alice's list before he signs on, so that his sign-on and sign-off change
        // flag 17 of his peer.
        Object[] bobPeer = addFriend("bob");
        Raw bob = Raw.aim("bob", "bpass");
        assertTrue(NetBoot.await(() -> DB.getFlag(bobPeer, 17) >= 5));
        bob.close();
        assertTrue(NetBoot.await(() -> DB.getFlag(bobPeer, 17) < 5));
        int listed = server.buddies("alice", "bob");
        // Deleting from the Buddies group must also reach the server; the count taken just before
        // it is the baseline.
        Main.protocol.deleteMember(GroupManager.getGroup("Buddies"), bobPeer);
        assertTrue(NetBoot.await(() -> server.buddies("alice", "bob") < listed));
    }

    /** A buddy put in a group the server doesn't hold makes that group with an id no group in the list, nor the root group, holds. */
    @Test
    public void newGroupTakesAFreeId() throws Exception {
        // The list is read through reflection, and the same Vector is filled, so the SSI handler
        // sees the fillers.
        Field field = SSI.class.getDeclaredField("aimItems");
        field.setAccessible(true);
        Vector items = (Vector)field.get(null), fillers = new Vector();
        int free = 99;
        // Whenever an item holds the candidate id, it is lowered and the scan restarts; with items
        // holding 99 and 98, free ends at 97.
        for (int i = 0; i < items.size(); i++) // the one id left is one the list doesn't hold
            if (((Item)items.elementAt(i)).gid == free) { free--; i = -1; }
        // With fillers on every other id from 0 to 99, free is the only id in that range that no
        // item holds, so the new group can take no other.
        for (int id = 0; id < 100; id++)
            if (id != free) fillers.addElement(new Item("filler" + id, (short)id, (short)0, null));
        items.addAll(fillers);
        try {
            Object[] peer = aimPeer("bob");
            Object[] fresh = GroupManager.getGroup("Fresh");
            Main.db.addMember((Zone)fresh[1], DefaultDB.toUser(peer), 0, 0, false);
            Main.protocol.setMemberLevel("/Chat/Fresh", peer, 3, -2);
            assertTrue(NetBoot.await(() -> ((SSI)AimLib.findHandler(SSI.family)).findItme(items, "Fresh", false) != null));
            assertEquals(free, ((SSI)AimLib.findHandler(SSI.family)).findItme(items, "Fresh", false).gid);
        } finally {
            // Removing the fillers keeps them from leaking into the list that later tests use.
            items.removeAll(fillers);
        }
    }

    @Test
    public void instantMessage() throws Exception {
        Object[] bobPeer = addFriend("bob");
        Raw bob = Raw.aim("bob", "bpass");
        assertTrue(NetBoot.await(() -> DB.getFlag(bobPeer, 17) >= 5));
        Vector to = new Vector();
        // The clone leaves bobPeer unchanged, so later lookups and flag checks on it still see his
        // full record.
        Object[] found = bobPeer.clone(); // bob as a row of the AIM search results gives him: no address
        found[4] = "";
        to.addElement(found);
        assertTrue(client.send(1, to, null, null, null, null, "hello bob", 0, new Object[0], 0, 0, 0L));
        // The program's message arrives at bob as SNAC (4,7); text() pulls the words out of TLV 2.
        assertTrue(bob.text(bob.await(4, 7)).contains("hello bob"));
        bob.im("alice", "hello alice");
        assertTrue(NetBoot.await(() -> NetBoot.heard.contains("hello alice")));
        bob.close();
    }

    @Test
    public void chatRoom() throws Exception {
        Object[] bobPeer = aimPeer("bob");
        Raw bob = Raw.aim("bob", "bpass");
        String path = Client.chatZonePath + "/lounge";
        // The zone is built by hand with the fields the program reads: its path, its subprotocol
        // and flag 8.
        Object[] room = Main.db.newChildZone(Main.db.getZone(Client.chatZonePath), true);
        room[3] = path;
        room[9] = Byte.valueOf((byte)Client.subprotocolNo);
        DB.setFlag(room, 8, 7);
        assertTrue(client.create(room));
        Main.db.addRecord(6, room);
        // Both the room and its chat connection must exist before bob is invited, or the
        // invitation has no room to name.
        assertTrue(NetBoot.await(() -> AimLib.findChatRoom("lounge") != null && AimLib.findChatRoom("lounge").chat != null));
        // invite bob, as the members window does
        Main.db.addMember((Zone)room[1], DefaultDB.toUser(bobPeer), 0, 0, false);
        Main.protocol.setMemberLevel(path, bobPeer, 3, -2);
        // The invitation comes as a channel 2 message; its rendezvous TLV 0x2711 gives the data
        // that bob hands to the 0x0e service request.
        Vector offer = (Vector)new Type5(null, bob.rendezvous(bob.await(4, 7)), 2).objects;
        Raw chat = bob.service(0x0e, AimLib.getTLV(offer, 0x2711).data);
        // Flag 5 of bob's member record reaching 3 shows that the program has seen him join the
        // room.
        assertTrue(NetBoot.await(() -> DB.getFlag(Main.db.getMember(path, DefaultDB.toUser(bobPeer), false), 5) == 3));
        assertTrue(Main.protocol.send(0, null, null, path, null, "hello room", 0, new Object[0], 0, 0)); // as the room's view sends
        SNAC said = chat.await(0x0e, 6);
        for (Object s : bob.snacs.toArray()) // the room's line, and no private copy of it (a channel 1 message; the invitation may come again, on channel 2)
            assertFalse(((SNAC)s).fi == 4 && ((SNAC)s).st == 7 && AimLib.getTLV(Raw.afterSender((SNAC)s), 2) != null);
        // The room's message data starts after 10 bytes, an 8-byte cookie and a channel, the same
        // layout im builds.
        Vector tlvs = AimLib.parseTLVs(AimLib.getBytes(said.data, 10, said.data.length - 10), 0, false);
        TLV text = AimLib.getTLV(AimLib.parseTLVs(AimLib.getTLV(tlvs, 5).data, 0, false), 1);
        assertTrue(new String(text.data).contains("hello room"));
        byte[] say = new TLV((short)5, new TLV[] {new TLV((short)1, "hi all".getBytes())}).getData();
        // The prefix is eight cookie bytes followed by channel 3, laid out as im lays out its
        // head.
        chat.send(0x0e, 5, Raw.concat(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 0, 3}, say));
        assertTrue(NetBoot.await(() -> shown.contains("hi all")));
        chat.close();
        bob.close();
    }

    /** Files offered to carol and then to bob: bob, who connects first and answers with his cookie, is not sent carol's. */
    @Test
    public void offeredFileGoesToItsPeerOnly() throws Exception {
        Raw bob = Raw.aim("bob", "bpass");
        String[] names = {"carol", "bob"};
        for (String name : names) {
            File f = File.createTempFile("for-" + name, ".txt");
            Files.write(f.toPath(), ("file for " + name).getBytes());
            Object[] rec = Main.db.newRecord(Main.db.getZone("/Chat"));
            rec[8] = f.getPath();
            rec[9] = Long.valueOf(f.length());
            // Carol is offered a file first, so a transfer that ignored the cookie would send her
            // file on bob's connection.
            client.sendPeerAFile(null, aimPeer(name), rec);
        }
        // The first 8 bytes of bob's (4,7) message are the cookie of the offer made to him.
        byte[] cookie = AimLib.getBytes(bob.await(4, 7).data, 0, 8);
        Socket s = new Socket("127.0.0.1", Client.transferPort);
        s.setSoTimeout(5000);
        byte[] h = new byte[256];
        // The program sends a 256-byte header first; the test sends it back changed into the
        // receiver's answer.
        new DataInputStream(s.getInputStream()).readFully(h);
        h[7] = 2; // the answer, 0x0202, with bob's cookie as the program's own receiver sends it
        h[6] = 2;
        System.arraycopy(cookie, 0, h, 8, 8);
        s.getOutputStream().write(h);
        byte[] got = new byte[100];
        int n = 0;
        // Reading stops when 100 bytes have arrived, at end of stream or when the 5-second timeout
        // throws; the exception is ignored, so n counts whatever arrived before it.
        try {
            for (int r; n < got.length && (r = s.getInputStream().read(got, n, got.length - n)) > 0; n += r);
        } catch (java.io.IOException e) {}
        assertFalse(new String(got, 0, n).contains("file for carol"));
        s.close();
        bob.close();
    }

    @Test
    public void changePassword() throws Exception {
        Client.changePassword("apass2");
        assertTrue(NetBoot.await(() -> "apass2".equals(GroupManager.getUp("aim", 1).password)));
        // A direct login with the new password must return TLV 6, the cookie that bos signs on
        // with.
        assertNotNull(AimLib.getTLV(Raw.auth("alice", "apass2"), 6));
        // the next sign-on takes the new password
        client.setConnect(0);
        client.setConnect(1);
        assertTrue(NetBoot.await(() -> client.groupManager.logon));
    }

    @Test
    public void wrongPasswordRefused() throws Exception {
        Profile refused = Raw.refusal("bob", "wrong");
        // The refusal comes back in the Profile that parseAuth returns; the test expects error
        // code 5 and an error URL.
        assertEquals(5, refused.errorcode);
        assertNotNull(refused.errorurl);
    }

    @Test
    public void icqMessage() throws Exception {
        Raw other = Raw.icq("1002", "jpass");
        Object[] peer = Main.db.getPeer(Client.icqSubprotocolNo, null, "1002");
        Vector to = new Vector();
        to.addElement(peer);
        assertTrue(client.send(1, to, null, null, null, null, "hello 1002", 0, new Object[0], 0, 0, 0L));
        assertTrue(other.text(other.await(4, 7)).contains("hello 1002"));
        other.im("1001", "hello 1001");
        assertTrue(NetBoot.await(() -> NetBoot.heard.contains("hello 1001")));
        other.close();
    }

    /** A signed-on OSCAR user, as another program would be. */
    static class Raw {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        /**
         * Raised before each send, so the first frame goes out with sequence number 1.
         */
        short seq;
        int channel;
        /**
         * Written only by the reader thread that signOn starts, and read and emptied by await;
         * Vector's synchronization covers the two threads.
         */
        final Vector snacs = new Vector();

        Raw(int port) throws Exception {
            socket = new Socket("127.0.0.1", port);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        /**
         * The masking reads the length field as unsigned, so a stored short of -1 gives 65535
         * bytes; channel keeps the id of the last frame read.
         */
        byte[] frame() throws Exception {
            byte[] h = new byte[Header.LENGTH];
            in.readFully(h);
            Header header = (Header)ScanStruct.getStruct(new Bytes(h), Header.class, Header.LENGTH, (byte)0, ScanStruct.BIGENDIAN, null);
            channel = header.channelId;
            byte[] data = new byte[header.fl & 0xffff];
            in.readFully(data);
            return data;
        }

        /**
         * Frames on any channel other than 2 are read and dropped.
         */
        SNAC snac() throws Exception {
            byte[] data;
            while (true) {
                data = frame();
                if (channel == 2)
                    return (SNAC)ScanStruct.getStruct(new Bytes(data), SNAC.class, data.length, (byte)0, ScanStruct.BIGENDIAN, null);
            }
        }

        void send(byte ch, byte[] data) throws Exception {
            out.write(new FlapOut(new Header(ch, data, ++seq), new Bytes(data)).getData());
        }

        void send(int family, int subtype, Object payload) throws Exception {
            SNAC s = new SNAC((short)family, (short)subtype, (byte)0, (byte)0, payload);
            out.write(new FlapOut(new Header(s, ++seq), s).getData());
        }

        /**
         * Reads the server's hello, sends the channel 1 hello, asks for a key with (0x17,6), then
         * sends the name and the MD5 encoding of the password with that key in (0x17,2). The key
         * SNAC's data is a length short followed by the key text.
         */
        static Vector auth(String name, String password) throws Exception {
            Raw login = new Raw(loginPort);
            login.frame();
            login.send((byte)1, new byte[] {0, 0, 0, 1});
            login.send(0x17, 6, new TLV[] {new TLV((short)1, name.getBytes())});
            SNAC key = login.snac();
            String k = new String(key.data, 2, AimLib.getShort(key.data, 0));
            login.send(0x17, 2, new TLV[] {new TLV((short)1, name.getBytes()),
                new TLV((short)0x25, AimLib.encode_password_md5(k, password))});
            Vector reply = AimLib.parseTLVs(login.snac().data, 0, false);
            login.close();
            return reply;
        }

        static Raw aim(String name, String password) throws Exception {
            return bos(auth(name, password));
        }

        static Profile refusal(String name, String password) throws Exception {
            return (Profile)AimLib.parseAuth(auth(name, password))[18];
        }

        /**
         * The ICQ login sends the number and the plain password as TLVs 1 and 2 in the channel 1
         * hello, and the reply is a bare frame of TLVs rather than a SNAC.
         */
        static Raw icq(String uin, String password) throws Exception {
            Raw login = new Raw(loginPort);
            login.frame();
            byte[] a = new TLV((short)1, uin.getBytes()).getData(), b = new TLV((short)2, password.getBytes()).getData();
            byte[] hello = new byte[4 + a.length + b.length];
            hello[3] = 1;
            System.arraycopy(a, 0, hello, 4, a.length);
            System.arraycopy(b, 0, hello, 4 + a.length, b.length);
            login.send((byte)1, hello);
            Vector reply = AimLib.parseTLVs(login.frame(), 0, false);
            login.close();
            return bos(reply);
        }

        /** Signs on with the cookie at the address of TLV 5 and reads what the server sends. */
        static Raw bos(Vector tlvs) throws Exception {
            String address = new String(AimLib.getTLV(tlvs, 5).data);
            return signOn(Integer.parseInt(address.substring(address.indexOf(':') + 1)), AimLib.getTLV(tlvs, 6).data);
        }

        /**
         * The reader thread must be running before await is called, since await only searches
         * snacs. The thread ends silently once close makes reading fail.
         */
        static Raw signOn(int port, byte[] cookie) throws Exception {
            final Raw r = new Raw(port);
            r.frame();
            byte[] c = new TLV((short)6, cookie).getData();
            byte[] hello = new byte[4 + c.length];
            hello[3] = 1;
            System.arraycopy(c, 0, hello, 4, c.length);
            r.send((byte)1, hello);
            r.snac();
            r.send(1, 2, null);
            new Thread() {
                public void run() {
                    try {
                        for (;;) r.snacs.addElement(r.snac());
                    } catch (Exception e) {
                    }
                }
            }.start();
            r.send(1, 0x17, new byte[0]); // answered after the server has taken the client ready
            r.await(1, 0x18);
            return r;
        }

        /**
         * Tries 100 times with 100 ms sleeps, about 10 seconds, checking the oldest SNACs first.
         * The match is removed, so a second await for the same pair returns the next one.
         */
        SNAC await(int family, int subtype) throws Exception {
            for (int i = 0; i < 100; i++) {
                for (int j = 0; j < snacs.size(); j++) {
                    SNAC s = (SNAC)snacs.elementAt(j);
                    if (s.fi == family && s.st == subtype) {
                        snacs.removeElement(s);
                        return s;
                    }
                }
                Thread.sleep(100);
            }
            fail("no SNAC " + family + "," + subtype);
            return null;
        }

        /** The TLVs after the sender's info of an incoming message. */
        static Vector afterSender(SNAC s) {
            return AimLib.parseTLVs(AimLib.getUserInfo(null, AimLib.getBytes(s.data, 10, s.data.length - 10), true).leftdata, 0, false);
        }

        /** Text of a channel 1 message: TLV 2 holds the features, then 0x0101 length charset(4) text. */
        String text(SNAC s) {
            byte[] d = AimLib.getTLV(afterSender(s), 2).data;
            int at = 4 + AimLib.getShort(d, 2);
            return new String(d, at + 8, AimLib.getShort(d, at + 2) - 4);
        }

        /** TLV 5 of a channel 2 message. */
        byte[] rendezvous(SNAC s) {
            return AimLib.getTLV(afterSender(s), 5).data;
        }

        /** Asks for a service connection (1,4) and signs on to it. */
        Raw service(int family, byte[] tlv1) throws Exception {
            // The server's (1,5) answer supplies only the cookie; the port comes from
            // AimLib.authPort.
            send(1, 4, concat(AimLib.getBytes(family, 16), new TLV((short)1, tlv1).getData()));
            Vector tlvs = AimLib.parseTLVs(await(1, 5).data, 0, false);
            return signOn(Integer.parseInt(AimLib.authPort), AimLib.getTLV(tlvs, 6).data);
        }

        void im(String to, String text) throws Exception {
            byte[] t = text.getBytes();
            // The length byte counts the text plus the 4 charset bytes: "hello alice" gives 15.
            byte[] tlv = new TLV((short)2, concat(new byte[] {5, 1, 0, 1, 1, 1, 1, 0, (byte)(t.length + 4), 0, 0, 0, 0}, t)).getData();
            // The head is an 8-byte zero cookie, channel 1 in the next two bytes, then a one-byte
            // name length and the name; "alice" makes it 16 bytes.
            byte[] head = new byte[11 + to.length()];
            head[9] = 1;
            head[10] = (byte)to.length();
            System.arraycopy(to.getBytes(), 0, head, 11, to.length());
            send(4, 6, concat(head, tlv));
        }

        static byte[] concat(byte[] a, byte[] b) {
            byte[] c = new byte[a.length + b.length];
            System.arraycopy(a, 0, c, 0, a.length);
            System.arraycopy(b, 0, c, a.length, b.length);
            return c;
        }

        void close() throws Exception {
            socket.close();
        }
    }

    /** The chat window, reduced to the texts it is given. */
    static class Shown extends UserInterface {
        /**
         * Only the text argument is kept, since tests look for nothing else.
         */
        public void showChat(int cid, String zoneName, String from, String to, String line, String rtfLine, String text,
                Object[] response, int sid, int nmsgs, boolean scrolling, long timeSent, boolean modified, boolean showTime, boolean adjusting) {
            shown.addElement(text);
        }

        public void removeZoneName(String zoneName) {} // no zones tree, which signing off updates
    }
}
