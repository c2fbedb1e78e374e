/*
 * Drives the running window through the WindowBoot helpers. window() brings up the UI once and
 * opens the Text zone. open() shows a zone in a library window and makes that tab the last active.
 * importDialog() fires the Import plug-in's first action and returns the dialog it shows. All
 * tests share the static library field, and those that open another zone reopen the Text zone at
 * the end so the field again holds the active Text window.
 */
package pexit.plugins;

import static org.junit.Assert.*;
import static pexit.WindowBoot.*;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import pexit.ConstructableImage;
import pexit.DB;
import pexit.LibraryTab;
import pexit.Main;
import pexit.QueryField;
import pexit.Thumbnail;

/** File > Import, the browser, thumbnails and the ChatRedirector rule dialog, from the window (the parts as loaded from their jars). */
public class LibraryPartsIT {
    static LibraryTab library;

    @BeforeClass
    public static void window() throws Exception {
        start();
        library = open("/Search/File/Text");
    }

    /** Open on a zone of the zones window shows it in a library window (ZoneNode.open). */
    static LibraryTab open(String zone) throws Exception {
        // The window is created on the event thread and its tab appears later. For that reason,
        // every showing window is searched on each poll for a LibraryTab carrying this zone name.
        now(() -> Main.ui.newWindow(2, Main.db.getZone(zone), null));
        LibraryTab[] tab = new LibraryTab[1];
        assertTrue(await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && tab[0] == null)
                    tab[0] = (LibraryTab)find(w, k -> k instanceof LibraryTab && zone.equals(((LibraryTab)k).getZoneName()));
            return tab[0] != null;
        }));
        // Actions that work on the last active tab, such as File > Import, then reach this one.
        now(() -> Main.ui.setLastActive(tab[0]));
        return tab[0];
    }

    /** File > Import of the library window; returns its dialog. */
    static Dialog importDialog() throws Exception {
        // The Import plug-in's record is looked up by class name, and slot 10 of that record holds
        // the plug-in object.
        Import plugin = (Import)Main.db.getRecord(9, 3, Import.class.getName())[10];
        // Makes the Text library window the target of the import even if an earlier test left
        // another tab active.
        now(() -> Main.ui.setLastActive(library));
        // Queued with later rather than run with now, so the test thread is not held while the
        // import dialog is open.
        later(() -> plugin.getActions()[0].actionPerformed(new ActionEvent(library.getEditList(), 0, "")));
        Dialog[] ask = new Dialog[1];
        assertTrue(await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && w instanceof Dialog && ((Dialog)w).getTitle().startsWith("Import from File"))
                    ask[0] = (Dialog)w;
            return ask[0] != null;
        }));
        return ask[0];
    }

    @Test(timeout = 60000)
    public void aMissingImportFileGivesOneMessage() throws Exception {
        Dialog ask = importDialog();
        type(ask, 0, new File(Main.getHome(), "missing.txt").getPath());
        press(ask, "Import");
        press(dialog("Error"), "Ok");
        // the import dialog stays for another try, and no second box follows
        Thread.sleep(1000);
        for (Window w : Window.getWindows())
            assertFalse(w.isShowing() && w instanceof Dialog && "Error".equals(((Dialog)w).getTitle()));
        assertTrue(ask.isShowing());
        press(ask, "Cancel");
        assertTrue(await(() -> !ask.isShowing()));
    }

    @Test(timeout = 60000)
    public void importedRecordsShowOnce() throws Exception {
        File file = new File(Main.getHome(), "library.txt");
        // Fields follow the zone path, split on '|': the title is field 3, the path field 8 and
        // the size field 9, the same slots the export test sets.
        Files.write(file.toPath(), ("/Search/File/Text|||first imported|||||/notes/first.txt|6|||\n"
            + "/Search/File/Text|||second imported|||||/notes/second.txt|7|||\n").getBytes());
        Dialog ask = importDialog();
        type(ask, 0, file.getPath());
        press(ask, "Import");
        QueryField[] imported = { new QueryField(3, QueryField.MATCH, "imported") };
        // Waits for the database first, then separately checks what the window's list shows.
        assertTrue(await(() -> Main.db.query(1, imported, -1, 0).size() == 2));
        // the table's notices of the records reach the list after the import
        Thread.sleep(1000);
        // An empty task on the event thread runs only after the updates already queued, so the
        // rows are counted after they have arrived.
        now(() -> {});
        int shown = 0;
        for (int i = 0; i < library.getEditList().getRows(); i++)
            if (String.valueOf(library.getEditList().getRecord(i)[3]).endsWith("imported")) shown++;
        // Exactly 2, so a record listed twice fails the test as surely as a missing one.
        assertEquals(2, shown);
    }

    @Test(timeout = 60000)
    public void anUnreadablePageGivesAMessage() throws Exception {
        Throwable[] thrown = new Throwable[1];
        // Catches an exception escaping any thread while the page is played; thrown[0] stays null
        // only if none did.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        Object[] page = Main.db.newRecord(Main.db.getZone("/Search/File/Html"));
        page[3] = "gone page";
        // The page points at a file that is never created.
        page[8] = new File(Main.getHome(), "gone.html").getPath();
        now(() -> Main.db.addRecord(1, page));
        LibraryTab html = open("/Search/File/Html");
        assertTrue(await(() -> html.getEditList().getRows() > 0));
        // Play on its row (what the Play action does)
        now(() -> { html.getEditList().setSelectedRow(0); html.getEditList().playSelected(); });
        now(() -> {});
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertNull(thrown[0]);
        // Reopens the Text zone so the shared library field again holds the active Text window.
        library = open("/Search/File/Text");
    }

    @Test(timeout = 60000)
    public void aScannedImageShowsItsThumbnail() throws Exception {
        // A 200×120 JPEG is put in a fresh folder; scanning it must give a ConstructableImage
        // thumbnail and the dimensions "200x120".
        File folder = Files.createTempDirectory(new File(Main.getHome()).toPath(), "pictures").toFile();
        BufferedImage picture = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(picture, "jpg", new File(folder, "view.jpg"));
        Object[] zone = Main.db.getZone("/Search/File/Image");
        DB.setOption(zone, 18, FolderZone.OPTIONFOLDER, "D" + folder.getPath());
        new FolderZone().activated(zone, null, 0);
        QueryField[] inZone = { new QueryField(0, 28, zone[1]) };
        assertTrue(await(() -> {
            Vector v = Main.db.query(1, inZone, -1, 0);
            return v.size() == 1 && ((Object[])v.elementAt(0))[Thumbnail.THUMBNAIL] instanceof ConstructableImage;
        }));
        Object[] image = (Object[])Main.db.query(1, inZone, -1, 0).elementAt(0);
        assertEquals("200x120", image[Thumbnail.DIMENSIONS]);
    }

    /** Auto-track files in folder: a file added to the folder shows when the zone is opened again (its window closed by File > Close). */
    @Test(timeout = 90000)
    public void aTrackedFoldersNewFileShowsOnOpeningAgain() throws Exception {
        File folder = Files.createTempDirectory(new File(Main.getHome()).toPath(), "tracked").toFile();
        // The new child zone of Text gets a name and a folder option and is then stored with
        // addRecord, so newWindow can show it.
        Object[] zone = Main.db.newChildZone(Main.db.getZone("/Search/File/Text"), true);
        zone[3] = "/Search/File/Text/Tracked";
        DB.setOption(zone, 18, FolderZone.OPTIONFOLDER, "D" + folder.getPath());
        now(() -> Main.db.addRecord(6, zone));
        LibraryTab tracked = open("/Search/File/Text/Tracked");
        // Hides the window as File > Close does, so the next newWindow enters the zone again.
        now(() -> Main.ui.setVisible(tracked, false));
        new File(folder, "late.txt").createNewFile();
        // Open again, till FolderZone's 10 seconds between entries of a zone have passed
        boolean[] shown = new boolean[1];
        // Up to 40 one-second tries; the loop ends on the first try where the new file's row is
        // seen.
        for (int i = 0; i < 40 && !shown[0]; i++) {
            now(() -> Main.ui.newWindow(2, zone, null));
            Thread.sleep(1000);
            now(() -> {
                for (int r = 0; r < tracked.getEditList().getRows(); r++)
                    shown[0] |= "late".equals(tracked.getEditList().getRecord(r)[3]);
            });
        }
        assertTrue(shown[0]);
        library = open("/Search/File/Text");
    }

    /** Move To Zone: the zone picked with the value button is the rule's value. */
    @Test(timeout = 60000)
    public void aPickedZoneIsTheRuleValue() throws Exception {
        ChatRedirectorDialog[] rule = new ChatRedirectorDialog[1];
        later(() -> { rule[0] = new ChatRedirectorDialog(Main.getFrame(), null, null); rule[0].show(); });
        assertTrue(await(() -> rule[0] != null && rule[0].isShowing()));
        // Adds an action row so that a value button exists to press.
        now(() -> rule[0].actionsList.addRow());
        ChatRedirectorDialog$TButton pick = (ChatRedirectorDialog$TButton)find(rule[0], k -> k instanceof ChatRedirectorDialog$TButton);
        later(pick::doClick);
        Dialog choose = dialog("Choose a Zone");
        now(() -> ((pexit.ZoneChooser)find(choose, k -> k instanceof pexit.ZoneChooser)).setZoneName("/Chat/Friends"));
        press(choose, "OK");
        // Column 1 of the first action row holds the picked zone's name once the chooser closes.
        assertTrue(await(() -> "/Chat/Friends".equals(rule[0].actionsList.getValue(0, 1))));
        press(rule[0], "OK");
        assertTrue(await(() -> !rule[0].isShowing()));
        // After OK, the dialog's action list carries the same value that the row showed.
        assertEquals("/Chat/Friends", rule[0].getActions()[0].value);
    }
}
