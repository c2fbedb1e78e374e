package pexit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import org.junit.Test;

import pexit.ChatPanel;
import pexit.ChatTab;
import pexit.DB;
import pexit.DefaultDB;
import pexit.Main;
import pexit.Zone;

/** PeerHandler and ChatGreeting, from the window (the plug-ins as loaded from their jar). */
public class PeerGreetingIT {

    /** Play/Show on a peer of the Community opens a private chat with it. */
    @Test(timeout = 60000)
    public void peerRecordOpensChat() throws Exception {
        start();
        // Adds carol through a control command, then looks up her peer record by name.
        Main.getMain().runControl("add 2 /~/Peer carol 127.0.0.1:8999");
        Object[] carol = Main.db.getPeer(0, "carol", null, false, false, false);
        // what the zones window's Play/Show does on the peer's node
        now(() -> Main.db.getHandler("/~/Peer").handle((String)Main.db.getZone((Zone)carol[0])[3], carol, true, null));
        assertNotNull(Main.ui.getChatViewer(null, DefaultDB.toUser(carol)));
        assertEquals(2, DB.getFlag(carol, 15));
    }

    /** A message selected in a room I own becomes its greeting. */
    @Test(timeout = 60000)
    public void selectedMessageBecomesGreeting() throws Exception {
        start();
        Object[] room = Main.db.getZone("/Chat/Friends");
        now(() -> Main.ui.newWindow(1, room, null));
        // its window comes to the front (the window manager's activation makes its tab the last active)
        ChatTab[] tab = new ChatTab[1];
        // Every open window is searched, because the room's tab can be in any of them. The search
        // is polled until the tab appears.
        assertTrue(await(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (find(w, k -> k instanceof ChatTab && "/Chat/Friends".equals(((ChatTab)k).getZoneName())) != null)
                    tab[0] = (ChatTab)find(w, k -> k instanceof ChatTab && "/Chat/Friends".equals(((ChatTab)k).getZoneName()));
            return tab[0] != null;
        }));
        now(() -> Main.ui.setLastActive(tab[0]));
        ChatPanel view = (ChatPanel)((ChatTab)Main.ui.getLastActiveTab(1)).getChatViewer().getCurrentView();
        // The message arrives and its row is selected in one step, so the action below finds a
        // selected row.
        now(() -> {
            view.gotMessage("bob: welcome to my room", null, 0);
            view.setSelectedRow(0, true);
        });
        // The greeting plug-in is the instance kept in field 10 of its record. Its first action
        // takes the selected row.
        ChatGreeting greeting = (ChatGreeting)Main.db.getRecord(9, 3, ChatGreeting.class.getName())[10];
        now(() -> greeting.getActions()[0].actionPerformed(null));
        // the row's text, as the chat panel reads it (with its line end)
        assertEquals("twelcome to my room", DB.getOption(room, 18, "chatg").trim());
    }
}
