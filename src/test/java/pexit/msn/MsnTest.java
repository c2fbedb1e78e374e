/*
 * Runs the program's MSN part against an MsnServer in the same process, reached on loopback.
 * signOn runs once before all tests: it registers two accounts, points the msn parameter at the
 * server's port, plugs in a Client as alice and waits until she is logged on. Most tests drive
 * alice through Main.protocol or client.send, while Other logs bob on with the Client's own
 * connect steps, pumps its MsnConnection by hand and keeps the server's lines in got. Board then
 * speaks raw switchboard lines on a socket of its own. Two tests instead give a bare Client an
 * unconnected MsnConnection and read what it queued on send.
 */
package pexit.msn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import msnp.MsnServer;
import pexit.Bytes;
import pexit.Connection;
import pexit.DB;
import pexit.DBFile;
import pexit.DefaultDB;
import pexit.GroupManager;
import pexit.Main;
import pexit.NetBoot;
import pexit.UserPassword;
import pexit.Zone;

/**
 * The msn part against the MSN stand-in on this machine. The program signs on as
 * alice@example.com; bob@example.com is another user, signed on by the part's own logon steps,
 * who then talks to the servers in plain lines.
 */
public class MsnTest {
    static MsnServer server;
    static Client client;

    @BeforeClass
    public static void signOn() throws Exception {
        NetBoot.ui();
        // The port in use is read back with getPort, both for the msn parameter and for every
        // socket an Other opens.
        server = new MsnServer(0);
        server.addAccount("alice@example.com", "wonder");
        server.addAccount("bob@example.com", "builder");
        server.start();
        // Set before the Client is created and loaded, so the server address is already in the
        // table when its logon runs.
        Main.db.setParameter("msn", Byte.valueOf((byte)8), "127.0.0.1:" + server.getPort());
        GroupManager.addUp("msn", "MSN id", new UserPassword("alice@example.com", "wonder", false), 1);
        client = new Client();
        Main.addPlugin(client.getClass().getName(), client, true);
        client.loaded();
        // The IDLE call starts alice's logon; the await then polls until gm.logon turns true, and
        // the whole class fails if it never does.
        client.call("IDLE", null);
        assertTrue(NetBoot.await(() -> client.gm.logon));
    }

    /**
     * Looks up the peer record by name under the MSN part's protocol number, with no address
     * given.
     */
    static Object[] peer(String name) {
        return Main.db.getPeer(Client.protocolNo, name, null);
    }

    /**
     * Wraps one peer record in a Vector, the recipient list that client.send expects.
     */
    static Vector to(Object[] peer) {
        Vector v = new Vector();
        v.addElement(peer);
        return v;
    }

    /**
     * Adding bob in the members window puts him in a group of alice's list on the server, which
     * then tells alice when he signs on and off; removing him takes him out of the zone once the
     * server has answered.
     */
    @Test
    public void contactListAndPresence() throws Exception {
        Object[] bobPeer = peer("bob@example.com");
        Object[] friends = GroupManager.getGroup("Friends");
        DB.setFlag(friends, 8, 7); // I own my friends zone, as Main.initialize makes it
        Main.db.addMember((Zone)friends[1], DefaultDB.toUser(bobPeer), 0, 0, false);
        Main.protocol.setMemberLevel("/Chat/Friends", bobPeer, 3, -2);
        Other bob = Other.signOn("bob@example.com", "builder");
        // Flag 17 of bob's record is how presence shows here: it reaches 5 or more after his
        // sign-on and drops below 5 once his socket is closed.
        assertTrue(NetBoot.await(() -> DB.getFlag(bobPeer, 17) >= 5));
        assertEquals("bob@example.com", pexit.UserInterface.userToDisplay(DefaultDB.toUser(bobPeer))); // as the window shows him
        bob.close();
        assertTrue(NetBoot.await(() -> DB.getFlag(bobPeer, 17) < 5));
        Main.protocol.deleteMember(friends, bobPeer);
        assertTrue(NetBoot.await(() -> Main.db.getMember("/Chat/Friends", DefaultDB.toUser(bobPeer), false) == null));
    }

    /** alice asks for a switchboard and calls bob, who answers the ring; both then talk. */
    @Test
    public void switchboardChat() throws Exception {
        Other bob = Other.signOn("bob@example.com", "builder");
        // Sending to bob makes alice ask for a switchboard; bob learns of it only through the RNG
        // that answer() waits for.
        assertTrue(client.send(1, to(peer("bob@example.com")), null, null, null, null, "hello bob", 0, new Object[0], 0, 0, 0L));
        Board sb = bob.answer();
        // The payload starts with MIME headers, so the text is checked after the blank line that
        // ends them.
        assertTrue(new String(sb.message()).endsWith("\r\n\r\nhello bob"));
        // bob's reply needs its own MIME header; alice's side is judged only by the text turning
        // up in NetBoot.heard.
        sb.say("MIME-Version: 1.0\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nhello alice".getBytes());
        assertTrue(NetBoot.await(() -> NetBoot.heard.contains("hello alice")));
        sb.close();
        bob.close();
    }

