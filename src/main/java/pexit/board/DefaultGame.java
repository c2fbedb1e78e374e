/*
 * Runs a seated multiplayer table game on top of DefaultBoard. It builds a Swing layout with a
 * seat column on the west, a square main panel and thin side panels, and it keeps each member's
 * seat, turn and ready flags as options on the member records that Main.db queries return. User
 * actions (join, start, pass, quit, eject, reset, new avatar) become Operation messages sent
 * through sendOperation, sendOwnerOperation or sendUserOperation. Incoming messages reach
 * doOperation, which checks whether the sender is the zone owner or whether this client passes the
 * server flag test, then calls the matching got* method. The got* methods update the stored member
 * options and the local mystate, and the do* methods update seat panels and buttons; several do*
 * and is* methods are empty or return fixed values and can be overridden. The zone owner runs its
 * own operations directly, since it does not receive them back, and it forwards quits and avatars
 * to the other members.
 */
package pexit.board;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.basic.BasicBorders;

import pexit.DB;
import pexit.DefaultDB;
import pexit.Linked;
import pexit.LinkedObject;
import pexit.Main;
import pexit.QueryField;
import pexit.Util;
import pexit.Zone;

/**
 * DefaultGame.java - a 'game' is a table style board with multiple player
 * slots and requires specific operations to handle it.
 */
public class DefaultGame extends DefaultBoard implements ImageObserver {

    // directions
    public static final int NORTH = -1;
    public static final int SOUTH = -2;
    public static final int EAST = -3;
    public static final int WEST = -4;

    // definitions
    public static final String EMPTY = "empty";

    /**
     * AVATAR_MAX_SZ caps the drawn avatar square and is also subtracted from the main board size
     * in getMainSize; AVATAR_MAX_FILE_SZ is 51200 bytes, the largest file checkMouseClick accepts.
     */
    public static final int AVATAR_MAX_SZ = 100; // pixel height/ width
    public static final long AVATAR_MAX_FILE_SZ = 50*1024; // 50K
    /**
     * Bounds used by getPlayerHeight to clamp each seat panel's height.
     */
    public static final int PLAYER_PANEL_MAX_SZ = 110;
    public static final int PLAYER_PANEL_MIN_SZ = 50;
    /**
     * Base names of the bundled avatar GIFs; loadImages appends av_style and ".gif" to pick the
     * resource.
     */
    public static String AVATAR_EMPTY = "av_empty";
    public static String AVATAR_DEFAULT = "av_default";

    // library params
    public static final int PARAM_JOIN = 0;
    /**
     * Operation param codes; doOperation switches on these values, so every client must use the
     * same numbers.
     */
    public static final int PARAM_JOINOK = 1;
    public static final int PARAM_JOINDENY = 2;
    public static final int PARAM_QUIT = 3;
    public static final int PARAM_FORCEQUIT = 4;
    public static final int PARAM_NEXTMOVER = 5;
    public static final int PARAM_MOVE = 6;
    public static final int PARAM_PASS = 7;
    public static final int PARAM_FORFEIT = 8;
    public static final int PARAM_GAMEOVER = 9;
    public static final int PARAM_RESETGAME = 10;
    public static final int PARAM_START = 11;
    public static final int PARAM_MESSAGE = 12;
    public static final int PARAM_WHOPLAYING = 13;
    public static final int PARAM_NEWAVATAR = 14;

    // my state
    public static final int STATE_WATCHING = 0;
    /**
     * Local seat states, also stored per member under optState. JOINING lasts only from sendJoin
     * until a JOINOK or JOINDENY arrives, and MOVING marks the member whose turn it is.
     */
    public static final int STATE_JOINING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_MOVING = 3;
    /**
     * mystate tracks only the local user; gotJoinOk, gotJoinDeny, gotNextMover, gotForceQuit,
     * doResetGame and the send* methods keep it in step with the stored member state.
     */
    protected int mystate = STATE_WATCHING;

    // game state
    public static final byte GAME_NOTINPROGRESS = 0;
    /**
     * gamestate flips to INPROGRESS in doInitGame on the first NEXTMOVER and back in doResetGame.
     */
    public static final byte GAME_INPROGRESS = 1;

    // member option names
    public static final String optState = "gState";
    public static final String optSuit = "gSuit";
    public static final String optReady = "gReady";

    // vars
    public transient JPanel north, south, east, west, board;
    public transient MidPanel mid;
    public byte gamestate;
    protected transient int style;
    /**
     * av_style is appended to the avatar base names and so picks which image pair loadImages
     * fetches.
     */
    protected transient int av_style;
    /**
     * Time of the local user's last ejection, in milliseconds; sendJoin refuses a new join until
     * MIN_QUIT_JOIN_INTERVAL has passed since then.
     */
    protected transient long last_quit_time;
    public final static int MIN_QUIT_JOIN_INTERVAL = 5000;
    /**
     * Shared by every game instance; loadImages fills both only while empty_avatar is still null.
     */
    public static Image empty_avatar;
    public static Image default_avatar;

    /**
     * Create a default game.
     */
    public DefaultGame() {
        super();
        loadInit();
        gamestate = GAME_NOTINPROGRESS;
    }

    /**
     * Initializes my variables before doing anything.
     */
    public void loadInit() {
        super.loadInit();
        // Overrides the type set by super.loadInit and clears types.
        super.type = "game";
        super.types = "";
    }

    /**
     * Create a default game.
     */
    public DefaultGame(int x, int y, int width, int height) {
        super(x, y, width, height);
        gamestate = GAME_NOTINPROGRESS;
    }

    /**
     * I do not wish to load any additional files.
     * <p>
     * return false
     */
    public boolean load() {
        return false;
    }

    /**
     * Returns the square board panel built by newMainPanel; it is null until initPanel has run.
     */
    protected Container getMainPanel() {
        return board;
    }

