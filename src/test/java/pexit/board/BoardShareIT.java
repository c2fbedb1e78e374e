package pexit.board;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pexit.DB;
import pexit.Main;
import pexit.NetBoot;
import pexit.WindowBoot;
import pexit.Zone;
import pexit.pex.Other;

/**
 * Boards shared between two peers: bob (Other) owns the zones and their boards; this program (the
 * window) knows none of them: bob invites it, the invitation's zone link joins the zone, and its
 * board shows as it stands. Edits on either side reach the other's copy; in a checkers game both
 * take a seat and each one's move shows on both boards.
 */
public class BoardShareIT {
    /**
     * The parent of each zone is its path up to the last '/': "/Chat/Chatrooms/Checkers" hangs
     * from "/Chat/Chatrooms", and "/Drawing" from "/".
     */
    static final String ZONE = "/Drawing", GAME = "/Chat/Chatrooms/Checkers",
        MIND = "/Chat/Chatrooms/Ideas", PLAN = "/Chat/Chatrooms/Plans", NOTES = "/Chat/Chatrooms/Notes",
        BRANCHES = "/Chat/Chatrooms/Branches";
    static Other bob;

    /**
     * Starts bob with the zones in his home (he is their owner and a member of each), the
     * whiteboard's with its stored parts, and has him log his boards as they stand. Here none of
     * the zones is known.
     */
    @BeforeClass
    public static void startBob() throws Exception {
        WindowBoot.start();
        DefaultBoard board = new DefaultBoard(0, 0, 400, 300);
        board.init(0, 0, 400, 300, true);
        board.setID(0);
        Oval oval = new Oval();
        oval.init(10, 10, 50, 50, false);
        oval.setID(1);
        DefaultCheckerBoard game = new DefaultCheckerBoard(0, 0, 400, 300);
        game.init(0, 0, 400, 300, true);
        game.setID(0);
        Other.seed = other -> {
            Vector zones = new Vector(), mine = new Vector(), parts = new Vector(), members = new Vector(Main.db.getAll(7));
            // Stored parts are added by index below, so the whiteboard must stay first and the
            // checkerboard second. The other boards start without parts and are made later by
            // Bob.create.
            String[][] boards = { { ZONE, "whiteboard" }, { GAME, "checkerboard" }, { MIND, "mindmap" }, { PLAN, "outliner" }, { NOTES, "mindmap" }, { BRANCHES, "mindmap" } };
            for (String[] b : boards) {
                // Math.max(1, ...) keeps the "/" of the root when the last '/' is at index 0.
                Object[] zone = Main.db.newChildZone(Main.db.getZone(b[0].substring(0, Math.max(1, b[0].lastIndexOf('/')))), true);
                zone[3] = b[0];
                // its id, as the zone table gives it
                zone[1] = Zone.newZone(b[0]);
                // bob's own link, so the zone's owner points at him.
                zone[4] = "pex:bob/127.0.0.1:" + other.port;
                DB.setOption(zone, 18, "board", b[1]);
                DB.setFlag(zone, 8, 7);
                mine.addElement(zone);
                Object[] owner = Main.db.newRecord(DB.TBLMEMBERS | DB.DBZONE);
                owner[DB.MEMBERNAME] = zone[4];
                owner[DB.MEMBERZONE] = zone[1];
                // bob joins the member table as each zone's owner at level 7.
                DB.setFlag(owner, DB.MEMBERLEVEL, 7);
                members.addElement(owner);
            }
            parts.addElement(BoardWindowIT.record((Object[])mine.elementAt(0), board));
            parts.addElement(BoardWindowIT.record((Object[])mine.elementAt(0), oval));
            parts.addElement(BoardWindowIT.record((Object[])mine.elementAt(1), game));
            // bob's zone table holds copies of this program's zones and then his own.
            for (Object z : Main.db.getAll(6)) zones.addElement(((Object[])z).clone());
            zones.addAll(mine);
            Main.db.save(new File(other.home, "zones.pex").getPath(), zones);
            Main.db.save(new File(other.home, DB.getTableName(11) + ".pex").getPath(), parts);
            Main.db.save(new File(other.home, "members.pex").getPath(), members);
        };
        // bob's process runs this class's main, so he follows control lines as soon as they
        // arrive. The finally resets main and seed so that later Others start plainly and do not
        // seed again.
        Other.main = BoardShareIT.class.getName();
        try {
            bob = new Other("bob");
        } finally {
            Other.seed = null;
            Other.main = "pexit.Main";
        }
        bob.meet();
        // Starts bob's board log that bobShows reads.
        control("invoke pexit.board.BoardShareIT$Bob\treport");
    }

