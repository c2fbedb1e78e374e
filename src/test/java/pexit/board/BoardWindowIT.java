package pexit.board;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.Test;

import pexit.DB;
import pexit.DefaultDB;
import pexit.Main;
import pexit.WindowBoot;

/**
 * Jobs of the boards in the program's window: the owner's stored board after a restart, the
 * owner of a game zone.
 */
public class BoardWindowIT {
    /**
     * The owner's board kept at shutdown is loaded and registered again at start; entering its
     * zone shows the zone's show button, which rebuilds the board with its parts, listed in its
     * Objects bar.
     */
    @Test(timeout = 60000)
    public void theOwnerShowsItsStoredBoardAfterARestart() throws Exception {
        WindowBoot.start();
        Object[] zone = Main.db.newTempZone();
        String name = (String)zone[3];
        DB.setFlag(zone, 8, 7);
        DB.setOption(zone, 18, "board", "whiteboard");
        DefaultBoard stored = new DefaultBoard(0, 0, 400, 300);
        stored.init(0, 0, 400, 300, true);
        stored.setID(0);
        Oval oval = new Oval();
        oval.init(10, 10, 50, 50, false);
        oval.setID(1);
        Main.db.addRecord(11, record(zone, stored));
        Main.db.addRecord(11, record(zone, oval));
        Board board = restarted(name);
        assertTrue(board.isInitialized());
        assertEquals(10, board.getPart(1).getBounds().x);
        assertTrue(board.getComponent().isShowing());
        // the Objects bar lists the part read back
        ObjectBar objects = (ObjectBar)WindowBoot.find(((DefaultBoard)board).boardFrame, k -> k instanceof ObjectBar);
        assertEquals("oval1", objects.list.getModel().getElementAt(0));
    }

    /**
     * A zone I create for a checkers game from the PexBoard button (ZoneChanger has the protocol
     * create it, then takes its ownership) is owned under my user name, the protocol having no
     * user of its own: its game knows me as its owner and seats me.
     */
    @Test(timeout = 60000)
    public void theCreatorOwnsTheCheckersGameOfItsZoneAndTakesASeat() throws Exception {
        create("checkerboard", "Game");
        assertTrue(WindowBoot.await(() -> DefaultManager.current.getBoard("/Game") instanceof DefaultCheckerBoard));
        DefaultCheckerBoard game = (DefaultCheckerBoard)DefaultManager.current.getBoard("/Game");
        assertTrue(game.isOwner(Main.getMyUser()));
        WindowBoot.now(() -> game.sendJoin(DefaultCheckerBoard.CHECKER_DARK));
        assertEquals(DefaultGame.STATE_PLAYING, game.mystate);
    }

    /**
     * Zone Properties > OK on the zone of a board I made from the PexBoard button (a changed
     * description: ZoneChanger deletes and adds the zone record again) leaves the board open.
     */
    @Test(timeout = 60000)
    public void zonePropertiesOkLeavesTheBoardOpen() throws Exception {
        create("whiteboard", "Sketch");
        assertTrue(WindowBoot.await(() -> showing("/Sketch")));
        Board board = DefaultManager.current.getBoard("/Sketch");
        // the zones popup's Properties
        WindowBoot.later(() -> new pexit.ZoneChanger(Main.getFrame(), "/Sketch", null, null));
        java.awt.Dialog p = WindowBoot.dialog("Zone Properties");
        WindowBoot.type(p, 1, "shared sketches");
        WindowBoot.press(p, "OK");
        assertTrue(WindowBoot.await(() -> !p.isShowing()));
        WindowBoot.now(() -> {});
        WindowBoot.now(() -> {});
        assertEquals("shared sketches", Main.db.getZone("/Sketch")[5]);
        assertSame(board, DefaultManager.current.getBoard("/Sketch"));
        assertTrue(board.getComponent().isShowing());
    }

