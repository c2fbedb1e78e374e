package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Assume;

/**
 * Starts pexit.Main as the start command does (plug-in jars of the build in a fresh home, no
 * registrar, no error boxes) and waits for the main window, for the tests of the window's own
 * jobs; the helpers answer the dialogs a job opens. Needs a display (Xvfb); run after package.
 */
public class WindowBoot {
    /**
     * The program starts once per JVM, and every window test class shares it.
     */
    private static boolean started;

    public static synchronized void start() throws Exception {
        // Checked before the started flag, so every caller without a display is skipped rather
        // than failed.
        Assume.assumeFalse("no display", GraphicsEnvironment.isHeadless());
        if (started) return;
        File home = Files.createTempDirectory("pexit-window").toFile();
        File plugins = new File(home, "plugins");
        plugins.mkdir();
        File[] jars = new File("target/plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars)
            Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath());
        // an address of this machine of its own, so that no other copy on the port answers checkRunning
        String ip = "127.0.9." + (2 + (int)(ProcessHandle.current().pid() % 250));
        Thread start = new Thread(() -> Main.main(new String[] {
            "-h", home.getPath() + File.separator, "-ip", ip, "---", "-I" }));
        // A daemon thread, so the program does not keep the JVM alive after the tests.
        start.setDaemon(true);
        start.start();
        while (Main.getFrame() == null || !Main.getFrame().isShowing()) {
            // answer the boxes shown while starting ("No registrar", a part failing to load)
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing()) {
                    // Ok is pressed where there is one, so the dialog's own handler runs. Other
                    // boxes are only hidden.
                    Component ok = find((Dialog)w, k -> k instanceof AbstractButton && "Ok".equals(((AbstractButton)k).getText()));
                    if (ok != null) ((AbstractButton)ok).doClick(); else w.setVisible(false);
                }
            Thread.sleep(200);
        }
        // Lets the events queued while starting run before any test begins.
        SwingUtilities.invokeAndWait(() -> {});
        started = true;
    }

    /** Runs a job on the event thread without waiting: it may open a modal dialog. */
    public static void later(Runnable job) {
        SwingUtilities.invokeLater(job);
    }

    /** Runs on the event thread and waits. */
    public static void now(Runnable job) throws Exception {
        // Must not be called on the event thread, where invokeAndWait throws.
        SwingUtilities.invokeAndWait(job);
    }

    /** The first showing dialog with this title, waiting up to ten seconds. */
    public static Dialog dialog(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog)w).getTitle()))
                    return (Dialog)w;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    /** The first showing window of this kind, or component of it under a showing window. */
    public static Component shown(Class kind) throws Exception {
        Component[] found = new Component[1];
        // What await returns is ignored. After ten seconds with nothing showing, the result is
        // null.
        await(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w.isShowing() && found[0] == null)
                    found[0] = kind.isInstance(w) ? w : find(w, kind::isInstance);
            return found[0] != null;
        });
        return found[0];
    }

    /** The first component under c that matches. */
    public static Component find(Container c, Predicate<Component> match) {
        // The search goes depth-first, in the order of getComponents.
        for (Component k : c.getComponents()) {
            if (match.test(k)) return k;
            if (k instanceof Container) {
                Component f = find((Container)k, match);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Types text into the n-th text field under c. */
    public static void type(Container c, int n, String text) throws Exception {
        int[] count = { 0 };
        // n counts only showing text components, from 0. The text must not be empty, because its
        // last character is sent on its own.
        JTextComponent field = (JTextComponent)find(c, k -> k instanceof JTextComponent && k.isShowing() && count[0]++ == n);
        now(() -> {
            // as typed: the last key goes through the field's key listeners
            field.setText(text.substring(0, text.length() - 1));
            field.dispatchEvent(new java.awt.event.KeyEvent(field, java.awt.event.KeyEvent.KEY_TYPED,
                System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_UNDEFINED, text.charAt(text.length() - 1)));
        });
    }

    /** Presses the button labelled label under c. */
    public static void press(Container c, String label) throws Exception {
        AbstractButton b = (AbstractButton)find(c, k -> k instanceof AbstractButton && label.equals(((AbstractButton)k).getText()));
        if (b == null) throw new AssertionError("no button " + label);
        // a click on a menu's item closes the menu first (left open, a popup keeps the display's keyboard)
        later(() -> { if (b instanceof javax.swing.JMenuItem) javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath(); b.doClick(); });
    }

    /** Picks the file in the file chooser dialog with this title. */
    public static void choose(String title, File file) throws Exception {
        javax.swing.JFileChooser chooser = (javax.swing.JFileChooser)find(dialog(title), k -> k instanceof javax.swing.JFileChooser);
        // This runs later so the test thread does not wait on whatever the approval runs.
        later(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
    }

    /** Waits up to ten seconds for a condition. */
    public static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 100 sleeps of 100 ms. The condition is checked once more after them, so one met during
        // the last sleep still counts.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
        return done.getAsBoolean();
    }
}
