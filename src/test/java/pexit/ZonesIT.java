package pexit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.Dialog;
import java.io.File;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import pexit.pex.Other;

/** The zones tree's jobs, from the main window (needs a display; run after package). */
public class ZonesIT {
    static ZoneChooser zones;

    @BeforeClass
    public static void window() throws Exception {
        start();
        zones = Main.ui.getZoneChooser();
    }

    /**
     * The tree's node of this zone, looked up on the event thread: a lookup loads the children of a node
     * that has none yet, and done from the test's thread it raced the event thread adding the same member,
     * who then showed twice.
     */
    static ZoneChooser.Node node(String zone) {
        ZoneChooser.Node[] node = new ZoneChooser.Node[1];
        try {
            now(() -> node[0] = zones.getNode(zone));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return node[0];
    }

    /** The item of this label in this menu of the main window. */
    static javax.swing.JMenuItem item(String menu, String label) {
        javax.swing.JMenuBar bar = ((javax.swing.JFrame)Main.getFrame()).getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
            if (menu.equals(bar.getMenu(i).getText()))
                for (int j = 0; j < bar.getMenu(i).getItemCount(); j++)
                    if (bar.getMenu(i).getItem(j) != null && label.equals(bar.getMenu(i).getItem(j).getText()))
                        return bar.getMenu(i).getItem(j);
        throw new AssertionError("no " + menu + " > " + label);
    }

    @Test
    public void newZoneAppearsInTheTreeAndIsDeleted() throws Exception {
        later(() -> zones.getNode("/Search/File").newZone(zones, false));
        Dialog d = dialog("Create a New Zone");
        type(d, 0, "Songs");
        press(d, "Create");
        assertTrue(await(() -> Main.db.getZone("/Search/File/Songs") != null));
        assertEquals("/Search/File/Songs", await(() -> node("/Search/File/Songs") != null) ? node("/Search/File/Songs").getName() : null);
        now(() -> { zones.setZoneName("/Search/File/Songs"); zones.actions[9].actionPerformed(null); });
        assertTrue(await(() -> Main.db.getZone("/Search/File/Songs") == null));
    }

    @Test
    public void newGroupIsAZoneUnderTheParent() throws Exception {
        later(() -> zones.getNode("/Search/File").newZone(zones, true));
        Dialog d = dialog("Enter Group Name");
        type(d, 0, "Mine");
        press(d, "Ok");
        assertTrue(await(() -> Main.db.getZone("/Search/File/Mine") != null));
    }

    @Test
    public void zonePropertiesAreChangedInZoneChanger() throws Exception {
        later(() -> zones.getNode("/Search/Work").newZone(zones, false));
        Dialog d = dialog("Create a New Zone");
        type(d, 0, "Jobs");
        press(d, "Create");
        assertTrue(await(() -> node("/Search/Work/Jobs") != null));
        later(() -> { zones.setZoneName("/Search/Work/Jobs"); zones.actions[10].actionPerformed(null); });
        d = dialog("Zone Properties");
        type(d, 1, "Jobs nearby");
        press(d, "OK");
        assertTrue(await(() -> "Jobs nearby".equals(Main.db.getZone("/Search/Work/Jobs")[5])));
    }

    /** Chat in Create a New Zone with no name: the error, and no chat of the unsaved zone is joined (which threw). */
    @Test(timeout = 60000)
    public void chatWithNoNameJoinsNothing() throws Exception {
        nothingThrown(() -> {
            later(() -> zones.getNode("/Chat/Chatrooms").newZone(zones, false));
            Dialog d = dialog("Create a New Zone");
            press(d, "Chat");
            Dialog error = dialog("Error");
            press(error, "Ok");
            assertTrue(await(() -> !error.isShowing()));
            now(() -> {});
            assertTrue(d.isShowing());
            press(d, "Cancel");
        });
    }

    /** A right-click on a chat zone shows its popup for that zone (with another zone selected): Properties opens its own. */
    @Test
    public void popupOfAChatZoneActsOnIt() throws Exception {
        now(() -> {
            Main.ui.setLastActive((LastActive)Main.getFrame()); // the main window active
            zones.setZoneName("/Chat/Chatrooms");
            java.awt.Rectangle r = zones.tree.getPathBounds(new javax.swing.tree.TreePath(zones.getNode("/Chat/Friends").getPath()));
            zones.tree.dispatchEvent(new java.awt.event.MouseEvent(zones.tree, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
                java.awt.event.InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, java.awt.event.MouseEvent.BUTTON3));
        });
        press((javax.swing.JPopupMenu)shown(javax.swing.JPopupMenu.class), "Properties");
        assertEquals("/Chat/Friends", ((javax.swing.text.JTextComponent)find(dialog("Zone Properties"), k -> k instanceof javax.swing.text.JTextComponent)).getText());
        press(dialog("Zone Properties"), "Cancel");
    }

    @Test
    public void bookmarkIsKeptAndOpens() throws Exception {
        now(() -> { zones.setZoneName("/Search/File/Audio"); item("Tools", "Add to Bookmarks").doClick(); });
        Vector marks = Main.ui.getBookmarks();
        assertTrue(marks.contains("/Search/File/Audio"));
        Main.db.save("bookmarks.pex", marks);
        assertEquals(marks, Main.db.load("bookmarks.pex"));
        now(() -> { zones.setZoneName("/Chat"); ((javax.swing.JMenu)item("Tools", "Bookmarks")).getItem(0).doClick(); });
        assertEquals("/Search/File/Audio", zones.getZoneName());
    }

    /**
     * A bookmark of a zone the tree doesn't know at start (one found on a peer shows later) is kept,
     * and its entry opens the zone once the tree knows it.
     */
    @Test
    public void bookmarkOfAZoneNotYetKnownIsKeptAndOpensItLater() throws Exception {
        Vector marks = new Vector();
        marks.addElement("/Search/Work/Later");
        Main.db.save("bookmarks.pex", marks);
        Main.loadBookmarks();
        assertTrue(Main.ui.getBookmarks().contains("/Search/Work/Later"));
        later(() -> zones.getNode("/Search/Work").newZone(zones, false));
        Dialog d = dialog("Create a New Zone");
        type(d, 0, "Later");
        press(d, "Create");
        assertTrue(await(() -> node("/Search/Work/Later") != null));
        now(() -> {
            zones.setZoneName("/Chat");
            javax.swing.JMenu menu = (javax.swing.JMenu)item("Tools", "Bookmarks");
            for (int i = 0; i < menu.getItemCount(); i++)
                if ("/Search/Work/Later".equals(menu.getItem(i).getText())) menu.getItem(i).doClick();
        });
        assertEquals("/Search/Work/Later", zones.getZoneName());
        assertTrue(await(() -> java.util.Arrays.stream(java.awt.Frame.getFrames())
            .anyMatch(f -> f.isShowing() && f.getTitle().startsWith("/Search/Work/Later"))));
    }

    /** A zone opened goes to the front of Tools > History (kept as the recent zones), and its entry there selects it again. */
    @Test
    public void historyReachesAnOpenedZone() throws Exception {
        now(() -> { zones.setZoneName("/Search/Work"); item("File", "Open").doClick(); });
        // the menus are made again as the opened window becomes active: History may be missing a moment
        assertTrue(await(() -> {
            try { return "/Search/Work".equals(((javax.swing.JMenu)item("Tools", "History")).getItem(0).getText()); }
            catch (AssertionError e) { return false; }
        }));
        assertEquals("/Search/Work", Main.ui.getRecentZones().elementAt(0));
        now(() -> { zones.setZoneName("/Chat"); ((javax.swing.JMenu)item("Tools", "History")).getItem(0).doClick(); });
        assertEquals("/Search/Work", zones.getZoneName());
    }

    /** A room of mine under /Chat/Chatrooms with the peer (one kept, not a passing one) as a member at the level; his user. */
    static String roomWithMember(String room, String peer, int level) {
        Object[] zone = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
        zone[3] = "/Chat/Chatrooms/" + room;
        Main.db.addRecord(6, zone);
        String user = DefaultDB.toUser(Main.db.getPeer(0, peer, "127.0.0.1:9", true, true, true));
        Main.db.addMember((Zone)zone[1], user, level, -1, false);
        return user;
    }

    /** In the zone's Properties: Browse, the user's row in its Member List, >> Remove >>, OK, then the Properties' OK. */
    static void removedInTheMemberList(Dialog properties, String zone, String user) throws Exception {
        later(((javax.swing.AbstractButton)find(properties, k -> k instanceof javax.swing.AbstractButton
            && "Browse".equals(((javax.swing.AbstractButton)k).getText()) && k.isEnabled()))::doClick);
        ChangeMembers list = (ChangeMembers)dialog("Members of Zone " + zone);
        now(() -> {
            for (int i = 0; i < list.members.getNumberOfRows(); i++)
                if (user.equals(list.members.getCellText(i, 0))) list.members.setSelectedRow(i);
        });
        press(list, ">> Remove >>");
        press(list, "OK");
        press(properties, "OK");
    }

    interface Job { void run() throws Exception; }

    /** Runs the job, then fails if the event thread threw meanwhile. */
    static void nothingThrown(Job job) throws Exception {
        Throwable[] thrown = new Throwable[1];
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        try {
            job.run();
            now(() -> {});
            assertNull(thrown[0]);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    /** The popup of a node of the tree, as a right-click on it shows it. */
    static javax.swing.JPopupMenu popupOf(ZoneChooser.Node node) throws Exception {
        now(() -> {
            zones.tree.makeVisible(new javax.swing.tree.TreePath(node.getPath()));
            java.awt.Rectangle r = zones.tree.getPathBounds(new javax.swing.tree.TreePath(node.getPath()));
            zones.tree.dispatchEvent(new java.awt.event.MouseEvent(zones.tree, java.awt.event.MouseEvent.MOUSE_PRESSED, 0,
                java.awt.event.InputEvent.BUTTON3_DOWN_MASK, r.x + 2, r.y + 2, 1, true, java.awt.event.MouseEvent.BUTTON3));
        });
        return (javax.swing.JPopupMenu)shown(javax.swing.JPopupMenu.class);
    }

    /** A zone made under /Chat has the zone's popup: none of a peer's actions, which sent to the zone as to a peer. */
    @Test(timeout = 60000)
    public void zoneUnderChatIsNoPeerInItsPopup() throws Exception {
        later(() -> zones.getNode("/Chat").newZone(zones, false));
        Dialog d = dialog("Create a New Zone");
        type(d, 0, "Birds");
        press(d, "Create");
        assertTrue(await(() -> node("/Chat/Birds") != null));
        javax.swing.JPopupMenu menu = popupOf(node("/Chat/Birds"));
        assertNotNull(find(menu, k -> k instanceof javax.swing.JMenu && "New".equals(((javax.swing.JMenu)k).getText())));
        assertNull(find(menu, k -> k instanceof javax.swing.AbstractButton && "Send Peer a File".equals(((javax.swing.AbstractButton)k).getText())));
        now(() -> menu.setVisible(false));
    }

    /** Play/Show in the popup of a zone made under /Chat hands the zone to the playlist player as a zone (/~/Zone). */
    @Test(timeout = 60000)
    public void playShowOnAChatZone() throws Exception {
        Object[] room = Main.db.newChildZone(Main.db.getZone("/Chat"), true);
        room[3] = "/Chat/Played";
        Main.db.addRecord(6, room);
        assertTrue(await(() -> node("/Chat/Played") != null));
        javax.swing.AbstractButton play = (javax.swing.AbstractButton)find(popupOf(node("/Chat/Played")),
            k -> k instanceof javax.swing.AbstractButton && "Play/Show".equals(((javax.swing.AbstractButton)k).getText()));
        // the player's calls are noted on their way to it
        Handler player = zones.handler;
        Vector handed = new Vector();
        zones.handler = (Handler)java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Handler.class },
            (proxy, method, args) -> { handed.add(args); return method.invoke(player, args); });
        try {
            // clicked on the event thread and waited for, so that an exception there fails the test
            now(() -> { javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath(); play.doClick(); });
            assertEquals("/~/Zone", ((Object[])handed.get(0))[0]);
            assertEquals(room, ((Object[])handed.get(0))[1]);
        } finally {
            zones.handler = player;
        }
    }

    @Test
    public void helperShowsTheHint() throws Exception {
        later(() -> { zones.setZoneName("/Search/File/Audio"); zones.actions[12].actionPerformed(null); });
        Dialog d = dialog("No Files");
        assertNotNull(find(d, k -> k instanceof javax.swing.JLabel && ((javax.swing.JLabel)k).getText().contains("Select a zone")
            || k instanceof javax.swing.text.JTextComponent && ((javax.swing.text.JTextComponent)k).getText().contains("Select a zone")));
        press(d, "Cancel");
    }

    @Test(timeout = 60000)
    public void nonMemberInTheLevelBoxLeavesAJoinedRoom() throws Exception {
        // a room of another's (the registrar record's), joined at Chatter, as an invitation's link keeps it
        Object[] room = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
        room[3] = "/Chat/Chatrooms/Visit";
        room[4] = DefaultDB.toUser((Object[])Main.db.getServers(0).elementAt(0));
        DB.setFlag(room, 8, 3);
        Main.db.addRecord(6, room);
        now(() -> { zones.setZoneName("/Chat/Chatrooms/Visit"); zones.levelCombo.setSelectedIndex(0); });
        assertEquals(0, DB.getFlag(room, 8));
    }

    /** Save File in the popup of a file of another's (here a URL's, kept in the library with its host as the user) saves it. */
    @Test(timeout = 60000)
    public void saveFileInAPeerFilesPopupDownloadsIt() throws Exception {
        byte[] body = "a tune\n".getBytes();
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/saved.txt", x -> { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); });
        server.start();
        try {
            String address = "127.0.0.1:" + server.getAddress().getPort();
            Object[] record = Main.db.newRecord("/Search/File");
            record[3] = "saved";
            record[7] = "/" + address;
            record[8] = "http://" + address + "/saved.txt";
            record[9] = new Long(body.length);
            Main.db.addRecord(1, record);
            assertTrue(await(() -> node("/Search/File/saved") != null));
            javax.swing.JPopupMenu popup = popupOf(node("/Search/File/saved"));
            press(popup, "Save File");
            File saved = new File(Main.downloadsDir + "saved.txt");
            assertTrue(await(() -> saved.length() == body.length));
            assertEquals(new String(body), new String(java.nio.file.Files.readAllBytes(saved.toPath())));
        } finally {
            server.stop(0);
        }
    }

    /** Find Child Zones on the chat rooms asks the peers: a room of bob's (Other) shows under it, where it can be opened. */
    @Test(timeout = 180000)
    public void findChildZonesShowsAPeersZone() throws Exception {
        Other bob = new Other("bob");
        try {
            bob.meet();
            // his room, pex (protocol 0) as New Zone makes it
            bob.control("add 6 /~/Zone /Chat/Chatrooms/Bobs pex:bob/127.0.0.1:" + bob.port + " chess 0 0 7 0");
            now(() -> { zones.setZoneName("/Chat/Chatrooms"); zones.actions[11].actionPerformed(null); });
            assertTrue(await(() -> node("/Chat/Chatrooms/Bobs") != null // shown under the node, which opens
                && zones.tree.isVisible(new javax.swing.tree.TreePath(node("/Chat/Chatrooms/Bobs").getPath()))));
        } finally {
            bob.stop();
        }
    }

    /**
     * A room made with New > Zone and erin (Other) set in its Advanced > Member List (Browse, << Add <<, OK)
     * invites her once it is created.
     */
    @Test(timeout = 180000)
    public void memberSetWhileCreatingARoomIsInvited() throws Exception {
        Other erin = new Other("erin");
        try {
            erin.meet();
            later(() -> zones.getNode("/Chat/Chatrooms").newZone(zones, false));
            ZoneChanger d = (ZoneChanger)dialog("Create a New Zone");
            type(d, 0, "Meeting");
            later(d.memberListBrowse::doClick);
            ChangeMembers members = (ChangeMembers)dialog("Members of Zone /Chat/Chatrooms/Meeting");
            int[] row = { -1 };
            assertTrue(await(() -> {
                for (int i = 0; i < members.memberList.getNumberOfRows(); i++)
                    if (("pex:erin/127.0.0.1:" + erin.port).equals(members.memberList.getCellText(i, 0))) row[0] = i;
                return row[0] >= 0;
            }));
            now(() -> members.memberList.setSelectedRow(row[0]));
            press(members, "<< Add <<");
            press(members, "OK");
            press(d, "Create");
            press(dialog("Public Chat Warning"), "Ok");
            assertTrue(await(() -> {
                try {
                    return erin.log().contains("You have been invited to join zone: /Chat/Chatrooms/Meeting");
                } catch (Exception e) {
                    return false;
                }
            }));
        } finally {
            erin.stop();
        }
    }

    /**
     * A member removed in the Member List (Zone Properties > Browse, >> Remove >>, OK) who isn't in the
     * open room's members panel (invited, not joined when the room was opened) goes, with no error there.
     */
    @Test(timeout = 60000)
    public void memberNotInTheRoomsPanelIsRemoved() throws Exception {
        nothingThrown(() -> {
            String fay = roomWithMember("Invited", "fay", DB.LEVELNONMEMBER);
            now(() -> Main.ui.newChatWindow(Main.db.getZone("/Chat/Chatrooms/Invited"), null));
            later(() -> { zones.setZoneName("/Chat/Chatrooms/Invited"); zones.actions[10].actionPerformed(null); });
            removedInTheMemberList(dialog("Zone Properties"), "/Chat/Chatrooms/Invited", fay);
            assertTrue(await(() -> Main.db.getMember("/Chat/Chatrooms/Invited", fay, false) == null));
        });
    }

    /**
     * A buddy added as the Friends' Properties > Advanced > Member List Browse do (Add a Peer, << Add <<, OK)
     * shows under Friends, and opening his Properties from its popup keeps his address.
     */
    @Test(timeout = 60000)
    public void buddyAddedInTheMembersWindowShowsUnderFriends() throws Exception {
        later(() -> { zones.setZoneName("/Chat/Friends"); zones.actions[10].actionPerformed(null); });
        Dialog d = dialog("Zone Properties");
        javax.swing.AbstractButton browse = (javax.swing.AbstractButton)find(d, k -> k instanceof javax.swing.AbstractButton
            && "Browse".equals(((javax.swing.AbstractButton)k).getText()) && k.isEnabled());
        later(browse::doClick);
        ChangeMembers members = (ChangeMembers)dialog("Members of Zone /Chat/Friends");
        press(members, "Add a Peer");
        PeerDetails details = (PeerDetails)shown(PeerDetails.class);
        type(details, 0, "dave");
        // the Protocol box: the one that offers aim
        now(() -> ((javax.swing.JComboBox)find(details, k -> k instanceof javax.swing.JComboBox
            && java.util.stream.IntStream.range(0, ((javax.swing.JComboBox)k).getItemCount())
                .anyMatch(i -> "aim".equals(((javax.swing.JComboBox)k).getItemAt(i))))).setSelectedItem("aim"));
        press(details, "Save");
        int[] row = { -1 };
        assertTrue(await(() -> {
            for (int i = 0; i < members.memberList.getNumberOfRows(); i++)
                if ("aim:dave/".equals(members.memberList.getCellText(i, 0))) row[0] = i;
            return row[0] >= 0;
        }));
        now(() -> members.memberList.setSelectedRow(row[0]));
        press(members, "<< Add <<");
        press(members, "OK");
        press(dialog("Public Chat Warning"), "Ok");
        press(d, "OK");
        ZoneChooser.Node[] dave = { null };
        assertTrue(await(() -> {
            ZoneChooser.Node friends = node("/Chat/Friends");
            for (int i = 0; i < friends.getChildCount(); i++)
                if ("dave".equals(((ZoneChooser.Node)friends.getChildAt(i)).rec[3])) dave[0] = (ZoneChooser.Node)friends.getChildAt(i);
            return dave[0] != null;
        }));
        press(popupOf(dave[0]), "Properties");
        assertNotNull(shown(PeerDetails.class));
        assertNull(dave[0].rec[4]);
        // and removed there, he leaves Friends
        later(() -> {
            zones.tree.setSelectionPath(new javax.swing.tree.TreePath(zones.getNode("/Chat/Friends").getPath()));
            zones.actions[10].actionPerformed(null);
        });
        removedInTheMemberList(dialog("Zone Properties"), "/Chat/Friends", "aim:dave/");
        assertTrue(await(() -> dave[0].getParent() == null));
    }

    /** A member deleted with his node's popup (Delete) in a room of mine is no longer its member: his node goes. */
    @Test(timeout = 60000)
    public void memberDeletedFromHisNodeIsNoLongerAMember() throws Exception {
        String gus = roomWithMember("Kept", "gus", DB.LEVELCHATTER);
        assertTrue(await(() -> node("/Chat/Chatrooms/Kept/gus") != null));
        ZoneChooser.Node node = node("/Chat/Chatrooms/Kept/gus");
        now(() -> zones.tree.setSelectionPath(new javax.swing.tree.TreePath(node.getPath()))); // as the right-click selects it
        press(popupOf(node), "Delete");
        assertTrue(await(() -> node("/Chat/Chatrooms/Kept").getChildCount() == 0));
        assertNull(Main.db.getMember("/Chat/Chatrooms/Kept", gus, false));
    }

    /** Deleting a room of mine with a member (its members dropped, then the room) throws nothing on the event thread. */
    @Test(timeout = 60000)
    public void deletingMyRoomWithAMemberThrowsNothing() throws Exception {
        nothingThrown(() -> {
            roomWithMember("Gone", "hal", DB.LEVELCHATTER);
            assertTrue(await(() -> node("/Chat/Chatrooms/Gone/hal") != null));
            now(() -> Main.ui.leaveZone("/Chat/Chatrooms/Gone", true)); // the room node's Delete
            assertTrue(await(() -> node("/Chat/Chatrooms/Gone") == null));
        });
    }
}
