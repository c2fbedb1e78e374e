/*
 * Fires the main window's Edit, View and Help menu actions by index and checks the windows and
 * state they bring: the Preferences pages, this user's details, the start wizard and its values
 * dialog, the single-window toggle and the alert count. The class setup calls start() once and
 * keeps the main frame, which all tests share. Each test fires its action through menu, which goes
 * through later, and then waits with shown, dialog or await for what it opens.
 */
package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JTabbedPane;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Edit, View and Help menus' own windows, from the main window (needs a display; run after package). */
public class SettingsIT {
    static ZoneFrame frame;

    @BeforeClass
    public static void window() throws Exception {
        start();
        frame = (ZoneFrame)Main.getFrame();
    }

    static void menu(int action) throws Exception {
        later(() -> frame.actions[action].actionPerformed(new ActionEvent(frame, 0, "")));
    }

    @Test(timeout = 60000)
    public void preferencesHaveAPageForEachConfigurablePlugin() throws Exception {
        menu(5);
        java.awt.Container conf = (java.awt.Container)shown(ZoneFrame$ConfPanel.class);
        JTabbedPane pages = (JTabbedPane)find(conf, k -> k instanceof JTabbedPane);
        Vector plugins = Main.db.getAll(9);
        int configurable = 0;
        for (int i = 0; i < plugins.size(); i++) {
            Object[] p = (Object[])plugins.elementAt(i);
            // A plugin counts only when it is Configurable, has a title and bit 4 of its flag 7 is
            // clear; a flag of 5, for example, gives 5 & 4 = 4 and is left out.
            if (p[10] instanceof Configurable && ((Plugin)p[10]).getTitle() != null && (DB.getFlag(p, 7) & 4) == 0) configurable++;
        }
        // One tab per counted plugin, so a page for a plugin failing these tests, or a missing
        // page for one passing them, fails here.
        assertEquals(configurable, pages.getTabCount());
        assertTrue(pages.indexOfTab(Main.main.getTitle()) >= 0);
        press(conf, "Done");
        // Done is checked by the frame clearing its preferences field.
        assertTrue(await(() -> frame.preferences == null));
    }

    @Test(timeout = 60000)
    public void myPropertiesShowMyDetails() throws Exception {
        menu(0);
        assertNotNull(shown(PeerDetails.class));
    }

    @Test(timeout = 60000)
    public void helperOpensTheStartWizard() throws Exception {
        menu(14);
        assertNotNull(shown(StartWizard.class));
    }

    @Test(timeout = 60000)
    public void helperEntersValuesOfGoods() throws Exception {
        menu(14);
        StartWizard wizard = (StartWizard)shown(StartWizard.class);
        // gotoCard jumps straight to the classified card; the clicks then go through later, since
        // the dialog they open is waited for by title.
        now(() -> wizard.gotoCard(StartWizard.CLASSIFIED));
        later(wizard.thingsNextButton::doClick);
        later(wizard.enterValuesButton::doClick);
        Dialog values = dialog("Enter Values");
        now(() -> values.dispose());
    }

    @Test(timeout = 60000)
    public void singleWindowIsToggled() throws Exception {
        // The starting mode is kept so the toggle is checked both ways and left as found for the
        // tests after it.
        boolean single = Main.ui.isSingleWindow();
        menu(9);
        assertTrue(await(() -> Main.ui.isSingleWindow() != single));
        menu(9);
        assertTrue(await(() -> Main.ui.isSingleWindow() == single));
    }

    @Test(timeout = 60000)
    public void aFriendsAlertIsCounted() throws Exception {
        // A clone, so the new name and slot 15 leave Main.myself untouched.
        Object[] friend = Main.myself.clone();
        friend[3] = "friend";
        friend[15] = new Byte((byte)6);
        // Read first, so exactly one more alert is asked for, whatever earlier tests left.
        int alerts = Main.ui.getAlertCount();
        now(() -> Main.getAlertManager().alert("hello", friend, 1));
        assertTrue(await(() -> Main.ui.getAlertCount() == alerts + 1));
    }
}
