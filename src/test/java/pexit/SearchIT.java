package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.event.ActionEvent;

import org.junit.BeforeClass;
import org.junit.Test;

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
}
