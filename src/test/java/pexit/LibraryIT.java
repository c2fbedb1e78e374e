/*
 * Runs the library tab's actions in the program started by start, and checks the results in the
 * database and in the tab's list. window opens the zone /Search/File/Text and keeps its library
 * tab for all tests. insert writes a small file under the home folder and adds it with the New
 * action through the file chooser. It then waits until the file shows both as a database record
 * and as a list row; most tests start from it and then select that row. Records are found by their
 * path in field 8 of Main.db.getAll(1), and rows by the same field in the list.
 */
package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Library tab's jobs, from the main window (needs a display; run after package). */
public class LibraryIT {
    static LibraryTab library;

    @BeforeClass
    public static void window() throws Exception {
        start();
        // Action 0 on the chosen zone makes the library tab, which is then awaited as tab kind 2.
        now(() -> { Main.ui.getZoneChooser().setZoneName("/Search/File/Text"); Main.ui.getZoneChooser().actions[0].actionPerformed(null); });
        await(() -> Main.ui.getLastActiveTab(2) != null);
        library = (LibraryTab)Main.ui.getLastActiveTab(2);
    }

    static File file(String name) throws Exception {
        // Each file holds "some text", 9 bytes, so a test can check the recorded size.
        File f = new File(Main.getHome(), name);
        Files.write(f.toPath(), "some text".getBytes());
        return f;
    }

    /** The library's records of the zone holding the file. */
    static Object[] record(File f) {
        // Gives the first record of getAll(1) whose field 8 equals the file's path, or null.
        Vector all = Main.db.getAll(1);
        for (int i = 0; i < all.size(); i++)
            if (f.getPath().equals(((Object[])all.elementAt(i))[8])) return (Object[])all.elementAt(i);
        return null;
    }

    static int row(File f) {
        // The row of the file in the tab's list, or -1 while it isn't listed.
        for (int i = 0; i < library.list.getRows(); i++)
            if (f.getPath().equals(library.list.getRecord(i)[8])) return i;
        return -1;
    }

    static Object[] insert(String name) throws Exception {
        File f = file(name);
        // Started with later because it opens a file chooser, which choose then answers with f.
        later(() -> LibraryTab.actions[7].actionPerformed(null));
        choose("Choose a File", f);
        // Waits for both the database record and the list row, since later tests select the row.
        assertTrue(await(() -> record(f) != null && row(f) >= 0));
        return record(f);
    }

    @Test(timeout = 60000)
    public void newAddsTheChosenFile() throws Exception {
        Object[] r = insert("notes.txt");
        // The name field (3) is the file name without its ".txt".
        assertEquals("notes", r[3]);
        // Field 9 holds the size: the 9 bytes of "some text".
        assertEquals(9L, ((Number)r[9]).longValue());
    }

    @Test(timeout = 60000)
    public void insertDateIsKept() throws Exception {
        File f = new File(insert("dated.txt")[8].toString());
        long before = System.currentTimeMillis();   // after the file's own date, which New put in the row
        now(() -> { Main.ui.setLastActive(library); library.list.selectRow(row(f)); LibraryTab.actions[4].actionPerformed(null); });
        // the user goes on in the chat window; Exit and Shutdown then saves the configuration
        now(() -> { Main.ui.setLastActive((LastActive)Main.ui.getLastActiveTab(1)); Main.ui.save(); });
        // Field 10 must hold a time no earlier than before, after action 4 on the row and the
        // save.
        assertTrue(((Number)record(f)[10]).longValue() >= before);
    }

    @Test(timeout = 60000)
    public void copyToPlaylistAddsThePath() throws Exception {
        File f = new File(insert("listed.txt")[8].toString());
        // Action 1 copies the row to the playlist; its record is found by the file's path in field
        // 3, where a library record has its name.
        now(() -> { library.list.selectRow(row(f)); LibraryTab.actions[1].actionPerformed(new java.awt.event.ActionEvent(library, 0, "")); });
        Vector all = Main.db.getAll(1);
        boolean found = false;
        // Any record counts, as the copy is looked for among the same getAll(1) records.
        for (int i = 0; i < all.size(); i++)
            found |= f.getPath().equals(((Object[])all.elementAt(i))[3]);
        assertTrue(found);
    }

    @Test(timeout = 60000)
    public void removeDeletesTheRecord() throws Exception {
        File f = new File(insert("gone.txt")[8].toString());
        // saveEdits follows action 6 on the row so that the removal reaches the database, where
        // record then no longer finds it.
        now(() -> { library.list.selectRow(row(f)); LibraryTab.actions[6].actionPerformed(null); library.list.saveEdits(); });
        assertTrue(await(() -> record(f) == null));
    }