    /**
     * Loads an image resource beside clazz. The URL content is cast to an ImageProducer, which the
     * main frame turns into an Image. A missing resource gives a null URL; that failure and any
     * other are caught, so the method returns null instead of throwing.
     */
    public static Image getImage(Class clazz, String name) {
        Image i;
        Object o = null;
        URL url;
        try {
            url = clazz.getResource(name);
            o = url.getContent();
            i = Main.getFrame().createImage((ImageProducer)o);
            return i;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * By default a game has an avatar and name in the corner and a grid
     * in the middle, with an empty square in the middle to use for parts.
     * <p>
     * reconstructBoard creates a border/header panel.
     */
    public void reconstructBoard(ShowButton b) {
        // Avatar images are loaded first, because each seat panel reads empty_avatar when it is
        // created.
        loadImages();
        // After rebuilding, a WHOPLAYING request goes to the owner. The owner's gotWhoPlaying
        // replies with a JOINOK per seated player and a NEXTMOVER per mover, so a freshly opened
        // view fills its seats.
        super.reconstructBoard(b);

        // request names of people playing
        sendOwnerOperation(new Operation((String) getZone()[3], 0, 0, PARAM_WHOPLAYING), false);
    }

    /**
     * Guarded only on empty_avatar, so both statics are set together on the first call, and the
     * av_style of later games does not change them.
     */
    protected void loadImages() {
        // preload images
        if (empty_avatar == null) {
            empty_avatar = getImage(this.getClass(), AVATAR_EMPTY + av_style + ".gif");
            default_avatar = getImage(this.getClass(), AVATAR_DEFAULT + av_style + ".gif");
        }
    }

    /**
     * So it doesn't put parts into the topleft corner.
     * Avatars are shown in the player panels instead.
     */
    public void add(Part p, boolean canundo) {
        // Avatar parts never enter the board; showAvatar puts their image in the seat of the
        // avatar's user instead.
        if (!(p instanceof Avatar)) {
            super.add(p, canundo);
            return;
        }

        showAvatar((Avatar) p);
    }

    public void setVisible(boolean set) {
        super.setVisible(set);
    }

    /**
     * Palette and popup menu initialisation both do nothing here.
     */
    protected void initPalette(Container panel) {
    }

    protected void initPopupMenu() {
    }

    /**
     * Init the main panel to contain statics and GamePlayerPanels
     */
    protected void initPanel(Container boardpanel) {
        // Replaces super.panel with a vertical box holding north, mid and south; mid is a
        // horizontal box holding west, the main board and east. The add* calls must run in this
        // order, because BoxLayout places children in the order they are added.
        super.panel = new JPanel();

        mid = new MidPanel();
        BoxLayout bl = new BoxLayout(super.panel,BoxLayout.Y_AXIS);
        super.panel.setLayout(bl);
        bl = new BoxLayout(mid,BoxLayout.X_AXIS);
        mid.setLayout(bl);

        newNorthPanel();
        addNorthPanel();

        super.panel.add(mid);

        newSouthPanel();
        addSouthPanel();

        newWestPanel();
        addWestPanel();

        newMainPanel();
        addMainPanel();

        newEastPanel();
        addEastPanel();

        // Only the outer panel is attached to boardpanel; everything else hangs below it.
        boardpanel.add(super.panel);
    }

    /**
     * Both colour setters cast boardFrame to JComponent and touch panel and mid, so they need
     * initPanel to have created those first.
     */
    public void setForeground(Color c) {
        ((JComponent) boardFrame).setForeground(c);
        panel.setForeground(c);
        mid.setForeground(c);
    }

    public void setBackground(Color c) {
        ((JComponent) boardFrame).setBackground(c);
        panel.setBackground(c);
        mid.setBackground(c);
    }

    protected void newNorthPanel() {
        north = newSidePanel();
    }

    protected void newSouthPanel() {
        south = newSidePanel();
    }

    /**
     * The seat column is the only side panel with content. initialize must follow the constructor,
     * because it builds the seat panels and buttons through overridable methods.
     */
    protected void newWestPanel() {
        west = new MultiPlayerPanel(this, 200);
        ((MultiPlayerPanel) west).initialize();
    }

    protected void newEastPanel() {

        east = newSidePanel();

    }

    protected void newMainPanel() {
        board = new MainPanel(this);
    }

    protected void addNorthPanel() {
        super.panel.add(north);
    }

    protected void addSouthPanel() {
        super.panel.add(south);
    }

    protected void addWestPanel() {
        mid.add(west);
    }

    protected void addEastPanel() {
        mid.add(east);
    }

    protected void addMainPanel() {
        mid.add(board);
    }

    /**
     * Takes the shorter inner side of c, subtracts AVATAR_MAX_SZ when that side is larger, and
     * rounds down to a multiple of 8. Example: a 500 by 400 frame with no insets gives 400, then
     * 300, then 296 (300 & ~7), so the board is 296 by 296. A 90 pixel side is not reduced and
     * becomes 88.
     */
    protected static Dimension getMainSize(Container c) {
        Dimension size = c.getSize();
        Insets insets = c.getInsets();
        int dim = Math.min((size.width - insets.left - insets.right),
            (size.height - insets.top - insets.bottom));
        if (dim > AVATAR_MAX_SZ) {
            dim -= AVATAR_MAX_SZ;        
        }
        // make the square size a multiple of 8
        dim &= ~7;
        return new Dimension(dim, dim);
    }

    /**
     * Plain side panels ask for only 11 by 11 pixels (see SidePanel), which leaves nearly all the
     * width to west and the board.
     */
    protected SidePanel newSidePanel() {
        return new SidePanel(this, 10);
    }

    /**
     * Besides the board's own removal, the part's component is also taken out of the square board
     * panel.
     */
    public void remove(Part p, boolean canundo) {
        super.remove(p, canundo);
        
        board.remove(p.getComponent());
            
    }

    /**
     * True only while the local state is STATE_MOVING, which gotNextMover sets for the local user.
     */
    public boolean isMyMove() {
        return mystate == STATE_MOVING;
    }
            
    // Image observer
    public boolean imageUpdate(Image img, int infoflags,
                               int x, int y, int width, int height) {
        // Image updates for the game are delegated to the board frame component.
        return ((Component) boardFrame).imageUpdate(img,infoflags,x,y,width,height);
    }
     

    /**
     * Perform an operation on a game
     *
     * @param o - the message that contains text/movement information
     *            message should be description
     * @param sfrom - the user who originated this message
     * @param sto - the (optional) 'other user' for some operations
     */

    public void doOperation(Operation o, String sfrom, String sto) {
        // sto is resolved to a peer only when it is non-empty; operations run locally pass "" and
        // so rely on sfrom alone.
        Object[] to = null;
        if ((sto != null ) && (sto.length() != 0)) {
            to = Main.db.getPeer(sto, false, false, false);
        }

        // isowner holds when the sender, or the resolved other user, is the zone owner. Broadcasts
        // such as JOINOK, NEXTMOVER and RESETGAME are dropped unless it holds.
        boolean isowner = (isOwner(sfrom)
                          || ((to != null) && (isOwner(DefaultDB.toUser(to)))));

        // isserver comes from a zone flag test; JOIN, PASS, START and WHOPLAYING requests are
        // ignored wherever it fails.
        boolean isserver = DB.getFlag(getZone(), 8) == 7;

        switch (o.param) {
        case PARAM_JOIN:
            if (!isserver) return;

            // The int argument of the IntegerOperation built by sendJoin is the requested seat
            // index.
            gotJoin(sfrom, ((IntegerOperation) o).arg);
            break;
        case PARAM_JOINOK:
            if (!isowner) return;
            // The seat index travels in o.part, and the joined user's name travels in the string
            // argument.
            gotJoinOk(((StringOperation) o).arg, o.part);
            break;
        case PARAM_JOINDENY:
            if (!isowner) return;
            gotJoinDeny();
            break;
        case PARAM_QUIT:
            // A quit is accepted from an owner broadcast or, on the server side, only from a
            // seated member; a watcher's quit stops here.
            if (!isowner && !isserver) return;
            if (isserver) {
                Object[] m = getMemberByName(sfrom);
                int mstate = getState(m);
                if ((mstate != STATE_PLAYING) && (mstate != STATE_MOVING)) {
                    break;
                }
            }
            gotQuit(o);
            break;
        case PARAM_FORCEQUIT:
            if (!isowner) return;
            gotForceQuit(((StringOperation) o).arg);
            break;
        case PARAM_NEXTMOVER:
            if (!isowner) return;
            gotNextMover(((StringOperation) o).arg);
            break;
        case PARAM_MOVE:
            if (!isowner && !isserver) return;
            // On the server side, a move goes on only when its sender is the current mover.
            if (isserver && (getState(getMemberByName(sfrom)) != STATE_MOVING)) {
                break;
            }
            gotMove(sfrom, o);
            break;
        case PARAM_PASS:
            if (!isserver) return;
            if (getState(getMemberByName(sfrom)) != STATE_MOVING) {
                break;
            }
            gotPass(sfrom);
            break;
        case PARAM_GAMEOVER:
            if (!isowner) return;
            gotGameOver(sfrom, o);
            break;
        case PARAM_RESETGAME:
            if (!isowner) return;
            gotResetGame();
            break;
        case PARAM_START:
            if (!isserver) return;
            // START counts only from a member in STATE_PLAYING, so the current mover, who is in
            // STATE_MOVING, cannot send it.
            if (getState(getMemberByName(sfrom)) != STATE_PLAYING) {
                break;
            }
            gotStart(sfrom);
            break;
        case PARAM_MESSAGE:
            if (!isowner) return;
            // MESSAGE shows text only when the operation carries a string.
            if (o instanceof StringOperation) {
                status(3, ((StringOperation) o).arg);
            }
            break;
        case PARAM_WHOPLAYING:
            if (!isserver) return;
            gotWhoPlaying(sfrom);
            break;
        case PARAM_NEWAVATAR:
            if (!isowner && !isserver) return;
            // The server side accepts a new avatar only from a member in STATE_PLAYING, so an
            // avatar change from the current mover is dropped.
            if (isserver && (getState(getMemberByName(sfrom)) != STATE_PLAYING)) {
                break; 
            }
                
            gotNewAvatar(sfrom, o);
            break;
        }
    }

    /**
     * Runs where the JOIN request lands. It rejects silently when the sender is not a member,
     * already has a non-watching state, or asks for a seat that any member holds. Otherwise it
     * broadcasts JOINOK with the sender's name and the seat index, which every client, this one
     * included via sendOperation, applies in gotJoinOk.
     */
    protected void gotJoin(String from, int suit) {
        boolean autoaccept = true;
        // get the player that this user wishes to join
        Vector v = getMembers();
        Object[] m = null;
        for (int i = 0; i < v.size(); i++) {
            Object[] p = (Object[]) v.elementAt(i);

            // find this player
            if (p[3].equals(from)) {
                // they must be not be already joined
                if (getState(p) != STATE_WATCHING) {
                    // reject
                    return;
                }
                // The loop continues after finding the sender, so the seat check covers every
                // member, the sender included.
                m = p;
            } 

            // if this suit is already taken,
            // then this join is illegal
            if (getSuit(p) == suit) {
                // reject
                return;
            }
        }

        // if nonexistant player
        if (m == null) {
            // reject
            return;
        }

        // if manually accepting
        if (!autoaccept) {
            // deny the join
            sendUserOperation(from, new Operation((String) getZone()[3], 0, 0, PARAM_JOINDENY), false);
        } else {
            sendOperation(new StringOperation((String) getZone()[3], 0, suit, PARAM_JOINOK, from, ""), false);
        }
    }

    /**
     * Going back to WATCHING lets sendJoin, which only runs in that state, be used again.
     */
    protected void gotJoinDeny() {
        if (mystate == STATE_JOINING) {
            mystate = STATE_WATCHING;
        }

        doJoinDeny();
    }

    /**
     * Applied on every client: the member is marked seated with the given seat index, and mystate
     * changes only when the name is the local user's.
     */
    protected void gotJoinOk( String byuser, int bysuit) {
        // find the player
        Object[] m = getMemberByName(byuser);
        if (m == null) {
            return;
        }
 
        // set this player to be playing
        setState(m, STATE_PLAYING);
        // set the suit
        setSuit(m, bysuit);
        
        if (byuser.equals(Main.getMyUser())) {
            mystate = STATE_PLAYING;
        }

        doJoinOK(m);
    }

    /**
     * Clears the seat panel first, while getSuit still returns the old seat, and only then removes
     * the state and suit options. In the reverse order doQuit would look up seat -1, and the panel
     * setters ignore -1.
     */
    protected void gotQuit(Operation o) {
        // double check basics
        if (!(o instanceof StringOperation)) {
            return;
        }
        String byuser = ((StringOperation) o).arg;

        // find the player
        Object[] m= getMemberByName(byuser);
        if (m == null) {
            return;
        }            

        doQuit(m);

        // clear the player's state and suit
        setState(m, -1);
        setSuit(m, -1);

        // Only the owner forwards the quit, naming the quitting user as originator.
        if (!isOwner(Main.getMyUser())) {
            return;
        }

        // forward, so all people know
        forwardOp(byuser, o);
    }

    /**
     * Arrives as an owner broadcast and is not forwarded again. For the local user it records
     * last_quit_time, which sendJoin checks to hold off rejoining for MIN_QUIT_JOIN_INTERVAL. Like
     * gotQuit, it calls doQuit before clearing the options.
     */
    protected void gotForceQuit(String byuser) {
        // find the player
        Object[] m = getMemberByName(byuser);
        if (m == null) {
            return;
        }

        String myuser = (String) m[3];
        if (myuser.equals(Main.getMyUser())) {
            status(3, "You were ejected from your possition in the game. You may not rejoin for 5 seconds.");
            last_quit_time = System.currentTimeMillis();
            mystate = STATE_WATCHING;
        } else {
            status(3, myuser + " was ejected from the game.");
        }
        doQuit(m);

        setState(m, -1);
        setSuit(m, -1);
    }        

    /**
     * Marks the sender ready, then starts only when the seated count equals the number of seat
     * panels and every seated member is ready. Example with four seats: while three are ready,
     * each START returns at one of the checks. The fourth passes both, calls doStartGame, and all
     * ready flags are cleared, so the next game needs every player to press Start again.
     */
    protected void gotStart(String byuser) {
        // find the player
        Object[] m = getMemberByName(byuser);
        if (m == null) {
            return;
        }            
        
        // set this player ready
        setReady(m, true);

        // see if all the slots are full and ready
        boolean ready = true;
        Vector v = getPlayers();
        if (!isGameFull(v.size())) {
           return; 
        }

        for (int i=0; i < v.size(); i++) {
            if (!isReady((Object[]) v.elementAt(i))) {
                ready = false;
                break;
            }
        }

        // not all players ready yet
        if (!ready) {
            return;
        }
        
        // ready to start!
        doStartGame();

        // set all players to be not ready
        for (int i=0; i < v.size(); i++) {
            Object[] p = (Object[]) v.elementAt(i);
            setReady(p, false);
        }
   }

    /**
     * Every current mover is demoted to PLAYING before the named member is looked up, so an
     * unknown name leaves no one moving. The parameter holds a member name, compared with
     * Main.getMyUser, not a seat index.
     */
    protected void gotNextMover(String playersuit) {

        Vector v;

        // unset the others
        v = getMovers();
        for (int i = 0; i < v.size(); i++) {
            Object[] m = (Object[]) v.elementAt(i);
            setState(m,  STATE_PLAYING);
        }

        // find the player
        Object[] m = getMemberByName(playersuit);
        if (m == null) {
            return;
        }

        // if this is the first move of this game
        if (gamestate == GAME_NOTINPROGRESS) {
            doInitGame();
        }

        // set the mover
        setState(m, STATE_MOVING);
        if (playersuit.equals(Main.getMyUser())) {
            mystate = STATE_MOVING;
        }

        doNextMover(m);
    }

    /**
     * Looks up the sender's member record and hands it, with the operation as sent, to doMove;
     * unknown senders are ignored.
     */
    protected void gotMove(String byuser, Operation o) {
        // find the player
        Object[] m = getMemberByName(byuser);
        if (m == null) {
            return;
        }
            
        doMove(m, o);
    }

    /**
     * Hands the passer's record to doPass, which asks getNextMover who follows.
     */
    protected void gotPass(String byuser) {
        // find the player
        Object[] m = getMemberByName(byuser);
        if (m == null) {
            return;
        }

        doPass(m);
    }

    protected void gotGameOver(String byuser, Operation o) {
        doGameOver(o);
    }

    /**
     * Replies only to the requester: one JOINOK per seated player, then one NEXTMOVER per mover,
     * so the requester rebuilds seats and the turn marker through its usual gotJoinOk and
     * gotNextMover paths. Seats go first because doNextMover reads the seat index that gotJoinOk
     * stores.
     */
    protected void gotWhoPlaying(String byuser) {
        Vector v = getPlayers();
        for (int i=0; i < v.size(); i++) {
            Object[] p = (Object[]) v.elementAt(i);

            String bysuitname = (String) p[3];
            int bysuit = getSuit(p);
 
            // send them back a reply informing them of the player
            StringOperation bo = new StringOperation((String) getZone()[3], 0, 
                bysuit, PARAM_JOINOK, bysuitname, "");
            sendUserOperation(DefaultDB.toName(byuser), bo, false);
        }

        Vector movers = getMovers();
        for (int i = 0; i < movers.size(); i++) {
            String moversuit = (String) ((Object[]) movers.elementAt(i))[3];
            StringOperation bo = new StringOperation((String) getZone()[3], 0,
                0, PARAM_NEXTMOVER, moversuit, "");
            sendUserOperation(DefaultDB.toName(byuser), bo, false);
        }

    }

    /**
     * Only the owner relays avatars; other clients ignore the operation here.
     */
    protected void gotNewAvatar(String byuser, Operation o) {
        if (!isOwner(Main.getMyUser())) {
            return;
        }

        forwardAvatar(byuser, o);
    }


    protected void gotResetGame() {
        doResetGame();
    }
            
    /**
     * Fills the seat panel with the member's name and the first Image in the member's linked list
     * at index 8, or default_avatar if there is none. addMemberOther prepends, so the first Image
     * found is the most recent one.
     */
    protected void doJoinOK(Object[] m) {
        MultiPlayerPanel wp = (MultiPlayerPanel) west;
        int suit = getSuit(m);
        wp.setName(suit, DefaultDB.toName(DefaultDB.toName((String) m[3])));

        // Set their initial image if they had one
        Image av = null;
        if (m[8] != null) {
            LinkedObject lo = (LinkedObject) m[8];
            while (lo != null) {
                if (lo.object instanceof Image) {
                    av = (Image) lo.object;
                    break;
                }
                lo = (LinkedObject) ((Linked) lo).next;
            }
        }
        if (av == null) {
            wp.setAvatar(suit, default_avatar);
        } else {
            wp.setAvatar(suit, av);
        }

        // enable input
        if (m[3].equals(Main.getMyUser())) {
            if (gamestate == GAME_NOTINPROGRESS) {
                setStartEnabled(true);
            }
            setQuitEnabled(true);
        }

        // When a seat is taken mid-game, the owner rebroadcasts NEXTMOVER if that seat's label is
        // shown in the moving font, which refreshes the turn marker on every client.
        if (isOwner(Main.getMyUser())
            && (gamestate != GAME_NOTINPROGRESS)) {
            // tell everyone again if the joined seat is the one moving
            if ((wp.getMovingSuit() == getSuit(m))) {
                sendOperation(new StringOperation((String) getZone()[3], 0, 0,
                    PARAM_NEXTMOVER, (String) m[3], ""), false);
            }
        }
    }

    /**
     * Clears the first seat whose label equals the local user name.
     */
    protected void doJoinDeny() {
        // set my seat to be empty
        MultiPlayerPanel wp = (MultiPlayerPanel) west;
        String myuser = Main.getMyUser();
        for (int i = 0; i < wp.getNumPlayers(); i++) {
            String name = wp.getName(i);
            if (name.equals(myuser)) {
                wp.setName(i, EMPTY);
                break;
            }
        }
    }

    /**
     * Seat -1 is ignored by the panel setters, so for a member without a seat no panel changes. A
     * local user also loses the Start, Pass and Quit buttons.
     */
    protected void doQuit(Object[] m) {
        // set this player to empty
        MultiPlayerPanel wp = (MultiPlayerPanel) west;
        int suit = getSuit(m);
        wp.setName(suit, EMPTY);
        wp.setAvatar(suit, empty_avatar);

        if (m[3].equals(Main.getMyUser())) {
            setStartEnabled(false);
            setPassEnabled(false);
            setQuitEnabled(false);
        }
    }

    protected void doStartGame() {
    }

    /**
     * The only place gamestate becomes INPROGRESS.
     */
    protected void doInitGame() {
        gamestate = GAME_INPROGRESS;
    }

    /**
     * Resets every seat label to the plain font, then sets the mover's label to bold.
     * MultiPlayerPanel.getMovingSuit reads the turn back from that bold font, so the font is the
     * panel's record of who moves.
     */
    protected void doNextMover(Object[] m) {
        MultiPlayerPanel wp = (MultiPlayerPanel) west;

        // set all other players to be not mover
        for (int i = 0; i < wp.getNumPlayers(); i++) {
            wp.setPlayerFont(i, getPlayingFont());
        }
                
        // set this player to be mover
        wp.setPlayerFont(getSuit(m), getMovingFont());

        if (m[3].equals(Main.getMyUser())) {
            setPassEnabled(true);
        } else {
            setPassEnabled(false);
        }
    }

    protected void doMove(Object[] m, Operation o) {
    }

    /**
     * Sends NEXTMOVER naming the member that getNextMover returns for the passer's seat.
     */
    protected void doPass(Object[] m) {
        // get the next player
        Object[] next = getNextMover(getSuit(m));

        // send them a nextmover
        sendOperation(new StringOperation((String) getZone()[3], 0,
            0, PARAM_NEXTMOVER, (String) next[3], ""), false);
    }
    
    /**
     * Ending a game does the same as a reset here.
     */
    protected void doGameOver(Operation o) {
        doResetGame();
    }

    /**
     * Sets every seated member back to PLAYING, clears all bold labels, and drops the local user
     * from MOVING to PLAYING. A seated local user then gets Start re-enabled and Pass disabled.
     * Ready flags are left alone; gotStart clears them when a game starts.
     */
    protected void doResetGame() {
        // set gamestate to not in progress
        gamestate = GAME_NOTINPROGRESS;

        // set all players to be not moving
        Vector v = getPlayers();
        for (int i = 0; i < v.size(); i++) {
            Object[] m = (Object[]) v.elementAt(i);
            setState(m, STATE_PLAYING);
        }
        MultiPlayerPanel wp = (MultiPlayerPanel) west;

        // set all players to be not mover
        for (int i = 0; i < wp.getNumPlayers(); i++) {
            wp.setPlayerFont(i, getPlayingFont());
        }

        if (mystate == STATE_MOVING)
            mystate = STATE_PLAYING;

        if (mystate == STATE_PLAYING) {
            setStartEnabled(true);
            setPassEnabled(false);
        }
    }

    /**
     * Example: with four seat panels, a count of 4 is full and 3 is not.
     */
    protected boolean isGameFull(int num) {
        if (num == ((MultiPlayerPanel) west).getNumPlayers()) {
            return true;
        }

        return false;
    }

    /**
     * isLegalMove and isAnyLegalMoves give fixed answers here: every move counts as legal.
     */
    protected boolean isLegalMove(int fromsuit, Operation o) {
        return true;
    }

    protected boolean isAnyLegalMoves(int suit) {
        return true;
    }

    /**
     * Always true here, so sendJoin's seat check never stops a join unless this method is
     * overridden.
     */
    protected boolean isEmptySeat(int suit) {
        return true;
    }

    /**
     * Returns null in this class.
     */
    protected Object[] getNextMover(int currentsuit) {
        return null;
    }

    /**
     * Shows a status message in the chat area.
     */
    protected void status(int level, String msg) {
        // The level argument is not passed on; every message goes to the chat area of this zone.
        Main.ui.showChat(0, (String) getZone()[3], null, null, null, null, msg, null, 2, 0, false, -1L, true, true, true);
    }

    /**
     * Queries Main.db with two fields, the zone and the user name, and returns the first record,
     * or null when none matches.
     */
    protected Object[] getMemberByName(String byuser) {
        Vector v = Main.db.query(7,
            new QueryField[] {
                new QueryField(4, 28, (Zone) getZone()[1]),
                new QueryField(3, 24, byuser),
            }
        );
        if (v.size() == 0) {
            return null;
        } else {
            return (Object[]) v.elementAt(0);
        }
    }

    /**
     * Linear scan over all members. A member without a seat reads suit -1, so passing -1 returns
     * the first unseated member.
     */
    protected Object[] getMemberBySuit(int suit) {
        Vector v = getMembers();
        for (int i = 0; i < v.size(); i++) {
            Object[] m = (Object[]) v.elementAt(i);
            
            if (getSuit(m) == suit) {
                return m;
            }
        }

        return null;
    }
            
    /**
     * getPlayers and getMovers remove entries from the Vector this returns.
     */
    protected Vector getMembers() {
        Vector v = Main.db.query(7,
            new QueryField[] {
                new QueryField(4, 28, (Zone) getZone()[1]),
            }
        );
        return v;
    }

    /**
     * Removes unseated entries in place; i advances only when an entry is kept, because
     * removeElementAt shifts the next entry into index i.
     */
    protected Vector getPlayers() {
        Vector v = getMembers();
        int i=0;
        while (i < v.size()) {
            // as long as this user is not playing
            int state = getState((Object[]) v.elementAt(i));
            if ((state != STATE_PLAYING) && (state != STATE_MOVING)) {
                // remove them
                v.removeElementAt(i);
            } else {
                // keep them, and look at the next one.
                i++;
            }
        }
        return v;
    }

    /**
     * Returns the first mover found, or null when no member is moving.
     */
    protected Object[] getMover() {
        Vector v = getMovers();
        if (v.size() == 0) {
            return null;
        }

        return (Object[]) v.elementAt(0);
    }

    /**
     * Same in-place filter as getPlayers, keeping only STATE_MOVING.
     */
    protected Vector getMovers() {
        Vector v = getMembers();
        int i=0;
        while (i < v.size()) {
            // as long as this user is not moving
            if (getState((Object[]) v.elementAt(i)) != STATE_MOVING) {
                // remove them
                v.removeElementAt(i);
            } else {
                // keep them, and look at the next one.
                i++;
            }
        }
        return v;
    }

    /**
     * A missing option reads as STATE_WATCHING, so members who never joined need no stored value.
     */
    protected int getState(Object[] m) {
        String old = DB.getOption(m, 7, optState);
        if (old == null) {
            return STATE_WATCHING;
        }
        return Util.intValue(old);
    }

    /**
     * -1 stores null, which removes the option; getState then reports STATE_WATCHING.
     */
    protected void setState(Object[] m, int state) {
        DB.setOption(m, 7, optState,
            (state != -1)
            ? new String("" + state)
            : null);
    }

    /**
     * A missing suit reads as -1, and setSuit(-1) removes it, which matches the -1 guards in the
     * panel methods.
     */
    protected int getSuit(Object[] m) {
        String old = DB.getOption(m, 7, optSuit);
        if (old == null) {
            return -1;
        }
        return Util.intValue(old);
    }

    protected void setSuit(Object[] m, int suit) {
        DB.setOption(m, 7, optSuit,
            (suit != -1)
            ? new String("" + suit)
            : null);
    }

    /**
     * Readiness is only the presence of the option; its value, an empty string from setReady, is
     * never read.
     */
    protected boolean isReady(Object[] m) {
        String old = DB.getOption(m, 7, optReady);
        if (old == null) {
            return false;
        }
        return true;
    }
        
    protected void setReady(Object[] m, boolean ready) {
        DB.setOption(m, 7, optReady,
            (ready)
            ? new String("")
            : null);
    }

    // we need some way of keeping track of what users have what items
    protected void addMemberOther(Object[] m, Object o) {
        // Prepends o to the member's linked list at index 8, so newer entries come first. If index
        // 8 holds something else, the cast fails, the case is logged, and the old value becomes
        // the tail of a new two-element list.
        LinkedObject lo = null;
        if (m[8] == null) {
            lo = new LinkedObject(o, null);
        } else {
            try {
                lo = (LinkedObject) m[8];
                lo = new LinkedObject(o, lo);
            } catch (Exception e) {
                Main.log(8, "DefaultGame: DB.MEMBEROTHER"
                    + " points to a " + m[8].getClass().getName()
                    + " instead of a LinkedObject");
                LinkedObject tlo = new LinkedObject(m[8], null);
                lo = new LinkedObject(o, tlo);
            }
        }
        m[8] = lo;
    }

    // statics
    public static Font getPlayingFont() {
        // A new Font on each call. isMoving compares a label's font with getMovingFont by equals,
        // so the bold style is the only difference between the two fonts.
        return new Font("Helvetica",
            Font.PLAIN,
            12
        );
    }

    public static Font getMovingFont() {
        return new Font("Helvetica",
            Font.BOLD,
            12
        );
    }

    // methods that should be overridden
    public void setStartEnabled(boolean state) {
        ((MultiPlayerPanel) west).bStart.setEnabled(state);
    }

    /**
     * These setters rely on west being a MultiPlayerPanel, whose buttons exist from its
     * constructor on.
     */
    public void setPassEnabled(boolean state) {
        ((MultiPlayerPanel) west).bPass.setEnabled(state);
    }

    public void setQuitEnabled(boolean state) {
        ((MultiPlayerPanel) west).bQuit.setEnabled(state);
    }

    // methods that are called when respecting user input
    protected void sendJoin(int suit) {
        // if we are not waiting for any joins to be granted
        // and we are not currently playing
        if (mystate != STATE_WATCHING) {
            return;
        }

        // find out if this position is available or not
        if (!isEmptySeat(suit)) {
            return;
        }

        // if it has not been long enough between a quit and join
        if (System.currentTimeMillis() - MIN_QUIT_JOIN_INTERVAL < last_quit_time) {
            // Example: ejected at 10000 ms, a join at 14000 gives 9000 < 10000 and lands here; at
            // 15000 the difference is no longer below, so the join goes ahead.
            status(2, "After being ejected, you must wait " + 
                    (MIN_QUIT_JOIN_INTERVAL/1000) + " seconds before joining again.");
            return;
        }

        // mark that we are waiting for a response
        mystate = STATE_JOINING;

        // State is set to JOINING before sending, so further clicks are ignored until gotJoinOk or
        // gotJoinDeny resolves it.
        sendOwnerOperation(new IntegerOperation((String) getZone()[3], 0, 0,
            PARAM_JOIN, suit, 0), false);
    }

    protected void sendPass() {
        // can only pass if it is our turn
        if (mystate != STATE_MOVING) {
            return;
        }

        // The Pass button is disabled at once; doNextMover enables it again when this user moves
        // next.
        sendOwnerOperation(new Operation((String) getZone()[3], 0, 0, PARAM_PASS), false);
        setPassEnabled(false);    
    }

    /**
     * Broadcast with the local user as sender; receivers act only when isowner holds.
     */
    protected void sendReset() {
        // only the owner can reset the zone
        sendOperation(new Operation((String) getZone()[3], 0, 0, PARAM_RESETGAME), false);
    }

    /**
     * Start is disabled after one press; doJoinOK and doResetGame enable it again.
     */
    protected void sendStart() {
        sendOwnerOperation(new Operation((String) getZone()[3], 0, 0, PARAM_START), false);
        setStartEnabled(false);
    }

    /**
     * Local state and the seat panel change immediately, without waiting for the owner; the QUIT
     * carries the local user name, which gotQuit reads.
     */
    protected void sendQuit() {
        // make sure I am actually playing
        if ((mystate != STATE_PLAYING) && (mystate != STATE_MOVING)) {
            return;
        }

        mystate = STATE_WATCHING;
        sendOwnerOperation(new StringOperation((String) getZone()[3], 0, 0, PARAM_QUIT,
            Main.getMyUser(), ""), false);
        doQuit(getMemberByName(Main.getMyUser()));
    }

    /**
     * Looks up the member in the given seat and broadcasts FORCEQUIT with that member's name;
     * receivers act only if the sender is the owner.
     */
    protected void sendEject(int suit) {
        Object[] m = getMemberBySuit(suit);

        sendOperation(new StringOperation((String) getZone()[3], 0, 0, PARAM_FORCEQUIT,
            (String) m[3], ""), false);
    }

    /**
     * Wraps the image in an Avatar part with a new ID, records it for this zone through
     * DefaultManager, and sends it to the owner as a NEWAVATAR ObjectOperation. Such an operation,
     * with the avatar attached, is what isObjectTransfer reports as a transfer.
     */
    protected void sendNewAvatar(Image img) {
        Avatar av = new Avatar(img, Main.getMyUser());
        av.setID(nextID());
        DefaultManager.addPartRecord(getZone(), av);

        sendOwnerOperation(
            new ObjectOperation((String) getZone()[3], 3,
            av.getID(), PARAM_NEWAVATAR, av, null), false);
    } 

    /**
     * Compares against getZone()[4]; it is used both for the local user and for message senders.
     */
    protected boolean isOwner(String user) {
        return getZone()[4].equals(user);
    }

    // we don't really support all these protocol options right now
    public void sendOperation(Operation o, boolean undo) {
        operationManager.sendOperation(o, undo);

        // if we're currently controlling
        // then do this operation too (since we won't be getting it in that case)
        if (isOwner(Main.getMyUser())) {
            doOperation(o, Main.getMyUser(), "");
        }
    }

    /**
     * When the owner addresses itself, the operation runs locally instead of going through
     * operationManager.
     */
    public void sendUserOperation(String to, Operation o, boolean undo) {
        if (isOwner(Main.getMyUser())
            && to.equals(Main.getMyUser())) {
            doOperation(o, Main.getMyUser(), "");
        } else {
            operationManager.sendUserOperation(to, o, undo);
        }
    }

    /**
     * The owner handles its own requests at once through doOperation, with itself as sender.
     */
    public void sendOwnerOperation(Operation o, boolean undo) {
        if (isOwner(Main.getMyUser())) {
            doOperation(o, Main.getMyUser(), "");
        } else {
            operationManager.sendOwnerOperation(o, undo);
        }
    }

    /**
     * Relays a single operation to the zone, naming fromuser as originator and using the board's
     * data type string.
     */
    public void forwardOp(String fromuser, Operation oper) {
        Main.protocol.forward(fromuser, (String) getZone()[3],
            "data/x-pexboard", "", new Object[]{ oper }, 0, 0);
    }

    public boolean isOperationLegal(Operation o) {
        return true;
    }

    /**
     * Games keep no update IDs: the getter and nextUpdateID return 0, and the setter ignores its
     * argument.
     */
    public long getCurrentUpdateID() {
        return 0;
    }

    public void setCurrentUpdateID(long c) {
    } 

    public long nextUpdateID() {
        return 0;
    }

    public boolean isObjectTransfer(Operation o) {
        if (!(o instanceof ObjectOperation)
            || (o.param != PARAM_NEWAVATAR)) {
            return false;
        }
        // only if the avatar is attached
        return (((ObjectOperation) o).arg != null);
    }

    /**
     * The part is taken from index 5 of the record, and a non-avatar part is ignored. Every
     * receiver shows the avatar; the owner also passes it on to the other members.
     */
    public void gotObject(Object[] f) {
        // must be a part
        Part p = (Part) f[5];

        // must be an avatar
        if (p instanceof Avatar) {
            Avatar av = (Avatar) p;
            showAvatar(av);
            if (!isOwner(Main.getMyUser())) {
                return;
            }
            forwardAvatar(av.getUser(), new ObjectOperation((String) getZone()[3],
                3, av.getID(), PARAM_NEWAVATAR, av, null));
        }
    }

    /**
     * The name at index 3 of each member is compared with the local user and the originator; every
     * other member's name goes through DefaultDB.toName before sendUserOperation. The variable
     * called suit holds that name.
     */
    protected void forwardAvatar(String from, Operation o) {
        // send the operation to everybody except the owner (me)
        // and the original sender
        Vector v = getMembers();
        for (int i = 0; i < v.size(); i++) {
            String suit = (String) ((Object[]) v.elementAt(i))[3];
            if (suit.equals(Main.getMyUser())
                || suit.equals(from)) {
                continue;
            }
            String to = DefaultDB.toName(suit);
            sendUserOperation(to, o, false);
        }
    }

    /**
     * Puts the image in the user's seat and stores it on the member through addMemberOther, so
     * doJoinOK can find it when that member is seated again. A member without a seat has suit -1,
     * which setAvatar ignores.
     */
    protected void showAvatar(Avatar av) {
        Object[] obj = getMemberByName(av.getUser());
        // in the strange case where a user not playing bothers to send
        // their avatar
        if (obj == null) {
            return;
        }
        int s = getSuit(obj);
        Image img = av.getImage();
        ((MultiPlayerPanel) west).setAvatar(s, img);
        addMemberOther(obj, img);
    }

    public int getVersion() {
        return 0x02000000;
    }

    // specific classes
    protected class SidePanel extends JPanel {
        DefaultGame board;
        int size;

        public SidePanel(DefaultGame board, int size) {
            this.board = board;
            this.size = size;

            // Copies the board frame's background once; the game's own setBackground does not
            // reach side panels afterwards.
            this.setBackground(((Component) this.board.boardFrame).getBackground());
        }

        public Dimension getPreferredSize() {
            return new Dimension(11, 11);
        }
    }

    /**
     * The seat column: a null layout holding one vertical box with a PlayerPanel per seat, glue,
     * and the buttons that the show*Button methods allow.
     */
    protected class MultiPlayerPanel extends SidePanel {
        protected JPanel innerpanel;
        protected GameButton bPass;
        protected GameButton bStart;
        protected GameButton bQuit;
        protected GameButton bReset;
        protected PlayerPanel[] players;
        /**
         * num_buttons counts the buttons actually added; getPlayerHeight reserves 30 pixels for
         * each.
         */
        protected int num_buttons;

        public MultiPlayerPanel(DefaultGame board, int size) {
            super(board, size);

            innerpanel = new JPanel();
            bPass = new GameButton();
            bStart = new GameButton();
            bQuit = new GameButton();
            bReset = new GameButton();
            players = null;
            num_buttons = 0;
        }

        /**
         * Must run once after construction. Seats are added first, then glue, then the buttons, so
         * the buttons sit below all the seats.
         */
        public void initialize() {
            setLayout(null);
            innerpanel.setLayout(new BoxLayout(innerpanel, BoxLayout.Y_AXIS));
            add(innerpanel);
            initPlayers();

            // add moving glue above
            innerpanel.add(Box.createGlue());
            // add buttons under players
            initButtons();
        }

        public void setForeground(Color c) {
            super.setForeground(c);
            // SidePanel's constructor calls setBackground before innerpanel is assigned, so both
            // setters need the null check.
            if (innerpanel != null) {
                innerpanel.setForeground(c);
            }
        }

        public void setBackground(Color c) {
            super.setBackground(c);
            if (innerpanel != null) {
                innerpanel.setBackground(c);
            }
        }

        public void doLayout() {
            super.doLayout();
            Dimension size = getSize();
            // innerpanel is inset 10 pixels on every side, inside the outline drawn by
            // paintComponent.
            innerpanel.setBounds(10, 10, size.width - 20, size.height - 20);

            for (int i = 0; i < players.length; i++) {
                players[i].setSize(size.width - 20, 100); // kludge
            }
        }

        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g;
            // The outline is drawn 5 pixels in from the left and right and 5 pixels short of the
            // bottom.
            g2.setColor(new Color(0x33, 0x33, 0x66));
            Dimension size = getSize();
            g2.drawRect(5, 0, size.width - 10, size.height - 5);
        }

        /**
         * Each shown button is added, sized through init, labelled, wired to its send* method and
         * followed by a 4 pixel strut. Pass, Start and Quit start disabled until game events
         * enable them, while Reset stays enabled.
         */
        public void initButtons() {
            if (showPassButton()) {
                num_buttons++;
                innerpanel.add(bPass);
                bPass.init();
                bPass.setText("Pass");
                bPass.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        sendPass();   
                    }
                });
                bPass.setEnabled(false);
                innerpanel.add(Box.createVerticalStrut(4));
            }
    
