/*
 * Implements a two-player checkers board on an 8x8 grid. It sets out twelve pieces per side on the
 * dark squares, checks picks, steps and jumps with forced capture and multi-jump continuation,
 * applies moves, and crowns kings. On the owner's client it then names the next mover or the
 * winner. Moves arrive as CheckerOperation objects whose part field packs the source tile as
 * x*8+y, and doMove runs them through isLegalMove before changing anything. State is shared
 * through the parts list of Checker pieces, looked up by tile with findChecker, and through
 * must_continue, which ties the turn to one piece in the middle of a jump. Swing inner panels draw
 * the square board, map mouse points to tiles, show a cursor that reflects legality, and offer
 * join and eject per seat.
 */
package pexit.board;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import pexit.DefaultDB;
import pexit.Main;

public class DefaultCheckerBoard extends DefaultGame implements ImageObserver
    {

    public static final int CHECKER_DARK = 0;
    public static final int CHECKER_LIGHT = 1;
    public static final int NUM_SUITS = 2;
    public static final int NUM_TILES = 8;
    public static final int BORDER_THICKNESS = 4;
    public static final String[] suit_strings = { "Dark", "Light" };

    /**
     * Chooses which parity of (x + y) counts as dark; when true, tile (0,0) is dark. isDarkTile
     * and _drawTiles both use this rule, so pieces always stand on the dark images.
     */
    public boolean darkNorthWest;

    /**
     * These images are static and shared by every board instance; loadImages fills them once, so
     * the style in effect at the first load applies to all boards.
     */
    public static Image boardDark;
    public static Image boardLight;
    public static Image checkerDark;
    public static Image checkerLight;
    public static Image illegalMove;

    /**
     * Prototype tools picked out of the toolbar by initToolBar; checker is cloned by addChecker
     * for each new piece, and mover becomes the default active tool.
     */
    public transient Checker checker;
    public transient Part mover;

    /** Tile of the most recently moved checker */
    public Point last_checker_moved = new Point();
    /**
     * Tile width in pixels as last computed by SquarePanel.doLayout (panel width / 8); -1 until
     * the first layout.
     */
    protected int tile_sz = -1;

    public static final int CHECKER_SZ = 45;

    /* ------------------------------------------------------------------ */
    public DefaultCheckerBoard()
        {
        // The no-arg form only sets the type strings and loads no images; the four-argument form
        // below loads them.
        loadInit();
        }

    public void loadInit()
        {
        super.loadInit();
        type = "checkerboard";
        types = "checkermover,checker";
        }

    public DefaultCheckerBoard(int x, int y, int w, int h)
        {
        super(x, y, w, h);
        loadImages();
        }

    protected void loadImages()
        {
        super.loadImages();
        if (boardDark == null)
            {
            // The file name is the base name followed by the current style value, so each style
            // needs its own set of gifs.
            boardDark = getImage(getClass(), "checkerboardd" + style + ".gif");
            boardLight = getImage(getClass(), "checkerboardl" + style + ".gif");
            checkerDark = getImage(getClass(), "checkerd" + style + ".gif");
            checkerLight = getImage(getClass(), "checkerl" + style + ".gif");
            illegalMove = getImage(getClass(), "illegal_move" + style + ".gif");
            }
        }

    /** Create a new type of part */
    public Part newPart(int x, int y, int w, int h)
        {
        // Boards are created from a prototype: this instance makes a fresh board at the given
        // bounds.
        return new DefaultCheckerBoard(x, y, w, h);
        }

    /** The checkers board is offered as a board type. */
    public boolean load()
        {
        return true;
        }

    /** Tile of the piece that must go on jumping, or null. */
    protected transient Point must_continue;

    /** Is the tile a dark one, where the pieces stand? */
    protected boolean isDarkTile(int x, int y)
        {
        // Example with darkNorthWest true: (0,0) has even sum, so it is dark, while (1,0) is
        // light.
        return (((x + y) & 1) == 0) == darkNorthWest;
        }

    /** Every member lays out the pieces alike when the first mover is named. */
    protected void doInitGame()
        {
        super.doInitGame();
        clearBoard();
        must_continue = null;
        // Each row has four dark tiles, so rows 0-2 get twelve dark-suit pieces and rows 5-7
        // (NUM_TILES - 3 = 5) get twelve light-suit pieces; rows 3 and 4 stay empty.
        for (int y = 0; y < NUM_TILES; y++)
            for (int x = 0; x < NUM_TILES; x++)
                if (isDarkTile(x, y) && (y < 3 || y >= NUM_TILES - 3))
                    addChecker(x, y, y < 3 ? CHECKER_DARK : CHECKER_LIGHT);
        repaint();
        }

    /**
     * Moves the piece, takes a jumped piece and crowns a piece reaching the far row. The owner
     * then names the next mover, keeps the turn for a further jump, or ends the game when the
     * other side cannot move.
     */
    protected void doMove(Object[] m, Operation o)
        {
        if (!(o instanceof CheckerOperation))
            return;
        CheckerOperation co = (CheckerOperation) o;
        int suit = getSuit(m);
        if (!isLegalMove(suit, co))
            return;
        // Unpacks the source tile: part 19 gives fx = 19 / 8 = 2 and fy = 19 % 8 = 3.
        int fx = co.part / NUM_TILES, fy = co.part % NUM_TILES;
        Checker c = findChecker(fx, fy);
        // A legal move has |dx| of 1 or 2, so a horizontal distance of 2 marks a jump; for example
        // (2,3) to (4,5) removes the piece at the midpoint (3,4).
        boolean jump = Math.abs(co.x - fx) == 2;
        if (jump)
            remove(findChecker((fx + co.x) / 2, (fy + co.y) / 2), false);
        c.moveTo(co.x, co.y);
        // Dark pieces crown on row 7 and light pieces on row 0; a piece that is already a king is
        // left unchanged.
        boolean crowned = !c.isKing() && co.y == (suit == CHECKER_DARK ? NUM_TILES - 1 : 0);
        if (crowned)
            c.setKing(true);
        setLastCheckerMoved(co.x, co.y);
        // Crowning ends the move even if more captures exist; otherwise a capturing piece that can
        // capture again keeps the turn, and must_continue makes isLegalStep accept only that
        // piece.
        must_continue = (jump && !crowned && canJump(c)) ? new Point(co.x, co.y) : null;
        repaint();

        // Every client applies the move locally, but only the owner sends the follow-up
        // operations, so they go out once; nothing is sent while a jump must continue.
        if (!isOwner(Main.getMyUser()) || must_continue != null)
            return;
        int other = (suit == CHECKER_LIGHT) ? CHECKER_DARK : CHECKER_LIGHT;
        // If the opponent has no legal step or jump, the current mover wins: a message and a
        // game-over operation carry the mover's name from element 3 of the member array.
        if (!isAnyLegalMoves(other))
            {
            sendOperation(new StringOperation((String) getZone()[3], 0, 0, PARAM_MESSAGE,
                    (String) m[3] + " wins.", null), false);
            sendOperation(new StringOperation((String) getZone()[3], 0, 0, PARAM_GAMEOVER,
                    (String) m[3], ""), false);
            return;
            }
        Object[] next = getNextMover(suit);
        sendOperation(new StringOperation((String) getZone()[3], 0, 0, PARAM_NEXTMOVER,
                (String) next[3], ""), false);
        }

    /**
     * A move (param PARAM_MOVE) from tile <tt>part</tt> to (x, y); for any other param, whether
     * the player may act on tile (x, y): pick up a piece there, or drop the picked one there.
     */
    protected boolean isLegalMove(int fromsuit, Operation o)
        {
        // Nothing is legal outside GAME_INPROGRESS or for operations of other types.
        if (gamestate != GAME_INPROGRESS || !(o instanceof CheckerOperation))
            return false;
        CheckerOperation co = (CheckerOperation) o;
        if (co.param == PARAM_MOVE)
            return isLegalStep(fromsuit, co.part / NUM_TILES, co.part % NUM_TILES, co.x, co.y);
        // For a pick-or-drop check, a drop target is accepted first if the mover tool holds a
        // picked piece that may legally go there; otherwise the tile must hold one of the player's
        // own pieces with at least one legal move.
        Point picked = (mover instanceof CheckerMover) ? ((CheckerMover) mover).getPicked() : null;
        if (picked != null && isLegalStep(fromsuit, picked.x, picked.y, co.x, co.y))
            return true;
        Checker c = findChecker(co.x, co.y);
        return c != null && c.getSuit() == fromsuit && hasMoves(c);
        }

    /**
     * Returns whether the piece of the given suit on (fx, fy) may step or jump to (tx, ty) under
     * the current board, the forced-capture rule and any pending continuation.
     */
    protected boolean isLegalStep(int suit, int fx, int fy, int tx, int ty)
        {
        if (tx < 0 || ty < 0 || tx >= NUM_TILES || ty >= NUM_TILES)
            return false;
        Checker c = findChecker(fx, fy);
        // The source must hold a piece of this suit and the target must be empty.
        if (c == null || c.getSuit() != suit || findChecker(tx, ty) != null)
            return false;
        // During a multi-jump only the piece on must_continue may move.
        if (must_continue != null && !must_continue.equals(new Point(fx, fy)))
            return false;
        int dx = tx - fx, dy = ty - fy;
        if (Math.abs(dx) != Math.abs(dy))
            return false;
        // plain pieces move towards the other side only: dark down, light up
        if (!c.isKing() && (dy > 0) != (suit == CHECKER_DARK))
            return false;
        // A one-tile diagonal step is allowed only when no jump is pending and no piece of this
        // side can capture, which enforces forced capture.
        if (Math.abs(dx) == 1)
            return must_continue == null && !isAnyJump(suit);
        if (Math.abs(dx) == 2)
            {
            // A two-tile jump needs an opposing piece on the midpoint tile; longer distances fall
            // through to false.
            Checker v = findChecker(fx + dx / 2, fy + dy / 2);
            return v != null && v.getSuit() != suit;
            }
        return false;
        }

    /** Can this piece jump from where it stands? */
    protected boolean canJump(Checker c)
        {
        // The loops take dx and dy from {-2, 2}, covering the four diagonal jump targets from the
        // piece's current tile (start).
        for (int dx = -2; dx <= 2; dx += 4)
            for (int dy = -2; dy <= 2; dy += 4)
                {
                int tx = c.start.x + dx, ty = c.start.y + dy;
                if (tx < 0 || ty < 0 || tx >= NUM_TILES || ty >= NUM_TILES)
                    continue;
                // Plain pieces skip backward directions by the same rule as isLegalStep: dark may
                // only jump with dy > 0, light only with dy < 0.
                if (!c.isKing() && (dy > 0) != (c.getSuit() == CHECKER_DARK))
                    continue;
                Checker v = findChecker(c.start.x + dx / 2, c.start.y + dy / 2);
                if (v != null && v.getSuit() != c.getSuit() && findChecker(tx, ty) == null)
                    return true;
                }
        return false;
        }

    /** A side that can jump must jump. */
    protected boolean isAnyJump(int suit)
        {
        // Every element of parts is cast to Checker, so the list must hold only pieces.
        for (int i = 0; i < parts.size(); i++)
            {
            Checker c = (Checker) parts.elementAt(i);
            if (c.getSuit() == suit && canJump(c))
                return true;
            }
        return false;
        }

    protected boolean hasMoves(Checker c)
        {
        // Tries the eight diagonal targets at distance 1 and 2 through isLegalStep, so forced
        // capture and must_continue also limit what counts as a move.
        for (int d = 1; d <= 2; d++)
            for (int sx = -1; sx <= 1; sx += 2)
                for (int sy = -1; sy <= 1; sy += 2)
                    if (isLegalStep(c.getSuit(), c.start.x, c.start.y, c.start.x + sx * d, c.start.y + sy * d))
                        return true;
        return false;
        }

    protected boolean isAnyLegalMoves(int suit)
        {
        for (int i = 0; i < parts.size(); i++)
            {
            Checker c = (Checker) parts.elementAt(i);
            if (c.getSuit() == suit && hasMoves(c))
                return true;
            }
        return false;
        }

    public void setDefaultActiveTool()
        {
        // Does nothing until initToolBar has found a mover tool.
        if (mover != null)
            setActiveTool(mover);
        }

    protected void initToolBar(Container c)
        {
        super.initToolBar(c);

        // Any tool that is a Checker becomes the piece prototype and any other tool becomes the
        // mover; if several match, the last one in the list wins.
        int s = tools.size();
        for (int i = 0; i < s; i++)
            {
            if (tools.elementAt(i) instanceof Checker)
                checker = (Checker)tools.elementAt(i);
            else
                mover = (Part)tools.elementAt(i);
            }

        }

    protected void doStartGame()
        {
        // Sends the dark-suit member's name to the zone to start the game, so dark moves first.
        Object[] mover = getMemberBySuit(CHECKER_DARK);
        sendOperation(new StringOperation((String) getZone()[3],
                0,
                0, 5,
                (String) mover[3], ""), false);
        }

    protected Object[] getNextMover(int prev_mover)
        {
        // Normally the turn passes to the other suit; if that side has no legal move, a pass
        // message is sent and the member of the previous mover's suit is returned, so that side
        // moves again.
        int mover = (prev_mover == CHECKER_LIGHT) ? CHECKER_DARK : CHECKER_LIGHT;
        Object[] moverobj = getMemberBySuit(mover);

        if (isAnyLegalMoves(mover))
            return moverobj;

        String s = "No legal moves for " + (String)moverobj[3] + ". Automatic pass.";
        sendOperation(new StringOperation((String) getZone()[3],
                0,
                0, 12, s, null), false);
        return getMemberBySuit((mover == CHECKER_LIGHT) ? CHECKER_DARK : CHECKER_LIGHT);
        }

    public void setLastCheckerMoved(int x, int y)
        {
        last_checker_moved.x = x;
        last_checker_moved.y = y;
        }

    public boolean isLastCheckerMoved(int x, int y)
        {
        return ((last_checker_moved.x == x) && (last_checker_moved.y == y));
        }

    protected void drawTiles(Graphics g)
        {
        boolean flip_tiles = false;

        // Light images are passed as i1 and dark as i2; _drawTiles uses i2 on the dark parity.
        _drawTiles(g, boardLight, boardDark, flip_tiles);
        }

    protected void _drawTiles(Graphics g, Image i1, Image i2, boolean flip)
        {
        // Pick a tile size based on board size
        int tile_size =
                (board.getSize().width - 2 * BORDER_THICKNESS) / NUM_TILES;

        // Now draw each tile in the right place
        for (int i = 0; i < NUM_TILES; i++)
            {
            for (int j = 0; j < NUM_TILES; j++)
                {
                // The loop index i is the column (x) and j is the row (y), matching the (x, y)
                // order of isDarkTile.
                Image img = (((i + j) & 1) == 0) == darkNorthWest ? i2 : i1;
                g.drawImage(img,
                        i * tile_size + BORDER_THICKNESS,
                        j * tile_size + BORDER_THICKNESS,
                        tile_size, tile_size, this);
                }
            }

        Graphics2D g2 = (Graphics2D) g;
        g2.setStroke(new BasicStroke(2.0f));

        // Draw the grid
        for (int i = 1; i < NUM_TILES; i++)
            {
            // Only the seven inner lines are drawn; the outer edge is left to the background fill
            // painted by SquarePanel.
            int pixels = i * tile_size + BORDER_THICKNESS;
            g2.drawLine(pixels, BORDER_THICKNESS,
                    pixels, tile_size * NUM_TILES + BORDER_THICKNESS);
            g2.drawLine(BORDER_THICKNESS, pixels,
                    tile_size * NUM_TILES + BORDER_THICKNESS, pixels);
            }

        }

    /**
     * Maps a panel pixel to a tile and returns (-1, -1) when the point lies outside the board, in
     * the border, or past the last tile.
     */
    public Point getTileAt(Point p)
        {
        Point tile = new Point(-1, -1);

        // First, bounds check
        Dimension size = board.getSize();
        if (p.x < 0
                || p.y < 0
                || p.x >= size.width
                || p.y >= size.height)
            return tile;

        // Pick a tile size based on board size
        size.width = (size.width - 2 * BORDER_THICKNESS) / NUM_TILES;
        // From here on, size holds the width and height of one tile rather than the panel size.
        size.height = (size.height - 2 * BORDER_THICKNESS) / NUM_TILES;

        // Account for the border
        if (p.x < BORDER_THICKNESS || p.y < BORDER_THICKNESS)
            return tile;

        // Pick a tile
        tile.x = (p.x - BORDER_THICKNESS) / size.width;
        // On a 328-pixel board, point (100, 50) gives tile ((100 - 4) / 40, (50 - 4) / 40) = (2,
        // 1).
        tile.y = (p.y - BORDER_THICKNESS) / size.height;

        // Bounds check again
        if (tile.x >= NUM_TILES || tile.y >= NUM_TILES)
            {
            tile.x = tile.y = -1;
            }

        return tile;
        }

    protected void addChecker(int x, int y, int player)
        {
        // No pieces can be made before initToolBar has found the checker prototype, so calls made
        // before then are silently ignored.
        if (checker == null)
            return;

        // Each piece is a fresh copy made from the prototype, positioned by tile coordinates
        // rather than pixels and then given its side.
        Checker c = (Checker)checker.newPart(0, 0, 0, 0);
        c.moveTo(x, y);
        c.setSuit(player);
        }

    /**
     * Linear scan over parts comparing each piece's start tile; returns the first match or null
     * for an empty tile.
     */
    public Checker findChecker(int x, int y)
        {
        Point p = new Point(x, y);
        int s = parts.size();
        for (int i = 0; i < s; i++)
            {
            if (((Checker)parts.elementAt(i)).start.equals(p))
                return (Checker)parts.elementAt(i);
            }
        return null;
        }

    protected void clearBoard()
        {
        // Visits all 64 tiles and removes any piece found on each, emptying the board before
        // doInitGame lays out a new one.
        for (int i = 0; i < NUM_TILES; i++)
            {
            for (int n = 0; n < NUM_TILES; n++)
                {
                Checker dc;
                if ((dc = findChecker(i, n)) != null)
                    {
                    remove(dc, false);
                    }
                }
            }
        // Redraw the board.
        repaint();
        }

    // A hook to allow derived boards to replace the board panel
    // with their own
    protected void newMainPanel()
        {
        // The board panel is a SquarePanel, which supplies the square sizing, tile painting and
        // hover cursor.
        board = new SquarePanel(this);
        }

    protected void newWestPanel()
        {
        west = new CheckerSidePanel(this, 200);
        ((CheckerSidePanel) west).initialize();
        }

    public boolean imageUpdate(Image img, int infoflags, int x, int y,
            int width, int height)
        {
        // Image loading progress is forwarded to the board frame, which must be a Component.
        return ((Component) boardFrame).imageUpdate(img, infoflags, x, y, width, height);
        }

    public void saveBoardTable()
        {
        }

    public void calculateDepths()
        {
        }

    /* ------------------------------------------------------------------ */
    protected class SquarePanel extends MainPanel
        {

        public SquarePanel(DefaultGame g)
            {
            super(g);
            addMouseMotionListener(new MouseMotionListener()
                {
                public void mouseDragged(MouseEvent e)
                    {
                    }

                public void mouseMoved(MouseEvent e)
                    {
                    Cursor newcursor = null;
                    // When it is not this user's turn the cursor stays default and no legality
                    // test runs.
                    if (!isMyMove())
                        newcursor = new Cursor(Cursor.DEFAULT_CURSOR);
                    else
                        {
                        // Off-board points give tile (-1, -1), which every branch of isLegalMove
                        // rejects, so they show the illegal-move cursor.
                        Point tile = getTileAt(e.getPoint());

                        Object[] me =
                                getMemberByName(Main.getMyUser());
                        // Check whether a move onto this tile would be legal
                        if (isLegalMove(getSuit(me),
                                new CheckerOperation(
                                (String) getZone()[3],
                                0, 0,
                                0, (byte) tile.x, (byte) tile.y)))
                            {
                            newcursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
                            }
                        else
                            {
                            // The illegal-move image becomes a custom cursor with its hotspot at
                            // the top-left corner.
                            newcursor = Toolkit.getDefaultToolkit().createCustomCursor
                                    (illegalMove, new Point(0, 0), "test");
                            }
                        }
                    setCursor(newcursor);
                    }
                });
            }

        /** Paint the background of this panel */
        public void paintComponent(Graphics g)
            {
            super.paintComponent(g);

            // Calculate the optimal size of the checker tiles
            Dimension size = getSize();
            // The same width-based tile size as _drawTiles, so the background fill lines up with
            // the tiles.
            int tile_size = (size.width - 2 * BORDER_THICKNESS) / NUM_TILES;

            // Paint the board background
            g.setColor(new Color(0x33, 0x33, 0x66));
            // The fill covers the tiles plus a border on every side; the tiles and then the child
            // components (the pieces) are painted over it in that order, so pieces end up on top.
            g.fillRect(0, 0, tile_size * NUM_TILES + 2 * BORDER_THICKNESS,
                    tile_size * NUM_TILES + 2 * BORDER_THICKNESS);

            // Paint the tiles
            drawTiles(g);

            // Paint each of the checkers
            paintChildren(g);
            }

        public void doLayout()
            {
            super.doLayout();

            // tile_sz is set to the full width divided by 8, with no border taken off, whichever
            // branch runs.
            int size = getSize().width / NUM_TILES;
            if (tile_sz <= 0 && size > 0)
                tile_sz = size;
            else
                tile_sz = size;
            }

        public Dimension getPreferredSize()
            {
            // The board is constrained to being a square.
            Dimension framesize = ((Component) boardFrame).getSize();
            Insets insets = ((JComponent) boardFrame).getInsets();

            // Keeps the board square by using the smaller of the frame's inner width less 260
            // pixels and its inner height less 100 pixels.
            int size = Math.min((framesize.width - insets.left -
                    insets.right - 260),
                    (framesize.height - insets.top -
                    insets.bottom - 100));

            // ... make sure it's divisible by 8
            size = ((size - 2 * BORDER_THICKNESS) & ~(NUM_TILES - 1)) + 2 * BORDER_THICKNESS;

            return new Dimension(size, size);
            }

        }

    /* ------------------------------------------------------------------ */
    protected class CheckerPlayerPanel extends PlayerPanel
        {

        public CheckerPlayerPanel(int suit)
            {
            super(suit);
            }

        public void paintComponent(Graphics g)
            {
            super.paintComponent(g);

            Dimension size = getSize();
            // Draws the seat's piece image, 45 pixels square, 10 pixels in from the top-right
            // corner.
            g.drawImage(suit == CHECKER_DARK ? checkerDark : checkerLight,
                    size.width - CHECKER_SZ - 10,
                    10,
                    CHECKER_SZ, CHECKER_SZ, this);
            }

        protected void checkMouseClick(MouseEvent e)
            {
            super.checkMouseClick(e);

            Dimension size = getSize();
            // Check whether the click landed on the checker image.
            // Do an easy bounds check first
            int mouse_x = e.getX();
            int mouse_y = e.getY();
            int mod_mask = e.getModifiers();

            // The click counts only inside that image: x from width - 55 to width - 10 and y from
            // 10 to 55.
            if (mouse_x > size.width - 10 ||
                    mouse_x < size.width - CHECKER_SZ - 10
                    || mouse_y < 10
                    || mouse_y > CHECKER_SZ + 10)
                return;

            // A click without button 1 opens the eject menu, and only for the owner; a button-1
            // click asks to join this seat.
            if ((mod_mask & MouseEvent.BUTTON1_MASK) == 0)
                {
                // Only the owner may eject players
                if (!isOwner(Main.getMyUser()))
                    return;

                // Popup menu for ejecting the player in this slot
                JPopupMenu p = new JPopupMenu();
                ((Container) boardFrame).add(p);
                JMenuItem m = new JMenuItem("Eject user from game");
                m.addActionListener(new ActionListener()
                    {
                    public void actionPerformed(ActionEvent a)
                        {
                        sendEject(suit);
                        }
                    });
                p.add(m);
                // Ejecting is disabled for an empty seat and for the owner's own seat.
                if (getName().equals("empty")
                        || (isOwner(Main.getMyUser())
                        && getName().equals(DefaultDB.toName(Main.getMyUser()))))
                    {
                    m.setEnabled(false);
                    }
                p.show(e.getComponent(), e.getX(), e.getY());
                }
            else
                sendJoin(suit);
            }

        }

    /* ------------------------------------------------------------------ */
    protected class CheckerSidePanel extends MultiPlayerPanel
        {

        /**
         * Index of the last checker clicked in the side panel, -1 when none.
         */
        protected int l_checker_clicked = -1;

        public CheckerSidePanel(DefaultGame g, int width)
            {
            super(g, width);
            }

        public int getNumPlayers()
            {
            return NUM_SUITS;
            }

        protected PlayerPanel newPlayerPanel(int suit)
            {
            // Each seat starts with the name "empty", which the eject menu checks to disable
            // ejecting from a vacant seat.
            PlayerPanel tmp = new CheckerPlayerPanel(suit);
            tmp.initialize("empty");
            return tmp;
            }

        }

    }