    /** alice sends a file: bob gets the MSNSLP INVITE, accepts it, and the data follows. */
    @Test
    public void sendFile() throws Exception {
        Other bob = Other.signOn("bob@example.com", "builder");
        File f = File.createTempFile("msn", ".txt");
        byte[] content = new byte[3000];
        // The letters cycle a to z (byte 27 is 'b'), so a chunk stored at the wrong offset changes
        // the final comparison.
        for (int i = 0; i < content.length; i++) content[i] = (byte)('a' + i % 26);
        Files.write(f.toPath(), content);
        Object[] rec = Main.db.newRecord(Main.db.getZone("/Chat"));
        rec[8] = f.getPath();
        rec[9] = Long.valueOf(content.length);
        assertTrue(client.send(1, to(peer("bob@example.com")), null, null, null, null, "a file",
            0, new Object[] { new DBFile[] { new DBFile(rec) } }, 0, 0, 0L));
        Board sb = bob.answer();
        byte[] invite = sb.message();
        MsnSlpHeader msh = sb.header(invite);
        // The SLP text begins after the MIME header (at) plus the fixed-size P2P header, and runs
        // for the header's length field.
        String slp = new String(invite, sb.at + MsnSlpHeader.LENGTH, msh.length);
        assertTrue(slp.startsWith("INVITE MSNMSGR:bob@example.com MSNSLP/1.0"));
        // The Call-ID value is taken from just after "Call-ID: " (9 characters) up to the next
        // CRLF.
        String callid = slp.substring(slp.indexOf("Call-ID: ") + 9, slp.indexOf("\r\n", slp.indexOf("Call-ID: ")));
        // The OK must carry the same Call-ID as the INVITE, and its trailing NUL is counted in the
        // length set below.
        String ok = "MSNSLP/1.0 200 OK\r\nCall-ID: " + callid + "\r\n\r\n\0";
        MsnSlpHeader reply = new MsnSlpHeader(7);
        // The reply fits in a single chunk, so the chunk length and the total size are both the
        // OK's length.
        reply.length = reply.total_size_1 = ok.length();
        ByteArrayOutputStream p2p = new ByteArrayOutputStream();
        p2p.write(("MIME-Version: 1.0\r\nContent-Type: application/x-msnmsgrp2p\r\nP2P-Dest: alice@example.com\r\n\r\n").getBytes());
        p2p.write(reply.getData());
        p2p.write(ok.getBytes());
        // Four zero bytes follow the body as the P2P footer.
        p2p.write(new byte[4]);
        sb.say(p2p.toByteArray());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // A nonzero session id marks a data chunk, and each chunk's offset must equal the bytes
        // gathered so far; for example, a second chunk has an offset equal to the first one's
        // length.
        while (got.size() < content.length) {
            byte[] m = sb.message();
            MsnSlpHeader h = sb.header(m);
            assertTrue(h.session_id != 0);
            assertEquals(got.size(), h.offset_1);
            got.write(m, sb.at + MsnSlpHeader.LENGTH, h.length);
        }
        assertArrayEquals(content, got.toByteArray());
        sb.close();
        bob.close();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Other bob = Other.attempt("bob@example.com", "wrong");
        // The first line bob keeps is the server's refusal: error 911 for transaction 4.
        assertEquals("911 4", bob.got.elementAt(0));
        bob.close();
    }

    /** The answer to CHL is the MD5 of the challenge and the client's key, after the product id. */
    @Test
    public void challengeIsAnsweredWithQry() throws Exception {
        Client c = new Client();
        MsnConnection mc = new MsnConnection();
        mc.subprotocol = c;
        c.serverConnection = mc;
        // The CHL line is fed in directly; the answer is read from what mc queued on send, with no
        // network involved.
        c.gotMessage(mc, "CHL 0 15570131571988941333", 0);
        assertEquals("QRY 1 msmsgs@msnmsgr.com 32\r\n8f2f5a91b72102cd28355e9fc9000d6e", mc.send.object);
    }

    /** The server refuses a switchboard with an error code: the next message asks for one again. */
    @Test
    public void refusedSwitchboardIsAskedForAgain() throws Exception {
        Client c = new Client();
        MsnConnection mc = new MsnConnection();
        mc.subprotocol = c;
        c.serverConnection = mc;
        c.gm = client.gm;
        // sendSB is not public, so it is reached by reflection.
        java.lang.reflect.Method sendSB = Client.class.getDeclaredMethod("sendSB", String.class, byte[].class, boolean.class);
        sendSB.setAccessible(true);
        sendSB.invoke(c, "carol@example.com", "hello".getBytes(), false);
        assertEquals("XFR 1 SB\r\n", mc.send.object);
        // send is cleared so that the next assertion sees only the request made after the refusal.
        mc.send = null;
        // Error 800 answers transaction 1; the following sendSB then issues a fresh XFR under
        // transaction 2 rather than waiting on the refused one.
        c.gotMessage(mc, "800 1", 0);
        sendSB.invoke(c, "carol@example.com", "hello again".getBytes(), false);
        assertEquals("XFR 2 SB\r\n", mc.send.object);
    }

