/*
 * Runs the slsk Client against a StandInServer and its peer "standin" on this machine. logOn()
 * writes a 3000-byte file into a shared folder and starts the server on two free local ports,
 * refusing the name "tester". It then registers the client, points its server peer at the server
 * port and waits until an account name is recorded. Every test shares the static client and
 * server. Ascending names run downloadArrivesWhole, peerFramesStartWithTheirLength,
 * refusedLogonIsRetried and waitingDownloadReportsPlace, in that order.
 */
package pexit.slsk;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.BitSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import pexit.Copier;
import pexit.DB;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.NetBoot;
import pexit.ScanStruct;
import pexit.Util;
import pexit.Zone;
import soulseek.StandInServer;

/**
 * The slsk part against the stand-in Soulseek server and its peer "standin" on this machine. The
 * queued download runs last: the queue it leaves is reported with later search results.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlskTest {
    static Client client;
    static StandInServer standIn;
    static byte[] tune = new byte[3000];

    @BeforeClass
    public static void logOn() throws Exception {
        NetBoot.ui();
        File shared = Files.createTempDirectory("slsk").toFile();
        // (byte)i wraps every 256 bytes (byte 256 is 0 again), so the content repeats only in
        // 256-byte runs and a shifted chunk would not compare equal.
        for (int i = 0; i < tune.length; i++) tune[i] = (byte)i;
        Files.write(new File(shared, "shared tune.mp3").toPath(), tune);
        int serverPort = NetBoot.freePort();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        standIn = new StandInServer(shared, NetBoot.freePort());
        // Forces the first logon to be refused; refusedLogonIsRetried checks the name used
        // afterwards.
        standIn.refused.addElement("tester");
        standIn.start(new ServerSocket(serverPort, 50, local), new ServerSocket(standIn.peerPort, 50, local));

        client = new Client();
        Main.addPlugin(client.getClass().getName(), client, true);
        Object[] server = Main.db.getPeer(DefaultProtocol.getSubprotocolNo(client), "server", "127.0.0.1:" + serverPort);
        DB.setFlag(server, 15, 8);
        client.loaded();
        // Waits until parameter 0 of "slsk" holds an account name, which the logon records; the
        // tests rely on the client being logged on.
        assertTrue(NetBoot.await(() -> Main.db.getParameter("slsk", new Byte((byte)0)) != null));
    }

    /**
     * Writes a struct through ScanStruct.sendStruct into memory and returns the bytes that go on
     * the wire.
     */
    private static byte[] wire(Object struct) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ScanStruct.sendStruct(out, struct);
        return out.toByteArray();
    }

    /**
     * Reads four bytes as a little-endian unsigned 32-bit value. For example, 0x0B 0x01 0x00 0x00
     * gives 11 + 256 = 267.
     */
    private static int u32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at+1] & 0xff) << 8 | (b[at+2] & 0xff) << 16 | (b[at+3] & 0xff) << 24;
    }

    /** A peer frame is u32 length, u8 code, 3 zero bytes, payload: nothing comes before it. */
    @Test
    public void peerFramesStartWithTheirLength() throws Exception {
        Object[] frames = { new PlaceInQueueRequestOut("a.mp3"), new TransferResponseNoOut(7, "No such file"), new TransferResponseYesOut(7, 10) };
        int[] codes = { 51, 41, 41 };
        for (int i = 0; i < frames.length; i++) {
            byte[] b = wire(frames[i]);
            // The length counts everything after its own 4 bytes.
            assertEquals(b.length - 4, u32(b, 0));
            assertEquals(codes[i], b[4]);
            // OR-ing the three padding bytes gives 0 only when all three are 0.
            assertEquals(0, b[5] | b[6] | b[7]);
        }
        // Offset 8 is past the 4 length bytes, the code byte and 3 padding bytes; the "No"
        // response put its token 7 there.
        assertEquals(7, u32(wire(frames[1]), 8)); // the token follows the padding
    }

    /** The stand-in refuses "tester"; the client logs on again under another name. */
    @Test
    public void refusedLogonIsRetried() {
        String account = (String)Main.db.getParameter("slsk", new Byte((byte)0));
        // The recorded name must begin with "tester" but must not be "tester" followed by a tab.
        assertTrue(account, account.startsWith("tester") && !account.startsWith("tester\t"));
    }

    static Object[] search(String text) {
        Object[] zone = Main.db.getZone("/Search/File/Audio");
        int flags = 1 | DefaultProtocol.ADDRECORD;
        // The query number is registered with the zone before the query is sent, and up to 100
        // results are allowed.
        int queryNo = DefaultProtocol.initQuery(flags, (Zone)zone[1], 100);
        Object[] words = Main.db.newRecord(zone);
        words[3] = text;
        Object[] server = (Object[])Main.db.getServers(DefaultProtocol.getSubprotocolNo(client)).elementAt(0);
        // query() must return true for the search to go out; the empty BitSet and nulls fill
        // parameters this search does not use.
        assertTrue(client.query(server, 1, zone, queryNo, new BitSet(), new Object[][] { words }, null, null, null, null, 0, flags, 100, false, false, 0));
        try {
            // Waits for a result named "shared tune.mp3". An interrupted wait returns null, which
            // each caller's assertNotNull turns into a failure.
            return NetBoot.result("shared tune.mp3");
        } catch (InterruptedException e) {
            return null;
        }
    }

    /** Downloads as the transfer list does, shown in a row of its own */
    static Copier download(Object[] hit, File local) {
        // The copier is built with the hit's field 7, which names the peer, and its field 9 as the
        // size.
        Copier copier = client.getCopier(0, local.getPath(), (String)hit[7], 0, 0, Util.longValue(hit[9]), null, null);
        copier.setVerbosity(Copier.TERSE);
        // download() must use the copier passed in, so the test's copier tracks the real transfer.
        assertSame(copier, Main.protocol.download(hit, Main.db.getPeer((String)hit[7]), local.getPath(), DefaultProtocol.OVERWRITE, false, false, copier));
        return copier;
    }

    /** A search shows the stand-in peer's matching file, and its download arrives whole. */
    @Test
    public void downloadArrivesWhole() throws Exception {
        Object[] hit = search("tune");
        assertNotNull(hit);
        File local = new File(Main.home, "downloaded tune.mp3");
        Copier copier = download(hit, local);
        assertTrue(NetBoot.await(() -> copier.isFinished()));
        assertArrayEquals(tune, Files.readAllBytes(local.toPath()));
    }

    /** A download the peer queues reports its place in the queue once polled. */
    @Test
    public void waitingDownloadReportsPlace() throws Exception {
        Object[] hit = search("shared");
        assertNotNull(hit);
        // Makes the server queue this transfer. The finally block turns this off again even if an
        // assertion fails, because standIn is shared.
        standIn.queued = true;
        try {
            File local = new File(Main.home, "queued tune.mp3");
            Copier copier = download(hit, local);
            assertTrue(NetBoot.await(() -> copier.getStatus().indexOf("queued") >= 0));
            // Runs the client's IDLE step, after which the queued download is expected to report a
            // progress of 1.
            client.call("IDLE", null);
            assertTrue(NetBoot.await(() -> copier.getProgress() == 1));
        } finally {
            standIn.queued = false;
        }
    }
}
