package pexit.nut;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.BitSet;

import org.junit.Test;

import pexit.Copier;
import pexit.DB;
import pexit.DefaultCopier;
import pexit.DefaultProtocol;
import pexit.GUID;
import pexit.Main;
import pexit.NetBoot;
import pexit.Zone;
import pexit.ScanStruct;
import pexit.ServerListParser;
import pexit.StreamConnection;

public class NutTest {

    /**
     * Serializes a struct exactly as ScanStruct sends it, so tests can check the bytes at fixed
     * offsets.
     */
    private static byte[] wire(Object struct) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScanStruct.sendStruct(out, struct);
        return out.toByteArray();
    }

    /** Gnutella carries the IPv4 address in network order inside little-endian descriptors. */
    @Test
    public void ownAddressGoesOutInNetworkOrder() throws Exception {
        NetBoot.localhost();
        byte[] loopback = { 127, 0, 0, 1 };
        // The address starts at offset 3: one byte of nrecs, then two bytes of port.
        byte[] response = wire(new QueryResponse(0)); // nrecs, port, ip, speed
        assertArrayEquals(loopback, java.util.Arrays.copyOfRange(response, 3, 7));
        // The address starts at offset 20: a 16-byte GUID, then a 4-byte index.
        byte[] push = wire(new Push(new GUID(), 5)); // id, index, ip, port
        assertArrayEquals(loopback, java.util.Arrays.copyOfRange(push, 20, 24));
    }

    /** The 200 OK for an incoming handshake stays queued on the connection the server keeps. */
    @Test
    public void incomingHandshakeIsAnswered() throws Exception {
        NetBoot.start();
        Client client = new Client();
        StreamConnection incoming = new StreamConnection(); // as DefaultStreamServer hands it on
        assertTrue(client.gotMessage(incoming, "GNUTELLA CONNECT/0.6", 0));
        UserConnection kept = (UserConnection)client.newConnection(incoming);
        assertNotNull(kept.send);
        assertEquals("GNUTELLA/0.6 200 OK\r\n\r\n", kept.send.object);
    }

    static Client nut;
    static Object[] hit;
    static byte[] tune = new byte[5000];

    /**
     * Searches the other peer, here this program's own port on loopback, which answers from its
     * library; the hit comes back as a result of the search.
     */
    static synchronized Object[] search() throws Exception {
        // The search runs once. The download tests reuse its hit, and synchronized keeps two tests
        // from running it at the same time.
        if (hit != null) return hit;
        NetBoot.ui();
        nut = new Client();
        nut.answerPercent = 1;
        Main.addPlugin(nut.getClass().getName(), nut, true);
        nut.loaded();
        int no = DefaultProtocol.getSubprotocolNo(nut);

        File shared = new File(Main.home, "nuttune.mp3");
        // Byte values wrap (i * 7 cast to byte), giving a pattern the downloads compare byte for
        // byte.
        for (int i = 0; i < tune.length; i++) tune[i] = (byte)(i * 7);
        Files.write(shared.toPath(), tune);
        Object[] file = Main.db.newRecord("/Search/File");
        file[1] = new Long(77);
        file[8] = shared.getPath();
        file[9] = new Long(tune.length);
        // Table 1 is the library this program answers searches from.
        Main.db.addRecord(1, file);

        // The peer searched is this program itself, on its own port.
        Object[] other = Main.db.getPeer(no, null, "127.0.0.1:" + Main.getPort());
        DB.setFlag(other, 15, 4);
        Object[] zone = Main.db.getZone("/Search/File");
        int flags = 1 | DefaultProtocol.ADDRECORD;
        int queryNo = DefaultProtocol.initQuery(flags, (Zone)zone[1], 100);
        Object[] words = Main.db.newRecord(zone);
        words[3] = "nuttune";
        assertTrue(nut.query(other, 1, zone, queryNo, new BitSet(), new Object[][] { words }, null, null, null, null, 0, flags, 100, false, false, 0));

        hit = NetBoot.result("nuttune.mp3");
        return hit;
    }

    @Test
    public void searchFindsSharedFile() throws Exception {
        assertNotNull(search());
    }

    private static void download(String name, boolean firewalled) throws Exception {
        Object[] found = search();
        // found[7] names the sharer, which is also the copier's source below.
        Object[] peer = Main.db.getPeer((String)found[7]);
        // Flag 16 set to 1 makes the download go by Push instead of a direct HTTP fetch.
        DB.setFlag(peer, 16, firewalled ? 1 : 0);
        File local = new File(Main.home, name);
        Copier copier = new DefaultCopier(0, local.getPath(), (String)found[7], 0, 0, tune.length, found, null, null, Copier.HIDDEN);
        // The protocol must run the copier it is given, so that isFinished below refers to this
        // transfer.
        assertSame(copier, Main.protocol.download(found, peer, local.getPath(), DefaultProtocol.OVERWRITE, false, false, copier));
        assertTrue(NetBoot.await(() -> copier.isFinished()));
        assertArrayEquals(tune, Files.readAllBytes(local.toPath()));
    }

    /** The hit is fetched over HTTP from the peer that sent it. */
    @Test
    public void downloadArrivesWhole() throws Exception {
        download("fetched.mp3", false);
    }

    /** A sharer marked firewalled is asked by a Push to send the file itself. */
    @Test
    public void pushDownloadArrivesWhole() throws Exception {
        download("pushed.mp3", true);
    }

    /** A server list page whose connection fails for good partway ends the parse. */
    @Test(timeout = 20000)
    public void serverListParseEndsOnAReadError() throws Exception {
        File page = File.createTempFile("nutpeers", ".html");
        File peers = File.createTempFile("nutpeers", ".txt");
        page.deleteOnExit();
        peers.deleteOnExit();
        Files.write(page.toPath(), "<table><tr><td>10.0.0.1:6346</td></tr></table>".getBytes());
        ServerListParser parser = new ServerListParser() {
            int n;
            // The page is 46 characters and the address spans characters 16 to 28. The 21st read
            // therefore fails inside the address, and every read after it fails too.
            protected int read(java.io.Reader r) throws java.io.IOException {
                if (++n > 20) throw new java.io.IOException("Connection reset");
                return r.read();
            }
        };
        // The timeout catches a parse that keeps retrying instead of ending.
        assertTrue(parser.parseHTML(page.toURI().toURL(), peers.getPath(), new int[] {3}, null));
    }
}
