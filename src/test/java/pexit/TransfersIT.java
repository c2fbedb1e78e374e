/*
 * Boots the main window once, opens the Transfers tab and makes DefaultCopier rows directly with a
 * chosen status, then selects a row and fires one of the tab's actions by index. Each test checks
 * the download list and the copier that DefaultProtocol holds at that row. All tests share one
 * window and one download list, so counts and rows are read just before acting, never assumed.
 */
package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Transfers tab's jobs on its download list (needs a display; run after package). */
public class TransfersIT {
    /**
     * Set once in window() and shared by every test of the class.
     */
    static TransfersTab tab;

    @BeforeClass
    public static void window() throws Exception {
        start();
        now(() -> Main.ui.newWindow(7, null, null));
        // Read only after newWindow has returned on the event thread, so tab 7 exists.
        tab = (TransfersTab)Main.ui.getTab(7);
    }

    /**
     * Made and given its status on the event thread, handed out through a one-slot array because a
     * lambda cannot assign a local.
     */
    static DefaultCopier copier(String name, String status, Object[] record) throws Exception {
        DefaultCopier[] made = new DefaultCopier[1];
        now(() -> {
            made[0] = new DefaultCopier(0, new File(Main.home, name).getPath(), Main.getMyUser(), 0, 0, 1000, record,
                null, new ByteArrayOutputStream(), 1);
            made[0].setStatus(status);
        });
        return made[0];
    }

    static void run(int action, Copier copier) throws Exception {
        now(() -> {
            // The tab's actions work on the selected row, so the copier's current row is selected
            // first.
            tab.downloadList.setSelectedRow(copier.getRow());
            tab.getActions()[action].actionPerformed(new ActionEvent(tab.downloadList, 0, ""));
        });
    }

    @Test(timeout = 60000)
    public void stopThenRemove() throws Exception {
        DefaultCopier copier = copier("stop.bin", Copier.RUNNING, null);
        int rows = tab.downloadList.getRows();
        // Action 2 stops the copier and action 3 then removes its row, so the count drops by one
        // and that row no longer holds this copier.
        run(2, copier);
        assertEquals(Copier.STOPPED, copier.getStatus());
        run(3, copier);
        assertEquals(rows - 1, tab.downloadList.getRows());
        assertTrue(DefaultProtocol.getCopier(0, copier.getRow()) != copier);
    }

    @Test(timeout = 60000)
    public void removeFinishedKeepsTheOthers() throws Exception {
        DefaultCopier done = copier("done.bin", Copier.FINISHED, null);
        DefaultCopier running = copier("running.bin", Copier.RUNNING, null);
        // Action 4 removes finished rows only; the running copier's row is asked again because
        // removals above it can shift it.
        now(() -> tab.getActions()[4].actionPerformed(new ActionEvent(tab.downloadList, 0, "")));
        assertTrue(DefaultProtocol.getCopier(0, done.getRow()) != done);
        assertSame(running, DefaultProtocol.getCopier(0, running.getRow()));
        assertEquals(Copier.RUNNING, tab.downloadList.getValue(running.getRow(), 0));
    }

    /**
     * Looks through table 4 for a record whose field 8 is this file name.
     */
    static boolean saved(String file) {   // in the downloads table that the next start resumes
        for (Object r : Main.db.getAll(4))
            if (file.equals(((Object[])r)[8])) return true;
        return false;
    }

    @Test(timeout = 60000)
    public void saveKeepsTheUnfinishedDownloadsForTheNextStart() throws Exception {
        Object[] stopped = Main.db.newRecord("/Search/File"), finished = Main.db.newRecord("/Search/File");
        stopped[8] = "kept.bin";
        finished[8] = "fetched.bin";
        copier("kept.bin", Copier.STOPPED, stopped);
        copier("fetched.bin", Copier.FINISHED, finished);
        // The stopped copier's record must be written to table 4 and the finished one's left out.
        now(() -> Main.protocol.save());
        assertTrue(saved("kept.bin"));
        assertFalse(saved("fetched.bin"));
    }

    @Test(timeout = 60000)
    public void removeFailed() throws Exception {
        DefaultCopier failed = copier("failed.bin", Copier.FAILED, null);
        now(() -> tab.getActions()[5].actionPerformed(new ActionEvent(tab.downloadList, 0, "")));
        assertTrue(DefaultProtocol.getCopier(0, failed.getRow()) != failed);
    }

    @Test(timeout = 60000)
    public void startResumesAStoppedUrlDownloadFromThePartOnDisk() throws Exception {
        byte[] body = "first line\nsecond line\nthe end\n".getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // All non-digits are stripped from the Range header, so "bytes=11-" gives 11 and the reply
        // is 206 with "bytes 11-30/31" and 20 bytes; with no Range it is 200 with all 31.
        server.createContext("/tune.txt", x -> {   // sends from the start of a "bytes=N-" range
            String range = x.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (from > 0) x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            x.sendResponseHeaders(from == 0 ? 200 : 206, body.length - from);
            x.getResponseBody().write(body, from, body.length - from);
            x.close();
        });
        server.start();
        try {
            String address = "127.0.0.1:" + server.getAddress().getPort();
            Object[] record = Main.db.newRecord("/Search/File");
            record[7] = "/" + address;
            record[8] = "http://" + address + "/tune.txt";
            record[9] = new Long(body.length);
            DefaultCopier copier = copier("downloads/tune.txt", Copier.STOPPED, record);   // where the program saves it
            new File(copier.getFile()).getParentFile().mkdirs();
            // These 11 bytes on disk should make the resumed request start at byte 11.
            Files.write(new File(copier.getFile()).toPath(), "first line\n".getBytes());   // the part already on disk
            run(1, copier);
            // Polls the status column; only the test's timeout ends this loop if it never
            // finishes.
            while (!Copier.FINISHED.equals(tab.downloadList.getValue(copier.getRow(), 0)))
                Thread.sleep(100);
            assertEquals(new String(body), new String(Files.readAllBytes(new File(copier.getFile()).toPath())));
        } finally {
            // Stops the server at once, whether the test passed or failed.
            server.stop(0);
        }
    }
}
