/*
 * Opens the Playlist tab on /~/Playlist/Default once for the class, then drives its actions
 * through PlaylistTab.actions and its file choosers, checking the list's rows, the saved .pxp
 * files, the zones tree and a started player. add puts files of the home folder on the list and
 * refreshes it, so every test appends to one shared list. Because earlier tests leave rows behind,
 * each test counts positions from the end of the list, not from zero.
 */
package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Playlist tab's jobs, from the main window (needs a display; run after package). */
public class PlaylistIT {
    static PlaylistTab playlist;

    @BeforeClass
    public static void window() throws Exception {
        start();
        now(() -> Main.ui.newWindow(3, Main.db.getZone("/~/Playlist/Default"), null));
        await(() -> Main.ui.getLastActiveTab(3) != null);
        // The tab opened by newWindow(3, ...) is taken as the last active tab of kind 3 once the
        // wait sees it.
        playlist = (PlaylistTab)Main.ui.getLastActiveTab(3);
    }

    static String row(int i) {
        // Slot 3 of a row's record holds the file path, as zonesTreeFollowsTheList checks against
        // the full path.
        return (String)playlist.list.getRecord(i)[3];
    }

    static void add(String... names) throws Exception {
        for (String name : names)
            Main.ui.addPlaylist(new File(Main.getHome(), name).getPath());
        // The refresh makes getRows and getRecord see the rows just added.
        now(() -> playlist.list.refresh(true, false));
    }

    @Test(timeout = 60000)
    public void savedListIsReadBack() throws Exception {
        add("a.mp3", "b.mp3");
        int rows = playlist.list.getRows();
        File saved = new File(Main.getHome(), "mine.pxp");
        later(() -> PlaylistTab.actions[6].actionPerformed(null));
        choose("Save Playlist As", saved);
        assertTrue(await(saved::exists));
        List<String> lines = Files.readAllLines(saved.toPath());
        // Line rows-1 of the file starts with the last row's path, so the file holds one line per
        // row in list order.
        assertTrue(lines.get(rows - 1).startsWith(row(rows - 1)));
        later(() -> PlaylistTab.actions[5].actionPerformed(null));
        choose("Import a Playlist", saved);
        // Importing appends the same rows again, so a list of 2 rows grows to 4; the list is
        // refreshed on each poll before counting.
        assertTrue(await(() -> { playlist.list.refresh(true, false); return playlist.list.getRows() == 2 * rows; }));
    }

    @Test(timeout = 60000)
    public void shiftAndRemove() throws Exception {
        add("c.mp3", "d.mp3");
        int last = playlist.list.getRows() - 1;
        String c = row(last - 1), d = row(last);
        // Action 2 shifts the selected last row up one place, so c, d becomes d, c.
        now(() -> { playlist.list.selectRow(last); PlaylistTab.actions[2].actionPerformed(null); });
        assertEquals(d, row(last - 1));
        assertEquals(c, row(last));
        // Action 4 removes the selected row, so the row count drops from last + 1 to last.
        now(() -> { playlist.list.deselectAll(); playlist.list.selectRow(last); PlaylistTab.actions[4].actionPerformed(null); });
        assertEquals(last, playlist.list.getRows());
    }

    @Test(timeout = 60000)
    public void playItemRunsThePlayer() throws Exception {
        File played = new File(Main.getHome(), "played.txt");
        // the system's player of .mp3 files (DefaultHandler): a command that copies the file it is given
        // as set in Preferences' Player page
        java.util.Vector all = Main.db.getAll(0);
        for (int i = 0; i < all.size(); i++) {
            Object[] player = (Object[])all.elementAt(i);
            // Every Player record of kind 0 whose slot 5 names .mp3 gets a cp command in slot 4,
            // so playing copies the file to played.txt; this needs a cp command on the system
            // path.
            if ("Player".equals(player[3]) && String.valueOf(player[5]).contains(".mp3"))
                player[4] = "cp %L " + played.getPath();
        }
        Files.write(new File(Main.getHome(), "e.mp3").toPath(), "e".getBytes());
        add("e.mp3");
        int last = playlist.list.getRows() - 1;
        // Action 1 plays the selected row; e.mp3 holds "e", so the copy's first line must be "e".
        now(() -> { playlist.list.deselectAll(); playlist.list.selectRow(last); PlaylistTab.actions[1].actionPerformed(null); });
        assertTrue(await(played::exists));
        assertEquals("e", Files.readAllLines(played.toPath()).get(0));
    }