    @AfterClass
    public static void stopBob() throws Exception {
        if (bob != null) bob.stop();
    }

    /** bob: the program, running lines of control (as his pexit.rc has) as soon as they are written rather than at his next idle minute. */
    public static void main(String[] args) throws Exception {
        new Thread(() -> Main.main(args)).start();
        // Polls every 200 ms. A missing Main just means bob has not started yet.
        for (;; Thread.sleep(200)) {
            File rc = new File(Main.getHome(), "now.rc");
            if (Main.getMain() == null || !rc.exists()) continue;
            try {
                for (String line : Files.readAllLines(rc.toPath())) Main.getMain().runControl(line);
            } finally {
                // The file is deleted even when a line throws, so control() always sees the line
                // as done.
                rc.delete();
            }
        }
    }

    /** Has bob run this line of control and waits until he has. */
    static void control(String line) throws Exception {
        File rc = new File(bob.home, "now.rc"), written = new File(bob.home, "next.rc");
        Files.write(written.toPath(), (line + "\n").getBytes());
        // Written under another name and moved in atomically, so bob's poll never reads a
        // half-written file.
        Files.move(written.toPath(), rc.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        // Waits up to 60 s (300 × 200 ms) for bob to delete the file. It returns either way, and
        // the caller's asserts catch a line that never ran.
        for (int i = 0; i < 300 && rc.exists(); i++) Thread.sleep(200);
    }

    /**
     * bob invites me to the zone as a Super Chatter (the owner sends a message's objects, the
     * board's operations, to members of that level and up); his invitation shows here and its zone
     * link joins the zone. The zone's chat view then shows its board's button, which asks bob.
     */
    static Board join(String name) throws Exception {
        // The tests share one program and bob, so a board already joined by an earlier test is
        // reused as it is.
        if (shown(name)) return DefaultManager.current.getBoard(name);
        control("invoke pexit.board.BoardShareIT$Bob\tinvite\t\t\t" + name + "\t" + Main.getMyUser());
        JTextPane[] invitation = new JTextPane[1];
        assertTrue(NetBoot.await(() -> (invitation[0] = invitation(name)) != null));
        WindowBoot.now(() -> {
            JTextPane text = invitation[0];
            try {
                // One character into the last occurrence of the name, at the middle of its line,
                // lands on the zone link of the newest invitation.
                Rectangle link = text.modelToView(text.getDocument().getText(0, text.getDocument().getLength()).lastIndexOf(name) + 1);
                text.dispatchEvent(new MouseEvent(text, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, link.x, link.y + link.height / 2, 1, false, MouseEvent.BUTTON1));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // the zone's chat view shows "This zone has a PexBoard" and its button
        ShowButton[] button = new ShowButton[1];
        assertTrue(NetBoot.await(() -> (button[0] = (ShowButton)WindowBoot.find(Main.getUI().getChatViewer(name, null, false), k -> k instanceof ShowButton)) != null));
        WindowBoot.now(button[0]::doClick);
        // Up to six waits, since the board's data may arrive after the first wait ends.
        for (int i = 0; i < 6 && !shown(name); i++) NetBoot.await(() -> shown(name));
        assertTrue(shown(name));
        // in its window (a new window shows after the event that makes it)
        assertTrue(NetBoot.await(() -> DefaultManager.current.getBoard(name).getComponent().isShowing()));
        return DefaultManager.current.getBoard(name);
    }

    /** The showing text of a chat view with bob's invitation to the zone, or null. */
    static JTextPane invitation(String name) {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
            // The trailing space after the name stops a longer zone name that starts with this one
            // from matching.
            JTextPane text = w.isShowing() ? (JTextPane)WindowBoot.find(w, k -> k instanceof JTextPane && ((JTextPane)k).getText().contains("invited to join zone: " + name + " ")) : null;
            if (text != null) return text;
        }
        return null;
    }

    static boolean shown(String name) {
        Board board = DefaultManager.current.getBoard(name);
        // A checkerboard counts as shown once it is initialized. The other boards need at least
        // one part, which shows that bob's data has arrived.
        return board != null && board.isInitialized() && (board instanceof DefaultCheckerBoard || !board.getParts().isEmpty());
    }

    /** How far bob's log has been read. */
    static int seen;

    /** Waits up to a minute for bob's log to show this after what it showed last. */
    static void bobShows(String text) throws Exception {
        // Searches only past what earlier calls consumed, so one report line cannot satisfy two
        // waits.
        for (int i = 0; i < 60 && bob.log().indexOf(text, seen) < 0; i++) Thread.sleep(1000);
        int at = bob.log().indexOf(text, seen);
        assertTrue(text, at >= 0);
        // Later waits start after this match.
        seen = at + text.length();
    }

    @Test(timeout = 120000)
    public void aLateJoinerSeesTheBoardAndTheMovesGoBothWays() throws Exception {
        join(ZONE);
        // The oval was stored at x 10 in bob's parts.
        assertEquals(10, board().getPart(1).getBounds().x);
        // bob moves the oval; here it moves too
        control("invoke pexit.board.BoardShareIT$Bob\tmove\t\ti\t" + ZONE + "\t40");
        assertTrue(NetBoot.await(() -> board().getPart(1).getBounds().x == 40));
        // and my move of the selected oval reaches bob
        WindowBoot.now(() -> {
            board().setSelected(board().getPart(1));
            move(ZONE, 70);
        });
        // The trailing space keeps a position such as 700 from matching 70.
        bobShows("Oval1 at 70 ");
    }

    /**
     * I leave the zone (its chat window's close, Close Connection) while bob moves the oval, and
     * enter it again (the tree's Chat): the new button of its chat view shows the board as it stands.
     */
    @Test(timeout = 120000)
    public void aZoneEnteredAgainShowsItsBoardAsItStands() throws Exception {
        join(ZONE);
        // Positions are taken relative to where earlier tests left the oval.
        int x = board().getPart(1).getBounds().x;
        java.awt.Window chat = SwingUtilities.getWindowAncestor(Main.getUI().getChatViewer(ZONE, null, false));
        // Dispatched later, because the close asks "Close Connection?" in a dialog that press()
        // answers afterwards.
        WindowBoot.later(() -> chat.dispatchEvent(new java.awt.event.WindowEvent(chat, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        WindowBoot.press(WindowBoot.dialog("Close Connection?"), "Close Connection");
        assertTrue(NetBoot.await(() -> Main.getUI().getChatViewer(ZONE, null, false) == null));
        control("invoke pexit.board.BoardShareIT$Bob\tleft\t\t\t" + ZONE + "\t" + Main.getMyUser());
        control("invoke pexit.board.BoardShareIT$Bob\tmove\t\ti\t" + ZONE + "\t" + (x + 33));
        WindowBoot.now(() -> Main.ui.joinChat(Main.db.getZone(ZONE)));
        ShowButton[] button = new ShowButton[1];
        assertTrue(NetBoot.await(() -> (button[0] = (ShowButton)WindowBoot.find(Main.getUI().getChatViewer(ZONE, null, false), k -> k instanceof ShowButton)) != null));
        WindowBoot.now(button[0]::doClick);
        for (int i = 0; i < 6 && !(shown(ZONE) && board().getPart(1).getBounds().x == x + 33); i++) NetBoot.await(() -> shown(ZONE) && board().getPart(1).getBounds().x == x + 33);
        assertEquals(x + 33, board().getPart(1).getBounds().x);
    }

    /** Edit > Undo and Redo of my move of the oval (a queued edit the owner approves). */
    @Test(timeout = 120000)
    public void myUndoAndRedoReachTheOwner() throws Exception {
        join(ZONE);
        int x = board().getPart(1).getBounds().x;
        WindowBoot.now(() -> move(ZONE, x + 25));
        bobShows("Oval1 at " + (x + 25) + " ");
        WindowBoot.now(() -> ((DefaultBoard)board()).actUndo.actionPerformed(new ActionEvent(board().getComponent(), 0, "Undo")));
        // My own board undoes at once, before bob has approved anything.
        assertEquals(x, board().getPart(1).getBounds().x);
        bobShows("Oval1 at " + x + " ");
        WindowBoot.now(() -> ((DefaultBoard)board()).actRedo.actionPerformed(new ActionEvent(board().getComponent(), 0, "Redo")));
        bobShows("Oval1 at " + (x + 25) + " ");
    }

    @Test(timeout = 120000)
    public void aColourPickedHereReachesTheOwner() throws Exception {
        join(ZONE);
        DefaultBoard board = (DefaultBoard)board();
        WindowBoot.now(() -> board.setSelected(board.getPart(1)));
        // a right click on the palette's red swatch sets the fill colour of the selected parts
        PaletteButton red = (PaletteButton)WindowBoot.find(board.boardFrame, k -> k instanceof PaletteButton && Color.red.equals(k.getBackground()));
        // A right click (button 3) is what sets the fill of the selected parts.
        WindowBoot.now(() -> red.dispatchEvent(new MouseEvent(red, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON3)));
        // describe() writes the fill as six hex digits with alpha masked off, so red shows as
        // ff0000.
        bobShows(" fill ff0000");
    }

    /** A new part goes to the owner as a data reference he downloads. */
    @Test(timeout = 120000)
    public void aLineDrawnHereShowsOnTheOwnersBoard() throws Exception {
        DefaultBoard board = (DefaultBoard)join(ZONE);
        bobShows("Line" + drawn(board, Line.class, 100, 120, 180, 200) + " at 100 ");
    }

    /** Draws on the board with its tool of this kind; the number of the part drawn (after those the other tests made). */
    static int drawn(DefaultBoard board, Class kind, int x1, int y1, int x2, int y2) throws Exception {
        DefaultTool tool = null;
        // The last tool of this kind is the one used.
        for (Object t : board.tools) if (kind.isInstance(t)) tool = (DefaultTool)t;
        DefaultTool chosen = tool;
        WindowBoot.now(() -> {
            chosen.button.doClick();
            drag(board.getComponent(), x1, y1, x2, y2);
        });
        int id = 0;
        // The drawn part is the one of this kind with the highest id.
        for (Object p : board.getParts()) if (kind.isInstance(p)) id = Math.max(id, ((Part)p).getID());
        return id;
    }

    /**
     * Edit > Undo of my new oval takes it from the owner's board too, and Redo brings it back there
     * (his download of the part made again finds the finished one of the same name and asks nothing).
     */
    @Test(timeout = 120000)
    public void myUndoAndRedoOfANewOvalReachTheOwner() throws Exception {
        DefaultBoard board = (DefaultBoard)join(ZONE);
        String mine = "Oval" + drawn(board, Oval.class, 120, 150, 190, 210) + " at 120 ";
        bobShows(mine);
        WindowBoot.now(() -> board.actUndo.actionPerformed(new ActionEvent(board.getComponent(), 0, "Undo")));
        // his next logs of the board show it without the oval
        String line = mine;
        // bob's log repeats every second, and its first reports after the undo may still show the
        // oval. Up to 20 of his report lines are checked until one has no oval.
        for (int i = 0; i < 20 && line.contains(mine); i++) {
            bobShows(ZONE + ": ");
            // The rest of that report line, after "zone: ".
            line = bob.log().substring(seen).split("\n")[0];
        }
        assertFalse(line, line.contains(mine));
        WindowBoot.now(() -> board.actRedo.actionPerformed(new ActionEvent(board.getComponent(), 0, "Redo")));
        bobShows(mine);
    }

    /**
     * bob creates a mind map; here its root node shows, and a node added here where the map's
     * popup was ("New Node") and the smile dragged onto it from the icon bar reach him.
     */
    @Test(timeout = 120000)
    public void aMindMapWithTwoNodesAndAnIconShowsOnBothSides() throws Exception {
        MindMap map = mindMap(MIND);
        WindowBoot.now(() -> {
            map.setCurrent(map.getPart(1));
            map.showPopup(map.panel, 40, 60);
            JMenuItem item = (JMenuItem)WindowBoot.find(map.mPopup, k -> k instanceof JMenuItem && "New Node".equals(((JMenuItem)k).getText()));
            click(item, MouseEvent.MOUSE_RELEASED, 5, 5);
        });
        MindNode node = null;
        for (Object p : map.getParts()) if (p instanceof MindNode && p != map.getPart(1)) node = (MindNode)p;
        MindNode added = node;
        // The node was made at x 40, where the popup was opened.
        bobShows("MindNode" + added.getID() + " at 40 ");
        MindIconBar bar = (MindIconBar)WindowBoot.find(map.boardFrame, k -> k instanceof MindIconBar);
        WindowBoot.now(() -> {
            JButton smile = bar.buttons[0];
            Point to = added.getComponent().getLocationOnScreen(), from = smile.getLocationOnScreen();
            click(smile, MouseEvent.MOUSE_PRESSED, 5, 5);
            // Event coordinates are relative to the smile button, so the drop point is the node's
            // screen location plus (40, 10), minus the smile's screen location.
            click(smile, MouseEvent.MOUSE_DRAGGED, to.x + 40 - from.x, to.y + 10 - from.y);
            click(smile, MouseEvent.MOUSE_RELEASED, to.x + 40 - from.x, to.y + 10 - from.y);
        });
        // the icon goes on the node's left
        bobShows("MindNode" + added.getID() + " at 24 icons 1");
    }

    /** bob's mind map in the zone (he creates it the first time), joined here. */
    static MindMap mindMap(String zone) throws Exception {
        // Only the first test to use the zone creates the map. Later tests join the one that
        // already stands.
        if (!shown(zone)) control("invoke pexit.board.BoardShareIT$Bob\tcreate\t\t\t" + zone + "\tmindmap");
        return (MindMap)join(zone);
    }

    /** A click into my map's root title, and a key typed then: the owner's node has that title. */
    @Test(timeout = 120000)
    public void aTitleTypedIntoMyMindNodeReachesTheOwner() throws Exception {
        MindMap map = mindMap(MIND);
        JTextArea title = ((MindNode.PNodePanel)map.getPart(1).getComponent()).txtTitle;
        WindowBoot.now(() -> {
            // A click at x 2 puts the caret before the first letter, so the typed X goes in front
            // of the title.
            click(title, MouseEvent.MOUSE_PRESSED, 2, 5);
            click(title, MouseEvent.MOUSE_RELEASED, 2, 5);
        });
        // the click leaves the keyboard at the title (the focus request is carried out later), where the key goes
        assertTrue(NetBoot.await(() -> SwingUtilities.getWindowAncestor(title).getMostRecentFocusOwner() == title));
        WindowBoot.now(() -> {
            java.awt.Component keys = title;
            keys.dispatchEvent(new KeyEvent(keys, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'X'));
            keys.dispatchEvent(new KeyEvent(keys, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_X, 'X'));
        });
        bobShows("MindNode1 at 50 icons 0 from -1 [XTitle ");
    }

    /** A font picked in the font bar for my selected node shows on the owner's. */
    @Test(timeout = 120000)
    public void aFontPickedForMyMindNodeReachesTheOwner() throws Exception {
        MindMap map = mindMap(MIND);
        FontBar bar = (FontBar)WindowBoot.find(map.boardFrame, k -> k instanceof FontBar);
        String[] family = new String[1];
        WindowBoot.now(() -> {
            map.setSelected(map.getPart(1));
            // The next family in the list, wrapping from the last to the first.
            bar.fontFamilyBox.setSelectedIndex((bar.fontFamilyBox.getSelectedIndex() + 1) % bar.fontFamilyBox.getItemCount());
            family[0] = (String)bar.fontFamilyBox.getSelectedItem();
        });
        bobShows(" in " + family[0] + "] ");
    }

    /** My New Node on an empty spot of bob's new map (its popup) hangs from the root, on his board too. */
    @Test(timeout = 120000)
    public void myNewNodeOnAnEmptySpotHangsFromTheRoot() throws Exception {
        MindMap map = mindMap(NOTES);
        WindowBoot.now(() -> {
            // The last argument marks the press as a popup trigger, so the map's popup opens at
            // (60, 220).
            map.panel.dispatchEvent(new MouseEvent(map.panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 60, 220, 1, true, MouseEvent.BUTTON3));
            JMenuItem item = (JMenuItem)WindowBoot.find(map.mPopup, k -> k instanceof JMenuItem && "New Node".equals(((JMenuItem)k).getText()));
            click(item, MouseEvent.MOUSE_RELEASED, 5, 5);
        });
        MindNode added = null;
        for (Object p : map.getParts()) if (p instanceof MindNode && p != map.getPart(1)) added = (MindNode)p;
        // "from 1" means the new node hangs from the root, part 1.
        bobShows("MindNode" + added.getID() + " at 60 icons 0 from 1 ");
    }

    /**
     * bob's map has a child node when I join it (my board is built from his stored parts): his next
     * node shows here, and my New Node on an empty spot on his board, the parts numbered alike on
     * both sides.
     */
    @Test(timeout = 120000)
    public void newNodesOnAMapJoinedWithAChildNodeShowOnBothSides() throws Exception {
        control("invoke pexit.board.BoardShareIT$Bob\tcreate\t\t\t" + BRANCHES + "\tmindmap");
        control("invoke pexit.board.BoardShareIT$Bob\taddNode\t\t" + BRANCHES);
        MindMap map = (MindMap)join(BRANCHES);
        assertTrue(NetBoot.await(() -> map.getParts().size() == 3));
        control("invoke pexit.board.BoardShareIT$Bob\taddNode\t\t" + BRANCHES);
        // After bob's second node there are three nodes here: the root and his two children.
        assertTrue(NetBoot.await(() -> map.getParts().stream().filter(p -> p instanceof MindNode).count() == 3));
        WindowBoot.now(() -> {
            map.panel.dispatchEvent(new MouseEvent(map.panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 60, 220, 1, true, MouseEvent.BUTTON3));
            JMenuItem item = (JMenuItem)WindowBoot.find(map.mPopup, k -> k instanceof JMenuItem && "New Node".equals(((JMenuItem)k).getText()));
            click(item, MouseEvent.MOUSE_RELEASED, 5, 5);
        });
        MindNode added = null;
        // The newest node has the highest id, and the ids match on both sides.
        for (Object p : map.getParts()) if (p instanceof MindNode && (added == null || ((MindNode)p).getID() > added.getID())) added = (MindNode)p;
        bobShows("MindNode" + added.getID() + " at 60 icons 0 from 1 ");
    }

    /** A left-button mouse event of this kind on the component at x, y. */
    static void click(JComponent c, int id, int x, int y) {
        // A drag carries a click count of 0. A press or release carries 1.
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x, y, id == MouseEvent.MOUSE_DRAGGED ? 0 : 1, false, MouseEvent.BUTTON1));
    }

    /** bob creates an outline; File > Export... while a child added here is still being edited writes it as typed to .txt, and the child reaches bob. */
    @Test(timeout = 120000)
    public void anOutlineChildAddedHereReachesTheOwnerAndExports() throws Exception {
        control("invoke pexit.board.BoardShareIT$Bob\tcreate\t\t\t" + PLAN + "\toutliner");
        OutLiner plan = (OutLiner)join(PLAN);
        File out = new File(Main.getHome(), "plan.txt");
        WindowBoot.now(() -> {
            JTree tree = plan.thisoutline.getTree();
            tree.setSelectionRow(0);
            plan.thisoutline.actAddChild.actionPerformed(new ActionEvent(tree, 0, "add child"));
            JTextArea text = (JTextArea)((XDefaultCellEditor)((XDefaultTreeCellEditor)tree.getCellEditor()).getEditor()).getComponent();
            text.setText("first step");
        });
        javax.swing.JMenuBar menus = (javax.swing.JMenuBar)WindowBoot.find(plan.boardFrame, k -> k instanceof javax.swing.JMenuBar);
        // Clicked later, because the item opens a file dialog that choose() then answers.
        WindowBoot.later(menus.getMenu(0).getItem(0)::doClick);
        WindowBoot.choose("Export as a txt file", out);
        assertTrue(NetBoot.await(() -> out.exists()));
        // Line ends are normalized so the comparison holds on any platform.
        assertEquals("My Outline\n\tfirst step\n", new String(Files.readAllBytes(out.toPath())).replace("\r\n", "\n"));
        bobShows("Outline1 at 0 [first step]");
    }

    @Test(timeout = 120000)
    public void twoSeatedPlayersAndEachOnesMoveShownOnTheBoards() throws Exception {
        join(GAME);
        control("invoke pexit.board.BoardShareIT$Bob\tplay\t\t" + GAME);
        WindowBoot.now(() -> game().sendJoin(DefaultCheckerBoard.CHECKER_LIGHT));
        for (int i = 0; i < 6 && game().mystate != DefaultGame.STATE_PLAYING; i++) NetBoot.await(() -> game().mystate == DefaultGame.STATE_PLAYING);
        assertEquals(DefaultGame.STATE_PLAYING, game().mystate);
        WindowBoot.now(() -> game().sendStart());
        // bob, dark, moves first: one of his pieces reaches the fourth row
        for (int i = 0; i < 6 && darkOnRow3(game()) == 0; i++) NetBoot.await(() -> darkOnRow3(game()) == 1);
        assertEquals(1, darkOnRow3(game()));
        // then I move one of mine (light) with the mouse, pressed on it and released on its tile: my board shows it
        assertTrue(NetBoot.await(() -> game().isMyMove()));
        DefaultCheckerBoard g = game();
        int[] step = null;
        // Finds a light piece on row 5 with a legal step to row 4. The piece's square is given as
        // x*8+5, matching findChecker(x, 5).
        for (int x = 0; x < 8 && step == null; x++)
            for (int d = -1; d <= 1 && step == null; d += 2)
                if (g.findChecker(x, 5) != null && g.isLegalMove(DefaultCheckerBoard.CHECKER_LIGHT, new CheckerOperation(GAME, 0, x * 8 + 5, DefaultGame.PARAM_MOVE, (byte)(x + d), (byte)4)))
                    step = new int[] { x, x + d };
        int[] move = step;
        WindowBoot.now(() -> {
            // Tile size is the board's width less both borders, divided by the tile count. A
            // tile's centre is border + size/2 + index*size. For example, a 440 px board with a 20
            // px border and 8 tiles has tiles of 50 px, so column 2's centre is at 20 + 25 + 100 =
            // 145.
            int size = (g.board.getWidth() - 2 * DefaultCheckerBoard.BORDER_THICKNESS) / DefaultCheckerBoard.NUM_TILES, at = DefaultCheckerBoard.BORDER_THICKNESS + size / 2;
            click(g.board, MouseEvent.MOUSE_PRESSED, at + move[0] * size, at + 5 * size);
            click(g.board, MouseEvent.MOUSE_RELEASED, at + move[1] * size, at + 4 * size);
        });
        assertTrue(NetBoot.await(() -> g.findChecker(move[1], 4) != null && g.findChecker(move[0], 5) == null));
    }

    static Board board() {
        return DefaultManager.current.getBoard(ZONE);
    }

    /** Moves the oval of the zone's board as the selector tool does: its component, then the change is sent. */
    static void move(String zone, int x) {
        Part oval = DefaultManager.current.getBoard(zone).getPart(1);
        Rectangle r = oval.getComponent().getBounds();
        oval.getComponent().setBounds(x, r.y, r.width, r.height);
        // The component is moved first and the change is sent after, in the same order as the
        // selector tool.
        oval.updateChangedParameters(0);
    }

    /** Drags the mouse with the left button across the component, as the active tool sees it. */
    static void drag(JComponent c, int x0, int y0, int x1, int y1) {
        long now = System.currentTimeMillis();
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_DRAGGED, now, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 0, false, MouseEvent.BUTTON1));
        c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
    }

    static DefaultCheckerBoard game() {
        return (DefaultCheckerBoard)DefaultManager.current.getBoard(GAME);
    }

    static int darkOnRow3(DefaultCheckerBoard game) {
        int n = 0;
        for (int x = 0; x < DefaultCheckerBoard.NUM_TILES; x++) {
            Checker c = game.findChecker(x, 3);
            if (c != null && c.getSuit() == DefaultCheckerBoard.CHECKER_DARK) n++;
        }
        return n;
    }

    /** Run in bob by his pexit.rc. */
    public static class Bob {
        /** Logs his boards (not the games) every second: each part's class, id, place and what else it shows. */
        public void report() {
            Thread report = new Thread(() -> {
                for (;; ) {
                    try {
                        SwingUtilities.invokeAndWait(() -> {
                            for (Object o : DefaultManager.current.boards.values()) {
                                Board b = (Board)o;
                                // Boards not yet built and games are left out of the log.
                                if (!((DefaultBoard)b).initialized || b instanceof DefaultGame) continue;
                                StringBuilder s = new StringBuilder(b.getZone()[3] + ":");
                                for (Object p : b.getParts()) s.append(" ").append(describe((Part)p));
                                Main.log(Main.ERROR, s.toString());
                            }
                        });
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // Any failure, an interrupt included, ends the reporting.
                        return;
                    }
                }
            });
            // A daemon thread, so it never keeps bob's process alive.
            report.setDaemon(true);
            report.start();
        }

        static String describe(Part p) {
            // Every field ends with a space, so a search for "at 40 " cannot match 400.
            String s = p.getClass().getSimpleName() + p.getID() + " at " + p.getBounds().x + " ";
            // a node: its icons, the node it hangs from, its title and the title's font
            if (p instanceof MindNode) s += "icons " + ((MindNode)p).icons.length + " from " + ((MindNode)p).parentID + " [" + ((MindNode)p).text
                + " in " + ((MindNode.PNodePanel)p.getComponent()).txtTitle.getFont().getFamily() + "] ";
            if (p instanceof Outline) {
                TreeNode root = (TreeNode)((Outline)p).getTree().getModel().getRoot();
                Vector v = new Vector();
                for (int i = 0; i < root.getChildCount(); i++) v.addElement(root.getChildAt(i).toString());
                // An outline shows its top-level children in place of a fill.
                return s + v;
            }
            // The mask drops the alpha byte, so only the RGB goes into the log.
            return s + "fill " + Integer.toHexString(((DefaultPart)p).background & 0xffffff) + " ";
        }

        /** Invites the user to his zone as Zone Properties > Members' Add and OK do (ChangeMembers): the member, then his level and highest level. */
        public void invite(String zone, String user) {
            Main.db.addMember((Zone)Main.db.getZone(zone)[1], user, 0, -1, true);
            // Level and highest level 4 make the user a Super Chatter, who is sent the board's
            // operations.
            Main.protocol.setMemberLevel(zone, Main.db.getPeer(user), 4, 4);
        }

        /** Waits until the user has left his zone (her level there is 0 again). */
        public void left(String zone, String user) throws Exception {
            // Waits up to 10 s (100 × 100 ms).
            for (int i = 0; i < 100 && DB.getFlag(Main.db.getMember(zone, user, false), 5) != 0; i++) Thread.sleep(100);
        }

        /** Builds his board and moves its oval. */
        public void move(String zone, int x) throws Exception {
            Object[] z = Main.db.getZone(zone);
            SwingUtilities.invokeAndWait(() -> {
                // Builds his copy of the board so the move below finds its oval.
                DefaultBoard.reconstructBoard((Zone)z[1], false, null);
                BoardShareIT.move(zone, x);
            });
        }

        /** Creates a board of this type in his zone, as DefaultManager.create does once its dialogs are answered. */
        public void create(String zone, String type) throws Exception {
            SwingUtilities.invokeAndWait(() -> {
                Object[] z = Main.db.getZone(zone);
                Board b = (Board)DefaultManager.current.getBoarder(type).newPart(0, 0, 600, 400);
                b.setZone(z);
                b.setBounds(new Rectangle(0, 0, 600, 400));
                b.initialize(true);
                b.setID(0);
                // Parts added later are numbered from here, alike on both sides.
                b.setNextID(0);
                DefaultManager.addPartRecord(z, b);
                DefaultManager.current.addBoard(zone, b);
                b.initialize((Board)null);
            });
        }

        /** Adds a node to his map where its popup's New Node puts one, hung from the root. */
        public void addNode(String zone) throws Exception {
            // (60, 60) with no parent makes the node hang from the root, as the popup's New Node
            // does.
            SwingUtilities.invokeAndWait(() -> ((MindMap)DefaultManager.current.getBoard(zone)).createNode(new Point(60, 60), null));
        }

        /** Takes the dark seat in his game, starts it once both are seated and makes the first move. */
        public void play(String zone) throws Exception {
            Object[] z = Main.db.getZone(zone);
            SwingUtilities.invokeAndWait(() -> {
                Main.ui.joinZone(Main.pex, zone, null, false, true);
                DefaultBoard.reconstructBoard((Zone)z[1], false, null);
                game().sendJoin(DefaultCheckerBoard.CHECKER_DARK);
            });
            Thread t = new Thread(() -> {
                // Each flag makes its step happen only once, however often the loop runs.
                boolean started = false, moved = false;
                for (;;) {
                    try {
                        DefaultCheckerBoard g = game();
                        // The game starts only once both seats are taken.
                        if (!started && g.getPlayers().size() == 2) {
                            started = true;
                            SwingUtilities.invokeAndWait(() -> g.sendStart());
                        }
                        if (!moved && g.isMyMove()) {
                            moved = true;
                            SwingUtilities.invokeAndWait(() -> {
                                // The first dark piece on row 2 with a legal step to row 3 makes
                                // the opening move.
                                for (int x = 0; x < 8; x++)
                                    for (int d = -1; d <= 1; d += 2) {
                                        CheckerOperation op = new CheckerOperation(zone, 0, x * 8 + 2, DefaultGame.PARAM_MOVE, (byte)(x + d), (byte)3);
                                        if (g.findChecker(x, 2) != null && g.isLegalMove(DefaultCheckerBoard.CHECKER_DARK, op)) {
                                            g.sendOperation(op, false);
                                            return;
                                        }
                                    }
                            });
                        }
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        // Any failure, an interrupt included, ends the loop.
                        return;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }
}
