package pexit.irc;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import pexit.Copier;
import pexit.DB;
import pexit.DefaultDB;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.NetBoot;

/**
 * The irc part against the IRC server on this machine (inspircd from Debian, on 127.0.0.1:6667).
 * The program is NICK; the other member of the channel, "bob", is a plain IRC connection.
 */
public class IrcTest {
    static final String SERVER = "/Chat/Chatrooms/Irc/Local/server", CHANNEL = SERVER + "/#pexit";
    static final String NICK = "tester" + (System.nanoTime() % 10000); // the program's nick
    static IrcFile irc;
    static Member bob;

    @BeforeClass
    public static void joinChannel() throws Exception {
        boolean up;
        try { new Socket("127.0.0.1", 6667).close(); up = true; } catch (Exception e) { up = false; }
        Assume.assumeTrue("an IRC server listens on 127.0.0.1:6667", up);
        NetBoot.ui();
        irc = new IrcFile();
        Main.addPlugin(irc.getClass().getName(), irc, true);
        Main.db.fixProtocols(); // as Main does once the plug-ins are in: the shipped server record
        Object[] server = Main.db.getPeer(DefaultProtocol.getSubprotocolNo(irc), "Local.server", "127.0.0.1:6667");
        DB.setFlag(server, 15, 8);
        irc.loaded();
        DB.setOption(Main.db.getZone(SERVER), 18, "ircname", NICK);

        irc.join(SERVER, 1);
        bob = new Member("bob");
        assertTrue(bob.await(() -> { bob.send("WHOIS " + NICK); return bob.saw(" 311 bob " + NICK + " "); }));
        Object[] channel = Main.db.newChildZone(Main.db.getZone(SERVER), true);
        channel[3] = CHANNEL;
        channel[9] = new Byte((byte)DefaultProtocol.getSubprotocolNo(irc));
        Main.db.addRecord(6, channel);
        irc.join(CHANNEL, 1);
        assertTrue(bob.await(() -> { bob.send("NAMES #pexit"); return bob.saw(" #pexit :@" + NICK); }));
        bob.send("JOIN #pexit");
        assertTrue(NetBoot.await(() -> Main.db.getMember(CHANNEL, bobUser(), false) != null));
    }

    static String bobUser() {
        return DefaultDB.toUser("irc", "bob", "127.0.0.1:6667");
    }

    @Test
    public void talkBothWays() throws Exception {
        bob.send("PRIVMSG #pexit :hello " + NICK);
        assertTrue(NetBoot.await(() -> NetBoot.heard.contains("hello " + NICK)));
        irc.send(0, null, null, Main.getMyUser(), CHANNEL, null, "hello bob\n/me waves", 0, new Object[0], 0, 0, 0L);
        assertTrue(bob.await(() -> bob.saw("PRIVMSG #pexit :hello bob")));
        assertTrue(bob.await(() -> bob.saw("PRIVMSG #pexit :\u0001ACTION waves\u0001")));
    }

    /**
     * A channel the program is not in comes back as a new zone. The most users a listed channel
     * may have is set as the "irc" configuration rows set it.
     */
    @Test
    public void listChannels() throws Exception {
        bob.send("JOIN #lobby");
        assertTrue(bob.await(() -> bob.saw(" JOIN :#lobby"))); // the server holds bob's commands back a while
        irc.setParameter(new Integer(2), new Integer(10000));
        assertTrue(irc.list(Main.db.getZone(SERVER), 0));
        assertTrue(NetBoot.await(() -> {
            for (int i = 0; i < NetBoot.results.size(); i++)
                if ((SERVER + "/#lobby").equals(((Object[])NetBoot.results.elementAt(i))[3])) return true;
            return false;
        }));
    }

