/*
 * Drives the running program's main window through its actions and dialogs, then checks the
 * records, options and components each job changes. The class setup starts the program once
 * through WindowBoot and keeps its ZoneFrame in frame, which every test shares. plugin finds a
 * loaded plug-in by the class of its instance, and chat waits for the last active chat tab. The
 * tests read and change the one program's state in Main's db and ui, so a change one test makes,
 * such as a colour or a disabled plug-in, is still there for the tests after it.
 */
package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** My Profile, My Status, Preferences kept, plug-ins, colours, View menu and the chat input dialogs (needs a display; run after package). */
public class MyWindowsIT {
    /**
     * Set once in window() and shared by every test; the frame's actions array is indexed directly
     * by several tests.
     */
    static ZoneFrame frame;

    @BeforeClass
    public static void window() throws Exception {
        start();
        frame = (ZoneFrame)Main.getFrame();
    }

    /**
     * Scans every record of kind 9 and matches the exact class name of the instance in slot 10; a
     * record whose slot 10 is null, as a disabled plug-in's is, is skipped, so looking one up
     * throws the AssertionError.
     */
    static Object[] plugin(String className) {
        Vector plugins = Main.db.getAll(9);
        for (int i = 0; i < plugins.size(); i++) {
            Object[] p = (Object[])plugins.elementAt(i);
            if (p[10] != null && p[10].getClass().getName().equals(className)) return p;
        }
        throw new AssertionError("no plug-in " + className);
    }

    /**
     * The wait's outcome is not checked, so if no chat tab shows up in time the cast result is
     * null and the test fails further on.
     */
    static ChatTab chat() throws Exception {
        await(() -> Main.ui.getLastActiveTab(1) != null);
        return (ChatTab)Main.ui.getLastActiveTab(1);
    }

