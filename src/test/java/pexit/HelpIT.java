package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JList;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help > Help and Help > Help Topics over the help folder the plug-in jars put in place (needs a display; run after package). */
public class HelpIT {
    static File shown;

    @BeforeClass
    public static void window() throws Exception {
        start();
        // the help browser, as set in Preferences: here a command that copies the page it is given
        shown = new File(Main.getHome(), "shown.html");
        // %L is replaced by the page; a copy of non-zero length tells the tests that a page was
        // shown.
        Main.main.setParameter(new Byte((byte)9), "cp %L " + shown.getPath());
    }

    static String page(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Main.getHome(), "help" + File.separator + name).toPath()));
    }

    @Test(timeout = 60000)
    public void helpShowsThePageOfTheTab() throws Exception {
        // Deleted first, so a length above 0 can only come from this test: a missing file has
        // length 0.
        shown.delete();
        now(() -> Main.ui.newWindow(3, Main.db.getZone("/~/Playlist/Default"), null));
        // Help while the playlist window is the active one, as a click on it makes it (its focus
        // listener's setLastActive: the main window can still take its turn as the active one a
        // moment after the new window shows)
        now(() -> {
            Main.ui.setLastActive((LastActive)Main.ui.getLastActiveTab(3));
            ((ZoneFrame)Main.getFrame()).actions[12].actionPerformed(null);
        });
        assertTrue(await(() -> shown.length() > 0));
        // The copy must match the page in the help folder exactly.
        assertEquals(page("Playlist.html"), new String(Files.readAllBytes(shown.toPath())));
    }

    @Test(timeout = 60000)
    public void helpTopicsFindsAPageByKeyword() throws Exception {
        shown.delete();
        later(() -> ((ZoneFrame)Main.getFrame()).actions[13].actionPerformed(new java.awt.event.ActionEvent(Main.getFrame(), 0, "")));
        Dialog d = dialog("Help Topics");
        JList keywords = (JList)find(d, k -> k instanceof JList);
        int[] n = { 0 };
        // The second JList is the topics list; the counter in the lambda skips the first.
        JList topics = (JList)find(d, k -> k instanceof JList && n[0]++ == 1);
        // Typing "libr" must select the first keyword that begins with it, "library".
        type(d, 0, "libr");
        assertEquals("library", keywords.getSelectedValue());
        // The topics list fills only after the keyword is chosen, so the test waits for it.
        assertTrue(await(() -> topics.getModel().getSize() == 1));
        now(() -> topics.setSelectedIndex(0));
        press(d, "Display");
        assertTrue(await(() -> shown.length() > 0));
        assertEquals(page("Library.html"), new String(Files.readAllBytes(shown.toPath())));
    }

    @Test(timeout = 60000)
    public void popupHelpShowsThePageOfTheZone() throws Exception {
        shown.delete();
        ZoneChooser zones = Main.ui.getZoneChooser();
        now(() -> { zones.setZoneName("/Search/File/Audio"); zones.actions[13].actionPerformed(null); });
        assertTrue(await(() -> shown.length() > 0));
        // For /Search/File/Audio the page shown is node-zone-File.html.
        assertEquals(page("node-zone-File.html"), new String(Files.readAllBytes(shown.toPath())));
    }
}