    /** Another MSN user: signed on by the part's own logon steps, then in plain lines. */
    static class Other extends Client {
        String name;
        MsnConnection mc;
        boolean on;
        final Vector got = new Vector();

        /**
         * Before logon, lines that are not numeric go to the Client's own handler so that the
         * logon goes on; a USR with OK sets on. From then on every line, and any numeric error
         * line before it, is only stored in got.
         */
        public boolean gotMessage(Connection c, Object o, int n) {
            String line = (String)o;
            boolean ok = line.startsWith("USR") && line.indexOf(" OK ") > 0;
            if (!on && !ok && !Character.isDigit(line.charAt(0))) return super.gotMessage(c, o, n);
            on |= ok;
            got.addElement(line);
            restart(c);
            return true;
        }

        static Other signOn(String name, String password) throws Exception {
            Other o = attempt(name, password);
            assertTrue(o.on);
            // After logon, bob syncs his list and goes online; the server's echo of CHG 6 NLN 0
            // confirms his status took.
            o.line("SYN 5 0 0");
            o.line("CHG 6 NLN 0");
            assertTrue(o.pump(() -> o.got.contains("CHG 6 NLN 0")));
            return o;
        }

        /** Goes through the logon up to the server's answer to the password. */
        static Other attempt(String name, String password) throws Exception {
            Other o = new Other();
            o.name = name;
            // The password field is private to Client, so it is set by reflection before connect
            // uses it.
            java.lang.reflect.Field up = Client.class.getDeclaredField("up");
            up.setAccessible(true);
            up.set(o, new UserPassword(name, password, false));
            o.mc = new MsnConnection();
            o.mc.subprotocol = o;
            o.mc.socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort());
            o.mc.is = o.mc.socket.getInputStream();
            o.mc.os = new BufferedOutputStream(o.mc.socket.getOutputStream());
            o.serverConnection = o.mc;
            // connect begins the logon on the server socket; pump then runs the connection until
            // the first line is kept.
            o.connect(o.mc);
            assertTrue(o.pump(() -> o.got.size() > 0));
            return o;
        }

        /**
         * Runs mc.doWork for up to 10 seconds, sleeping 5 ms whenever it does nothing, and returns
         * the final check so the caller can assert on it.
         */
        boolean pump(java.util.function.BooleanSupplier done) throws Exception {
            for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; )
                if (!mc.doWork()) Thread.sleep(5);
            return done.getAsBoolean();
        }

        void line(String s) throws Exception {
            mc.os.write((s + "\r\n").getBytes());
            mc.os.flush();
        }

        /** Answers the first ring on a switchboard of its own. */
        Board answer() throws Exception {
            String[] ring = new String[1];
            pump(() -> {
                for (int i = 0; i < got.size(); i++)
                    if (((String)got.elementAt(i)).startsWith("RNG ")) ring[0] = (String)got.elementAt(i);
                return ring[0] != null;
            });
            assertTrue(ring[0] != null);
            // The ring is removed so that a later answer() waits for a new RNG instead of reusing
            // this one.
            got.removeElement(ring[0]);
            // RNG session host:port CKI cookie caller nick
            String[] r = ring[0].split(" ");
            Board b = new Board(r[2]);
            // ANS sends bob's name, the cookie (r[4]) and the session (r[1]) from the ring.
            b.line("ANS 1 " + name + " " + r[4] + " " + r[1]);
            while (!b.readLine().startsWith("ANS 1 OK"));
            return b;
        }

        void close() throws Exception {
            mc.socket.close();
        }
    }

    /** A switchboard connection in plain lines. */
    static class Board {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        /** where the P2P header starts in the last message */
        int at;

        Board(String address) throws Exception {
            int colon = address.indexOf(':');
            socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            // The timeout makes a message that never comes throw instead of hanging the test.
            socket.setSoTimeout(10000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void line(String s) throws Exception {
            out.write((s + "\r\n").getBytes());
        }

        String readLine() throws Exception {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n'; ) if (c != '\r') b.write(c);
            return b.toString();
        }

        /** The payload of the next MSG. */
        byte[] message() throws Exception {
            String line;
            while (!(line = readLine()).startsWith("MSG "));
            // The payload size is the MSG line's last field; "MSG 1 N 120" reads exactly 120
            // bytes.
            byte[] payload = new byte[Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1))];
            in.readFully(payload);
            // ISO-8859-1 maps each byte to one char, so the index of the blank line is also its
            // byte offset; the 4 skips the CRLFCRLF itself.
            at = new String(payload, "ISO-8859-1").indexOf("\r\n\r\n") + 4;
            return payload;
        }

        MsnSlpHeader header(byte[] payload) {
            // The new MsnConnection serves only as the context that MsnLib.scan takes.
            MsnConnection c = new MsnConnection();
            return (MsnSlpHeader)MsnLib.scan(new Bytes(payload, at, MsnSlpHeader.LENGTH), MsnSlpHeader.class, c);
        }

        void say(byte[] payload) throws Exception {
            // MSG is sent with transaction 2 and ack type N, followed by the byte count.
            line("MSG 2 N " + payload.length);
            out.write(payload);
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
