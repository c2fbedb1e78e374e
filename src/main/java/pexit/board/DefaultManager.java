/*
 * Manages the boards attached to chat zones. It collects board plugins by type and keeps one live
 * board per zone name, and each board part is stored as a row in table 11 keyed by zone and part
 * ID. Creation goes from the action through a dialog into a new zone and its first board.
 * Operations leave through sendChat and arrive through handle, which validates them and downloads
 * part data with PartCopy. Non-owners get a show button in the zone's chat view, and finished
 * later rebuilds the board for it. The static current, set in load, is what the static and
 * callback paths rely on.
 */
package pexit.board;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.ImageProducer;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;

import pexit.Action;
import pexit.Actionable;
import pexit.ChatHandler;
import pexit.ChatViewer;
import pexit.CompareStrings;
import pexit.DB;
import pexit.DBFile;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.HSort;
import pexit.ImageIcon;
import pexit.Main;
import pexit.MessageDataInput;
import pexit.MessageDataOutput;
import pexit.Plugin;
import pexit.QueryField;
import pexit.QueryResultsFilter;
import pexit.Zone;
import pexit.ZoneExtender;
import pexit.pex.MessageSender;
import pexit.util.Util;

public class DefaultManager extends DefaultPlugin
        implements QueryResultsFilter, ChatHandler, ZoneExtender, Actionable {
    public static final String COPYRIGHT =
            "Copyright (C) 2000-2002 Example Corp. All rights reserved.";
    /**
     * Board chat messages are sent under this type by sendChat, and getSuffixes reports it.
     */
    protected static final transient String FILETYPE = "data/x-pexboard";
    /**
     * Board plugins keyed by their type string, filled by getBoarders and addBoarder; create asks
     * one of them for each new board through newPart.
     */
    protected transient Hashtable boarders = new Hashtable();
    /**
     * Live boards keyed by zone name (zone[3]), so a zone holds at most one board because put
     * replaces; Hashtable rejects null keys and values.
     */
    protected transient Hashtable boards = new Hashtable();
    protected static int ID;
    /**
     * Set in load; handle, activated, gotObject and loadShowBoardAction reach the manager through
     * this field, so they need load to have run first.
     */
    public static DefaultManager current;
    /**
     * initActions decorates actions[0], so the creation action must stay first in this array.
     */
    Action[] actions = {new CreateBoardAction(this, "PexBoard", null, 2,
            false, 4)};
    /**
     * Show buttons put into chat views of zones whose board is not built yet; finished matches
     * them by zone name and drops each one once its board is rebuilt.
     */
    protected Vector orphanButtons = new Vector();
    /**
     * Created once by loadShowBoardAction and shared by every ShowButton.
     */
    protected static Action actShowBoard = null;
    /** The type of the board whose zone is being created, while CreateDialog creates it. */
    protected transient String newBoardType;

    // This filter is to be stacked on top - so we must have a pointer to it
    protected QueryResultsFilter stacked;

    /**
     * Builds a table 11 row from newRecord for the zone: field 1 gets the part ID as a Long, field
     * 3 the parent part's ID (only when there is a parent), field 4 the type and field 5 the part
     * itself.
     */
    public static void addPartRecord(Object[] zone, Part part) {
        Object[] rec = Main.db.newRecord(zone);
        rec[1] = new Long(part.getID());
        Part parent = part.getParentPart();
        if (parent != null) {
            rec[3] = new Integer(parent.getID());
        }
        rec[4] = part.getType();
        rec[5] = part;
        Main.db.addRecord(11, rec);
    }

    public boolean load() {
        // Icons are attached here; current is set afterward so the static paths can find this
        // instance.
        initActions();
        current = this;
        return true;
    }

    public void loaded() {
        // Fills the type map that create and activated look boards up in.
        getBoarders();
        registerBoards();

        loadShowBoardAction();
    }

    /**
     * Registers again the boards of the zones this user owns, as stored in table 11, so that
     * ShowButton finds them and rebuilds them on demand.
     */
    protected void registerBoards() {
        // table 11 is not among the tables the database loads at start
        DefaultDB.getTable(11).load(DB.getTableName(11) + ".pex");
        Vector v = DefaultDB.getTable(11).getAll();
        for (int i = 0; i < v.size(); i++) {
            Object[] rec = (Object[]) v.elementAt(i);
            // Only rows that hold a Board in field 5 are considered; rows of other parts are
            // skipped.
            if (!(rec[5] instanceof Board)) {
                continue;
            }
            Object[] zone = Main.db.getZone((Zone) rec[0]);
            // Skips rows whose zone no longer exists or whose zone flag 8 is anything other than
            // exactly 7.
            if (zone == null || DB.getFlag(zone, 8) != 7) {
                continue;
            }
            ((Board) rec[5]).setZone(zone);
            // The board gets its zone back and is registered under the zone name, but it is left
            // uninitialized; handle and activated check isInitialized to rebuild it later.
            boards.put((String) zone[3], rec[5]);
        }
    }

    protected static void loadShowBoardAction() {
        // Runs at most once; later calls reuse the same action.
        if (actShowBoard != null) {
            return;
        }

        // Finds the icon through current's class, so current must already be set.
        URL url = current.getClass().getResource("boardbut.gif");
        actShowBoard = new ShowBoardAction("ShowBoard", new ImageIcon(url));
        // These string keys are the same property names that initActions sets on the creation
        // action.
        actShowBoard.putValue("SIze", new Dimension(28, 20));
        actShowBoard.putValue("OVal", new Boolean(true));
        actShowBoard.putValue("ShortDescription", "Show PexBoard");
    }

    /**
     * Chains query filters. The first filter becomes stacked, and a later one is first offered to
     * the existing chain. If the chain refuses it, the newcomer takes the old chain under itself
     * and replaces it. Anything that is not a QueryResultsFilter is refused.
     */
    public boolean stack(Plugin other) {
        if (!(other instanceof QueryResultsFilter)) {
            return (false);
        }

        if (stacked == null) {
            stacked = (QueryResultsFilter) other;
        } else if (!stacked.stack(other)) {
            other.stack(stacked);
            stacked = (QueryResultsFilter) other;
        }

        return (true);
    }

    public Action[] getActions() {
        return actions;
    }

    protected void initActions() {
        // Any failure while loading the image, including a null URL when the resource is missing,
        // is swallowed, and the action is left without icons or description.
        try {
            URL url = getClass().getResource("boardbut.gif");
            actions[0].putValue("NoRm", Main.getBestFrame().
                    createImage((ImageProducer) url.getContent()));
            actions[0].putValue(Action.SMALL_ICON, new ImageIcon(url));
            actions[0].putValue("SIze", new Dimension(28, 20));
            actions[0].putValue("OVal", new Boolean(true));
            actions[0].putValue(Action.SHORT_DESCRIPTION,
                    "Create a PexBoard child-zone");
        } catch (Exception x) {
        }
    }

    /**
     * Offers the known board types, sorted, in CreateDialog. It returns early on cancel or when
     * the dialog yields no zone or no type. It then joins the new zone, adds this user as owner,
     * opens its window, and builds, registers and records the first board.
     */
    protected void create(Object source) {
        // Every value in the map is a Board, so after the loop count equals the array's length.
        String types[] = new String[boarders.size()];
        int count = 0;
        Enumeration e = boarders.elements();
        while (e.hasMoreElements()) {
            Board obj = (Board) e.nextElement();
            types[count++] = obj.getType();
        }
        HSort.hsort(new CompareStrings(), types);
        CreateDialog dialog = new CreateDialog(source, types);
        if (dialog.isCancelled()) {
            return;
        }
        Object[] p = dialog.getZone();
        if (p == null) {
            return;
        }
        String boardType = dialog.getType_2();
        if (boardType == null) {
            return;
        }
        Main.ui.joinZone(Main.pex, (String) p[3], null, false, true);
        // the creator is a member of the zone too: a game seats its members only
        Main.db.addMember((Zone) p[1], Main.getMyUser(), DB.LEVELOWNER, -1, false);
        // The members table is saved at once so the new membership is kept on disk.
        Main.db.save(DB.TBLMEMBERS);
        Main.ui.newWindow(1, p, null);

        // The part is created from the main frame's bounds, while the board's own bounds are set
        // to the dialog's size at origin 0,0.
        Rectangle frameBounds = Main.getFrame().getBounds();
        Dimension boardBounds = dialog.getBoardSize();

        // Looked up by the chosen type, which the dialog offered from this map's boards.
        Board boarder = (Board) boarders.get(boardType);
        Board newboard = (Board)boarder.newPart(frameBounds.x, frameBounds.y,
                frameBounds.width, frameBounds.height);
        newboard.setZone(p);
        newboard.setBounds(new Rectangle(0, 0, boardBounds.width, boardBounds.height));
        // initialize runs twice: with true before the ID and table row exist, and with null after
        // the board is registered.
        newboard.initialize(true);
        newboard.setID(0);//assume this is the first.
        newboard.setNextID(0);
        // assume this zone is created just now. So no boards should have been created for
        // this zone yet.
        DefaultManager.addPartRecord(p,newboard);
        // Registered under the zone name so that handle and gotObject reach it.
        boards.put((String) p[3], newboard);
        newboard.initialize(null);
        // its zone's chat view shows it again once its window is closed (the zone was entered
        // before the board was made, so activated gave it no show button)
        showChatButton(p);
    }

    /**
     * Marks a zone being created for a board (CreateDialog) as a board zone of that type.
     */
    protected void initZoneFields(Object[] zone) {
        // newBoardType is set only while a board zone is being created; at any other time, saving
        // zone options leaves option 18 alone.
        if (newBoardType != null) {
            DB.setOption(zone, 18, "board", newBoardType);
        }
    }

    protected void getBoarders() {
        // collect the registered board plugins by their type
        Vector v = Main.db.getPlugins(65536L);
        Object next;
        int c = v.size();
        for (int i = 0; i < c; i++) {
            Object plugins[] =
                (Object[]) v.elementAt(i);
            // Field 10 of each plugin record holds the plugin object. Only Board instances are
            // kept, and a later board with the same type replaces an earlier one.
            next = plugins[10];
            if (next instanceof Board) {
                Board boarder = (Board)next;
                boarders.put(boarder.getType(), boarder);
            }
        }
    }

    public Board getBoarder(Object type) {
        return (Board) boarders.get(type);
    }

    public void addBoarder(Object type, Board boarder) {
        boarders.put(type, boarder);
    }

    /**
     * Keys are zone names, the same keys that create and registerBoards use.
     */
    public Board getBoard(Object zoneName) {
        return (Board) boards.get(zoneName);
    }

    public void addBoard(Object zoneName, Board board) {
        boards.put(zoneName, board);
    }

    public void removeBoard(Object zoneName) {
        boards.remove(zoneName);
    }

    public int getVersion() {
        return (33751040);
    }

    public static Object[] getPartRecord(Object[] zone, Part part) {
        // Matches field 0 against the zone's key (zone[1]) and field 1 against the part ID, and
        // returns the first matching table 11 row, or null when there is none.
        QueryField parts[] = {
            new QueryField(0, 28, zone[1]),
            new QueryField(1, 24, new Long(part.getID()))};
        Vector v = Main.db.query(11, parts, 1, 0);
        if (v.size() == 0) {
            return null;
        }
        return (Object[]) v.elementAt(0);
    }


    /**
     * Same lookup as getPartRecord but from the board's zone and a plain int ID; returns the part
     * stored in field 5 of the row, or null.
     */
    public static Part getPart(Board applet, int id) {
        Object[] zone = applet.getZone();
        QueryField parts[] = {
            new QueryField(0, 28, zone[1]),
            new QueryField(1, 24, new Long(id))};
        Vector v = Main.db.query(11, parts, 1);
        if (v.size() == 0) {
            return null;
        }
        Object[] row = (Object[]) v.elementAt(0);
        return (Part) row[5];
    }

    //-------------------------------------------
    // ChatHandler interface implementation
    //-------------------------------------------
    public void sendChat(int style, String path, String from, String extra,
            String message, MessageDataOutput bout, Object[] objs,
            boolean private_msg, long seq) {
        // Holds this manager's lock so concurrent sends through it cannot interleave the chat
        // handler swap further down.
        synchronized (this) {
            Vector cache = new Vector();
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof ObjectOperation) {
                    ObjectOperation obj = (ObjectOperation) objs[i];
                    Board board = obj.getBoard();
                    Object[] parent = Main.db.getZone(path);
                    // For op 3 with a part argument, the part's row must already be in table 11
                    // (create puts it there through addPartRecord); its field 5 is turned into a
                    // data reference.
                    if (obj.op == 3 && obj.arg != null) {
                        /* Collect a data reference to each created part;
                          a message sender carrying them is put in front
                          of the operations. */

                        Object[] part = getPartRecord(parent, (Part)obj.arg);
                        cache.addElement(Main.db.toDataReference(
                            11, 5, part));
                    }

                }
            }

            // With any references, the objects become the sender followed by the originals: for
            // example, two operations give a three-element array with the MessageSender at index
            // 0.
            if (cache.size() > 0) {
                Object[] newobjs = new Object[1];
                newobjs[0] = new MessageSender(from, cache, path, from != null);
                newobjs = Util.setLength(newobjs, objs.length + 1);
                System.arraycopy(objs, 0, newobjs, 1, objs.length);
                objs = newobjs;
            }

            // Main.ui.sendChat runs with this manager installed as the chat handler, and the
            // previous handler is put back afterward.
            ChatHandler defaultHandler = Main.ui.getChatHandler();
            Main.ui.setChatHandler(this);
            Main.ui.sendChat(path, from, DefaultManager.FILETYPE, message, objs, private_msg, 2);
            Main.ui.setChatHandler(defaultHandler);
        }
    }

    /**
     * Applies board operations from another user's message. After the zone, board, sender and
     * addressee checks, the owner validates the objects and others accept them through the board's
     * OperationManager. Each create gets a table 11 row, and when a sender is present, a PartCopy
     * download of its data. The first other operation processes the whole array once. If nothing
     * was downloaded, the owner forwards the message on.
     */
    public Vector handle(int style, String zoneName, ChatViewer view, String from,
            String approve, String to, String type, String message, Object[] objs, int history,
            int index, boolean private_msg, long seq, boolean skip, boolean isNew,
            boolean busy) {
        Object[] zone = Main.db.getZone(zoneName);
        if (zone == null) {
            return null;
        }

        Board board = current.getBoard(zoneName);
        if (board == null) {
            return null;
        }
        // the owner's board registered at start is built on its first operation
        if (!board.isInitialized()) {
            DefaultBoard.reconstructBoard((Zone) zone[1], false, null);
        }
        if (board == this) {
            return null;
        }

        String zoneType = (String) zone[4];
        boolean ok = false;
        boolean isOwner = false, isMe = false;

        // The code treats flag 8 at 7 or above as ownership: the owner validates incoming
        // operations and forwards them, while other users only receive them.
        isOwner = DB.getFlag(zone, 8) >= 7;
        isMe = DefaultProtocol.isMyUser(from);

        if (isMe) {
            return null;
        }

        /* Only accept operations addressed to everyone or to this user. */
        if (to == null || DefaultProtocol.isMyUser(to)) {
            ok = true;
        }
        if (!ok) {
            return null;
        }

        if (objs == null) {
            return null;
        }

        MessageSender sender = null;
        int i = 0;
        int fileIndex = 0;
        boolean forwarded = false, downloaded = false, setup = false;

        // Every operation is tagged with the zone name before the OperationManager sees it.
        for (i = 0; i < objs.length; i++) {
            if (objs[i] instanceof Operation) {
                ((Operation) objs[i]).setZone(zoneName);
            }
        }

        OperationManager opMgr = board.getOperationManager();
        i = 0;
        boolean valid = false;
        if (isOwner && forwarded == false) {
            valid = opMgr.validateOperation(objs, from);
            setup = true;
        }
        else {
            valid = opMgr.receivedOperation(objs);
        }
        if (!valid) {
            return null;
        }

        // setup is reset so that the first operation that is not a create calls processOperation
        // with the whole array, and later ones do not call it again.
        setup = false;
        for (; i < objs.length; i++) {
            if (objs[i] instanceof MessageSender) {
                sender = (MessageSender) objs[i];
                sender.localize();
            }
            else if (objs[i] instanceof Operation) {
                Operation obj = (Operation) objs[i];
                if (obj instanceof ObjectOperation
                        && ((ObjectOperation) obj).op == 3) {
                    Object[] peer = Main.db.getPeer(from);
                    // A new row for the created part, keyed by the board's zone and the part ID;
                    // the row and field 5 are handed to PartCopy as the download's record and
                    // field.
                    Object[] rec = Main.db.newRecord(board.getZone());
                    rec[1] = new Long(obj.part);
                    if (valid) {
                        Main.db.addRecord(11, rec);
                    }
                    Object[] search = Main.db.newRecord("/Search/File");
                    String fromName = DefaultDB.toUser(peer);
                    if (sender != null) {
                        // Each create in the message takes the sender's next file, in order.
                        search[8] = sender.getFile(fileIndex);
                        search[9] = new Long(0);
                        search[7] = fromName;

                        new DBFile(search);
                        PartCopy progress = null;
                        progress = new PartCopy(this, 0,
                                                sender.getFile(fileIndex), from, 0,
                                                0L, 0L, search, null, null, 0, rec,
                                                5, !valid);
                        progress.type = type;
                        progress.message = message;
                        // All the objects are kept so PartCopy can forward the whole message when
                        // its copy ends.
                        progress.extra = objs;
                        Main.pex.downloadAttachment(progress);
                        downloaded = true;
                        fileIndex++;
                    }
                }
                else {
                    if (setup == false) {
                        opMgr.processOperation(objs, from, approve, null,
                                               isOwner);
                        setup = true;
                    }
                }
            }
        }

        // When a download was started, forwarding is left to PartCopy.copyEnd, which sends the
        // same type, message and objects once its copy finishes.
        if (isOwner) {
            if (downloaded == false) {
                Main.protocol.forward(from, zoneName, type, message, objs, 0,
                                      2);
            }
        }
        return null;
    }

    public Object[][] saveFile(int style, Object[] zone, Object[] record,
                               boolean xml) {
        return null;
    }

    public Object[] loadFile(Object[] component) {
        return null;
    }

    public void setZone(Object[] record) {
    }

    public String getSuffixes() {
        return FILETYPE;
    }

    //-------------------------------------------
    // QueryResultsFilter interface implementation
    //-------------------------------------------
    /**
     *  Passes the results through the stacked filter, if there is one.
     */
    public Object[] filter(Object[] query, int page, int perpage,
                           int grouping, int tableID, Object[] results) {
        if (stacked != null) {
            results = stacked.filter(query, page, perpage,
                    grouping, tableID, results);
        }
        return results;
    }

    /**
     * Passes completion down the filter chain first. Then, for a board zone that has a waiting
     * show button, it handles the result: with no records, it fetches missing part data, rebuilds
     * the board into the button and drops the button from the orphan list. Otherwise the button
     * queries the zone again.
     */
    public void finished(Zone qid, Object[] query, int page, int records) {

        if (stacked != null) {
            stacked.finished(qid, query, page, records);
        }

        if (qid == null) {
            return;
        }
        Object[] zone = Main.db.getZone(qid.intValue());

        if (DB.getOption(zone, 18, "board") == null) {
            return;
        }

        ShowButton button = null;

        // The search is by zone name; button is reset after each miss, so it is null when nothing
        // matches.
        for (int i = 0; i < orphanButtons.size(); i++) {
            button = (ShowButton) orphanButtons.elementAt(i);
            if (button.getZoneName().equals(zone[3])) {
                break;
            }
            button = null;
        }

        if (button == null) {
            return;
        }

        if (records == 0) {
            doObjectTransfers(zone);

            // the board its button was pressed for is kept by it and shown through it
            DefaultBoard.reconstructBoard(qid, false, button);
            orphanButtons.removeElement(button);
        }
        else {
            button.query(zone);
        }
    }

    /**
     * For each table 11 row of the zone whose data field holds the empty string, it builds a data
     * reference and a search record. It then downloads that field from the peer named in zone[4]
     * through a PartCopy with notValidated false, so each finished copy is applied through
     * gotObject.
     */
    protected void doObjectTransfers(Object[] zone) {
        QueryField parts[] = {new QueryField(0, 28,
                (Zone) zone[1])};
        Vector v = Main.db.query(11, parts, -1, 0);
        Object[] from = Main.db.getPeer((String) zone[4]);
        String name = DefaultDB.toUser(from);

        for (int i = 0; i < v.size(); i++) {
            Object[] p = (Object[]) v.elementAt(i);
            // The data field's index comes from DB.getTableData(11); it is used both to test the
            // row and as the PartCopy target field.
            if (p[DB.getTableData(11)].equals("")) {
                String line = Main.db.toDataReference(11,
                        DB.getTableData(11), p);
                Object[] val = Main.db.newRecord("/Search/File");
                val[8] = line;
                val[9] = new Long(0);
                val[7] = name;

                new DBFile(val);
                PartCopy progress = new PartCopy(this, 0,
                    DefaultProtocol.toLocal((String)val[8],
                    DefaultProtocol.getTrust(from), DB.getFlag(from, 14)),
                    name, 0, 0L, 0L, val, null, null, 0,
                    p, DB.getTableData(11), false);
                Main.protocol.download(val, 128, false, false,
                        progress);
            }
        }
    }

    /**
     * Applies a downloaded part by handing its data reference to the OperationManager of the board
     * registered for the zone in dataref[0], and says whether this user owns that zone; a board
     * must be registered under that zone name.
     */
    public void gotObject(Object[] searchrec, Object[] dataref) {
        Object[] zone = Main.db.getZone(((Zone) dataref[0]).intValue());
        OperationManager opMgr = current.getBoard(zone[3])
                .getOperationManager();
        opMgr.processOperation(null, null, null, dataref,
            DB.getFlag(zone, 8) >= 7);
    }

    /**
     * When down is 2, drops the zone's board. When down is 3, a non-owner of a board zone gets a
     * show button and waits for its parts; so does he at 1 when he has neither board nor button
     * yet. Any other value is ignored.
     */
    public void activated(Object[] zonerec, Object[] peerrecord, int down) {
        String filetype = DB.getOption(zonerec, 18, "board");
        if (down == 2) {
            if (filetype == null) {
                return;
            }
            // Zone Properties > OK deletes the zone record and adds it again: the board stays
            // when the zone is back by then
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Board applet = current.getBoard(zonerec[3]);
                    if (applet == null || Main.db.getZone((String) zonerec[3]) != null) {
                        return;
                    }

                    current.removeBoard(zonerec[3]);
                    applet.remove();
                }
            });
            return;
        }
        // a change of a zone I entered: the owner's record came after me, its board with it
        else if (down != 3 && (down != 1 || DB.getFlag(zonerec, 8) >= 7
                || current.getBoard(zonerec[3]) != null || hasButton(zonerec[3]))) {
            return;
        }

        if (filetype == null || zonerec[4] == null) {
            return;
        }
        // the owner's board registered at start is rebuilt from its show button
        if (DB.getFlag(zonerec, 8) >= 7) {
            Board board = current.getBoard(zonerec[3]);
            if (board != null && !board.isInitialized()) {
                showChatButton(zonerec);
            }
            return;
        }

        // A non-owner needs an installed board plugin for the zone's type option, or no button is
        // shown.
        Board boarder = current.getBoarder(filetype);
        if (boarder == null) {
            return;
        }
        // The board of a zone I left (its show button went with the chat view I closed) got no
        // operations since: it closes and goes with its parts, and the new button asks for it as
        // it stands.
        Board board = current.getBoard(zonerec[3]);
        if (board instanceof DefaultBoard && ((DefaultBoard) board).button != null
                && !((DefaultBoard) board).button.isDisplayable()) {
            // Runs the same table 11 query by zone that shutdown runs for boards not owned here,
            // then unregisters and hides the stale board before the new button is made.
            QueryField parts[] = {new QueryField(0, 20, (Zone) zonerec[1])};
            Main.db.query(11, parts, -1, 1);
            current.removeBoard(zonerec[3]);
            board.setVisible(false);
        }

        // The button is kept as an orphan until finished rebuilds the board for it; when the zone
        // has no chat view, there is nothing to keep.
        ShowButton button = showChatButton(zonerec);
        if (button != null) {
            orphanButtons.addElement(button);
        }
    }

    /**
     * True when an orphan button already exists for the zone name, so that down 1 does not add a
     * second one.
     */
    private boolean hasButton(Object zoneName) {
        for (int i = 0; i < orphanButtons.size(); i++)
            if (((ShowButton) orphanButtons.elementAt(i)).getZoneName().equals(zoneName))
                return true;
        return false;
    }

    public void remove(Object[] record) {
    }

    public void showOption(Object[] record, Container panel, boolean edit) {
    }

    public void saveOption(Object[] record) {
        // Saving zone options is where a zone being created for a board gets its type option.
        initZoneFields(record);
    }

    public void cancelOption(Object[] record) {
    }

    public boolean isChanged(Object[] record) {
        return false;
    }

	/**
	 * Appends a button that shows the zone's PexBoard to the zone's chat
	 * viewer. Returns null if the zone has no chat viewer.
	 */
	public static ShowButton showChatButton(Object[] zone) {
       ChatViewer view = Main.getUI().getChatViewer((String) zone[3],
                null, false);
        if (view == null) {
            return null;
        }

        loadShowBoardAction();
        ShowButton button = new ShowButton(actShowBoard,
                (String) zone[3]);

         /* Latch the buttons onto the chat viewer. */
        Vector parts = new Vector();
        // The text and the button are appended together as one entry in the zone's chat view.
        parts.addElement("This zone has a PexBoard ");
        parts.addElement(button);

        view.append(parts, 7);

        return button;
	}

    /**
     * Before saving table 11, runs the zone query for every board row whose zone flag 8 is not
     * exactly 7, and leaves owned boards' rows alone; registerBoards brings back only owned boards
     * at the next start.
     */
    public void shutdown() {
        Vector v = DefaultDB.getTable(11).getAll();
        for (int i = 0; i < v.size(); i++) {
            if (!(((Object[]) v.elementAt(i))[5] instanceof Board)) {
                continue;
            }
            Object[] o = (Object[]) v.elementAt(i);
            if (DB.getFlag(((Board) o[5]).
                    getZone(), 8) != 7) {
                QueryField parts[] = {new QueryField(0, 20,
                        (Zone) o[0])};
                Main.db.query(11, parts, -1, 1);
            }
        }
        Main.db.save(11);
    }

    public MessageDataOutput newMessageDataOutput() {
            return null;
    }

    public MessageDataInput newMessageDataInput(String user, String folder,
            long mid) {
            return null;
    }

    public DBFile[] getChatfileRecords(String partialpath) {
        return null;
    }

    public Object[] getAttachments(String user, Object[] message) {
            return null;
    }

    public String makeOutputFileName(String folder, String extension) {
            return null;
    }

    public boolean isBody(Object[] part) {
            return false;
    }
}