    @Test(timeout = 60000)
    public void propertiesShowTheRecord() throws Exception {
        File f = new File(insert("shown.txt")[8].toString());
        now(() -> library.list.selectRow(row(f)));
        later(() -> LibraryTab.actions[5].actionPerformed(new java.awt.event.ActionEvent(library, 0, "")));
        // One-element array so the lambda can keep the text component it finds.
        java.awt.Component[] shown = new java.awt.Component[1];
        assertTrue(await(() -> {
            // The properties window is any showing window with a text component holding exactly
            // the file's path.
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w.isShowing() && shown[0] == null)
                    shown[0] = find(w, k -> k instanceof javax.swing.text.JTextComponent && f.getPath().equals(((javax.swing.text.JTextComponent)k).getText()));
            return shown[0] != null;
        }));
        // Cancel closes it without changes.
        press(javax.swing.SwingUtilities.getWindowAncestor(shown[0]), "Cancel");
    }

    /** File > Scan for Files from the library window, its dialog with the folder typed in. */
    static java.awt.Dialog scanDialog(File folder) throws Exception {
        // The ScanDisk plug-in is the kind 9 record with its class name in field 3; field 10 holds
        // the Plugin itself.
        Plugin scan = (Plugin)Main.db.getRecord(9, 3, "pexit.plugins.ScanDisk")[10];
        now(() -> Main.ui.setLastActive(library));
        // Called while the library is the active tab, so the dialog title names that tab's zone.
        later(() -> scan.call(null, library));
        java.awt.Dialog d = dialog("Scan Files into Zone /Search/File/Text");
        // Field 0 of the dialog takes the folder to scan.
        type(d, 0, folder.getPath());
        return d;
    }

    @Test(timeout = 60000)
    public void scanForFilesAddsTheFilesOfAFolder() throws Exception {
        File folder = new File(Main.getHome(), "scanned");
        folder.mkdir();
        File a = new File(folder, "alpha.txt"), b = new File(folder, "beta.txt");
        Files.write(a.toPath(), "a".getBytes());
        Files.write(b.toPath(), "b".getBytes());
        java.awt.Dialog d = scanDialog(folder);
        press(d, "Scan");
        // Each of the folder's two files must get a record.
        assertTrue(await(() -> record(a) != null && record(b) != null));
    }

    /** With "appropriate zone" ticked each file goes to the zone of its suffix. */
    @Test(timeout = 60000)
    public void scanPutsEachFileInTheZoneOfItsSuffix() throws Exception {
        File folder = new File(Main.getHome(), "sorted");
        folder.mkdir();
        File song = new File(folder, "tune.mp3"), text = new File(folder, "read.txt");
        Files.write(song.toPath(), "a".getBytes());
        Files.write(text.toPath(), "b".getBytes());
        java.awt.Dialog d = scanDialog(folder);
        type(d, 1, ".*");
        // press is given the checkbox's label to tick it.
        press(d, "Create each record in the appropriate zone based on the file's suffix,");
        press(d, "Scan");
        assertTrue(await(() -> record(song) != null && record(text) != null));
        // Joining the ScanDisk threads, up to 10 seconds each, keeps their list reload from
        // running during the zone checks.
        for (Thread t : Thread.getAllStackTraces().keySet()) // the scan ends reloading the list: let it end first
            if (t.getClass().getName().startsWith("pexit.ScanDisk")) t.join(10000);
        // Field 0 of a record is its Zone, whose path is field 3 of getZone: tune.mp3 goes to
        // Audio and read.txt to Text.
        assertEquals("/Search/File/Audio", Main.db.getZone((Zone)record(song)[0])[3]);
        assertEquals("/Search/File/Text", Main.db.getZone((Zone)record(text)[0])[3]);
    }

    @Test(timeout = 60000)
    public void copyToZoneCopiesTheRecord() throws Exception {
        File f = new File(insert("copied.txt")[8].toString());
        now(() -> library.list.selectRow(row(f)));
        // Action 2 opens "Choose a Zone"; the target set is the same zone, /Search/File/Text.
        later(() -> LibraryTab.actions[2].actionPerformed(new java.awt.event.ActionEvent(library, 0, "")));
        java.awt.Dialog d = dialog("Choose a Zone");
        ZoneChooser target = (ZoneChooser)find(d, k -> k instanceof ZoneChooser);
        now(() -> target.setZoneName("/Search/File/Text"));
        press(d, "OK");
        assertTrue(await(() -> {
            int copies = 0;
            Vector all = Main.db.getAll(1);
            for (int i = 0; i < all.size(); i++)
                if (f.getPath().equals(((Object[])all.elementAt(i))[8])) copies++;
            // Two records with the path are expected: the one insert made and its copy.
            return copies == 2;
        }));
    }
}
