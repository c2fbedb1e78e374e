package pexit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static pexit.WindowBoot.*;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import soulseek.StandInServer;

/** The Search tab's own jobs over the local library (needs a display; run after package). */
public class SearchIT {
    static SearchResultsTab search;

    @BeforeClass
    public static void window() throws Exception {
        start();
        now(() -> Main.ui.newWindow(4, Main.db.getZone("/Search/File/Text"), null));
        await(() -> Main.ui.getLastActiveTab(4) != null);
        search = (SearchResultsTab)Main.ui.getLastActiveTab(4);
    }

    @Test(timeout = 60000)
    public void localSearchFindsALibraryRecord() throws Exception {
        Object[] r = Main.db.newRecord("/Search/File/Text");
        r[3] = "zebra notes";
        r[8] = "/nowhere/zebra.txt";
        Main.db.addRecord(1, r);
        now(() -> { search.searchField.setText("zebra"); SearchResultsTab.actions[2].actionPerformed(null); });
        assertTrue(await(() -> search.resultsList.getRows() == 1));
        now(() -> { search.searchField.setText("yak"); SearchResultsTab.actions[2].actionPerformed(null); });
        assertTrue(await(() -> search.resultsList.getRows() == 0));
    }

    @Test(timeout = 60000)
    public void optionsAndAdvancedSearch() throws Exception {
        later(() -> SearchResultsTab.actions[3].actionPerformed(new ActionEvent(search, 0, "")));
        java.awt.Window[] options = new java.awt.Window[1];
        assertTrue(await(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w.isShowing() && (w instanceof SearchOptions || find(w, k -> k instanceof SearchOptions) != null)) options[0] = w;
            return options[0] != null;
        }));
        now(() -> options[0].setVisible(false));
        now(() -> SearchResultsTab.actions[0].actionPerformed(null));
        assertTrue(search.getSearchMode());
        now(() -> SearchResultsTab.actions[0].actionPerformed(null));
    }

    /** In advanced mode a click below the condition rows starts one; a title typed there finds that record and not the other. */
    @Test(timeout = 60000)
    public void advancedLocalSearchByTitle() throws Exception {
        now(() -> search.setZone(Main.db.getZone("/Search/File/Text")));
        for (String title : new String[] { "walrus notes", "seal notes" }) {
            Object[] r = Main.db.newRecord("/Search/File/Text");
            r[3] = title;
            r[8] = "/nowhere/" + title + ".txt";
            Main.db.addRecord(1, r);
        }
        now(() -> SearchResultsTab.actions[0].actionPerformed(null));
        try {
            javax.swing.JViewport below = search.searchList.scrollPane.getViewport();
            now(() -> below.dispatchEvent(new java.awt.event.MouseEvent(below, java.awt.event.MouseEvent.MOUSE_PRESSED,
                System.currentTimeMillis(), 0, 5, below.getHeight() - 5, 1, false, java.awt.event.MouseEvent.BUTTON1)));
            assertEquals(1, search.searchList.getRows());
            now(() -> { search.searchList.setValue(0, search.searchList.toListCol(3), "walrus notes"); SearchResultsTab.actions[2].actionPerformed(null); });
            assertTrue(await(() -> search.resultsList.getRows() == 1));
            assertEquals("walrus notes", search.resultsList.getCellText(0, search.resultsList.toListCol(3)));
        } finally {
            now(() -> SearchResultsTab.actions[0].actionPerformed(null));
        }
    }

    /** A click on a condition heading leaves the rows in step with their And / Or rows: the list does not sort. */
    @Test(timeout = 60000)
    public void clickingAConditionHeadingKeepsTheRowsInPlace() throws Exception {
        now(() -> search.setZone(Main.db.getZone("/Search/File/Text")));
        now(() -> SearchResultsTab.actions[0].actionPerformed(null));
        EditList l = search.searchList;
        int col = l.toListCol(3);
        try {
            now(() -> {
                l.addRow(); l.addRow();
                l.setValue(0, col, "walrus"); l.setValue(1, col, "seal");
                javax.swing.table.JTableHeader h = l.multilist.getTableHeader();
                java.awt.Rectangle r = h.getHeaderRect(col);
                h.dispatchEvent(new java.awt.event.MouseEvent(h, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
                    java.awt.event.InputEvent.BUTTON1_MASK, r.x + 2, r.y + 2, 1, false, java.awt.event.MouseEvent.BUTTON1));
            });
            assertEquals("walrus", l.getCellText(0, col));
        } finally {
            now(() -> { l.deleteRow(1); l.deleteRow(0); SearchResultsTab.actions[0].actionPerformed(null); });
        }
    }

    /** A result from another peer shows with the zone's columns, is saved to the Transfers tab, and a second hit of the same file makes a group. */
    @Test(timeout = 90000)
    public void remoteResultShowsAndDownloads() throws Exception {
        now(() -> search.setZone(Main.db.getZone("/Search/File/Audio")));
        Object[] peer = Main.db.getPeer(0, "far", "127.0.0.1:9");
        Object[] r = Main.db.newRecord("/Search/File/Audio");
        r[3] = "gnu song";
        r[7] = DefaultDB.toUser(peer);
        r[8] = "/shared/gnu.mp3";
        r[9] = new Long(1000);
        now(() -> search.add(15, r, peer));
        assertTrue(await(() -> search.resultsList.getRows() == 1));
        now(() -> {
            EditResults l = search.resultsList;
            assertEquals("gnu song", l.getCellText(0, l.toListCol(3)));
            assertEquals("Length", l.getHeading(l.toListCol(14)));
            assertEquals(l.getColumnSize(l.toListCol(14)), l.multilist.getColumnModel().getColumn(l.toListCol(14)).getWidth());
        });
        int transfers = Main.ui.getProgressList(0).getRows();
        now(() -> { search.resultsList.setSelectedRow(0); SearchResultsTab.actions[8].actionPerformed(null); });
        assertTrue(await(() -> Main.ui.getProgressList(0).getRows() > transfers));

        Object[] peer2 = Main.db.getPeer(0, "near", "127.0.0.1:10");
        Object[] r2 = r.clone();
        r2[7] = DefaultDB.toUser(peer2);
        now(() -> search.add(15, r2, peer2));
        // a parent over both hits, shown closed
        assertTrue(await(() -> search.resultsList.getRows() == 3 && search.resultsList.getNumberOfRows() == 1));
        now(() -> search.setZone(Main.db.getZone("/Search/File/Text")));
    }

    /** A network search shows the Soulseek stand-in peer's file; Save File downloads it whole (its Transfers row finished). */
    @Test(timeout = 90000)
    public void soulseekResultShowsAndDownloads() throws Exception {
        File shared = Files.createTempDirectory("slsk").toFile();
        byte[] tune = new byte[3000];
        for (int i = 0; i < tune.length; i++) tune[i] = (byte)i;
        Files.write(new File(shared, "slsk tune.mp3").toPath(), tune);
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket server = new ServerSocket(0, 50, local), peer = new ServerSocket(0, 50, local);
        new StandInServer(shared, peer.getLocalPort()).start(server, peer);
        // the first-run server record, pointed at this run's stand-in; the idle call logs on
        Plugin client = (Plugin)Main.db.getRecord(9, 3, "pexit.slsk.Client")[10];
        Main.db.getPeer(DefaultProtocol.getSubprotocolNo((Subprotocol)client), "server", null)[4] = "127.0.0.1:" + server.getLocalPort();
        client.call("IDLE", null);
        assertTrue(await(() -> Main.db.getParameter("slsk", new Byte((byte)0)) != null));
        now(() -> { search.setZone(Main.db.getZone("/Search/File/Audio")); search.searchField.setText("slsk"); SearchResultsTab.actions[1].actionPerformed(null); });
        assertTrue(await(() -> search.resultsList.getRows() == 1));
        now(() -> { search.resultsList.setSelectedRow(0); SearchResultsTab.actions[8].actionPerformed(null); });
        File got = new File(Main.getDownloads(), "slsk tune.mp3");
        assertTrue(await(() -> got.length() == tune.length));
        assertArrayEquals(tune, Files.readAllBytes(got.toPath()));
        EditList transfers = Main.ui.getProgressList(0);
        assertTrue(await(() -> Copier.FINISHED.equals(transfers.getValue(transfers.getRows() - 1, 0))));
        // the file is in the library, which still saves
        assertTrue(await(() -> Main.db.getRecord(1, 8, got.getPath()) != null));
        assertTrue(Main.db.save(1));
        now(() -> search.setZone(Main.db.getZone("/Search/File/Text")));
    }

    /** A network search finds the file another copy of this program shares, over Gnutella (nut) as well as over pex; Save File on the nut hit downloads it whole, directly and, with bob marked firewalled, by push. */
    @Test(timeout = 120000)
    public void nutResultShowsAndDownloads() throws Exception {
        pexit.pex.Other.main = SearchIT.class.getName();
        pexit.pex.Other bob = new pexit.pex.Other("bob");
        try {
            Subprotocol nut = (Subprotocol)Main.db.getRecord(9, 3, "pexit.nut.Client")[10];
            Object[] peer = Main.db.getPeer(DefaultProtocol.getSubprotocolNo(nut), null, "127.0.0.1:" + bob.port);
            DB.setFlag(peer, 15, 4);
            bob.meet();
            // bob's hits over pex and nut come under a parent: from a first search, which connects nut to him, and from one over the live connection
            for (int n = 0; n < 2; n++) {
                now(() -> { search.setZone(Main.db.getZone("/Search/File/Audio")); search.searchField.setText("shared"); SearchResultsTab.actions[1].actionPerformed(null); });
                boolean found = false;
                for (int i = 0; i < 3 && !found; i++) found = await(() -> search.resultsList.getRows() == 3);
                if (!found) {
                    String rows = "";
                    for (Object r : search.resultsList.orig.toArray()) rows += " " + ((Object[])r)[7];
                    String log = bob.log();
                    fail("search " + n + ", rows:" + rows + "; nut peer [18] " + peer[18] + "; bob's log ends: " + log.substring(Math.max(0, log.length() - 1500)));
                }
            }
            now(() -> search.resultsList.setExpandedState(0, true));
            int hit = ((String)search.resultsList.getRecord(1)[7]).startsWith("nut:") ? 1 : 2;
            assertEquals("nut:/127.0.0.1:" + bob.port, search.resultsList.getRecord(hit)[7]);
            now(() -> { search.resultsList.setSelectedRow(hit); SearchResultsTab.actions[8].actionPerformed(null); });
            File got = new File(Main.getDownloads(), "shared.mp3");
            assertTrue(await(() -> got.length() == bob.tune.length));
            assertArrayEquals(bob.tune, Files.readAllBytes(got.toPath()));
            // bob marked firewalled: Save File has him push it (a Push to him, his GIV back, our GET)
            DB.setFlag(peer, 16, 1);
            got.delete();
            later(() -> SearchResultsTab.actions[8].actionPerformed(null));
            press(dialog("Transfer Exists"), "Cancel & Overwrite");
            assertTrue(await(() -> got.length() == bob.tune.length));
            assertArrayEquals(bob.tune, Files.readAllBytes(got.toPath()));
        } finally {
            bob.stop();
            pexit.pex.Other.main = "pexit.Main";
            now(() -> search.setZone(Main.db.getZone("/Search/File/Text")));
        }
    }

    /** The other program of the nut search: answers every Gnutella query, not one in ten. */
    public static void main(String[] args) throws Exception {
        new Thread(() -> Main.main(args)).start();
        Object[] nut = null;
        while (nut == null) {
            Thread.sleep(200);
            try { nut = Main.db.getRecord(9, 3, "pexit.nut.Client"); } catch (Exception e) {}
        }
        nut[10].getClass().getField("answerPercent").setInt(nut[10], 1);
    }
}