    /** A close request on a board's window (its title bar's close) closes it. */
    @Test(timeout = 60000)
    public void aBoardWindowClosesOnItsCloseRequest() throws Exception {
        create("whiteboard", "Notes");
        assertTrue(WindowBoot.await(() -> showing("/Notes")));
        java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(DefaultManager.current.getBoard("/Notes").getComponent());
        WindowBoot.now(() -> w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        assertFalse(w.isShowing());
    }

    /** My board's window closed, the show button of its zone's chat view shows it again. */
    @Test(timeout = 60000)
    public void myClosedBoardShowsAgainFromItsZonesChatView() throws Exception {
        create("whiteboard", "Again");
        assertTrue(WindowBoot.await(() -> showing("/Again")));
        Board board = DefaultManager.current.getBoard("/Again");
        java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(board.getComponent());
        WindowBoot.now(() -> w.dispatchEvent(new java.awt.event.WindowEvent(w, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        assertFalse(board.getComponent().isShowing());
        ShowButton[] button = new ShowButton[1];
        assertTrue(WindowBoot.await(() -> (button[0] = (ShowButton)WindowBoot.find(Main.getUI().getChatViewer("/Again", null, false), k -> k instanceof ShowButton)) != null));
        WindowBoot.now(button[0]::doClick);
        assertTrue(WindowBoot.await(() -> board.getComponent().isShowing()));
    }

    /** The board is registered before its window is built, so its component may still be null. */
    static boolean showing(String name) {
        Board board = DefaultManager.current.getBoard(name);
        return board != null && board.getComponent() != null && board.getComponent().isShowing();
    }

    /** Creates my mind map and adds a child node with the popup's New Node on an empty spot at (60, y). */
    static void withAChildNode(String name, int y) throws Exception {
        create("mindmap", name);
        assertTrue(WindowBoot.await(() -> showing("/" + name)));
        MindMap map = (MindMap)DefaultManager.current.getBoard("/" + name);
        WindowBoot.now(() -> map.panel.dispatchEvent(new MouseEvent(map.panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 60, y, 1, true, MouseEvent.BUTTON3)));
        WindowBoot.press(map.mPopup, "New Node");
        assertTrue(WindowBoot.await(() -> map.getParts().size() == 3));
    }

    /** My mind map's child node (the popup's New Node) hangs from its root by a pointer after a restart. */
    @Test(timeout = 60000)
    public void myMindMapWithAChildNodePaintsAfterARestart() throws Exception {
        withAChildNode("Ideas", 220);
        MindMap shown = (MindMap)restarted("/Ideas");
        MindNode child = null;
        for (Object p : shown.getParts()) if (p instanceof MindNode && ((MindNode)p).parentID != -1) child = (MindNode)p;
        assertSame(shown.getMainPanel(), child.pointer.getComponent().getParent());
        WindowBoot.now(() -> shown.getMainPanel().paint(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB).getGraphics()));
    }

    /**
     * My mind map after a restart, its view scrolled right so that a node's pointer is partly out
     * of sight: the window paints the pointer inside the canvas, not over the icon bar beside it.
     */
    @Test(timeout = 60000)
    public void myRestartedMindMapPaintsItsPointerInsideItsCanvas() throws Exception {
        withAChildNode("Sketches", 60);
        MindMap shown = (MindMap)restarted("/Sketches");
        java.awt.Component pointer = null;
        for (Object p : shown.getParts()) if (p instanceof Pointer) pointer = ((Pointer)p).getComponent();
        java.awt.Component line = pointer;
        WindowBoot.now(() -> shown.scrollPane.getViewport().setViewPosition(new java.awt.Point(line.getX() + line.getWidth() / 2, 0)));
        MindIconBar bar = (MindIconBar)WindowBoot.find(shown.boardFrame, k -> k instanceof MindIconBar);
        javax.swing.JRootPane root = javax.swing.SwingUtilities.getRootPane(bar);
        BufferedImage drawn = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
        BufferedImage without = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
        WindowBoot.now(() -> {
            root.paint(drawn.getGraphics());
            line.setVisible(false);
            root.paint(without.getGraphics());
            line.setVisible(true);
        });
        java.awt.Rectangle icons = javax.swing.SwingUtilities.convertRectangle(bar.getParent(), bar.getBounds(), root);
        for (int x = icons.x; x < icons.x + icons.width; x++)
            for (int y = icons.y; y < icons.y + icons.height; y++)
                assertEquals(x + "," + y, without.getRGB(x, y), drawn.getRGB(x, y));
    }

    /**
     * A colour picked for the program (a UI refresh of its windows) refreshes my open mind map's
     * nodes too, and a node keeps its font.
     */
    @Test(timeout = 60000)
    public void aColourChangeRefreshesMyMindMapsNodes() throws Exception {
        create("mindmap", "Palette");
        assertTrue(WindowBoot.await(() -> showing("/Palette")));
        MindNode node = (MindNode)DefaultManager.current.getBoard("/Palette").getPart(1);
        JTextArea title = ((MindNode.PNodePanel)node.getComponent()).txtTitle;
        Object ui = title.getUI();
        String font = node.font.toString();
        java.awt.Color was = Main.ui.getForeground();
        try {
            // Preferences > Change Foreground Color, its colour chosen
            WindowBoot.now(() -> Main.ui.setForeground(java.awt.Color.blue));
        } finally {
            WindowBoot.now(() -> Main.ui.setForeground(was));
        }
        assertNotSame(ui, title.getUI());
        assertEquals(font, node.font.toString());
    }

    /** My outline with a child is saved at shutdown and is back, with its child, after a restart. */
    @Test(timeout = 60000)
    public void myOutlineIsSavedAndBackAfterARestart() throws Exception {
        create("outliner", "Plan");
        assertTrue(WindowBoot.await(() -> showing("/Plan")));
        OutLiner plan = (OutLiner)DefaultManager.current.getBoard("/Plan");
        WindowBoot.now(() -> {
            JTree tree = plan.thisoutline.getTree();
            tree.setSelectionRow(0);
            plan.thisoutline.actAddChild.actionPerformed(new ActionEvent(tree, 0, "add child"));
            ((JTextArea)((XDefaultCellEditor)((XDefaultTreeCellEditor)tree.getCellEditor()).getEditor()).getComponent()).setText("first step");
            tree.stopEditing();
        });
        OutLiner shown = (OutLiner)restarted("/Plan");
        TreeNode root = (TreeNode)shown.thisoutline.getTree().getModel().getRoot();
        assertEquals("first step", root.getChildAt(0).toString());
    }

    /** My outline's second child dragged with the mouse onto the first moves before it and stays in the outline. */
    @Test(timeout = 60000)
    public void aNodeDraggedOntoAnotherStaysInMyOutline() throws Exception {
        create("outliner", "Steps");
        // the window may show before its outline is added
        Outline[] outlines = new Outline[1];
        assertTrue(WindowBoot.await(() -> showing("/Steps") && (outlines[0] = ((OutLiner)DefaultManager.current.getBoard("/Steps")).thisoutline) != null && outlines[0].getTree() != null));
        Outline outline = outlines[0];
        Outline.DragTree tree = (Outline.DragTree)outline.getTree();
        for (String step : new String[] { "first", "second" })
            WindowBoot.now(() -> {
                tree.setSelectionRow(0);
                outline.actAddChild.actionPerformed(new ActionEvent(tree, 0, "add child"));
                ((JTextArea)((XDefaultCellEditor)((XDefaultTreeCellEditor)tree.getCellEditor()).getEditor()).getComponent()).setText(step);
                tree.stopEditing();
            });
        TreeNode root = (TreeNode)tree.getModel().getRoot();
        java.awt.Point[] at = new java.awt.Point[3];
        WindowBoot.now(() -> {
            for (int row = 1; row <= 2; row++) {
                java.awt.Rectangle r = tree.getRowBounds(row);
                at[row] = new java.awt.Point(r.x + 10, r.y + r.height / 2);
                javax.swing.SwingUtilities.convertPointToScreen(at[row], tree);
            }
        });
        java.awt.Robot robot = new java.awt.Robot();
        robot.setAutoDelay(20);
        robot.mouseMove(at[2].x, at[2].y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        for (int y = at[2].y; y >= at[1].y; y--) robot.mouseMove(at[2].x, y);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        // dropped, and the drag ended
        assertTrue(WindowBoot.await(() -> "second".equals(root.getChildAt(0).toString()) && tree._pathSource == null));
        assertEquals(2, root.getChildCount());
    }

    /**
     * The zone's board as at shutdown (the board table saved) and at the next start (the table
     * loaded again), shown from the zone's chat view by its button.
     */
    static Board restarted(String name) throws Exception {
        assertTrue(Main.db.save(11));
        DefaultDB.getTable(11).getAll().removeAllElements();
        DefaultManager.current.registerBoards();
        // I enter the zone: its join opens its chat view, or the view open since I made the zone
        // is told of the entry as a join tells it (ZoneFrame.activateZone)
        if (Main.getUI().getChatViewer(name, null, false) == null)
            WindowBoot.now(() -> Main.ui.joinZone(Main.pex, name, null, false, true));
        else
            WindowBoot.now(() -> Main.db.activateZone(Main.db.getZone(name), null, 3));
        // the zone's chat view shows "This zone has a PexBoard" and the button
        ShowButton button = (ShowButton)WindowBoot.find(Main.getUI().getChatViewer(name, null, false), k -> k instanceof ShowButton);
        WindowBoot.now(button::doClick);
        return DefaultManager.current.getBoard(name);
    }

    /** A board of the kind made from the PexBoard button, in a new zone of the name. */
    static void create(String kind, String zone) throws Exception {
        WindowBoot.start();
        WindowBoot.later(() -> DefaultManager.current.create(Main.getFrame()));
        java.awt.Dialog d = WindowBoot.dialog("Create a PexBoard");
        WindowBoot.now(() -> ((javax.swing.JComboBox)WindowBoot.find(d, k -> k instanceof javax.swing.JComboBox)).setSelectedItem(kind));
        WindowBoot.press(d, "OK");
        java.awt.Dialog z = WindowBoot.dialog("Create a New Zone");
        WindowBoot.type(z, 0, zone);
        WindowBoot.press(z, "Create");
    }

    static Object[] record(Object[] zone, Part part) {
        Object[] rec = Main.db.newRecord(zone);
        rec[1] = new Long(part.getID());
        rec[4] = part.getType();
        rec[5] = part;
        return rec;
    }
}