            if (showStartButton()) {
                num_buttons++;
                innerpanel.add(bStart);
                bStart.init();
                bStart.setText("Start");
                bStart.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        sendStart();
                    }
                });
                bStart.setEnabled(false);
                innerpanel.add(Box.createVerticalStrut(4));
            }

            if (showQuitButton()) {
                num_buttons++;
                innerpanel.add(bQuit);
                bQuit.init();
                bQuit.setText("Quit");
                bQuit.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        sendQuit(); 
                    }
                });
                bQuit.setEnabled(false);
                innerpanel.add(Box.createVerticalStrut(4));
            }

            if (showResetButton()) {
                num_buttons++;
                innerpanel.add(bReset);
                bReset.init();
                bReset.setText("Reset");
                bReset.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        sendReset();
                    }
                });

                innerpanel.add(Box.createVerticalStrut(4));
            }
        }

        protected boolean showPassButton() {
            return true;
        }

        protected boolean showQuitButton() {
            return true;
        }

        protected boolean showStartButton() {
            return true;
        }

        /**
         * Only the zone owner gets a Reset button; the choice is made once, when initialize runs.
         */
        protected boolean showResetButton() {
            return isOwner(Main.getMyUser());
        }

        protected PlayerPanel newPlayerPanel(int i) {
            PlayerPanel pp = new PlayerPanel(i);
            pp.initialize(EMPTY);
            return pp;
        }

        /**
         * Seat i gets PlayerPanel i, so array positions match the suit numbers stored per member.
         */
        public void initPlayers() {
            int size = getNumPlayers();
            players = new PlayerPanel[size];
            for (int i = 0; i < size; i++) {
                players[i] = newPlayerPanel(i);
                innerpanel.add(players[i]);
            }
        }

        public void setAvatar(int suit, Image img) {
            // Each per-seat accessor ignores -1 and any index at or past getNumPlayers, which
            // covers members without a seat.
            if ((suit == -1) || (suit >= getNumPlayers())) {
                return;
            }
            players[suit].setAvatar(img);
            players[suit].repaint();
        }

        public void setName(int suit, String name) {
            if ((suit == -1) || (suit >= getNumPlayers())) {
                return;
            }
            players[suit].setName(name);
        }

        public String getName(int suit) {
            if ((suit == -1) || (suit >= getNumPlayers())) {
                return null;
            }
            return players[suit].getName();
        }

        public boolean isEmpty(int suit) {
            if ((suit == -1) || (suit >= getNumPlayers())) {
                return true;
            }
            return players[suit].isEmpty();
        }

        public void setPlayerFont(int suit, Font font) {
            if ((suit == -1) || (suit >= getNumPlayers())) {
                return;
            }
            players[suit].setPlayerFont(font);
        }

        /**
         * Finds the seat whose label currently uses the moving font, or returns -1.
         */
        public int getMovingSuit() {
            int size = getNumPlayers();
            for (int i = 0; i < size; i++) {
                if (players[i].isMoving()) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * Zero seats here; with that value the seat array is empty and every per-seat call returns
         * early.
         */
        public int getNumPlayers() {
            return 0;
        }

        /**
         * Width is what the frame leaves after its insets, the main panel's preferred width and 10
         * pixels; height follows the main panel. Example: a 600 pixel frame without insets and a
         * 296 pixel board give 294 by 296.
         */
        public Dimension getPreferredSize() {
            Dimension dim = ((Component) boardFrame).getSize();
            Insets insets = ((JComponent) boardFrame).getInsets();
            Dimension md = DefaultGame.this.board.getPreferredSize();
            return new Dimension(dim.width - insets.left - insets.right - md.width - 10, md.height);
        }

        /**
         * Splits the inner height, less 30 pixels per button, evenly over the seats and clamps the
         * result to 50..110. Example: 400 pixels, 4 buttons and 4 seats give (400-120)/4 = 70.
         * With zero seats the division throws, and the catch returns PLAYER_PANEL_MAX_SZ.
         */
        public int getPlayerHeight() {
            try {
                int dim = innerpanel.getSize().height;
                int height = (dim - (num_buttons * 30)) / getNumPlayers();
                return height > PLAYER_PANEL_MAX_SZ ? PLAYER_PANEL_MAX_SZ : height < PLAYER_PANEL_MIN_SZ ? PLAYER_PANEL_MIN_SZ : height;
            } catch (Exception e) {
                return PLAYER_PANEL_MAX_SZ;
            }
        }

    } // MultiPlayerPanel

    protected class MainPanel extends JPanel {
        DefaultGame board;

        public MainPanel(DefaultGame board) {
            this.board = board;
            this.setBackground(((Component) board.boardFrame).getBackground());
        }

        /**
         * Always square: a 300 by 250 bounds request becomes 250 by 250 at the same origin.
         */
        public void setBounds(int x, int y, int width, int height) {
            int dim = Math.min(width, height);
            super.setBounds(x, y, dim, dim);
        }

        /**
         * The preferred size comes from getMainSize on the board frame, so it stays a multiple of
         * 8.
         */
        public Dimension getPreferredSize() {
            return DefaultGame
            .getMainSize(((DefaultBoard) board).boardFrame);
        }

        public int getPrefHeight() {
            return -1;
        }

    }

    /**
     * One seat: an avatar at the top-left corner and a name label to its right. The label text
     * doubles as the occupancy flag (EMPTY), and the label font as the turn marker.
     */
    protected class PlayerPanel extends JPanel {
        protected JLabel lName = null;
        protected Image avatar;

        protected int suit;
        /**
         * Set when the local user picks a new file, and cleared once imageUpdate has sent the
         * avatar.
         */
        protected boolean send_avatar = false;

        public PlayerPanel(int suit) {
            this.suit = suit;
            setLayout(null);
            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent evt) {
                    checkMouseClick(evt);
                }
            });
        }

        protected void initialize(String initname) {
            initLabel(initname);
            setAvatar(empty_avatar);
        }

        protected void initLabel(String initname) {
            lName = new JLabel();
            // The label sits at x 110, just right of the avatar, which is at most 100 pixels wide.
            lName.setBounds(110, 20, 70, 24);
            setName(initname);
            add(lName);
        }

        public void setAvatar(Image avatar) {
            this.avatar = avatar;
        }

        // if you want this to refresh...must call repaint?
 
        public void setName(String name) {
            lName.setText(name);
        }

        public String getName() {
            return lName.getText();
        }

        public boolean isEmpty() {
            return lName.getText().equals(EMPTY);
        }

        public void setPlayerFont(Font font) {
            lName.setFont(font);
        }
        
        public boolean isMoving() {
            return lName.getFont().equals(getMovingFont());
        }
        
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Dimension size = getSize();


            // The avatar is a square of AVATAR_MAX_SZ, shrunk to the panel height. This panel is
            // the observer, so loading progress reaches its imageUpdate.
            int avsz = AVATAR_MAX_SZ;
            if (avsz > size.height) {
                avsz = size.height;
            }

            g.drawImage(avatar, 0,
                 0, avsz, avsz,this);
        }

        /**
         * Width is the parent's width and height comes from getPlayerHeight. Preferred and maximum
         * return the same value, so BoxLayout gives every seat exactly that size; any failure,
         * such as a missing parent, falls back to the JPanel minimum.
         */
        public Dimension getMinimumSize() {
            try {
                Dimension size = getParent().getSize();
                int height = ((MultiPlayerPanel) west).getPlayerHeight();
                return new Dimension(size.width, height);
            } catch (Exception e) {
                System.out.println("uh-oh");
                return super.getMinimumSize();
            }
        }
    
        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

        public Dimension getMaximumSize() {
            return getMinimumSize();
        }

        /**
         * Accepts only clicks inside the avatar square on the local user's own seat. Example: on a
         * 70 pixel high panel the square is 70 pixels, so a click at x 80 is ignored.
         */
        protected void checkMouseClick(MouseEvent evt) {
            Dimension size = getSize();
            int xx = evt.getX();
            int yy = evt.getY();
            int modifiers = evt.getModifiers();

            // get the actual size of the avatar
            int avsz = AVATAR_MAX_SZ;
            if (avsz > size.height) {
                avsz = size.height;
            }

            if ((xx > avsz)
                || (xx < 0)) {
                return;
            }
            if ((yy > avsz)
                || (yy < 0)) {
                return;
            }

            // this click was on the avatar
            // check the suit and make sure this is his
            Object[] p = getMemberBySuit(suit);
            if ((p == null) || !p[3].equals(Main.getMyUser())) {
                return;
            }

            // clicking without the modifier pops up the file dialog
            if ((modifiers & MouseEvent.BUTTON2_MASK) == 0) {
                // Without BUTTON2_MASK a chooser opens. Its filter accepts every file, so size and
                // suffix are checked after selection.
                JFileChooser fc = new JFileChooser(Main.home);
                fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    public boolean accept(File f) {
                        return true;
                    }
                    public String getDescription() {
                        return "Avatar Pictures (GIF)";
                    }
                });

                fc.setDialogTitle("Choose Your Avatar");
                if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                    return;
                }

                String filepath = fc.getSelectedFile().getAbsolutePath();
                File f = new File(filepath);

                // Files over 51200 bytes are refused before the suffix is looked at.
                if (f.length() > AVATAR_MAX_FILE_SZ) {
                    Main.status(1, "The image you have selected is too large to be used as an avatar. Please select one that's smaller then " + (AVATAR_MAX_FILE_SZ/1024) + "Kb.");
                    return;
                }
                // The suffix is lowercased, so a .GIF name also passes.
                String suffix = DefaultDB.getSuffix(f.getName()).toLowerCase();
                if (!suffix.equals(".gif")) {
                    Main.status(1, "Only GIF files may be used as avatars.");
                    return;
                }

                // the image may not have actually been loaded just yet,
                // so it is sent once imageUpdate reports it complete
                send_avatar = true;
                Image img = Main.getImage(filepath, this, false);
                setAvatar(img);
                // The image is also stored on the local member, so doJoinOK can restore it when
                // this user is seated later.
                addMemberOther(getMemberByName(Main.getMyUser()), img);
                repaint();
            }
        }

        /**
         * Once a frame or the whole image is ready, it repaints and, if a send is pending, sends
         * the avatar once, then returns false to stop further updates. While loading it returns
         * true to keep receiving them.
         */
        public boolean imageUpdate(Image img, int infoflags,
                               int x, int y,
                               int width, int height) {
            if (((infoflags & FRAMEBITS) != 0)
                || ((infoflags & ALLBITS) != 0)) {
                repaint();
                if (send_avatar) {
                    sendNewAvatar(avatar);
                    send_avatar = false;
                }
            } else {
                return true;
            }

            // update
            return false;
        }
        
    } // PlayerPanel

    protected class MidPanel extends JPanel {
        /**
         * Takes the main board panel's preferred size, which is square.
         */
        public Dimension getPreferredSize() {
            Dimension border = board.getPreferredSize();
            return new Dimension(border.width, border.height);
        }
    }

    protected class GameButton extends JButton {
        /**
         * The button must already be in a container, because getMinimumSize and setBounds read the
         * parent's size.
         */
        public void init() {
            setSize(80, 26);
            fixBorder();
        }

        /**
         * Widens to half the parent's width when that is larger. Example: in a 180 pixel wide
         * innerpanel, a button whose normal minimum is 60 wide becomes 90 wide.
         */
        public Dimension getMinimumSize() {
            Dimension size = super.getMinimumSize();
            Dimension pdim = getParent().getSize();
            pdim.width /= 2;
            if (pdim.width > size.width) {
                size.width = pdim.width;
            }
            return size;
        }

        public Dimension getMaximumSize() {
            return getMinimumSize();
        }

        public Dimension getPreferredSize() {
            return getMinimumSize();
        }

        /**
         * Keeps y, width and height but centres x in the parent: width 90 in a 180 pixel parent
         * gives x 45. If that throws, as without a parent, the requested x is used.
         */
        public void setBounds(int x, int y, int width, int height) {
            try {
                // make center
                super.getMinimumSize();
                super.setBounds((getParent().getSize().width - width) / 2,
                    y,
                    width,
                    height);
            } catch (Exception e) {
                super.setBounds(x, y, width, height);
            }
        }

        /**
         * Acts only when the look and feel supplies a CompoundBorder whose outer part is a
         * BasicBorders.ButtonBorder. That outer part is rebuilt with fixed colours, and the inner
         * border is kept.
         */
        protected void fixBorder() {
            Border border = getBorder();
            if (!(border instanceof CompoundBorder)) {
                return;
            }
            CompoundBorder cb = (CompoundBorder) border;
            Border outside = cb.getOutsideBorder();
            Border inside = cb.getInsideBorder();

            if (!(outside instanceof BasicBorders.ButtonBorder)) {
                return;
            }
            BasicBorders.ButtonBorder bb = (BasicBorders.ButtonBorder) outside;

            bb = new BasicBorders.ButtonBorder(new Color(0x33, 0x33, 0x66),
                new Color(0x33, 0x33, 0x66),
                new Color(0xAD, 0xC6, 0xD6),
                new Color(0xAD, 0xC6, 0xD6));

            setBorder(new CompoundBorder(bb, inside));
        }
    }
}
