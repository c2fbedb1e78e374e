package pexit.board;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.Test;

import pexit.DB;
import pexit.Main;
import pexit.NetBoot;
import pexit.WindowBoot;
import pexit.Zone;
import pexit.pex.Other;

/**
 * Boards shared between two peers: bob (Other) owns the zone and its board; this program (the
 * window) joins the zone late and shows the board as it stands. A move of a whiteboard's oval on
 * either side reaches the other's copy; in a checkers game both take a seat and bob's move shows here.
 */
public class BoardShareIT {
    static final String ZONE = "/Chat/Chatrooms/Drawing", GAME = "/Chat/Chatrooms/Checkers";

    /**
     * Starts bob with the zone and its board parts in his home (he is the zone's owner and a member
     * of it), then joins the zone here and shows its board from the button of its chat view.
     */
    static Other bobWith(String name, String type, Part... stored) throws Exception {
        WindowBoot.start();
        Other.seed = other -> {
            Object[] zone = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
            zone[3] = name;
            zone[4] = "pex:bob/127.0.0.1:" + other.port;
            DB.setOption(zone, 18, "board", type);
            DB.setFlag(zone, 8, 7);
            Main.db.addRecord(6, zone);
            Vector zones = new Vector(), parts = new Vector(), members = new Vector(Main.db.getAll(7));
            for (Object z : Main.db.getAll(6)) zones.addElement(((Object[])z).clone());
            Main.db.save(new File(other.home, "zones.pex").getPath(), zones);
            for (Part p : stored) parts.addElement(BoardWindowIT.record(zone, p));
            Main.db.save(new File(other.home, DB.getTableName(11) + ".pex").getPath(), parts);
            Object[] owner = Main.db.newRecord(DB.TBLMEMBERS | DB.DBZONE);
            owner[DB.MEMBERNAME] = zone[4];
            owner[DB.MEMBERZONE] = zone[1];
            DB.setFlag(owner, DB.MEMBERLEVEL, 7);
            members.addElement(owner);
            Main.db.save(new File(other.home, "members.pex").getPath(), members);
            DB.setFlag(zone, 8, 0);
        };
        Other bob;
        try {
            bob = new Other("bob");
        } finally {
            Other.seed = null;
        }
        bob.meet();
        // as a Super Chatter: the owner sends a message's objects (the board's operations) to members of that level and up
        WindowBoot.now(() -> {
            Main.ui.joinZone(Main.pex, name, null, true, true);
            Main.ui.tryJoin(Main.pex, Main.db.getZone(name), 4);
        });
        // the zone's chat view shows "This zone has a PexBoard" and its button, which asks bob
        ShowButton[] button = new ShowButton[1];
        assertTrue(NetBoot.await(() -> (button[0] = (ShowButton)WindowBoot.find(Main.getUI().getChatViewer(name, null, false), k -> k instanceof ShowButton)) != null));
        WindowBoot.now(button[0]::doClick);
        for (int i = 0; i < 6 && !shown(name); i++) NetBoot.await(() -> shown(name));
        return bob;
    }

    static boolean shown(String name) {
        Board board = DefaultManager.current.getBoard(name);
        return board != null && board.isInitialized() && (board instanceof DefaultCheckerBoard || board.getPart(1) != null);
    }

    @Test(timeout = 300000)
    public void aLateJoinerSeesTheBoardAndTheMovesGoBothWays() throws Exception {
        DefaultBoard board = new DefaultBoard(0, 0, 400, 300);
        board.init(0, 0, 400, 300, true);
        board.setID(0);
        Oval oval = new Oval();
        oval.init(10, 10, 50, 50, false);
        oval.setID(1);
        Other bob = bobWith(ZONE, "whiteboard", board, oval);
        try {
            assertEquals(10, board().getPart(1).getBounds().x);
            // bob moves the oval; here it moves too
            bob.control("invoke pexit.board.BoardShareIT$Bob\tmove\t\ti\t" + ZONE + "\t40");
            assertTrue(NetBoot.await(() -> board().getPart(1).getBounds().x == 40));
            // and my move reaches bob
            WindowBoot.now(() -> move(ZONE, 70));
            assertTrue(NetBoot.await(() -> {
                try {
                    return bob.log().contains("oval at 70");
                } catch (Exception e) {
                    return false;
                }
            }));
        } finally {
            bob.stop();
        }
    }

    @Test(timeout = 300000)
    public void twoSeatedPlayersAndAMoveShownOnTheOthersBoard() throws Exception {
        DefaultCheckerBoard game = new DefaultCheckerBoard(0, 0, 400, 300);
        game.init(0, 0, 400, 300, true);
        game.setID(0);
        Other bob = bobWith(GAME, "checkerboard", game);
        try {
            bob.control("invoke pexit.board.BoardShareIT$Bob\tplay\t\t" + GAME);
            WindowBoot.now(() -> game().sendJoin(DefaultCheckerBoard.CHECKER_LIGHT));
            for (int i = 0; i < 6 && game().mystate != DefaultGame.STATE_PLAYING; i++) NetBoot.await(() -> game().mystate == DefaultGame.STATE_PLAYING);
            assertEquals(DefaultGame.STATE_PLAYING, game().mystate);
            WindowBoot.now(() -> game().sendStart());
            // bob, dark, moves first: one of his pieces reaches the fourth row
            for (int i = 0; i < 6 && darkOnRow3(game()) == 0; i++) NetBoot.await(() -> darkOnRow3(game()) == 1);
            assertEquals(1, darkOnRow3(game()));
        } finally {
            bob.stop();
        }
    }

    static Board board() {
        return DefaultManager.current.getBoard(ZONE);
    }

    /** Moves the oval of the zone's board as the selector tool does. */
    static void move(String zone, int x) {
        DefaultPart oval = (DefaultPart)DefaultManager.current.getBoard(zone).getPart(1);
        oval.saveBounds();
        Rectangle r = oval.getBounds();
        oval.setBounds(new Rectangle(x, r.y, r.width, r.height));
        oval.updateChangedParameters(0);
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

    /** Run in bob by his pexit.rc: move builds his board, moves its oval, then logs where the oval is; play takes the dark seat in his game, starts it once both are seated and makes the first move. */
    public static class Bob {
        public void move(String zone, int x) throws Exception {
            Object[] z = Main.db.getZone(zone);
            SwingUtilities.invokeAndWait(() -> {
                DefaultBoard.reconstructBoard((Zone)z[1], false, null);
                BoardShareIT.move(zone, x);
            });
            Thread report = new Thread(() -> {
                for (;; ) {
                    Main.log(Main.ERROR, "oval at " + DefaultManager.current.getBoard(zone).getPart(1).getBounds().x);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            });
            report.setDaemon(true);
            report.start();
        }

        public void play(String zone) throws Exception {
            Object[] z = Main.db.getZone(zone);
            SwingUtilities.invokeAndWait(() -> {
                Main.ui.joinZone(Main.pex, zone, null, false, true);
                DefaultBoard.reconstructBoard((Zone)z[1], false, null);
                game().sendJoin(DefaultCheckerBoard.CHECKER_DARK);
            });
            Thread t = new Thread(() -> {
                boolean started = false, moved = false;
                for (;;) {
                    try {
                        DefaultCheckerBoard g = game();
                        if (!started && g.getPlayers().size() == 2) {
                            started = true;
                            SwingUtilities.invokeAndWait(() -> g.sendStart());
                        }
                        if (!moved && g.isMyMove()) {
                            moved = true;
                            SwingUtilities.invokeAndWait(() -> {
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
                        return;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }
}