    /** Whether the zones tree has a node of the file under this node. */
    static boolean inTree(javax.swing.tree.TreeNode node, String file) {
        // Walks the tree depth first, comparing the file with slot 3 of each node's record; every
        // node, the root included, is cast to ZoneChooser.Node.
        if (file.equals(((ZoneChooser.Node)node).rec[3])) return true;
        for (int i = 0; i < node.getChildCount(); i++)
            if (inTree(node.getChildAt(i), file)) return true;
        return false;
    }

    @Test(timeout = 60000)
    public void zonesTreeFollowsTheList() throws Exception {
        ZoneChooser zones = Main.ui.getZoneChooser();
        now(() -> zones.setExpanded("/Playlists", true));
        add("f.mp3");
        String f = new File(Main.getHome(), "f.mp3").getPath();
        javax.swing.tree.TreeNode root = (javax.swing.tree.TreeNode)zones.tree.getModel().getRoot();
        assertTrue(await(() -> inTree(root, f)));
        int last = playlist.list.getRows() - 1;
        assertEquals(f, row(last));
        now(() -> { playlist.list.deselectAll(); playlist.list.selectRow(last); PlaylistTab.actions[4].actionPerformed(null); });
        // Removing the row through action 4 must also take its node out of the tree.
        assertTrue(await(() -> !inTree(root, f)));
    }

    /** An item given a Timeout (a number, as the New > File Record dialog stores it) shows in the tree and is saved with it. */
    @Test(timeout = 60000)
    public void timeoutItemShowsAndIsSaved() throws Exception {
        ZoneChooser zones = Main.ui.getZoneChooser();
        now(() -> zones.setExpanded("/Playlists", true));
        Object[] item = Main.db.newRecord(PlaylistTab.defaultPlaylistZone);
        String g = new File(Main.getHome(), "g.mp3").getPath();
        item[3] = g;
        // The timeout is stored as a Long, in slot 4 of the record.
        item[4] = 5L;
        Main.db.addRecord(1, item);
        javax.swing.tree.TreeNode root = (javax.swing.tree.TreeNode)zones.tree.getModel().getRoot();
        assertTrue(await(() -> inTree(root, g)));
        // the tree drawn with the item, as the window draws it
        now(() -> { zones.setExpanded("/Playlists/Default", true); zones.tree.paint(new java.awt.image.BufferedImage(400, 800, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics()); });
        File saved = new File(Main.getHome(), "timed.pxp");
        later(() -> PlaylistTab.actions[6].actionPerformed(null));
        choose("Save Playlist As", saved);
        // The saved line must be exactly the path, a tab, 5 and a tab; a read error while the file
        // is not yet written counts as not yet and the poll goes on.
        assertTrue(await(() -> { try { return Files.readAllLines(saved.toPath()).contains(g + "\t5\t"); } catch (Exception e) { return false; } }));
    }

    /** Copy to Playlist of an image (a file the classifier places outside audio) shows it in the open Playlist window. */
    @Test(timeout = 60000)
    public void copiedImageShowsInTheWindow() throws Exception {
        add("i.mp3");
        ZoneChooser zones = Main.ui.getZoneChooser();
        now(() -> { zones.setExpanded("/Playlists", true); zones.setExpanded("/Playlists/Default", true); });
        String h = new File(Main.getHome(), "h.jpg").getPath();
        Main.ui.addPlaylist(h);
        // No refresh is done here, so the row must reach the open window from addPlaylist alone.
        assertTrue(await(() -> h.equals(row(playlist.list.getRows() - 1))));
    }
}
