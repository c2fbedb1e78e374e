package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

/**
 * Starts pexit.Main as the start command does, in a fresh home holding the plug-in jars of the
 * build (target/plugins), without a registrar (---) and without error boxes (-I), and waits for
 * the main window. Needs a display (Xvfb); run after package.
 */
public class StartIT {

    @Test(timeout = 180000)
    public void mainOpensTheMainWindow() throws Exception {
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        File home = Files.createTempDirectory("pexit-start").toFile();
        File plugins = new File(home, "plugins");
        plugins.mkdir();
        // listFiles returns null when the folder is missing, which the assertion reports.
        File[] jars = new File("target/plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        assertTrue("no plug-in jars in target/plugins", jars != null && jars.length > 0);
        for (File jar : jars)
            Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath());

        // Main.main runs on its own thread so this test can go on to wait for the window.
        Thread start = new Thread(() -> Main.main(new String[] {
            "-h", home.getPath() + File.separator, "-ip", "127.0.0.1", "---", "-I" }));
        // A daemon thread, so the program's threads do not keep the JVM alive after the test.
        start.setDaemon(true);
        start.start();

        // There is no limit here other than the test's 180-second timeout.
        while (Main.getFrame() == null || !Main.getFrame().isShowing()) {
            // --- shows its "No registrar" warning before anything is loaded: answer it
            if (Main.ui == null)
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing()) w.setVisible(false);
            Thread.sleep(200);
        }
        Frame frame = Main.getFrame();
        assertEquals("Pexit!", frame.getTitle());
        assertTrue("no zones tree", Main.ui.getZoneChooser().isShowing());
        String[] tabs = { "Chat", "Library", "Playlist", "Search", "Community", "HotZone", "Transfers" };
        // Tab labels are numbered from 1.
        for (int i = 0; i < tabs.length; ++i)
            assertEquals(tabs[i], Main.ui.getTabLabel(i + 1));
    }
}