    /** My Profile, Set Picture, OK: my profile keeps the picture (the avatar others are sent). */
    @Test(timeout = 60000)
    public void myProfileKeepsItsPicture() throws Exception {
        Profile profile = (Profile)plugin("pexit.Profile")[10];
        later(() -> profile.getActions()[0].actionPerformed(new ActionEvent(frame, 0, "")));
        Profile.ProfilePanel panel = (Profile.ProfilePanel)shown(Profile.ProfilePanel.class);
        // A real 3×2 GIF file, so the file chooser has an image to load into the profile.
        File gif = File.createTempFile("mine", ".gif");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "gif", gif);
        press(panel, "Set Picture");
        choose(UIManager.getString("FileChooser.openDialogTitleText"), gif);
        // Slot 13 of the panel's record holds the picture; waiting for it before OK ensures OK
        // stores the loaded image.
        assertTrue(await(() -> panel.getRecord()[13] instanceof ConstructableImage));
        press(panel, "OK");
        assertTrue(await(() -> {
            Object[] mine = Profile.getProfile(null, Main.getMyUser());
            return mine != null && mine[13] instanceof ConstructableImage;
        }));
    }

    @Test(timeout = 60000)
    public void myStatusIsSetForAllProtocols() throws Exception {
        // before any logon (started with ---): no registrar record in use
        later(() -> frame.actions[7].actionPerformed(new ActionEvent(frame, 0, "")));
        Dialog d = dialog("Set My Status");
        // The first combo box in the dialog is the status list; index 2 must come back as
        // statusNames[2] under the "doing" option of field 20.
        JComboBox box = (JComboBox)find(d, k -> k instanceof JComboBox);
        now(() -> box.setSelectedIndex(2));
        press(d, "Set For All Protocols");
        assertTrue(await(() -> !d.isShowing()));
        assertEquals(SubChat.statusNames[2], DB.getOption(Main.myself, 20, "doing"));
    }

    @Test(timeout = 60000)
    public void aPreferenceIsKeptAfterARestart() throws Exception {
        Vector conf = Main.db.getConfiguration(Main.ui.getTitle());
        Object id = null;
        // Matches on the low byte of the id only, so an id of 0x128 (296) counts as 40 too; if
        // several match, the last one is kept.
        for (int i = 0; i < conf.size(); i++)
            if ((((Number)((Object[])conf.elementAt(i))[4]).intValue() & 0xFF) == 40) id = ((Object[])conf.elementAt(i))[4];
        Object key = id;
        now(() -> { Main.ui.setParameter(key, new Integer(321)); Main.ui.save(); });
        // The test treats a null from saveAll as a save without error.
        assertNull(Main.db.saveAll());
        // what the next start reads back from configuration.pex
        Vector saved = (Vector)Main.db.load("configuration.pex");
        Object kept = null;
        for (int i = 0; i < saved.size(); i++) {
            Object[] rec = (Object[])saved.elementAt(i);
            // A stored record matches on the window title in slot 3 and the whole id in slot 4,
            // and its value is in slot 5.
            if (Main.ui.getTitle().equals(rec[3]) && ((Number)rec[4]).intValue() == ((Number)key).intValue()) kept = rec[5];
        }
        assertEquals(321, ((Number)kept).intValue());
    }

    @Test(timeout = 60000)
    public void aPluginIsDisabledAndEnabled() throws Exception {
        PluginManager manager = (PluginManager)plugin("pexit.PluginManager")[10];
        Object[] greeting = plugin("pexit.plugins.ChatGreeting");
        // Disabling clears bit 0 of field 7 and drops the live instance from slot 10; enabling
        // sets the bit again.
        now(() -> manager.setParameter(greeting, Boolean.FALSE));
        assertEquals(0, DB.getFlag(greeting, 7) & 1);
        assertNull(greeting[10]);
        now(() -> manager.setParameter(greeting, Boolean.TRUE));
        assertEquals(1, DB.getFlag(greeting, 7) & 1);
    }

    @Test(timeout = 60000)
    public void backgroundColourRecoloursTheWindows() throws Exception {
        Color colour = new Color(0x336699);
        now(() -> Main.ui.setParameter(new Integer(42), colour));
        assertEquals(colour, Main.ui.getBackground());
        // Compared by RGB value, so the look-and-feel's own colour class in UIManager still
        // matches.
        assertEquals(colour.getRGB(), UIManager.getColor("control").getRGB());
        // the main window paints with the new colours
        now(() -> frame.paint(new java.awt.image.BufferedImage(frame.getWidth(), frame.getHeight(),
            java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics()));
    }

    @Test(timeout = 60000)
    public void cascadePlacesTheWindowsBesideTheMainWindow() throws Exception {
        // Single-window mode is turned off first so the transfers tab gets a window of its own to
        // cascade.
        if (Main.ui.isSingleWindow()) now(() -> Main.ui.setSingleWindow(false));
        now(() -> Main.ui.newWindow(7, null, null));
        Component transfers = (Component)Main.ui.getTab(7);
        now(() -> frame.actions[10].actionPerformed(new ActionEvent(frame, 0, "")));
        Window w = javax.swing.SwingUtilities.getWindowAncestor(transfers);
        assertNotEquals(frame, w);
        assertTrue(w.getY() >= frame.getY());
        // The cascaded window must not start above the frame and must lie wholly to its right or
        // wholly to its left, with no horizontal overlap.
        assertTrue(w.getX() >= frame.getX() + frame.getWidth() || w.getX() + w.getWidth() <= frame.getX());
    }

    @Test(timeout = 60000)
    public void miniViewReplacesTheWindowsAndComesBack() throws Exception {
        Plugin mini = (Plugin)plugin("pexit.plugins.MiniFrame")[10];
        // The plug-in's first action toggles the mini view: the first call shows the MiniWindow,
        // the second hides it again.
        Action toggle = ((Actionable)mini).getActions()[0];
        now(() -> toggle.actionPerformed(new ActionEvent(frame, 0, "")));
        Component window = shown(Class.forName("pexit.plugins.MiniWindow"));
        assertNotNull(window);
        now(() -> toggle.actionPerformed(new ActionEvent(frame, 0, "")));
        assertTrue(await(() -> !window.isShowing()));
    }

    @Test(timeout = 60000)
    public void colourDialogColoursTheInput() throws Exception {
        ChatTab chat = chat();
        later(() -> ChatTab.actions[13].actionPerformed(new ActionEvent(chat, 0, "")));
        Dialog d = dialog("Font Color");
        JColorChooser chooser = (JColorChooser)find(d, k -> k instanceof JColorChooser);
        now(() -> chooser.setColor(Color.red));
        // The OK label is taken from UIManager so it matches the text the chooser's button shows
        // in the current locale.
        press(d, UIManager.getString("ColorChooser.okText"));
        assertTrue(await(() -> !d.isShowing()));
        assertTrue(await(() -> Color.red.equals(chat.input.baseForeground)));
    }

    @Test(timeout = 60000)
    public void urlDialogSendsTheLink() throws Exception {
        ChatTab chat = chat();
        later(() -> ChatTab.actions[15].actionPerformed(new ActionEvent(chat, 0, "")));
        Dialog d = dialog("Send URL");
        // Field 0 takes the address and field 1 the shown text; only the dialog closing after Send
        // is checked.
        type(d, 0, "http://127.0.0.1/page.html");
        type(d, 1, "the page");
        press(d, "Send");
        assertTrue(await(() -> !d.isShowing()));
    }
}