    /** "!bob notes.txt" is said in the channel; bob offers the file over DCC and it arrives whole. */
    @Test
    public void fileRequestedAndReceivedOverDcc() throws Exception {
        final byte[] data = "one line of notes\nand another\n".getBytes();
        final ServerSocket dcc = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                try {
                    assertTrue(bob.await(() -> bob.saw("PRIVMSG #pexit :!bob notes.txt")));
                    bob.send("PRIVMSG " + NICK + " :\u0001DCC SEND notes.txt 2130706433 " + dcc.getLocalPort() + " " + data.length + "\u0001");
                    Socket s = dcc.accept();
                    OutputStream out = s.getOutputStream();
                    out.write(data);
                    out.flush();
                    DataInputStream acks = new DataInputStream(s.getInputStream());
                    while (acks.readInt() < data.length);
                    s.close();
                } catch (Exception e) {}
            }
        }.start();

        Object[] rec = Main.db.newRecord("/Search/File");
        rec[7] = bobUser();
        rec[8] = "notes.txt";
        rec[9] = new Long(data.length);
        Copier copier = irc.getCopier(0, "notes.txt", bobUser(), 0, 0, data.length, null, null, Copier.HIDDEN, false);
        assertTrue(irc.download(Main.db.getPeer(bobUser()), rec, copier));
        assertTrue(NetBoot.await(() -> copier.isFinished()));
        assertArrayEquals(data, Files.readAllBytes(Paths.get(copier.getFile())));
        dcc.close();
    }

    /** bob's private message shows in a private chat with bob (he shares a channel with the program). */
    @Test
    public void privateMessageShows() throws Exception {
        bob.send("PRIVMSG " + NICK + " :psst " + NICK);
        assertTrue(NetBoot.await(() -> pexit.ChatTab.getChatViewer(null, bobUser(), false) != null));
    }

    /** As the channel's operator the program voices bob, stays operator, and kicks him. */
    @Test
    public void voiceAndKickAsOperator() throws Exception {
        Object[] peer = Main.db.getPeer(bobUser());
        Main.protocol.setMemberLevel(CHANNEL, peer, 6, -1);
        assertTrue(bob.await(() -> bob.saw("MODE #pexit +v :bob")));
        assertTrue(NetBoot.await(() -> DB.getFlag(Main.db.getMember(CHANNEL, bobUser(), false), 5) == 6));
        assertEquals(7, DB.getFlag(Main.db.getZone(CHANNEL), 8));
        Main.protocol.setMemberLevel(CHANNEL, peer, 0, -2);
        assertTrue(bob.await(() -> bob.saw("KICK #pexit bob")));
        assertTrue(NetBoot.await(() -> Main.db.getMember(CHANNEL, bobUser(), false) == null)); // off the member list
        bob.send("JOIN #pexit");
        assertTrue(NetBoot.await(() -> Main.db.getMember(CHANNEL, bobUser(), false) != null));
    }

    /** Text typed in the server's window goes to the server whole (a "/" command without its slash). */
    @Test
    public void serverWindowTextGoesWhole() throws Exception {
        irc.send(0, null, null, Main.getMyUser(), SERVER, null, "PRIVMSG bob :typed whole", 0, new Object[0], 0, 0, 0L);
        assertTrue(bob.await(() -> bob.saw("PRIVMSG bob :typed whole")));
    }

    /** A plain IRC connection for the other member. */
    static class Member extends Thread {
        final Socket socket;
        final Vector lines = new Vector();
        final String nick;

        Member(String nick) throws Exception {
            this.nick = nick;
            socket = new Socket("127.0.0.1", 6667);
            send("NICK " + nick);
            send("USER " + nick + " 0 * :" + nick);
            setDaemon(true);
            start();
        }

        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("PING")) send("PONG" + line.substring(4));
                    lines.addElement(line);
                }
            } catch (Exception e) {}
        }

        synchronized void send(String line) {
            try {
                socket.getOutputStream().write((line + "\r\n").getBytes());
                socket.getOutputStream().flush();
            } catch (Exception e) {}
        }

        boolean saw(String text) {
            for (int i = 0; i < lines.size(); i++)
                if (((String)lines.elementAt(i)).indexOf(text) >= 0) return true;
            return false;
        }

        /** Waits up to twenty seconds, trying every half second. */
        boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
            for (int i = 0; i < 40 && !done.getAsBoolean(); i++) Thread.sleep(500);
            return done.getAsBoolean();
        }
    }
}
