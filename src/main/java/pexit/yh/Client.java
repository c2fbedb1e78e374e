/*
 * Acts as a messenger protocol plugin. It logs on to a server over a binary record connection,
 * answers the server's challenge, and keeps the session alive from periodic call() ticks. Incoming
 * records become peer status, chat lines, room events and file offers in the shared database and
 * UI. Messages, status changes, buddy edits and blocks go back as records. Every inbound unit
 * reaches gotMessage, which tells the server session, file transfers and search pages apart by the
 * connection's other field and connecttype, then rearms record connections for the next header.
 * Static state (serverConnection, protocolNo, gm, status) links the static setStatus to the
 * instance, and loaded() sets protocolNo, gm, up and the zones that the rest relies on.
 */
package pexit.yh;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.BitSet;
import java.util.Date;
import java.util.Vector;

import pexit.Action;
import pexit.Actionable;
import pexit.Activated;
import pexit.Bytes;
import pexit.ChatParser;
import pexit.Configurable;
import pexit.Configurator;
import pexit.Connection;
import pexit.Copier;
import pexit.DB;
import pexit.DBFile;
import pexit.DefaultCopier;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.GroupManager;
import pexit.Idleable;
import pexit.Main;
import pexit.QueryCallback;
import pexit.QueryField;
import pexit.ScanStruct;
import pexit.Sender;
import pexit.SimpleParameters;
import pexit.StreamConnection;
import pexit.SubChat;
import pexit.SubFile;
import pexit.UserInterface;
import pexit.UserPassword;
import pexit.Util;
import pexit.Zone;
import pexit.util.MessageBox;
import pexit.util.Str;

/**
 * One instance serves every interface listed, so the connection callbacks (connect, gotMessage,
 * failure) and the UI callbacks (send, join, addMember, setParameter) share the fields below.
 */
public class Client extends DefaultPlugin
    implements SubFile, Sender, SubChat,
     SimpleParameters,
     Configurable, Idleable, Activated,
     Actionable, ChatParser.ComposerCallback,
                             QueryCallback
{

    /**
     * Key for this plugin's parameter records, its online flag and its user addresses;
     * ensureRecords and loadEnabled look records up by it, and cleanRooms tests member names
     * against it as a prefix.
     */
    protected String TITLE = "yh";
    /**
     * Sub-protocol number taken in loaded(); peers are looked up with it, flag 9 of the room root
     * is set to it, and leaveRoom and updateRoomMembers compare flags against it.
     */
    protected static int protocolNo;
    /**
     * Stored credentials; when null or missing a name or password, inited(), sendLogin and
     * setConnect(1) do not log on.
     */
    private UserPassword up;
    private YHTable yhTable = new YHTable();
    private String end = "\r\n";
    /**
     * Static so the static setStatus can send on it; null means no session, and most senders
     * return early on null.
     */
    protected static YHConnection serverConnection;
    private Vector pending = new Vector(5);
    private boolean enabled = true;
    private boolean shutdown;
    /**
     * Set by inited() once the server connection is requested and cleared by clean(); while it is
     * true setConnect(1) returns at once, so no second connection is opened.
     */
    private boolean logon;
    protected static GroupManager gm;
    /**
     * Held true while the login error dialog is open, so an inited() reached meanwhile from a
     * call() tick returns without connecting.
     */
    private boolean loginPending;
    /**
     * Held true while the password prompt in setParameter is open, with the same effect on
     * inited() as loginPending.
     */
    private boolean passwordPrompting;

    /**
     * Session state: a copy of the credentials, cookies from the logon record, buddy and ignore
     * lists, identities and the logged_in flag that block() requires.
     */
    private Profile profile = new Profile();
    private String pendingName = null;
    /**
     * Class the record connections are told to parse; set reflectively in the static block and
     * used by connect() and restart() as wantClass.
     */
    private static Class recordClass;
    private static String headRequest = "HEAD /Messenger";
    private static String getRequest = "GET /Messenger";
    /**
     * Status line compared case-insensitively in gotMessage; it marks a search response as
     * accepted before the empty line that starts its body.
     */
    private static String httpOk = "HTTP/1.1 200 OK";
    /**
     * Offers we made, each an Object[] of peer name and file record; matchPendingFile removes an
     * entry when the peer's answering offer names the same file and size.
     */
    private Vector pendingFiles = new Vector(5);
    /**
     * Open ChatRoom objects; found by zone or by room name in findChatRoom, and removed by
     * leaveRoom, cleanRooms and findChatRoom with remove set.
     */
    private Vector chatRooms = new Vector(5);

    // alphabets used to encode the challenge response
    private String alphabet1 = "FBZDWAGHrJTLMNOPpRSKUVEXYChImkwQ";
    private String alphabet2 = "F0E1D2C3B4A59687abcdefghijklmnop";
    private String alphabet3 = "qzec2tb3um1olpar8whx4dfgijknsvy5";
    /**
     * In handleChallenge separators1 gives the low three bits of each key value and alphabet3 the
     * high bits, while separators2 is picked by the lowest bit of each response word.
     */
    private String separators1 = "+|&%/*^-";
    private String separators2 = ",;";

    /**
     * Zone path under which rooms are created; a name beginning with it and a slash is handled as
     * a room by join, addMember, deleteMember and setMemberLevel.
     */
    protected static String chatRoomRoot = "/Chat/Chatrooms/Yh";
    /**
     * Default host and port used when parameter 8 is empty or missing; ensureRecords also writes
     * it as the initial value of that parameter.
     */
    protected static String serverAddress = "127.0.0.1:5050";
    /**
     * Zones built in loaded(): the parent of all rooms and the zone that receives peer search
     * results.
     */
    private static Object[] chatRoomsZone;
    private static Object[] peerSearchZone;

    static {
        try {
            // A failed lookup leaves recordClass null instead of breaking class loading.
            recordClass = Class.forName("pexit.yh.YHRecord");
        } catch (ClassNotFoundException cne) {
        }
        // -1 means no search is running; handleTextStream closes its connection when it sees it,
        // and stopQuery sets it.
        queryno = -1;
    }

    /**
     * Runs at plugin load: takes the sub-protocol number, reads stored credentials, makes sure the
     * parameter records exist, builds the search zone and builds or reuses the room root zone.
     */
    public void loaded() {
        protocolNo = DefaultProtocol.getSubprotocolNo(this);
        gm = new GroupManager(this);
        up = GroupManager.getUp(TITLE, 1);
        if (up != null) {
                profile.setUserName(up.username);
                profile.setPassWord(up.password);
        }
        if (up == null ||
            up.username == null || up.password == null) {
            inited = true;
        }
        super.loaded();
        // Writes the id, auto start and server parameter records unless stored records and
        // credentials already exist.
        ensureRecords();
        Object[] zone = Main.db.getZone(chatRoomRoot);
        // A new child of /~/Peer is created and added on every load to hold search results;
        // query() passes its Zone to initQuery.
        peerSearchZone = Main.db.newChildZone(Main.db.getZone("/~/Peer"), true);
        DB.setOption(peerSearchZone, 18, "-v", "");
        DB.setFlag(peerSearchZone, 8, 0);
        peerSearchZone[3] = "/~/Peer/yhSearch";
        Main.db.addRecord(6, peerSearchZone);

        // An existing room root is reused so rooms stored earlier stay; otherwise a new zone under
        // /Chat/Chatrooms is created with the options below.
        if (zone != null) {
            chatRoomsZone = zone;
        }
        else {
            chatRoomsZone = Main.db.newChildZone(
                Main.db.getZone("/Chat/Chatrooms"), true);
            chatRoomsZone[3] = chatRoomRoot;
            chatRoomsZone[4] = null;
            DB.setOption(chatRoomsZone, 18, "-s", null);
            DB.setFlag(chatRoomsZone, 8, 3);
            DB.setOption(chatRoomsZone, 18, "-o", "");
            DB.setOption(chatRoomsZone, 18, "-c", "");
            DB.setOption(chatRoomsZone, 18, "-d", "");
            Main.db.addRecord(6, chatRoomsZone);
        }
        // Set even on a reused zone, so the room root always carries the protocolNo of this run.
        DB.setFlag(chatRoomsZone, 9, protocolNo);
        // Reads parameter 3 (auto start) into enabled.
        loadEnabled();
    }

    /**
     * Single menu entry, returned by getActions, that starts a peer search.
     */
    Action actions[] = {
        new PeerSearchAction(this, "Yh search", "Tools", 3, false, -1)
    };

    /**
     * Zone created in loaded() for search results; null before loaded() runs.
     */
    static Object[] getSearchSource() {
        return peerSearchZone;
    }

    public Action[] getActions() {
        return actions;
    }


    boolean inited;
    /**
     * Opens the server connection once credentials are complete and no login dialog or password
     * prompt is open; the opening record is sent later from connect().
     */
    private void inited() {
        Vector v;

        if (up == null ||
            up.username == null || up.password == null || loginPending || passwordPrompting)
         return;

            inited = true;
            Object[] peer = null;
            // Looks for the server peer flagged 9 by an earlier call, so the same peer record is
            // reused.
            v = Main.db.getPeers(protocolNo, 9, 9, false);
            // With no stored server peer, a default host is created and flagged, so later calls
            // reuse it. Its address is setting 8, by default the server on this machine.
            if (v.size() <= 0) {
                Object server = Main.db.getParameter(TITLE, new Byte((byte) 8));
                peer = Main.db.getPeer(protocolNo, "yhooserver",
                    server == null || server.toString().length() == 0 ? serverAddress : server.toString());
                DB.setFlag(peer, 15, 9);
            }
            else {
                peer = (Object[])v.elementAt(0);
            }
            // The cast relies on newConnection returning a YHConnection for this plugin.
            serverConnection = (YHConnection)Main.protocol.addConnection((String) peer[4], this, -1, null, 0);
        logon = true;
    }

    /**
     * Any status other than 1 disconnects through clean() and disables; 1 connects unless
     * credentials are missing (false) or a logon is already active. Example: call() runs
     * setConnect(0) then setConnect(1) on a fifth tick, which drops the session, re-reads
     * parameter 3 and opens a new connection.
     */
    private boolean setConnect(int status) {
        if (status != 1) {
            clean();
            enabled = false;
            return true;
        }
        if (up == null ||
            up.username == null || up.password == null)
            return false;
        if (logon) {
            return true;
        }
        inited = false;
        // Refreshes enabled from parameter 3 before the connection is opened.
        enabled = Util.booleanValue(
                   Main.db.getParameter(TITLE, new Byte((byte) 3)));
        inited();
        return true;
    }

    /**
     * A connection of this plugin's type is returned as is; any other is copied into a new
     * YHConnection, so the casts in connect and gotMessage hold.
     */
    public Connection newConnection(Connection c) {
        if (c instanceof YHConnection) {
            return c;
        }
        YHConnection connection = new YHConnection();
        if (c!= null) {
            c.copyTo(connection);
        }
        return connection;
    }

    /**
     * Reported by getWaitSecs; it starts at 10 and is 60 from the first call() on.
     */
    private int waitSecs = 10;

    public int getWaitSecs() {
        return waitSecs;
    }

    // keep alive
    private boolean started;
    private int tick;
    private boolean inactive;
    private boolean goingOffline;
    /**
     * Entry point for named host events and timer ticks. Named events are handled and return;
     * anything else is a tick. Ticks start the session once, on every fifth tick reconnect a
     * session without a buddy list or retry a missing one, and on the 19th send a keep-alive.
     * Example: tick runs 1 to 19; at 5, 10 and 15 the reconnect checks may return first, at 19
     * tick resets to 0 and sendKeepAlive runs.
     */
    public void call(String name, Object param) {
        waitSecs = 60;
        if (name == "INACTIVE") {
            setActive(false);
            inactive = true;
            return;
        }
        if (name == "ACTIVE") {
            if (inactive) {
                setActive(true);
                inactive = false;
            }
            return;
        }
        if (name.equals("setConnect")) {
            setConnect(((Integer)param).intValue());
            return;
        }
        // Status 0 marks goingOffline; setStatus maps the index through statusCodes before
        // sending.
        if (name.equals("setStatus")) {
            if (((Integer) param).intValue() == 0) {
                goingOffline = true;
            }
            else {
                goingOffline = false;
            }
            setStatus (((Integer) param).intValue());
            return;
        }
        // First tick after load with no session starts one when auto start is on; started keeps
        // this from repeating.
        if (serverConnection == null && !started && loadEnabled()) {
            inited = false;
            inited ();
            started = true;
        }
        tick++;
        // updateBuddies sets gm.logon, so a session that has produced no buddy list by a fifth
        // tick is dropped and reopened.
        if ((tick % 5) == 0 && serverConnection != null && !gm.logon && loadEnabled()) {

            setConnect(0);
            setConnect(1);
            return;
        }
        // With no session at all, every fifth tick tries again while auto start is on.
        if ((tick % 5) == 0 && serverConnection == null && loadEnabled()) {

            inited = false;
            inited ();
            started = true;
            return;
        }
        if (tick >= 19) {
            tick = 0;
            sendKeepAlive();
        }
    }

    //  connect, handle server messages
    public void connect(Connection c) {
        YHConnection yc = (YHConnection) c;
        if (yc != null && yc.other instanceof DownUpParam) {
            String s = null;
            DownUpParam param = (DownUpParam )c.other;
            ((Connection)yc).wantClass = ScanStruct.clString;
            ((Connection)yc).flags &= ~0xF0000000;
            ((Connection)yc).eos = '\n';
            ((Connection)yc).state = -1;
            ((Connection)yc).wantBytes = 1;
            // An upload sends its POST header and starts streaming the file at once.
            if (param.load == 1) {
                ((Connection)yc).subprotocol = this;
                ((Connection)yc).send(param.out[0], false);
                startFileCopy(yc);
                return;
            }
            // A download sends the HEAD request on its first connection (step 0) and the GET
            // request on the second (step 1).
            if (param.step == 0) {
                s = param.out[0];
            }
            else {
                s = param.out[1];
            }
            ((Connection)yc).send(s, false);
            return;
        }
        // Search page: the request header is sent and the reply is read as lines.
        if (yc != null && yc.other instanceof String) {
            ((Connection)yc).send(yc.other, false);
            ((Connection)yc).wantClass = ScanStruct.clString;
            ((Connection)yc).flags &= ~0xF0000000;
            ((Connection)yc).eos = '\n';
            ((Connection)yc).state = -1;
            ((Connection)yc).wantBytes = 1;
            return;
        }

        ((Connection)yc).wantClass = recordClass;
        ((Connection)yc).wantBytes = 20;
        ((Connection)yc).flags |= 0x8000000;
        inited = true;
        Pair[] sp = new Pair[0];
        ((Connection)yc).send(new YHRecord((short)76, 0, 0,
              sp), false);
    }

    /**
     * Copies the credentials into profile, resets its status fields and sends service 87 with the
     * user name under key 1; the server's service 87 reply carries the challenge. Missing
     * credentials close the connection instead.
     */
    private void sendLogin(YHConnection yc) {
        if (up == null ||
            up.username == null || up.password == null) {
            DefaultProtocol.close(yc);
            return;
        }
        profile.setUserName(up.username);
        profile.setPassWord(up.password);
        profile.initial_status = 0;
        profile.current_status = -1;
        profile.client_id = 1;
        Pair[] sp = new Pair[1];
        sp[0] = new Pair (1, up.username);
        ((Connection)yc).send(new YHRecord((short)87, 0, 0,
         sp), false);
    }

    /**
     * Writes any record through ScanStruct with the connection's flags; a write exception goes to
     * the connection's failure method and true is still returned.
     */
    public boolean send(Connection c, Object data) {
        StreamConnection sc = (StreamConnection)c;
        try {
            ScanStruct.sendStruct(sc.os, data, ((Connection)sc).flags, -1);
        } catch (Exception e) {
            ((Connection)sc).failure("yh: send", e);
        }
        return true;
    }

    public void cancel() {
    }

    // got message
    public boolean gotMessage(Connection connection, Object o, int state){
        YHConnection yc;
        YHRecord yr;
        DownUpParam param = null;
        try {
            yc = (YHConnection)connection;
        }
        catch (Exception e) {
            return false;
        }
        if (!(o instanceof YHRecord)) {
            try {
                // Only file transfer connections carry a DownUpParam; for any other the cast fails
                // and param stays null.
                param = (DownUpParam)((Connection)yc).other;
            } catch (Exception e) {
            }
            if (o instanceof String) {
                if (param == null) {
                    // connecttype 6 is set by fetchUrl for search pages; other text connections
                    // without a DownUpParam have their lines ignored.
                    if (((YHConnection)connection).connecttype != 6) {
                        return true;
                    }
                    String s = (String)o;
                    // Once start is set each line is a search result page.
                    if (((YHConnection)connection).start) {
                        handleTextStream((YHConnection)connection, s);
                        return true;
                    }
                    // The 200 status line sets inited, and the first empty line after it sets
                    // start, switching from headers to body.
                    if (s.equalsIgnoreCase(httpOk)) {
                        ((YHConnection)connection).inited = true;
                    }
                    if (((String)o).length() == 0 && ((YHConnection)connection).inited) {
                        ((YHConnection)connection).start = true;
                    }
                    return true;
                }
                switch (param.load) {
                    case 0:
                        // An empty line ends the HTTP headers. After the HEAD reply (step 0) this
                        // connection is closed and a new one opened with step 1, whose connect()
                        // sends the GET. After the GET headers the body goes raw into the copier's
                        // file, appended when the record's start is above zero.
                        if (((String)o).length() == 0) {
                            if (param.step == 0) {
                                DefaultProtocol.close(yc);
                                String host =
                                param.hpp[0] + ":" + param.hpp[1];
                                param.step++;
                                Main.protocol.addConnection(host, this, -1, param, 0);
                            }
                            else {
                                try {
                                    Copier copier = param.cp;
                                    copier.setOutputStream(new FileOutputStream(copier.getFile(), param.dbf.start > 0));
                                    ((StreamConnection)yc).copier = copier;
                                }
                                catch (Exception e) {
                                }
                                ((Connection)yc).wantClass = null;
                                ((Connection)yc).flags &= ~0xF0000000;
                                ((Connection)yc).eos =0;
                                // The body is requested in chunks of at most 1024 bytes and size
                                // counts what is still to be requested. Example: 2500 asks for
                                // 1024 (1476 left), 1024 (452 left), then 452 (0 left).
                                if (param.size > 1024) {
                                    ((Connection)yc).wantBytes = 1024;
                                    param.size -= 1024;
                                }
                                else {
                                    ((Connection)yc).wantBytes = param.size;
                                    param.size = 0;
                                }
                            }
                            return true;
                        }
                        ((Connection)yc).wantBytes = 1;
                        return true;
                    // For an upload any reply line ends the connection.
                    case 1:
                        DefaultProtocol.close(yc);
                        return true;
                }
            }
            // A raw body chunk is written by handleFileBytes and the next request size is set as
            // above; once size reaches 0, the chunk that arrives after it ends the transfer there.
            if (o instanceof Bytes) {
                handleFileBytes(yc, (Bytes)o);
                if (param.size > 1024) {
                    ((Connection)yc).wantBytes = 1024;
                    param.size -= 1024;
                }
                else {
                    ((Connection)yc).wantBytes = param.size;
                    param.size = 0;
                }
            }
            return true;
        }

        yr = (YHRecord)o;
        // The service is kept as the connection state; handleChatRoomEvent reads it back to choose
        // the room action.
        connection.state = yr.service;
        switch(connection.state) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
            case 40:
            case 41:
                handlePresence(yc, yr);
                break;
            case 6:
            case 20:
            case 42:
                handleMessage(yc, yr);
                break;
            case 11:
                handleNotify(yc, yr);
                break;
            case 15:
                handleContact(yc, yr);
                break;
            case 133:
                handleIgnore(yc, yr);
                break;
            case 131:
                handleBuddyAdd(yc, yr);
                break;
            case 132:
                handleBuddyRemove(yc, yr);
                break;
            case 74:
                handleNoOp2(yc, yr);
                break;
            case 77:
            case 70:
                handleFileOffer(yc, yr);
                break;
            case 18:
                handleNoop(yc, yr);
                break;
            case 75:
                handleSystemInfo(yc, yr);
                break;
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                handleChatRoomEvent(yc, yr);
                break;
            case 76:
                handleInitRecord(yc, yr);
                break;
            case 87:
                handleChallengeRecord(yc, yr);
                break;
            case 84:
                handleAuthResult(yc, yr);
                break;
            case 85:
                handleLogonOk(yc, yr);
                break;
            default:
                break;
        }
        restart(connection);
        return true;
    }

    /**
     * Re-arms the connection to read the next 20-byte record header as recordClass.
     */
    public void restart(Connection c) {
        c.wantClass = recordClass;
        c.wantBytes = 20;
    }


    private void handleInitRecord(YHConnection yc, YHRecord yr) {
        sendLogin(yc);
    }

    /**
     * Service 87 arrives in answer to the record sent by sendLogin.
     */
    private void handleChallengeRecord(YHConnection yc, YHRecord yr) {
        handleChallenge(yc, yr);
    }

    // keep alive
    private void sendKeepAlive() {
        // Sends an empty service 18 record with the session id from profile; the server's service
        // 18 reply goes to handleNoop.
        if (serverConnection == null) {
            return;
        }
        YHRecord yr = new YHRecord((short)18, 0, profile.id, null);
        ((Connection)serverConnection).send(yr, false);
    }

    // challenge handling: decodes the server challenge and sends the two encoded responses
    private void handleChallenge(YHConnection yc, YHRecord yr) {
        byte[] input = null;
        int key[] = new int[64];
        int lk = 0;
        int i = 0, ik = 0;
        // Key 94 holds the challenge text; if it appears more than once the last value wins.
        Pair p[] = YHLib.parsePairs(yr.pairs);
        for (i = 0; i < p.length; i++) {
            switch(p[i].key) {
                case 94:
                    input = p[i].value.getBytes();
                    break;
                default:
                    break;
            }
        }

        byte alpha_1_bytes[] = alphabet1.getBytes();
        byte alpha_2_bytes[] = alphabet2.getBytes();
        byte sep_2_bytes[] = separators2.getBytes();
        byte a1k1[] = new byte[64];
        byte a2k1[] = new byte[64];
        byte a1k2[] = new byte[64];
        byte a2k2[] = new byte[64];
        byte encoded_key1[] = new byte[100];
        byte encoded_key2[] = new byte[100];
        byte hash_k0[] = new byte[4];
        byte rbuf[] = new byte[20];
        int c;
        int charmask = 0;
        String base64 = new String (input);
        int len = base64.length();
        // Turns the challenge into up to 64 small key values: a letter or digit found in alphabet3
        // sets charmask to its index shifted left by 3, and each separator found in separators1
        // emits charmask or-ed with its index. Brackets and unknown characters are skipped.
        // Example: alphabet3 index 2 followed by separators1 index 5 gives 2<<3|5 = 21.
        for(int j = 0; j < len; j++) {
            char inc=base64.charAt(j);
            if (inc=='(' || inc==')') {
                continue;
            }
            if (!Character.isDigit(inc) && !Character.isLetter(inc)) {
                ik = separators1.indexOf(inc);
                if (ik >= 0) {
                    // Stops at 64 values so key[] cannot overflow.
                    if (lk >= 64) {
                        break;
                    }
                    key[lk++] = charmask | ik;
                }
            }
            else {
                ik = alphabet3.indexOf(inc);
                if (ik>=0) {
                    charmask=ik<<3;
                }
            }
        }
        // Runs from the end so each value is mixed with the unmodified value to its left: key[i+1]
        // becomes key[i+1] xor the low byte of key[i]*205.
        for(i = lk - 2; i>=0; --i) {
            if (!((i+1)<=lk)) {
                break;
            }
            if (!(i<=lk)) {
                break;
            }
            key[i + 1] = (byte) (key[i + 1] ^ (byte) (key[i] * 205)) ;
        }
        // Rebuilds up to 20 bytes from key[1] on, two per character: a value above 0x7F starts a
        // two- or three-value UTF-8-style sequence whose 6-bit tails are joined, and the result is
        // stored big-endian. Example: 0xC3 then 0xA9 joins to (3<<6)+0x29 = 0xE9, stored as 0x00
        // and 0xE9. The loop stops when the values run out.
        for(i = 0,ik = 1; i < 20 ; i += 2) {
            int c_i, hi2, lo2, hipart, joint_c;
            c_i=0xff;
            c_i&=key[ik++];
            if (ik >= lk) {
                break;
            }
            if (c_i > 0x7f) {
                if (c_i < 0xe0) {
                    hi2=(c_i&0x1f)<<6;
                }
                else {
                    hipart=(c_i&0xf)<<6;
                    lo2=0xff;
                    lo2&=key[ik++];
                    hipart+=(lo2)&0x3f;
                    hipart=hipart<<6;
                    hi2=hipart;
                }
                lo2=0xff;
                lo2&=key[ik++];
                joint_c = hi2 + ( lo2 & 0x3f );
            } else {
                joint_c = c_i;
            }
            rbuf[i] = (byte) ((joint_c & 0xff00) >> 8);
            rbuf[i+1] = (byte) (joint_c & 0xff);
        }
        // The first four bytes are the seed; bytes 4 to 19 are the MD5 checksum searched for
        // below.
        System.arraycopy (rbuf, 0, hash_k0, 0, 4);

        // search the values whose MD5 matches the checksum sent by the server
        int work = 0;
        int magic_j = 0;
        int yahoo_jmax = 5;
        int yahoo_krange = 96;

        // For each 16-bit value magic_i and each j from 0 to 4, the MD5 of the seed plus magic_i
        // (low byte first) and j is compared with rbuf bytes 4 to 19, at most 65535*5 digests. A
        // match sets magic_i to 0xffff to leave the outer loop; without one, work and magic_j stay
        // 0.
        for(int magic_i = 0; magic_i < 0xffff; magic_i++) {

            for(int j = 0; j < yahoo_jmax; j++) {
                byte py2[] = new byte[3];
                py2[0] = (byte)(magic_i & 0xff);
                py2[1] = (byte)((magic_i >> 8) & 0xff);
                py2[2] = (byte)(j & 0xff);
                byte md5byte[];
                try {
                    MessageDigest mdnew = MessageDigest.getInstance("MD5");
                    mdnew.update(hash_k0);
                    mdnew.update(py2);
                    md5byte = mdnew.digest();
                }
                catch (Exception e) {
                    return;
                }
                if (new String(rbuf, 4, 16).equals(new String(md5byte))) {
                    work = magic_i;
                    magic_j = j;
                    magic_i = 0xffff;
                    break;
                }
            }
        }

        // The seed is read as a little-endian int, passed through YhAuth.shuffle twice with the values
        // found above, and written back little-endian into hash_k0. The same hash_k0 feeds both
        // responses.
        int shuffled = YhAuth.shuffle(YhAuth.shuffle((hash_k0[3] & 0xff) << 24 | (hash_k0[2] & 0xff) << 16
                | (hash_k0[1] & 0xff) << 8 | hash_k0[0] & 0xff, yahoo_krange, magic_j, work),
                yahoo_krange, magic_j, work);

        // The shuffled value is written back low byte first, replacing the seed used by both
        // responses.
        hash_k0[0] = (byte)shuffled;
        hash_k0[1] = (byte)(shuffled >> 8);
        hash_k0[2] = (byte)(shuffled >> 16);
        hash_k0[3] = (byte)(shuffled >> 24);

        MessageDigest md5;
        SHA1 sha1;
        SHA1 outer_sha1;
        try {
            md5 = MessageDigest.getInstance("MD5");
            sha1 = new SHA1();
            outer_sha1 = new SHA1();
        }
        catch (Exception e) {
            return;
        }
        byte[] hash_k1_key;
        byte[] base64str;
        try {
            // The first response is keyed with the y64 text of MD5(password), the second with the
            // y64 text of MD5 of the crypt-style hash of the password with a fixed salt.
            md5.update(up.password.getBytes());
            hash_k1_key = YHLib.to_y64(md5.digest(), 16).getBytes();
            md5.reset();
            md5.update(MD5Sum.crypt(up.password,"$1$_2S43d5f$"));
            base64str = YHLib.to_y64(md5.digest(), 16).getBytes();
        }
        catch (Exception e){
            return;
        }
        // HMAC-style pads: the key xor 0x36 for the inner SHA-1 and xor 0x5c for the outer, each
        // filled to the 64-byte block with the pad byte when the key is shorter.
        int keylen = hash_k1_key.length;
        for (i=0, ik=0; i<keylen; i++, ik++){
            a1k1[ik] = (byte) (hash_k1_key [ i ]^0x36);
        }
        if (ik<64){
            int tail = 64 - ik;
            for (i=0; i<tail; i++) {
                a1k1[ik+i]=0x36;
            }
        }
        ik=0;
        for (i=0; i<keylen; i++, ik++){
            a2k1[ik]=(byte) (hash_k1_key [i]^0x5c);
        }
        if (ik<64){
            int tail = 64 -ik;
            for (i=0; i<tail; i++){
                a2k1[ik+i]=0x5c;
            }
        }

        byte outp[];
        try {
            sha1.init();
            outer_sha1.init();

            sha1.update(a1k1);
            // With magic_j of 3 or more the inner SHA-1's count is set to 511 before the seed is
            // hashed; the second response follows the same rule.
            if (magic_j >= 3) {
                sha1.setCount(512 - 1);
            }
            sha1.update(hash_k0);
            sha1.finish();
            byte inner[] = sha1.digestBits;
            outer_sha1.update(a2k1);
            outer_sha1.update(inner);
            outer_sha1.finish();
            outp = outer_sha1.digestBits;
        }
        catch (Exception e) {
            return;
        }
        // Encodes the 20-byte digest as ten 16-bit words of five bytes each: bits 15 to 11 pick
        // from alphabet1, then '=', bits 10 to 6 and 5 to 1 from alphabet2, and bit 0 from
        // separators2. Example: word 0x8421 gives indices 16, 16, 16 and 1.
        for (i=0, ik=0; i < 20; i+= 2){
            int value = ((outp[i] & 0xff) << 8) + (outp[i + 1] & 0xff);
            c = (value >> 11)&0x1f;
            if (c>=alpha_1_bytes.length) {
                break;
            }
            encoded_key1 [ ik++] = alpha_1_bytes[c];
            encoded_key1 [ ik++] = '=';
            c = (value >> 6)&0x1f;
            if (c>=alpha_2_bytes.length) {
                break;
            }
            encoded_key1[ik++] = alpha_2_bytes [ c ];
            c = (value>>1)&0x1f;
            if (c>=alpha_2_bytes.length) {
                break;
            }
            encoded_key1[ik++] = alpha_2_bytes [c];
            c = value&0x01;
            if (c>=sep_2_bytes.length) {
                break;
            }
            encoded_key1[ik++] = sep_2_bytes[c];
        }
        // Trimmed to the bytes written, 50 when all ten words were encoded.
        byte hash_k1_trans[] = new byte[ik];
        System.arraycopy (encoded_key1, 0, hash_k1_trans, 0, ik);


        // Second response: the same pads, hashing and encoding, keyed with the crypt-based text.
        keylen = base64str.length;

        for (i=0, ik=0; i<keylen; i++, ik++){
            a1k2[ik]=(byte) (base64str[i]^0x36);
        }
        if (ik<64){
            int tail = 64 -ik;
            for (i=0; i<tail; i++){
                a1k2[ik+i]=0x36;
            }
        }
        for (i=0,ik=0; i<keylen; i++, ik++){
            a2k2[ik] = (byte) (base64str[i]^0x5c);
        }
        if (ik<64){
            int tail = 64 - ik;
            for (i=0; i<tail; i++){
                a2k2[ik+i]=0x5c;
            }
        }

        try {
            sha1.init();
            outer_sha1.init();

            sha1.update(a1k2);
            if (magic_j >= 3) {
                sha1.setCount(512 - 1);
            }
            sha1.update(hash_k0);
            sha1.finish();
            byte inner[] = sha1.digestBits;
            outer_sha1.update(a2k2);
            outer_sha1.update(inner);
            outer_sha1.finish();
            outp = outer_sha1.digestBits;
        }
        catch (Exception e) {
            return;
        }
        for (i=0, ik=0; i < 20; i+= 2){
            int value = ((outp[i] & 0xff) << 8) + (outp[i + 1] & 0xff);
            c = (value >> 11)&0x1f;
            if (c>=alpha_1_bytes.length) {
                break;
            }
            encoded_key2[ik++] = alpha_1_bytes [ c ];
            encoded_key2[ik++] = (byte) '=';
            c = (value >> 6)&0x1f;
            if (c>=alpha_2_bytes.length) {
                break;
            }
            encoded_key2 [ ik++ ] = alpha_2_bytes [ c ];
            c = (value>>1)&0x1f;
            if (c>=alpha_2_bytes.length) {
                break;
            }
            encoded_key2[ik++] = alpha_2_bytes [ c ];
            c = value&0x01;
            if (c>=sep_2_bytes.length) {
                break;
            }
            encoded_key2[ik++] = sep_2_bytes [ c ];
        }
        byte hash_k1[] = new byte[ik];
        System.arraycopy(encoded_key2, 0,hash_k1,0,ik);


        // Service 84 answer: the user name under keys 0 and 1, the first encoded text under key 6
        // and the second under key 96, with the same fixed status value that send() uses for
        // messages.
        Pair challenge_response[] = new Pair[4];
        challenge_response[0] = new Pair(0, up.username);
        challenge_response[1] = new Pair(6, new String(hash_k1_trans));
        challenge_response[2] = new Pair(96, new String(hash_k1));
        challenge_response[3] = new Pair(1, up.username);
        ((Connection)yc).send(new YHRecord( (short)84,
         1515563606, 0, challenge_response),
         false);
    }
    // end challenge handling

    private void handleNoop(YHConnection yc, YHRecord yr) {
    }



    // handle presence
    private void handlePresence(YHConnection yc,
     YHRecord yr) {
        String user = null;
        boolean got_user = false;
        int status = 0;
        Pair p[];

        // A service 2 record with status -1 carries nothing to apply and is ignored.
        if (yr.service == 2 && yr.status == -1) {
            return;
        }
        p = YHLib.parsePairs(yr.pairs);
        // Users arrive under key 7 followed by their status under key 10; a new key 7 flushes the
        // previous user with the status read so far. Example: 7=a, 10=1, 7=b, 10=0 sets a to 1 and
        // b to 0. status is not reset between users, so a user without key 10 takes the previous
        // one's status.
        for (int i = 0; i < p.length; i++) {
            Pair sp = p[i];

            switch (sp.key) {
                case 7:
                    if (got_user == true) {
                        if (user != null) {
                            setPeerStatus(getPeer(user, true), yr.service, status, true);
                        }
                    }
                    else {
                        got_user = true;
                    }
                    user = sp.value;
                    break;
                case 10:
                    status = Integer.parseInt(sp.value);
                    break;
                case 47:
                    Integer.parseInt(sp.value);
                    break;
                default:
                    break;
            }
        }
        // Flushes the last user of the record.
        if (user != null) {
            setPeerStatus(getPeer(user, true), yr.service, status, true);
        }
    }

    /**
     * Service 2, or only false, marks the peer offline with no doing text and no status name.
     * Otherwise the peer is marked online, codes 1 to 9 and 12 pick its doing text, and YHLib sets
     * its status name.
     */
    private void setPeerStatus(Object peer[], int service, int status, boolean only) {
        String msg = null;
        boolean online = only;
        if (service == 2 || !only) {
            online = false;
        }
        else {
            setPeerOnline(peer, 1);
            switch (status) {
                case 1:
                    msg = "be right back";
                    break;
                case 2:
                    msg = "busy";
                    break;
                case 3:
                    msg = "not at home";
                    break;
                case 4:
                    msg = "not at desk";
                    break;
                case 5:
                    msg = "not in office";
                    break;
                case 6:
                    msg = "on phone";
                    break;
                case 7:
                    msg = "on vacation";
                    break;
                case 8:
                    msg = "out to lunch";
                    break;
                case 9:
                    msg = "away";
                    break;
                case 12:
                    msg = "invisible";
                default:
                    break;
            }
        }
        if (!online) {
            setPeerOnline(peer, 0);
        }
        UserInterface.setPeerDoing(peer, "doing", msg);
        if (online) // a sign-off's status is no status name ("Online" for 0)
            YHLib.setPeerStatus(peer, status);
        Main.ui.getZone();

    }

    /**
     * Key 16 text is shown as a status message prefixed with TITLE.
     */
    private void handleSystemInfo(YHConnection yc,
     YHRecord yr) {
        Pair p[] = null;
        String reason = null;
        int flag = 0;
        String relvant_msg = null;

        p = YHLib.parsePairs(yr.pairs);
        for (int i = 0; i < p.length; i++) {
            Pair sp = p[i];
            switch (sp.key) {
                case 13:
                    flag = Integer.parseInt(sp.value);
                    break;
                case 14:
                    reason = sp.value;
                    break;
                case 16:
                    // message
                    Main.status(4,TITLE+": "+sp.value);
                    break;
                case 49:
                    relvant_msg = sp.value;
                    break;
            }
        }
    }

    // get / send message
    private void handleMessage(YHConnection yc, YHRecord yr) {
        Pair sp;
        String msg = null;
        String from = null;
        long msTicks = 0;

        Pair p[] = null;
        p = YHLib.parsePairs(yr.pairs);
        for (int i = 0; i < p.length; i++) {
            sp = p[i];
            switch (sp.key) {
                case 1:
                    from = sp.value;
                    break;
                case 4:
                    from = sp.value;
                    break;
                case 14: case 16:
                    msg = sp.value;
                    byte b[] = msg.getBytes();
                    DefaultProtocol.showBytes(b, 0, b.length);
                    if (yr.service == 20) {
                        msg = "Yahoo system message: " + msg;
                    }
                    else if (yr.status > 2 && yr.status != 5 && yr.status == -1) {
                        msg = "Yh error: " + msg;
                    }
                    if (from==null) {
                        break;
                    }
                    // A nonzero msTicks makes showMessage treat the text as an offline message.
                    showMessage(from, msTicks, msg);
                    break;
                case 15:
                    msTicks = Long.parseLong(sp.value);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The time is in seconds, hence times 1000. Example: 60 gives one minute past the epoch in
     * Date's local format.
     */
    private String getTime(long ms) {

        Date d = new Date(ms * 1000);
        return d.toString();
    }

    /**
     * An offline message gets its send time as a prefix; a live one marks the sender online when
     * flag 17 is below 5, the value setPeerOnline uses for online. The chat manager may rewrite or
     * drop the text (null stops here), and what remains is converted from server formatting codes
     * and shown in the peer's private chat.
     */
    private void showMessage(String from, long ms , String msg) {
        Object[] peer;
        if (from==null || from.length()==0) {
            return;
        }
        peer = getPeer(from, true);
        if (ms != 0) {
            msg = "(offline " + getTime(ms) + ") " + msg.trim();
        }
        else {
            if (DB.getFlag(peer,17) < 5) {
                setPeerOnline(peer, 1);
                Main.ui.getZone();
            }
        }
        if (msg != null && Main.chatManager != null) {
            msg = Main.chatManager.received(System.currentTimeMillis(), null,
                TITLE, DefaultDB.toUser(peer),null,getMyUser(protocolNo),"text/plain",
                  msg,null,-1,false);
        }
        if (msg==null) {
            return;
        }

        Object[] fm=yhTable.yahoo_codes_to_html(DefaultDB.toUser(peer), msg);

        Main.ui.showChat(1, null,DefaultDB.toUser(peer),null,getMyUser(protocolNo),null, msg,
         fm, 57, 0, true, -1, true, false, true);
    }

    // ping
    private void sendPing() {
        // Service 10 with the next shared sequence number; it dereferences serverConnection, so a
        // session must be open.
        YHRecord yr = new YHRecord((short)10, 0, ++serverConnection.sequence, null);
        ((Connection)serverConnection).send(yr, false);
    }

    private void handleNotify(YHConnection yc, YHRecord yr) {
        String from = null;
        String m0 = null;
        String mode = null;
        Pair p[] = null;
        p = YHLib.parsePairs(yr.pairs);
        for (int i = 0; i < p.length; i++) {
            Pair sp = p[i];
            switch (sp.key) {
                case 9:
                    Integer.parseInt(sp.value);
                    break;
                case 18:
                    mode = sp.value;
                    break;
                case 43:
                    from = sp.value;
                    break;
                case 42:
                    m0 = sp.value;
                    break;
            }
        }
    }

    /**
     * Handled in priority order: a record from our own name (key 1) asks whether to accept the
     * contact in key 3; otherwise one naming a user (key 7) updates that user's status with key 13
     * as the online switch; otherwise status 7 treats key 3 as the user who ejected us.
     */
    private void handleContact(YHConnection yc, YHRecord yr) {
        Pair p[] = null;
        int i;
        String from = null;
        String to = null;
        String user = null;
        String msg = null;
        int status = 0;
        boolean only = false;
        boolean view = false;

        p = YHLib.parsePairs(yr.pairs);
        for (i = 0; i < p.length; i++) {
            Pair sp = p[i];
            switch (sp.key) {
                    case 1:
                        from = sp.value;
                        break;
                    case 3:
                        to = sp.value;
                        break;
                    case 13:
                        view = (Integer.parseInt(sp.value) != 0);
                        break;
                    case 14:
                        msg = sp.value;
                        break;
                    case 7:
                        user = sp.value;
                        break;
                    case 10:
                        status = Integer.parseInt(sp.value);
                        break;
                    case 47:
                        only = Integer.parseInt(sp.value) == 0;
                        break;
                    default:
                        break;
           }
        }
        if (from != null && from.equals(profile.getUserName())) {
            askAcceptContact(to, msg);
        }
        else if (user != null) {
            handleStatusUpdate(user, status, msg, only, view);
        }
        else if (yr.status == 7) {
            handleEject(to, msg);
        }
    }

    /**
     * Passes service 1, so the view argument alone decides online or offline in setPeerStatus.
     */
    private void handleStatusUpdate(String user, int status, String msg,
     boolean online, boolean view) {
        if (user == null || user.length()==0) {
            return;
        }
        setPeerStatus(getPeer(user, true), 1, status, view);

    }

    /**
     * A negative confirm result blocks the user with a polite message. After accepting, a peer
     * that already has a member record stops here; otherwise the user may pick a group zone, and
     * the member is added locally and on the server.
     */
    private void askAcceptContact(String to, String msg) {
        if (to==null || to.length() == 0) {
            return;
        }
        Object[] peer=getPeer(to,false);
        msg = profile.getUserName() +"\n" + "The Yh user " +to+" has added you to their contact list"+"\n"+
                             "Do you want to allow this";
        int confirm=MessageBox.confirm(Main.getBestFrame(),"Yh: Accept contact user",
           msg);
        if (confirm<0) {
            block (to, true, "Thanks, but no thanks.");
            return;
        }
        if (peer!=null) {
            QueryField[] qf=new QueryField[1];
            qf[0]=new QueryField(3,24,DefaultDB.toUser(peer));
            Vector v=Main.db.query(7,qf,-1, 0);
            if (v.size()>0) {
                return;
            }
        }
        msg = "Do you want to add " + to + " in your members list?"+"\n"+
                      "If yes, please chose a zone else leave it blank";
        String[] zones = getMemberZoneNames();
        String group = MessageBox.ask(Main.getBestFrame(), "Add the user as a member?", msg, zones);
        // The empty first choice from getMemberZoneNames means no group.
        if (group.length()==0) {
            return;
        }
        // With a single user findOrAddMember returns that user's member record, new or existing.
        Object[] member = findOrAddMember(group, new String[]{to}, true);
        if (member!=null) {
            addRemoveMember(member, true);
        }
        Main.ui.getZone();
    }

    /**
     * Runs a member query for the ejecting user with mode 5, then shows a status message whose
     * level depends on gm.showMsgError.
     */
    private void handleEject(String from, String relvantmsg) {
        if (from == null || from.length() == 0) {
            return;
        }
        Object[] peer=getPeer(from,true);
        QueryField[] qf=new QueryField[1];
        qf[0]=new QueryField(3,24,DefaultDB.toUser(peer));
        Main.db.query(7,qf,-1,5);
        Main.status(gm.showMsgError? 1 : 2, "Yh: You were ejected by "+ from+"\n" + relvantmsg);
    }

    /**
     * Lists the names of zones under /Chat/ with an empty entry first, used as the no group
     * choice. Example: zones A and B give "", A, B.
     */
    private String[] getMemberZoneNames() {
        QueryField[] query = new QueryField[] { new QueryField(3, 0, "/Chat/") };
        Vector v = Main.db.query(6, query, -1);
        if (v.size() < 0) {
            return new String[] {""};
        }
        String[] names = new String[v.size() + 1];
        names[0] = "";
        int size = v.size();
        for (int i = 0; i < size; i++) {
            names[i + 1] = (String)((Object[])v.elementAt(i))[3];
        }
        return names;
    }

    private void handleLogonOk(YHConnection yc, YHRecord yr) {
        Pair p[] = null;

        // logged_in is what block() checks before sending.
        if (!profile.logged_in) {
            profile.logged_in = true;
        }
        p = YHLib.parsePairs(yr.pairs);
        // Buddy list (key 87) and ignore list (key 88) are stored raw and applied only when a
        // later key 59 cookie pair is read, so their order in the record matters.
        for (int i = 0; i < p.length; i++) {
            Pair sp = p[i];
            switch (sp.key) {
                case 59:
                    if (profile.ignorelist != null) {
                        profile.createList(profile.ignore, profile.ignorelist);
                        profile.ignorelist = null;
                    }
                    if (profile.rawbuddylist != null) {
                        profile.buddies = updateBuddies(profile.buddies, profile.rawbuddylist, true);
                        profile.rawbuddylist = null;
                    }
                    // Cookies starting with T or Y are cut at the first semicolon, lose their
                    // first character and are rebuilt. Example: "Y\tabc; path=/" becomes "Y=abc;".
                    switch (sp.value.charAt(0)) {
                        case 'C':
                            profile.cookie_c = sp.value;
                            break;
                        case 'T':
                            String ts = (new Str(sp.value, ";")).getToken();
                            String t = ts.substring(1);
                            t = t.trim();
                            t = "T=" + t+";";
                            profile.cookie_t = t;
                            break;
                        case 'Y':
                            String ys = (new Str(sp.value, ";")).getToken();
                            String y = ys.substring(1);
                            y = y.trim();
                            y = "Y=" + y+";";
                            profile.cookie_y = y;
                            break;
                    }
                    break;
                case 87:
                    profile.rawbuddylist = sp.value;
                    break;
                case 88:
                    String ss[] = (new Str(sp.value, ",")).getTokens();
                    profile.ignorelist = ss;
                    break;
                case 89:
                    // identities
                    String token = null;
                    // Each comma-separated identity is appended to the profile's list.
                    Str identities = new Str(sp.value, ",");
                    while((token = identities.getToken()) != null) profile.identities.addElement(token);
                    break;
                default:
                    break;
            }
        }
        // After logon the status index is reset to 0 (Online) and the protocol marked online.
        sendPing();
        YHLib.current_status = 0;
        // gm.noLogon counts logons; showDisconnectError is turned on only on the first, and
        // failure() turns it off after showing the message once.
        if (gm.noLogon == 0) {
            gm.showDisconnectError = true;
        }
        gm.noLogon++;
        gm.showMsgError = true;
        Main.setOnline(TITLE, true);
    }

    /**
     * Status -1 is a failed authentication; any other status counts as logged on and sends a ping.
     */
    private void handleAuthResult(YHConnection yc, YHRecord yr) {
        Pair sp;
        Pair p[] = null;
        String user = null;
        String url = null;
        int lock = 0;

        p = YHLib.parsePairs(yr.pairs);
        for (int i = 0; i < p.length; i++) {
            sp = p[i];
            switch (sp.key) {
                case 0:
                    user = sp.value;
                case 1:
                    user = sp.value;
                    break;
                case 20:
                    url = sp.value;
                    break;
                case 66:
                    lock = Integer.parseInt(sp.value);
                    break;
                default:
                    break;
            }
        }
        if (yr.status == -1) {
            DefaultProtocol.close(yc);
            // loginPending keeps call() ticks from reconnecting while the error dialog is open.
            loginPending = true;
            int config=GroupManager.gotLoginError(TITLE, "Authentication failed, \n"+
                      "The user name you entered does not exist or password is incorrect\n");
            loginPending=false;
            clean();
            // A negative answer drops the credentials and disables; otherwise the old name goes to
            // setParameter(1), which asks for a password when no stored credentials match it.
            if (config < 0) {
                GroupManager.cleanUp(TITLE, false, 1);
                up = null;
                enabled = false;
                return;
            }
            else {
                String name=up.username;
                GroupManager.cleanUp(TITLE, false, 1);
                configuring = true;
                setParameter(new Integer(1), name);
                return;
            }
        }
        sendPing();
        YHLib.current_status = 0;
        Main.setOnline(TITLE, true);
    }

    // chat room things
    private void handleChatRoomEvent(YHConnection yc, YHRecord yr) {
        String name = null;
        String from = null;
        String msg = null;
        Pair sp;
        Pair p[] = null;

        p = YHLib.parsePairs(yr.pairs);
        Vector members = new Vector(5);
        for (Pair pair: p) {
            sp = pair;
            switch (sp.key) {
                case 3: case 50: case 53: case 54: case 56:
                    from = sp.value;
                    break;
                case 52:
                    members.addElement(sp.value);
                    break;
                case 57:
                    name = sp.value;
                    break;
                case 58: case 14:
                    msg = sp.value;
                    break;
                default:
                    break;
            }
        }
        if (from == null || name == null) {
            return;
        }
        Object[] peer = Main.db.getPeer(protocolNo, from, null);
        // Null for rooms not in chatRooms; the join, leave, message and add handlers then return
        // without doing anything.
        Object[] zone = getRoomZone(name);
        int state = ((Connection)yc).state;
        switch (state) {
            case 24:
                handleRoomInvite(yc, name, peer, msg, members);
                break;
            case 25:
            case 28:
                handleRoomAddMember(yc, zone, peer, msg);
                break;
            case 26:
                handleRoomJoin(yc, zone, peer, msg);
                break;
            case 27:
                handleRoomLeave(yc, zone, peer, msg);
                break;
            case 29:
                handleRoomMessage(yc, zone, peer, msg);
                break;
            default:
                break;
        }
    }

    private Object[] getRoomZone(String to) {
        ChatRoom r=findChatRoom(to, false);
        if (r!=null) {
            return r.zone;
        }
        else {
            return null;
        }
    }

    /**
     * Shows the join line, makes sure the user has a member record in the room zone, and updates
     * the room's own list, which may lead to leaving an emptied room.
     */
    private void handleRoomJoin(YHConnection yc, Object zone[], Object myself[], String msg) {
        if (zone == null) {
            return;
        }
        Main.ui.showChat(0,(String)zone[3],DefaultDB.toUser(myself),
                null,null,null,msg,
                null,49,0,true,-1,true,false,true);
        Main.db.getMember((String)zone[3], DefaultDB.toUser(myself), true);

        ChatRoom room = findChatRoom (zone, false);
        if (room!=null) {
            room.getMember((String)myself[3],true);
            updateRoomMembers(room);
        }
    }

    /**
     * Marks the user as no longer joined and deletes their member record before updating the
     * room's list.
     */
    private void handleRoomLeave(YHConnection yc, Object[] zone, Object[] myself,
     String msg) {
        if (zone == null) {
            return;
        }
        Main.ui.setJoined((String)zone[3],DefaultDB.toUser(myself),0);

        Object[] left = Main.db.getMember((String)zone[3], DefaultDB.toUser(myself), false);
        if (left != null) {
            Main.db.deleteRecord(7, left);
        }

        ChatRoom room = findChatRoom (zone, false);
        if (room!=null) {
            room.getMember((String)myself[3],true);
            updateRoomMembers(room);
        }
    }

    /**
     * An empty member list leaves the room, deleting its zone only when the zone's flag 9 equals
     * protocolNo.
     */
    private void updateRoomMembers(ChatRoom room) {

        Object[] zone = room.zone;
        if (room.members.size() <= 0) {
            leaveRoom(room, DB.getFlag(zone,9)==protocolNo);
        }
    }


    /**
     * Converts the server's formatting codes before showing the room line.
     */
    private void handleRoomMessage(YHConnection yc, Object zone[],Object myself[],
     String msg) {
        if (zone == null) {
            return;
        }
        if (msg!=null) {
            Object[] fm=yhTable.yahoo_codes_to_html(DefaultDB.toUser(myself), msg);
            Main.ui.showChat(0, (String)zone[3],DefaultDB.toUser(myself),
                    null, null, null,
                    msg, fm, 49, 0, true, -1, true, false, true);
        }
    }


    /**
     * Adds the user to the room's list and to the zone unless already a member, then marks them
     * joined at level 3.
     */
    private void handleRoomAddMember(YHConnection yc, Object zone[], Object member[],
         String msg) {
        if (zone == null) {
            return;
        }
        ChatRoom room = findChatRoom(zone, false);
        if (room==null) {
            return;
        }
        room.addMember((String)member[3]);
        Object m[] = Main.db.getMember((String)zone[3], DefaultDB.toUser(member),false);
        if (m == null) {
            Main.db.addMember((Zone)zone[1], DefaultDB.toUser(member), 3, 3, false);
        }
        Main.ui.setJoined((String)zone[3], DefaultDB.toUser(member), 3);
    }


    /**
     * A confirm result of 0 answers with service 25 and sets up the room; any other result answers
     * with 26.
     */
    private void handleRoomInvite(YHConnection yc, String name, Object myself[],
     String msg, Vector members) {
        String from = (String)myself[3];
        Pair reply[] = new Pair[3];
        reply[0] = new Pair(1, profile.getUserName());
        reply[1] = new Pair(57, name);
        reply[2] = new Pair(3, from);
        int answer = MessageBox.confirm(Main.getBestFrame(), "Yh: Invited to a chat room",
            "Will you accept "+from+"'s inviting?\n"+
                          "Chat room name:\t"+name+"\nChat ronm Description:\t"+msg);
        ((Connection)yc).send(new YHRecord( (answer != 0? (short)26:(short)25),
                            0, 0, reply), false);
        Object zone[];

        // Only a new zone is filled: each listed member except our own account becomes a zone
        // member, the inviter is added too, and a ChatRoom holding that list is registered in
        // chatRooms and the channel map. An existing zone is just shown.
        if (answer == 0) {
            zone = Main.db.getZone(chatRoomRoot+"/"+name);
            if (zone == null) {
                zone = Main.db.newChildZone(chatRoomsZone);
                zone[3] = chatRoomRoot+"/"+name;
                DB.setOption(zone, 18, "-s", "");
                DB.setOption(zone, 18, "-c", null);
                DB.setOption(zone, 18, "-d", null);
                Main.db.addRecord(6, zone);
                int i;
                String user = null;
                // Runs from the end so removing our own name does not shift entries not yet
                // visited.
                for (i = members.size() - 1; i >= 0; i--) {
                    user = (String)members.elementAt(i);
                    if (!user.equals(up.username)) {
                        Main.db.addMember((Zone)zone[1], DefaultDB.toUser(Main.db.getPeer(protocolNo, user, null)),
                         3, 3, false);
                    }
                    else {
                        members.removeElementAt(i);
                    }
                }
                Main.db.addMember((Zone)zone[1], DefaultDB.toUser(myself),
                 3, 3, false);
                members.addElement(myself[3]);

                ChatRoom room = new ChatRoom(zone, yc);
                YHLib.zmps.addChannel(room, zone[3], null);
                room.members=members;
                chatRooms.addElement(room);
            }
            Main.ui.showChat(0, (String)zone[3], DefaultDB.toUser(myself), null, null, null,
                            msg, null, 49, 0, true, -1, true, false, true);
        }
    }

    /**
     * Member peers are collected before the optional delete, so they can still be named. Service
     * 27 then names us (key 1), the room (key 57) and each member of this protocol (key 3), and
     * the room is dropped from the channel map and chatRooms.
     */
    private void leaveRoom(ChatRoom room, boolean delete) {
        if (room == null) {
            return;
        }
        Object[] zone = room.zone;
        Vector members = Main.db.getMemberPeers((String)zone[3], 0);
        if (delete) {
            Main.db.getMembers((String)zone[3], 0, true);
            Main.db.deleteRecord(6, zone);
        }
        Pair[] room_info = new Pair[0];
        room_info = (Pair[])pexit.util.Util.append(room_info, new Pair(1, up.username));
        room_info=(Pair[])pexit.util.Util.append(room_info,
                                      new Pair(57, room.getRoomName()));
        Object[] user;
        int m = members.size();
        for (int i = 0; i < m; i++) {
            user = (Object[])members.elementAt(i);
            if (DB.getFlag(user, 14) == protocolNo) {
                room_info = (Pair[])pexit.util.Util.append(
                         room_info, new Pair(3, (String)user[3]));
            }
        }
        ((Connection)room.yc).send(new YHRecord(
                (short)27,
                 0, 0, room_info), false);
        YHLib.zmps.removeChannelOrZone((String)zone[3], null);
        YHLib.zmps.removeChannelOrZone(room, null);
        chatRooms.removeElement(room);
    }


    /**
     * Reads sender (4), text (14), URL (20), file name (27) and size (28). An answer to one of our
     * own offers starts the upload through matchPendingFile and shows nothing. Otherwise a
     * download is prepared and offered in the peer's chat; without a URL a rejection notice is
     * shown.
     */
    private void handleFileOffer(YHConnection yc, YHRecord yr) {
        Pair p[] = null;
        String from = null;
        String url = null;
        String relvant_msg = null;
        String filename = null;
        long size = 0;

        p = YHLib.parsePairs(yr.pairs);
        for (int i = 0; i < p.length; i++) {
            Pair sp = p[i];
            switch (sp.key) {
                case 4:
                    from = sp.value;
                    break;
                case 14:
                    relvant_msg = sp.value;
                    break;
                case 20:
                    url = sp.value;
                    break;
                case 27:
                    filename = sp.value;
                    break;
                case 28:
                    size = Long.parseLong(sp.value);
                    break;
                case 38:
                    Long.parseLong(sp.value);
                    break;
            }
        }
        Object peer[] = null;
        if (from==null || from.length()<=0) {
            return;
        }
        peer = getPeer(from, true);
        if (from != null && url != null) {
            String[] hpp = YHLib.url_to_host_port_path(url);
            if (matchPendingFile(from, filename, size, hpp)) {
                return;
            }

                String head_header =
                "HEAD /" +
                hpp[2] + " HTTP/1.1"+end+
                "Accept: */*"+end+
                "User-Agent: Mozilla/4.01 [en] (Win95; I)"+end+
                "Host: " + hpp[0]+end+
                "Content-Length: 0"+end+end;

                String getten_header =
                "GET /" +
                hpp[2] + " HTTP/1.1"+end+
                "User-Agent: Mozilla/4.01 [en] (Win95; I)"+end+
                "Host: "+ hpp[0]+end+
                "Connection: Keep-Alive"+end+end;

            Object[] rec=Main.db.newRecord(Main.db.getZone("/Chat"));
            // Local path built from the offered name, the peer's trust and this protocol.
            rec[8]= DefaultProtocol.toLocal(filename, DefaultProtocol.getTrust(peer),
                         protocolNo);
            rec[9]=new Long(size);
            rec[7]=DefaultDB.toUser(peer);
            DBFile dbf=new DBFile(rec);
            // load 0 marks a download; out holds the HEAD and GET texts that connect() sends at
            // steps 0 and 1.
            DownUpParam param = new DownUpParam();
            param.load=0;
            param.hpp=hpp;
            param.dbf=dbf;
            param.out=new String[]{head_header,getten_header};

            // Counts down as body chunks are requested in gotMessage.
            param.size=size;
            dbf.other=param;
            String relvantmsg = "Re: " + peer[3]+ " wants to send you a file";
                String msg="";
                String msg0="Name:" +"\t"+ peer[3]+"\n"+ "Is sending you a file"+"\n"
                  + "File Name:"+"\t"+filename+"\n"+ "File Size:" +"\t" + size+"\n"+
                  " Desceiption:" +"\t";
            if (relvant_msg == null) {
                msg=msg0;
            }
            else {
                msg=msg0+relvant_msg;
            }
            Object fm[]={msg, new DBFile[]{dbf} };

            Main.ui.showChat(1, null, DefaultDB.toUser(peer), null,
                    getMyUser(protocolNo), YHLib.FILETYPE, relvantmsg,fm, -1, 0, false, -1, true, false, true);
        }
        else {
            String msg=peer[3]+"\n"+"rejected the file "+ filename;
            MessageBox.confirm(Main.getBestFrame(), "Send file rejected",
                  msg);
        }
    }

    /**
     * Writes the chunk through the copier, marking it Running on success or Failed when writing
     * throws, then empties the connection's buffer so the next chunk starts at 0. When nothing is
     * left to request the copier ends and the connection closes.
     */
    private void handleFileBytes(YHConnection yc, Bytes data) {

            try {
                ((StreamConnection)yc).copier.write(data.buf, data.at, data.available);
                if (!((StreamConnection)yc).copier.getStatus().equals("Running")) {
                    ((StreamConnection)yc).copier.setStatus("Running");
                }
            }
            catch (Exception e) {
                if (((StreamConnection)yc).copier != null) {
                    ((StreamConnection)yc).copier.setStatus("Failed - writing file");
                }
            }
        Bytes b = ((Connection)yc).bytes;
        ((Connection)yc).bytes.available = 0;
        b.at = 0;
        if (((DownUpParam)((Connection)yc).other).size<=0) {
            ((StreamConnection)yc).copier.copyEnd(true);
            ((StreamConnection)yc).copier.setStatus("Finished");
            DefaultProtocol.close(yc);
            DefaultProtocol.handle(yc, -1);
        }
    }
        // send a peer a file
        private void sendPeerAFile(String relvantmsg, Object[] peer, Object[]
                                rec, String msg) {

            // Only the file part and suffix are sent, which is why matchPendingFile compares paths
            // with endsWith.
            String str = DefaultDB.getFilePart((String)rec[8]) +
                       DefaultDB.getSuffix((String)rec[8]);

            // Service 77 offer: target (5), FILEXFER (49), our name (1), file name (27), size (28)
            // and text (14), where a missing text falls back to record field 4 or empty.
            Pair p[]=new Pair[7];
                p[0]=new Pair(5,(String)peer[3]);
                p[1]=new Pair(49, "FILEXFER");
                p[2]=new Pair(1, profile.getUserName());
                p[3]=new Pair(13,13);
                p[4]=new Pair(27,str);
                p[5]=new Pair(28,Util.intValue(rec[9])+"");
                if (msg==null) {
                        if (rec[4]!=null) {
                    msg=rec[4]+"";
                        }
                        else {
                    msg="";
                        }
                }
                p[6]=new Pair(14,msg);
            YHRecord yr=new YHRecord((short)77, 0, 0, p);
            ((Connection)serverConnection).send(yr,false);
            // Queued so the peer's answering offer can be matched in matchPendingFile.
            Object[] record=new Object[]{(String)peer[3], rec};
            pendingFiles.addElement(record);
        }

    // starts the upload when the peer answers a file we offered
    private boolean matchPendingFile(String peer, String filename, long size,
                                     String[] hpp) {

        // An entry matches on peer name, a path ending in the offered name and equal size; it is
        // removed and the loop stops. rec is reset after every other entry, including one that
        // throws, so it is non-null after the loop only for a match.
        int i = 0;
        Object offer[] = null;
        Object rec[] = null;
        int m = pendingFiles.size();
        for (i = 0; i < m; i++) {
            offer = (Object[])pendingFiles.elementAt(i);
                        try {
                        rec=(Object[])offer[1];
                if (offer[0].equals(peer) &&
                    ((String)rec[8]).endsWith(filename) &&
                    Util.intValue(rec[9]) == size) {
                    pendingFiles.removeElementAt(i);
                    break;
                }
                        }
                        catch (Exception e) {
                        }
                        rec=null;
        }
        // Upload: a POST with the file length goes to the host from the answering URL. If the file
        // cannot be opened and its name has a colon after position 1, the name is kept as a
        // redirect; any other failure returns false. Example: a name with its colon at 4 becomes a
        // redirect, one with it at 1 fails.
        if (rec != null) {
            String header =
            "POST /" + hpp[2] + " HTTP/1.0\r\n" +
            "Content-length: " + size + end+
            "Host: "+ hpp[0]+end+
            "User-Agent: Mozilla/4.01 [en] (Win95; I)"+end+end;
            String host = hpp[0] + ":" + hpp[1];
            DBFile dbf = new DBFile(rec);
                try {
                    File f = new File(dbf.name);
                    dbf.length = f.length();
                    dbf.is = new FileInputStream(f);
                }
                catch (Exception e) {
                    if (dbf.name.indexOf(':') > 1) {
                        // a url
                        dbf.redirect = dbf.name;
                    }
                    else {
                        return false;
                    }
                }
                DownUpParam param = new DownUpParam();
                param.load = 1;
                param.dbf = dbf;
                param.size = dbf.length;
                param.out = new String[]{header};
                // connect() sees load 1, sends the POST header and calls startFileCopy.
                Main.protocol.addConnection(host, this, -1, param, -1);
        }
        return rec != null;
    }

    /**
     * Builds an upload copier from the DBFile's stream to the connection's output stream, links it
     * to the connection, deletes the pending record and sets the connection to mode 1.
     */
    private void startFileCopy(Connection c) {
        YHConnection yc = (YHConnection)c;
        DBFile dbf = ((DownUpParam)((Connection)yc).other).dbf;
        ((StreamConnection)yc).copier = new DefaultCopier(1, dbf.name, profile.getUserName(), 0,
                         dbf.start, dbf.length, dbf.rec, dbf.is, ((StreamConnection)yc).os);
        ((StreamConnection)yc).copier.setConnection(yc);
        ((StreamConnection)yc).copier.setStatus("Running");
        Main.db.deleteRecord(1, dbf.rec);
        c.mode = 1;
    }

    /**
     * Adds the user (key 7) to the group (key 65, or Unknown when missing) by passing a one-line
     * group:user list to updateBuddies.
     */
    private void handleBuddyAdd(YHConnection yc, YHRecord yr) {
        Pair p[] = null;
        Pair sp;
        int flag = 0;
        String user = null;
        String from = null;
        String group = null;

        p = YHLib.parsePairs(yr.pairs);
        for (int i = 0; i < p.length; i++) {
            sp = p[i];
            switch (sp.key) {
                case 1:
                    from = sp.value;
                    // my account id
                    break;
                case 7:
                    user = sp.value;
                    break;
                case 65:
                    group = sp.value;
                    break;
                case 66:
                    flag = Integer.parseInt(sp.value);
                    break;
                default:
                    break;
            }
        }
        if (user == null) {
            return;
        }
        if (group == null) {
            group = "Unknown";
        }
        updateBuddies(profile.buddies, group + ":" + user, true);
    }

    /**
     * Same as handleBuddyAdd but passes add false, so the user is removed from the group list and
     * zone.
     */
    private void handleBuddyRemove(YHConnection yc, YHRecord yr) {
        Pair p[] = null;
        Pair sp;
        int flag = 0;
        String user = null;
        String from = null;
        String group = null;

        p = YHLib.parsePairs(yr.pairs);
        for (int i = 0; i < p.length; i++) {
            sp = p[i];
            switch (sp.key) {
                case 1:
                    from = sp.value;
                    // my account id
                    break;
                case 7:
                    user = sp.value;
                    break;
                case 65:
                    group = sp.value;
                    break;
                case 66:
                    flag = Integer.parseInt(sp.value);
                    break;
                default:
                    break;
            }
        }
        updateBuddies(profile.buddies, group + ":" + user, false);
    }

    private void handleIgnore(YHConnection yc, YHRecord yr) {
        Pair p[] = null;
        Pair sp;
        int flag;
        String user = null;
        String group = null;
        int status;

        p = YHLib.parsePairs(yr.pairs);
        for (int i = 0; i < p.length; i++) {
            sp = p[i];
            switch (sp.key) {
                case 0:
                    user = sp.value;
                    break;
                case 1:
                    group = sp.value;
                    break;
                case 13:
                    status = Integer.parseInt(sp.value);
                    break;
                case 66:
                    flag = Integer.parseInt(sp.value);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleNoOp2(YHConnection yc, YHRecord yr) {
    }

    /**
     * Parses newline-separated group:user,user lines; a line without a colon after position 0 is
     * skipped. Each line updates the in-memory list and the group zone members, then refreshes the
     * UI. Example: "Friends:a,b" and "Work:c" update Friends with a and b and Work with c.
     */
    private Vector updateBuddies(Vector buddies, String buddylist, boolean add) {
        // Marks that a buddy list arrived; call() uses it to decide whether to reconnect.
        gm.logon = true;
        String ss[] = null;
        ss = (new Str(buddylist, "\n")).getTokens();
        int n = -1;
        String group = null;
        String[] users = null;
        int i;
        for (i = 0; i < ss.length; i++) {
            n = ss[i].indexOf(':');
            if (n > 0) {
                group = ss[i].substring(0, n);
                users = (new Str(ss[i].substring(n + 1), ",")).getTokens();
                this.updateGroupBuddies(buddies, group, users, add);
                findOrAddMember(group, users, add);
                Main.ui.getZone();

            }
        }
        return buddies;
    }

    /**
     * Group names are put under /Chat/. With add, a missing zone is created and each user gets a
     * peer flagged 6 and a member record unless one exists; a single user's member is returned,
     * several return null. Without add, the first existing member found is deleted and returned.
     */
    private Object[] findOrAddMember(String group, String[] users, boolean add) {
        if (!group.startsWith("/Chat/")) {
            group = "/Chat/" + group;
        }
        Object member[] = null;
        Object zone[] = GroupManager.findGroup(group);
        if (zone == null && add) {
                zone = Main.db.newChildZone(Main.db.getZone("/Chat"), true);
                zone[3] = group;
                DB.setFlag(zone, 15, 3);
                DB.setFlag(zone, 8, 7);
                DB.setFlag(zone, 14, 0);
                DB.setOption(zone, 18, "-s", "");
                zone[4] = Main.getMyUser();
                Main.db.addRecord(6, zone);
        }
        Main.db.getMembers(group, 0, false);
        for (int i = 0; i < users.length; i++) {
            if (users[i] == null || users[i].length() == 0) continue;
            Object peer[] = getPeer(users[i], true);
            DB.setFlag(peer, 15, 6);
            String user = DefaultDB.toUser(peer);
            Object member1[] = Main.db.getMember(group, user, false);
            if (add) {
                if (member1 != null) {
                    if (users.length != 1)
                        continue;
                    return member1;
                }
                member = GroupManager.addMember(zone, user, 3, true);
                if (users.length != 1)
                    continue;
                return member;
            }
            if (member1 == null)
                continue;
            Main.db.deleteRecord(7, member1);
            return member1;
        }
        return null;
    }

    /**
     * Merges into the group's entry: add appends names not yet there, remove deletes them, and an
     * empty result stores null. A group not found is added only when adding.
     */
    private void updateGroupBuddies(Vector buddies, String group,
                                    String[] buddylist, boolean add) {
        GroupBuddies group_buddies = null;
        String[] buddies_out = null;
        boolean got_it = false;
        int i, j;

        if (buddylist==null || buddylist.length <= 0) {
            return;
        }
        for (i = 0; i < buddies.size(); i++) {
            group_buddies = (GroupBuddies)buddies.elementAt(i);
            if (group_buddies.group.equals(group)) {
                got_it = true;
                Vector names;
                if (group_buddies.buddies == null || group_buddies.buddies.length <= 0) {
                    names = new Vector();
                }
                // update outdated buddies list
                else {
                    names = pexit.util.Util.arrayToVector(group_buddies.buddies);
                }
                for (j = 0; j < buddylist.length; j++) {
                    if (add) {
                        if (!names.contains(buddylist[j])) {
                            names.addElement(buddylist[j]);
                        }
                    }
                    else {
                        names.removeElement(buddylist[j]);
                    }
                }
                if (names.size() > 0) {
                    buddies_out = (String[])pexit.util.Util.vectorToArray(names);
                }
                group_buddies.buddies = buddies_out;
                break;
            }
        }
        if (!got_it && add) {
            buddies.addElement(new GroupBuddies(group, buddylist));
        }
    }

    // passive, hotlist, forward
    private Object[] getPeer(String user, boolean passive) {

        Object rec[] = null;
        // The one flag is passed for all three getPeer switches.
        rec = Main.db.getPeer(protocolNo, user, null, passive, passive, passive);
        return rec;
    }


    /**
     * Opens a GET for a search page with the stored cookies; connect() sends the String header and
     * connecttype 6 makes gotMessage parse the reply lines.
     */
    private void fetchUrl(String url) {
         String[] hpp = YHLib.url_to_host_port_path(url);
         String header =
         "GET /" + hpp[2] + " " +
         "HTTP/1.1\r\n" +
         "User-Agent: " + "Pexit" + "\r\n" +
         "Host: " + hpp[0] + ":" + hpp[1]+"\r\n"+
         "Cookie: " + profile.cookie_y + profile.cookie_t+"\r\n"+"\r\n";
         YHConnection cc = (YHConnection)Main.protocol.addConnection(hpp[0] + ":" + hpp[1], this, -1, header, 0);
         cc.connecttype = 6;
    }

    // parses a page of search results
    private void handleTextStream(YHConnection c, String data) {
        int items = -1;
        try {
            items = Integer.parseInt(data.trim());
        }
        catch (NumberFormatException e) {
        }
        // A line that is a number, or shorter than 16 characters, is not a results page.
        if (items > -1 || data.trim().length() < 16) {
           return;
        }

        // Fields are separated by \004: two numbers, one skipped field, then the offset and total
        // of the whole result.
        Str st = new Str(data,"\004");
        Integer.parseInt(st.getToken());
        Integer.parseInt(st.getToken());
        st.getToken();
        int offset = Integer.parseInt(st.getToken());
        int total = Integer.parseInt(st.getToken());
        int state = 0;
        String s = null;
        String field = null;
        Object[] rec=null;
        while ((s=st.getToken())!=null) {
            // A stopped search (queryno -1) closes the connection at the next field.
            if (queryno==-1) {
                DefaultProtocol.close(c);
                return;
            }
            // Each user takes six fields: one skipped, the name with its first two characters
            // dropped, an online marker ("2" sets flag 17 to 5), a description, an age and a
            // location, after which the peer is reported to the query.
            switch (state++) {
                case 1:
                     // user
                     if (s.length()<=2) {
                         break;
                     }
                         field=s.substring(2);
                         rec=Main.db.getPeer(protocolNo, field, null, true, false, false);
                         rec[5]="";
                     break;
      case 2:
                    DB.setFlag(rec, 17, s.equals("2")? 5 : 1);
                    break;
                case 3:
                    if (s.length()<=1) {
                        break;
                    }
                    rec[5]=rec[5]+s+" ";
                    break;
      case 4:
                    if (s.length()<=1) {
                        break;
                    }
                    rec[5]=rec[5]+"age: "+s+" ";
                    break;
                case 5:
                    if (s.length()>1 && s.charAt(0) != 5) {
                        rec[5]=rec[5]+"Location: "+s+" ";
                    }
                    state = 0;
                    Main.protocol.gotQueryResponse(c,queryno,rec,null);
                    break;
              default:
                        break;
            }
      }
      DefaultProtocol.close(c);
      // Only the first page requests the rest, one fetch per further 20 results, capped by
      // MAXRESPONSESIN. Example: total 65 with a cap of 100 gives min(3, 5) = 3 fetches at offsets
      // 20, 40 and 60.
      if (offset==0) {
          // first page: request the remaining pages
          String uri="http://members.yahoo.com/interests?";
          int iLast=Math.min(total/20,DefaultProtocol.MAXRESPONSESIN/20);
          for (int i=0;i<iLast; i++) {
              String s1=searchQuery+"&.sp=%20&.tt="+total+"&.ss="+ (i*20 + 20);
              fetchUrl(uri+s1);
          }
          return;
      }
    }

    public boolean query(Object[] parent, 
       int type, 
       Object[] ztemplate,
        int zoneCriteria,
         BitSet recordCriteria, 
         Object[][] templates, 
         QueryField[] fields,
        byte[] pRList, byte[] drList, byte[] dnrList,
         int position, int howMany, int interval, 
        boolean fields_and, boolean forward_chat, 
      int level
        ) {
        return false;
    }

    private static int queryno;

    /**
     * Starts a member search: a short template becomes a simple query text, a result slot is
     * registered on the search zone, and doSearch sends the request. The returned number is kept
     * in queryno.
     */
    public int query(Object[] zone, BitSet criteria, Object[][] template,
                    QueryField[] fields, boolean forRecord, boolean showAll, 
    int current_position) {

        String name = null;
        if (template[0].length <= 4) {
            name = DB.toSimpleQuery(template, criteria);
        }
        queryno = DefaultProtocol.initQuery(
            2, 0, 15, 128,
            (Zone)peerSearchZone[1], DefaultProtocol.MAXRESPONSESIN);
        doSearch(template, name);
        return queryno;
    }

    private String searchQuery = null;
    private void doSearch(Object[][] template, String name) {
        // Without a simple query text the last non-null template field among 3 to 6 becomes the
        // search text; field 4 or 5 also sets sort to 1 or 0, which a later field 6 does not
        // reset.
        if (template==null && name == null) {
            return;
        }
        int sort = 2;
        String field = name;
        if (field==null) {
        int length = template[0].length;
        for (int i = 0; i < length; i++) {
            Object o = template[0][i];
            if (o == null) continue;
            switch (i) {
                case 3:
                    field = (String)o;
                    break;
                case 4:
                    field = (String)o;
                    sort = 1;
                    break;
                case 5:
                    field = (String)o;
                    sort = 0;
                    break;
                case 6:
                    field = (String)o;
                    break;
                default:
                    break;
            }
        }
        }
        if (field==null) {
            return;
        }
        // Kept in searchQuery so handleTextStream can append page offsets for later pages.
        searchQuery = ".oc=m&.kw="+URLEncoder.encode(field)+"&.sb="+sort+"&.g=0&.ar=0&.pg=y";
        String url = "http://members.yahoo.com/interests?"+searchQuery;
        fetchUrl(url);
    }

    public void stopQuery( int no, String host, int port) {
        // handleTextStream closes the search connection when it next sees -1.
        queryno = -1;
    }

    public void clearQuery( int no, String host, int port,
       Vector rlist) {
    }

    // others
    public String getTitle() {
        return TITLE;
    }

    public String getProtocols() {
        return TITLE;
    }

    public static int getProtocolNo() {
        return protocolNo;
    }

    public int getVersion() {
        return 33751296;
    }


    public boolean setHotlist( Object[] peers, boolean add) {
        return false;
    }

    public int getPushType() {
        return 2;
    }



    public boolean download(Object[] peer, Object[] rec, Copier copier) {
		return true;
    }

    public boolean push(Object[] peer, Object[] record, Copier copier) {
	    return download(peer,record,copier);
    }


    public Copier getCopier(int type, String relvantmsg,
                            String url, int size, long start, long length,
                            InputStream is, OutputStream os) {
        return null;
    }

    /**
     * Sets mode 4 on the copier's connection and closes it.
     */
    public void copyEnd(Copier copier, boolean status) {
        Connection con = copier.getConnection();
        con.mode = 4;
        DefaultProtocol.close(con);
    }


	public void stopQuery( int no, String hosts)  {
        queryno= -1;
	}

	public String setID(Object object) {
		return null;
	}


    /**
     * True only when the UI zone of that type lies under /Chat.
     */
    public boolean isEnabled(int type) {
	Object[] node=Main.ui.getZone(type);
	if (node!=null && ((String)node[3]).startsWith("/Chat")) {
	return true;
	}
	return false;
    }

    public void shutdown() {
        // shutdown is set before clean(), which closes the session; this protocol's peers are then
        // cleaned.
        this.shutdown = true;
        clean();
        if (serverConnection != null) {
            ((StreamConnection)serverConnection).close();
        }
        GroupManager.cleanPeers(protocolNo, 0, 8);
    }

    /**
     * Only an IOException counts as lost. The connection is compared with serverConnection before
     * setConnect(0) clears it; a lost session shows the server down message once per logon, stops
     * message errors and tears down all rooms. Returns whether the connection was lost.
     */
    public boolean failure(Connection yc, Exception e) {

        boolean lost = false;
        if (e instanceof IOException) {
            lost = true;
        }
        if (lost && yc.equals(serverConnection)) {
            setConnect(0);
            if (gm.showDisconnectError) {
                Main.status(1, "yh: " + "server is down");
                gm.showDisconnectError = false;
            }
            gm.showMsgError = false;
            cleanRooms(serverConnection);
        }
        return lost;
    }

    /**
     * Walks chatRooms from the end because entries are removed inside the loop. Each room gets a
     * lost connection line, its members whose names start with TITLE are deleted and marked not
     * joined, its channel entries dropped, and its zone deleted when it lies under chatRoomRoot.
     */
    private void cleanRooms(YHConnection yc) {
    ChatRoom chatroom;
        int m = chatRooms.size();
        for (int i = m - 1; i >= 0; i--) {
            chatroom = (ChatRoom)chatRooms.elementAt(i);
            if (chatroom != null) {
                Object[] zone = chatroom.zone;
                Main.ui.showChat(0,(String)zone[3], getMyUser(protocolNo), null, null, null,
          "Yh: lost connection", null, 2, 0, false, -1, true, false, true);
                Vector members = Main.db.getMembers((String)zone[3], 0, false);
                Object member[] = null;
                int M = members.size();
                for (int j = 0; j < M; j++) {
                    member = (Object[])members.elementAt(j);
                    if (((String)member[3]).startsWith(TITLE)) {
                        Main.db.deleteRecord(7, member);
                          Main.ui.setJoined((String)zone[3], (String)member[3], 0);
                    }
                }
                YHLib.zmps.removeChannelOrZone(zone[3], null);
                YHLib.zmps.removeChannelOrZone(chatroom, null);
                chatRooms.removeElement(chatroom);
                if (((String)zone[3]).startsWith(chatRoomRoot)) {
                    Main.db.deleteRecord(6, zone);
                }

            }
        }
    }

    /**
     * With parameter records and stored credentials nothing changes; with records but no
     * credentials they go through query mode 1 and a fresh set is written. The set holds id (1),
     * auto start (3, default true) and server (8, default serverAddress).
     */
    private void ensureRecords() {
        QueryField[] q = new QueryField[1];
        q[0] = new QueryField(3, 0, this.TITLE);
        if (Main.db.query(0, q, -1, 0).size() > 0) {
            if (GroupManager.getUp(this.TITLE, 1) != null) {
                return;
            }
            Main.db.query(0, q, -1, 1);
        }
        Object[] rec = Main.db.newRecord(Integer.MIN_VALUE);
        rec[3] = this.TITLE;
        rec[6] = "Yh id";
        rec[4] = new Byte((byte) 1);
        DB.setFlag(rec, 10, 1);
        Main.db.addRecord(0, rec);
        rec = Main.db.newRecord(Integer.MIN_VALUE);
        rec[3] = this.TITLE;
        rec[6] = "Yh automatically start up";
        rec[5] = new Boolean(true);
        rec[4]=new Byte((byte) 3);
        Main.db.addRecord(0, rec);
        rec = Main.db.newRecord(Integer.MIN_VALUE);
        rec[3] = this.TITLE;
        rec[6] = "Yh server";
        rec[5] = serverAddress;
        rec[4] = new Byte((byte) 8);
        Main.db.addRecord(0, rec);
    }

    /**
     * Reads parameter 3 of TITLE into enabled; without a record the current value is kept and
     * returned.
     */
    private boolean loadEnabled() {
        Vector v;
        QueryField[] q = new QueryField[] { new QueryField(3,
         24,
         this.TITLE),
                                 new QueryField(4,
                                 25,
                                new Byte((byte) 3)) };
        v = Main.db.query(0, q, 1, 0);
        if (v.size() > 0) {
            enabled = Util.booleanValue(((Object[])v.elementAt(0))[5]);
        }

        return enabled;
    }

    private String username;
    private String password;
    private String screenname;
    /**
     * True between startConfiguration and endConfiguration; setParameter only checks or asks for a
     * password while it is set, and isConfigured reports true.
     */
    private boolean configuring;
    /**
     * savedFlag and savedName hold a peer's flag 15 and name before a manual edit (changePeer type
     * 3) for comparison afterwards (type 4).
     */
    private int savedFlag;
    private String savedName;
    /**
     * Zones waiting for list() of the /Chat root, which adds them and clears the queue.
     */
    private Vector queuedZones = new Vector();
    protected Configurator configurator;

    public void startConfiguration(Container container) {
        startConfiguration(container, -1);
    }

    public void startConfiguration(Container container, int type) {
        boolean create = false;
        configuring = true;
        QueryField[] q = null;
        if (type == -1) {
            create = true;
        }
        if (create) {
            q = new QueryField[] {new QueryField(3,
                                                            24, this.TITLE) };
        }
        else {
            q = new QueryField[] { new QueryField(3,
             24, this.TITLE),
                                            new QueryField(4,
                                                                 25,
                                                                 new Byte((byte) 1)) };
        }
        Vector v = new Vector();
        Vector v0 = Main.db.query(0, q, -1, 0);
        int m = v0.size();
        for (int i = 0; i < m; i++) {
            v.addElement(v0.elementAt(i));
        }

        if (create) {
            Object[] rec = Main.db.newRecord(Integer.MIN_VALUE);
            rec[3] = this.TITLE;
            rec[6] = "Status";
            rec[4] = new Byte((byte) 4);
            rec[8] = gm.newSetStatusButton("Status",
                                              statusNames, this.TITLE,
                   (serverConnection == null) ? -1 : status);
            v.addElement(rec);

            rec = Main.db.newRecord(Integer.MIN_VALUE);
            rec[3] = this.TITLE;
            rec[6] = "Yh connect/disconnect";
            rec[4] = new Byte((byte) 5);
            rec[8] = gm.newConnectButton(serverConnection == null ? 1 : 0);
            v.addElement(rec);
        }
        String s2 = "http://edit.yahoo.com/config/eval_register?.src=pg&.done=http://messenger.yahoo.com";
        Object[] rec = Main.db.newRecord(Integer.MIN_VALUE);

        rec[3] = this.TITLE;
        rec[4] = new Byte((byte) 6);
        rec[6] = "Create a Yahoo! Messenger account";
        rec[8] = gm.newAccountButton(s2);
        v.addElement(rec);

        rec = Main.db.newRecord(Integer.MIN_VALUE);
        rec[3] = this.TITLE;
        rec[4] = new Byte((byte) 7);
        rec[8] = gm.newCoypRightLable("Yahoo! Messenger" + " is Copyright 1997-2000 Yahoo! Inc.");
        v.addElement(rec);

        configurator = new Configurator(container, v, this);
    }

    public boolean endConfiguration() {
        QueryField[] q = new QueryField[] { new QueryField(3,
         24, this.TITLE) };

        Main.db.query(0, q, -1, 0);
        configuring = false;
        return true;
    }

    /**
     * The address is masked to its low byte, so 0x101 selects 1. For 1 an empty name drops the
     * credentials and disconnects, 3 sets enabled without storing, and a null value stores
     * nothing. During configuration a new name reuses matching stored credentials or prompts once
     * for a password. The value is then written to the database.
     */
    public String setParameter(Object address, Object parameter) {
        int param = 0;
        try {
            param = ((Number)address).intValue() & 0xFF;
        }
        catch (Exception e) {
            return null;
        }
        if (parameter == null) {
            return null;
        }
        boolean upSet = false;
        switch (param) {
           case 1:
            if (((String)parameter).length()<= 0) {
                GroupManager.cleanUp(TITLE, false, 1);
                if (this.up != null) {
                    this.up.username = null;
                    this.up.password = null;
                }
                clean();
                return null;
            }
            username = (String)parameter;
            upSet = true;
                    break;
            case 3:
                    enabled = Util.booleanValue(parameter);
                    return null;
                    }
        boolean getPassword = false;
        String p = "";
        if (upSet && configuring) {
            UserPassword u = GroupManager.getUp(this.TITLE, 1);
            if (u == null) {
                getPassword = true;
                p = "Please enter your password";

            }
            else {
                if (u.username.equals(username)) {
                    password = u.password;
                    this.up = u;
                }
                else {
                    getPassword = true;
                    p = "User name changed, \nPlease enter your password";
                }
            }



            if (getPassword) {
                passwordPrompting = true;
                // clean() drops any session before the prompt, and passwordPrompting keeps call()
                // ticks from reaching inited() while it is open.
                clean();
                String pass = MessageBox.passwordOnce(Main.
                 getBestFrame(),
                    "Set Yh Password ",
                    "Current user name: " +
                    username + "\n" +
                    p, null);
                // Cancelling drops the credentials and disables; a password builds new
                // credentials, starts the logon and stores them.
                if (pass == null) {
                    GroupManager.cleanUp(TITLE, false, 1);
                    this.up = null;
                    enabled = false;
                    passwordPrompting = false;
                    return null;
                }
                else {
                    passwordPrompting = false;
                }
                password = pass;
                this.up = new UserPassword(username, password, false);
                inited();
                GroupManager.addUp(this.TITLE, "YH id", this.up, 1);
            }
        }
        Main.db.setParameter(this.TITLE, new Byte((byte)param), parameter);
        return null;
    }

    /**
     * 1 and 2 give the name and password held from setParameter, 3 the enabled flag, 8 the stored
     * server; other addresses give null.
     */
    public Object getParameter(Object address) {
        int param = ((Number)address).intValue() & 0xFF;
        Object o = null;
        switch (param) {
            case 1:
                o = this.username;
                break;
            case 2:
                o = this.password;
                break;
            case 3:
                o = new Boolean(enabled);
                break;
            case 8:
                o = Main.db.getParameter(TITLE, new Byte((byte) 8));
                break;
            default:
                break;
        }
        return o;
    }

    public boolean isConfigured(int type) {
        if (this.configuring) {
            return true;
        }
        if (this.up != null && this.up.username != null &&
            this.up.password != null) {
            return true;
        }
        return false;
    }

    // status
    private static int status = 0;

    protected static String[] statusNames = {
    "Online", "Be right back", "Busy",
    "Not at home", "Not at my desk",
    "Not in the office", "On the phone",
    "On vacation", "Out to lunch", "Stepped out", "Invisible"
    };
    /**
     * Parallel to statusNames: index i names code statusCodes[i], and setStatus takes the index.
     * Example: index 10, Invisible, sends code 12.
     */
    protected static int[] statusCodes = {
    0, 1, 2, 3, 4,
    5, 6, 7, 8, 9,
    12};

    /**
     * Index -1 is ignored; the code is recorded even without a session. Code 0 goes as service 4
     * and any other as service 3, with the code under key 10 and a text under key 47 ending in 1
     * for code 0 and 0 otherwise.
     */
    protected static void setStatus(int s) {
        if (s == -1) {
            return;
        }
        status = statusCodes[s];
        if (serverConnection==null) {
            return;
        }
        boolean online = true;
        switch (status) {
            case 0:
                online = false;
                break;
            default:
                online = true;
        }
        Pair p[] = {
        new Pair(10, "" + status),
        new Pair(19, ""),
        new Pair(47, "I changed my status" + (online? 0 :1)
      )
        };
        YHRecord r = new YHRecord((short)(online
        ? 3
        : 4), status, 0, p);
        ((Connection)serverConnection).send(r, false);
    }

    /**
     * Flag 17 at 5 or more means online. Only a change alerts and shows an available or offline
     * line; real_status -1 returns without change. Example: 1 on a peer with flag 1 sets it to 5,
     * alerts and shows available; a repeat call returns at once.
     */
    private void setPeerOnline(Object peer[], int real_status) {
        boolean add_online = (real_status == 1);
        boolean was_online = real_status != -1
                && DB.getFlag(peer, 17) >= 5;

        if (add_online == was_online) {
            return;
        }


        DB.setFlag(peer, 17, (add_online
               ? 5
               : 1));
        Main.getAlertManager().alert(null, peer,
                      add_online ? 1 : 0);
        String msg = add_online ? " available" : " offline";
        Main.ui.showChat(1, null,
         DefaultDB.toUser(peer), null, null,null,msg,
         null, 2,
        0, false, 0, true, false, false);
    }

    /**
     * Closes and forgets the server connection, drops this protocol's groups and members and marks
     * it offline; logon false lets setConnect(1) connect again.
     */
    private void clean() {
        logon = false;
        if (serverConnection != null) {
            DefaultProtocol.close(serverConnection);
            serverConnection = null;
        }
        inited = false;
        GroupManager.cleanGroupAndMember(protocolNo);
            new Thread() {
                    public void run() {
            }
            }.start();
        Main.setOnline(TITLE, false);
    }

    public String[] getChoices(Object address) {
        return null;
    }

    public void close(Connection c) {
    }

    /**
     * Type 3 is accepted without sending. Every other send first sets the displayed status back to
     * Online, fails without targets, and fails after starting a connect when there is no live
     * session (null or mode 5). Targets come from peers, looked up by name, or from dbv as peer
     * records; our own user and account name are skipped.
     */
    public boolean send(int type, Vector dbv, Vector peers, String chatProtocol, String chat_room,
            String contentType, String msg, int fontColor, Object[] style, int status, int encoding,
            long position) {
			if (type==3) {
				return true;
			}
            setDisplayedStatus(0);

        if ((dbv == null || dbv.size() <= 0) && (peers == null || peers.size() <= 0)) {
            return false;
        }
        if (serverConnection == null || ((Connection)serverConnection).mode == 5) {
            setConnect(1);
            return false;
        }
        DBFile dbf[] = null;
        // Formats the text for sending; a DBFile[] among the style entries carries attachments.
        String text = Main.getChatParser().format(msg, style, this);
        if (style != null) {
            for (int i = 0; i < style.length; i++) {
               if (style[i] instanceof DBFile[]) {
                   dbf = (DBFile[])style[i];
                }
            }
        }
        int sent = 0;
        String target = null;
        Object[] peer = null;
        boolean has_peer = (peers != null);
        Vector members = has_peer ? peers : dbv;
         int sz = members.size();
        for (int i = 0; i < sz; i++) {
            if (has_peer) {
                Object[] rec = (Object[])members.elementAt(i);
                peer = Main.db.getPeer((String)rec[3]);
            }
            else {
                peer = (Object[])members.elementAt(i);
            }
            if (DefaultDB.toUser(peer).equals(Main.getMyUser())) {
                continue;
            }
            if (peer[3] != null && peer[3].equals(profile.getUserName())) {
                continue;
            }
            Pair p[]=new Pair[0];
            // chat_room is the zone name, so the room is found by its zone
            ChatRoom room = findChatRoom(chat_room == null ? null : Main.db.getZone(chat_room), false);
            // In a known room (type other than 1) one service 29 record names every room member
            // under key 53, the room under 57 and the text under 14, then the method returns.
            if (type != 1 && room != null) {
                int M =room.members.size();
                for (int j=0;j<M; j++) {
                    p =(Pair[])pexit.util.Util.append(p,new Pair(53,(String)room.members.elementAt(j) ));
                }
                p = (Pair[])pexit.util.Util.append(p, new Pair(57,
                     room.getRoomName()));
                p=(Pair[])pexit.util.Util.append(p,new Pair(14,text));
                ((Connection)room.yc).send(new YHRecord((short)29,
                                          0,++serverConnection.sequence, p), false);
                // the server sends a room line to the others only, so it is shown here as the
                // private ones are below
                Main.ui.showChat(0, chat_room, getMyUser(protocolNo), null, null, contentType, msg,
                        style, 49, 0, false, -1, true, true, true);
                return true;
            }
            target = (String)peer[3];
            p= new Pair[4];
            p[0]=new Pair(0, profile.getUserName());
            p[1]=new Pair(1, profile.getUserName());
            p[2]=new Pair(5, target);
            p[3]=new Pair(14,text);
            // Sequence numbers are shared with room sends and pings through
            // serverConnection.sequence; a private record is sent only when no files are attached.
            YHRecord r = new YHRecord((short)6, 1515563606, ++serverConnection.sequence, p);
            if (dbf == null) {
                ((Connection)serverConnection).send(r,false);
            }
            sent++;
        }
        // Private sends show the line in the last target's chat and offer the first attached file
        // to that peer.
        if (type == 1) {
            Main.ui.showChat(1, chat_room, getMyUser(protocolNo),
                    null, DefaultDB.toUser(peer), contentType, msg,
                    style, 49,
                    0, false, -1, true, true, true);
            try {
                sendPeerAFile(chat_room, peer, dbf[0].rec, msg);
            }
            catch (Exception e) {
            }
        }
        return sent > 0;
    }

    /**
     * Matches with Object[] equals, that is the same array instance; remove also drops the room's
     * channel entries.
     */
    private ChatRoom findChatRoom(Object[] zone, boolean remove) {
        ChatRoom chatroom = null;
        for (int i = 0, sz = chatRooms.size(); i < sz; i++) {
            if (! ((ChatRoom)chatRooms.elementAt(i)).zone.equals(zone)) {
                continue;
            }
            chatroom = (ChatRoom)chatRooms.elementAt(i);
            if (remove) {
                chatRooms.removeElementAt(i);
            YHLib.zmps.removeChannelOrZone(zone[3], null);
            YHLib.zmps.removeChannelOrZone(chatroom, null);
            }
            break;
        }
        return chatroom;
    }

    /**
     * chatroom is reset on each miss, so null is returned when no room has that name.
     */
    private ChatRoom findChatRoom(String chatName,boolean remove) {
        ChatRoom chatroom=null;
        for (int i=0, sz=chatRooms.size();i<sz; i++) {
            chatroom=(ChatRoom)chatRooms.elementAt(i);
            if (!chatroom.getRoomName().equals(chatName)) {
                chatroom = null;
                continue;
            }
            if (remove) {
            YHLib.zmps.removeChannelOrZone(chatName, null);
            YHLib.zmps.removeChannelOrZone(chatroom, null);
                chatRooms.removeElementAt(i);
            }
            break;
        }
        return chatroom;
    }

    /**
     * Sends a buddy add (131) or remove (132) for a member record: the group is the zone name
     * after /Chat/, the user the third part of the split name or the second when the third is
     * missing. Zones outside /Chat return false without sending. Example: zone /Chat/Friends sends
     * group Friends.
     */
    public boolean addRemoveMember(Object[] rec, boolean add) {
            if (serverConnection == null) {
                return false;
            }
            Pair[] p = new Pair[4];
            String group = (String)Main.db.getZone((Number) rec[4])[3];
            if (!group.startsWith("/Chat")) {
                return false;
            }
            group = this.chatSuffix(group);
            if (group == null) {
                return false;
            }
            String[] tokens = DefaultDB.splitUser( (String) rec[3]);
            p[0] = new Pair(1, profile.getUserName());
            if (tokens[2] == null) {
                tokens[2] = tokens[1];
            }
            p[1] = new Pair(7, tokens[2]);
            p[2] = new Pair(14, "");
            p[3] = new Pair(65, group);
            YHRecord r = null;
            if (add) {
                r = new YHRecord((short)131, 0, 0, p);
            }
            else {
                r = new YHRecord((short)132, 0, 0, p);
            }
            ((Connection)serverConnection).send(r, false);
            return true;
    }


    /**
     * Cuts the length of /Chat/ from the front whenever /Chat/ occurs; null when it does not
     * occur. Example: /Chat/Work gives Work.
     */
    private String chatSuffix(String s) {
        int i = s.indexOf("/Chat/");
        if (i < 0) {
            return null;
        }
        return s.substring("/Chat/".length());
    }

    public boolean forward(String chat_protocol, Object[] peers, String fromto, String from, String to,
            Object[] users, int index, int size) {
            return false;
    }

    public String getChatProtocols() {
        return this.TITLE;
    }

    public boolean showLocal() {
        return false;
    }

    /**
     * Our own address built from TITLE and the stored name; null without credentials.
     */
    public String getMyUser(int typ) {
        if (this.up != null && this.up.username != null) {
            return DefaultDB.toUser(this.TITLE, this.up.username, null);
        }
        return null;
    }

    public boolean setJoined(String groupName, String user, int service) {
        return true;
    }

    public void setJoined( Object rec[], int diff) {
    }


    // group

    public boolean changePeer(int type, Object[] user) {
        // Type 2 compares the peer's stored flag 15 with its current value; type 3 saves the flag
        // and name before a manual edit, and type 4 compares with the saved flag.
        switch (type) {
            case 2:
                int flag = 0;
                Vector v = Main.db.query(2, user, 1, 0);
                if (v.size() == 1) {
                    flag = DB.getFlag( ( (Object[])v.elementAt(0)),
                                      15);
                }
                this.changed(user, flag);
                break;
            case 3:
                // remember the flag before a manual change
                this.savedFlag = DB.getFlag(user, 15);
                this.savedName = (String) user[3];
                break;
            case 4:
                this.changed(user, this.savedFlag);
                break;
        }
        return true;
    }

    /**
     * Flag 15 value 1 stands for blocked here: leaving 1 calls block with add false and entering 1
     * with add true.
     */
    public boolean changed(Object[] user, int oldStatus) {
        int newStatus = DB.getFlag(user, 15);
        if (oldStatus==newStatus) {
            return true;
        }
        if (oldStatus==1) {
            block((String)user[3], false, null);
        }
        if (newStatus==1) {
            block((String)user[3], true, null);
        }
        return true;
    }

    public boolean create(Object[] group) {

        return true;
    }

    /**
     * Builds a cookie header from the first token of the stored Y and T cookies, dropping their
     * first character and rebuilding them, and opens a connection with the request lines as a
     * String array.
     */
    public void chat() {
                String s=(new Str(profile.cookie_y, ";")).getToken();
                String s0=s.substring(1);
                s0=s0.trim();
                s0="Y="+s0+";";
                String s1=(new Str(profile.cookie_t, ";")).getToken();
                String t1=s1.substring(1);
                t1=t1.trim();
                t1="T="+t1+";";


        String k0="GET /feed/pg4?s=quotes HTTP/1.1";
        String k1="User-Agent: Mozilla/4.01 [en] (Win95; I)";
        String k2="Host: pgq.yahoo.com";
        String k3="Cookie: "+s0+t1;

                String ks[]=new String[]{k0,k1,k2,k3};
                            Main.protocol.addConnection("pgq.yahoo.com:80", this,
                                                -1, ks, 0);
    }

    /**
     * Like chat() but adds the first token of param to the cookie header.
     */
    private void chat(String param) {

                String s=(new Str(profile.cookie_y, ";")).getToken();
                String s0=s.substring(1);
                s0=s0.trim();
                s0="Y="+s0+";";
                String s1=(new Str(profile.cookie_t, ";")).getToken();
                String t1=s1.substring(1);
                t1=t1.trim();
                t1="T="+t1+";";

                String yr=(new Str(param, ";")).getToken();
        String k0="GET /ycontent/?chatroom_1600008033=0&intl=us HTTP/1.1";
        String k1="User-Agent: Mozilla/4.01 [en] (Win95; I)";
        String k2="Host: insider.msg.yahoo.com";
        String k3="Cookie: "+ s0+" "+t1+" "+yr ;
                String ks[]=new String[]{k0,k1,k2,k3};
                            Main.protocol.addConnection("insider.msg.yahoo.com:80", this,
                                                -1, ks, 0);
    }

    public boolean change(Object[] zone) {
        return false;
    }

    /**
     * Zones outside /Chat/ are left alone; others go through join with autoReply 0, which removes
     * group members or leaves a room.
     */
    public boolean delete(String name) {
        if (!name.startsWith("/Chat/")) {
            return true;
        }
        return join(name, 0);
    }

    public boolean close(String name) {
        return false;

    }

    public boolean join(String name, int autoReply) {

        Object[] root = Main.db.getZone(name);
        ChatRoom chatroom;
        Vector members = null;
        Object[] member = null;
        int i = 0;
        int size = 0;
        int r = 0;
        // A zone is external when it has no protocol flag 9, is no group zone and no friend zone;
        // such zones and those under chatRoomRoot are handled as rooms.
        boolean externalZone = (root != null &&
            DB.getFlag(root, 9) == 0 &&
            !Main.db.isGroupZone(root) &&
            !GroupManager.isFriendZone( (String) root[3]));
        boolean x = name.startsWith(chatRoomRoot + "/");

        if (autoReply < 3) {
            if (serverConnection == null) {
                return true;
            }
            // With a session, the /Chat root disconnects.
            if (root != null && ((String) root[3]).equals("/Chat")) {
                return setConnect(0);
            }
            if (!externalZone && !x) {
                if (name.startsWith("/Chat/")) {
                    members = Main.db.getMembers(name, 0, false);
                    size = members.size();
                    if (size > 0) {
                            // A result of 0 removes every member on the server; any other result
                            // cancels.
                            r = MessageBox.confirm(Main.getBestFrame(),
                             "Remove Zone",
                              "Yh: Are you sure to delete all members in this group?");
                            if (r != 0) {
                                return false;
                            }
                            for (i = 0; i < size; i++) {
                                member = (Object[])members.elementAt(i);
                                addRemoveMember(member, false);
                            }
                            return true;
                    }
                }
                return true;
            }

            // A room is removed from chatRooms and left, its zone deleted only when it lies under
            // chatRoomRoot.
            chatroom = findChatRoom(root, true);
            leaveRoom(chatroom, x);
        }
        return true;
    }

    public boolean list(Object[] zone, int expanded) {
        // Listing the /Chat root while disconnected connects.
        if (serverConnection == null && ( (String)zone[3]).equals("/Chat")) {
            return setConnect(1);
        }

        // Queued zones are added as unique records when the root is listed, the zone of the last
        // one gets flag 15 set to 7, and the queue is cleared.
        if ( ( (String) zone[3]).equals("/Chat") && queuedZones.size() > 0) {
            Object[] z = null;
            Zone z0 = null;
            for (int i = 0; i < queuedZones.size(); i++) {
                z = (Object[])queuedZones.elementAt(i);
                Main.db.addUniqueRecord(7, z);
                z0 = (Zone) z[4];
            }
            if (z0 != null) {
                DB.
                        setFlag(Main.db.getZone(z0), 15,
                                7);
            }
            queuedZones.removeAllElements();
            return false; // do not send this queued request

        }
        return false;
    }


    /**
     * Needs a live session. In a group zone the member is added locally and a buddy add sent,
     * while the /Chat root is refused with a message. In a room or external zone the room is found
     * or created and registered, then service 24 is sent for a new room and 28 for an existing
     * one.
     */
    public boolean addMember(Object[] zone, Object[] users) {
        if (serverConnection == null || ((Connection)serverConnection).mode == 5) {
            return false;
        }
        boolean externalZone = (DB.getFlag(zone, 9) == 0 &&
                                !Main.db.isGroupZone(zone) &&
                                !GroupManager.isFriendZone( (String) zone[3]));
        boolean x = ( (String) zone[3]).
                    startsWith(chatRoomRoot + "/");
        if (!externalZone && !x) {
                if ( ( (String) zone[3]).equals("/Chat")) {
                    Main.status(1,
                            "Not allowed to add member in yh top zone,\n" +
                            "Please select a group");
                    return false;
                }
                else {
                            return addRemoveMember(Main.db.addMember((Zone)zone[1],
                            DefaultDB.toUser(users), 3,
                            3, false),true);
                }
        }
            Object chatroom = YHLib.zmps.getChannelOrZone( (
                String) zone[3],
            null);
            boolean added_chat = false;
            if (chatroom == null) {
                added_chat = true;
                chatroom = new ChatRoom(zone, serverConnection);
                chatRooms.addElement(chatroom);
                YHLib.zmps.addChannelZone(chatroom, (String) zone[3], null);
            }
                if (chatroom instanceof ChatRoom) {
                    this.sendRoomChange((ChatRoom) chatroom, users, added_chat, true);
                }
                return true;
    }


    /**
     * In a group zone an existing member is removed through a buddy remove, and a missing one
     * counts as success; in a room only the room's own getMember is called and nothing is sent.
     */
    public boolean deleteMember(Object[] zone, Object[] users) {
        String name = (String)zone[3];
            boolean externalZone = (zone != null &&
                    DB.getFlag(zone, 9) == 0 &&
                    !Main.db.isGroupZone(zone) &&
                    !GroupManager.isFriendZone( (String) zone[3]));
        boolean x = name.startsWith(chatRoomRoot + "/");
        if (!externalZone && !x) {
            Object[] member = Main.db.getMember( (String) zone[3],
                    DefaultDB.toUser(users), false);
            if (member != null) {
                return this.addRemoveMember(member, false);
            }
            else {
                    return true;
            }
        }
        else {
            Object chatroom = YHLib.zmps.getChannelOrZone(
                    name, null);
            if (chatroom != null && chatroom instanceof ChatRoom) {
                sendRoomChange((ChatRoom) chatroom, users, false, false);
            }
            return true;
        }
    }

    /**
     * Levels are capped at 3 and an unchanged level is ignored; a drop counts as a kick. Example:
     * old 5 and new 1 become 3 and 1, a kick.
     */
    public void setMemberLevel(String channel, Object[] channelRec,
                               Object[] userRec, int oldLevel,
                               int newLevel) {
        Object[] root = Main.db.getZone(channel);
        boolean kicked;
        if (oldLevel >= 3) {
            oldLevel = 3;
        }
        if (newLevel >= 3) {
            newLevel = 3;
        }
        if (oldLevel == newLevel) {
            return;
        }
        kicked = oldLevel > newLevel;
        boolean externalZone = (root != null &&
                DB.getFlag(root, 9) == 0 &&
                !Main.db.isGroupZone(root) &&
                !GroupManager.isFriendZone( (String) root[3]));
        boolean x = channel.startsWith(chatRoomRoot + "/");
        // Rooms and external zones: a kick is forwarded, flag 5 reset to the old level, the room
        // found or created, and a room change sent only for a kick.
        if (externalZone || x) {
                if (channelRec == null) {
                        channelRec = Main.db.getPeer( (String) userRec[3],
                             true, false, false);
                }
                if (kicked) {
                    Main.protocol.forward(3,
                                             null, null, channel, null,
                                             DefaultDB.toUser(channelRec),
                                             oldLevel,null,0,1);
                }
            DB.setFlag(userRec, 5, oldLevel);

            boolean added_chat = false;
            ChatRoom r = findRoomByName(channel, channelRec);
            if (r == null) {
                added_chat = true;
                r = new ChatRoom(root, serverConnection);
                chatRooms.addElement(r);
                YHLib.zmps.addChannelZone(r, channel, null);
            }

                sendRoomChange(r,channelRec, added_chat, kicked);
                return;
        }
            else {
                // Group zones: rising from 0 sends a buddy remove and falling from 3 a buddy add.
                switch (oldLevel) {
                    case 0:
                    if (newLevel > oldLevel) {
                           addRemoveMember(userRec, false);
                    }
                    break;
                    case 3:
                    if (newLevel < oldLevel) {
                    addRemoveMember(userRec, true);
                    }
                    break;
                }
            }
    }

    /**
     * With regular false only the room's getMember is called. Otherwise service 28 carries the
     * room (57), the target (51) and each member under 52 and 53, while 24 carries us under 50,
     * the room and the target under 52; both end with the conference text (58) and key 13 set to
     * 0.
     */
    private void sendRoomChange(ChatRoom yc, Object[] rec, boolean add,
                                boolean regular) {
        if (regular) {
            Pair[] p = null;
            int name = add ? 24 : 28;
            String room = yc.getRoomName();
            p =
                    new Pair[3];
            p[0] = new Pair(1,
                            profile.getUserName());
            if (!add) {
                p[1] = new Pair(57, room);
                p[2] = new Pair(51,
                (String)rec[3]);
                int m = yc.members.size();
                for (int i = 0; i < m; i++) {
                    p = (Pair[])pexit.util.Util.append(p,
                               new Pair(52,
                (String)yc.members.elementAt(i)));
                    p = (Pair[])pexit.util.Util.append(p, new Pair(53,
                                            (String)yc.members.elementAt(i)));

                }
            }
            else {
                p[1] = new Pair(50,
                                profile.getUserName());
                p[2] = new Pair(57, room);
                p = (Pair[])pexit.util.Util.append(p, new Pair(52,
                (String)rec[3]));
            }
            p = (Pair[])pexit.util.Util.append(p, new Pair(58, YHLib.joinConferenceText));
            p = (Pair[])pexit.util.Util.append(p, new Pair(13, 0));
            YHRecord r = new YHRecord( (short)name, 0, 0, p);
            ((Connection)yc.yc).send(r, false);
            return;
        }
        yc.getMember( (String)rec[3], true);
    }

    /**
     * Looks the channel up by name and returns it only when it is a ChatRoom.
     */
    private ChatRoom findRoomByName(String channel, Object[] users) {
        Object roomInYh = YHLib.zmps.getChannelOrZone(channel, null);
        if (roomInYh != null && roomInYh instanceof ChatRoom) {
            return (ChatRoom) roomInYh;
        }
        return null;
    }


    /**
     * Needs a live, logged-in session, and only add sends: service 134 with our name, the user and
     * a message, a default text when none is given.
     */
    private void block(String user, boolean add, String msg) {
        if (serverConnection == null || !profile.logged_in) {
            return;
        }
        Pair[] p = new Pair[3];
        if (add) {
            p[0] = new Pair(1, profile.getUserName());
            p[1] = new Pair(7, user);
            if (msg == null) {
                msg = "I don't like you";
            }
            p[2] = new Pair(14, msg);
            YHRecord yr = new YHRecord( (short)134, 0, 0, p);
            ((Connection)serverConnection).send(yr, false);
        }
    }


    /**
     * Ignored without credentials or for our own name. Max level -1 calls block with add false and
     * sets flag 15 to 2; 0 blocks and sets it to 1, the value changed() treats as blocked.
     */
    public void setMemberMaxLevel(String channel, Object[] channelRec,
                                  Object[] userRec, int maxLevel,
                                  int oldMaxLevel) {

        if (up == null || up.username == null ||
                ((String)channelRec[3]).equalsIgnoreCase(up.username)) {
                return;
        }
        switch (maxLevel) {
        case -1:
            block((String)channelRec[3], false, null);
            DB.setFlag(channelRec, 15, 2);
            break;
        case 0:
            block((String)channelRec[3], true, null);
            DB.setFlag(channelRec, 15, 1);
            break;
        default:
            break;
        }
    }

    public String getChatZone(Object[] from) {
        return "/Chat";
    }

    /**
     * Becoming active reconnects when credentials exist; becoming inactive disconnects through
     * setConnect(0).
     */
    public void setActive(boolean active) {
        if (active) {
            if (up != null &&
                up.username != null && up.password != null) {
                setConnect(1);
            }
        }
        else {
            setConnect(0);
        }
    }

    public int getInactiveSecs() {
        return 1800;
    }

    public boolean isDirectChatZone(String destAddr) {
        return true;
    }

    public boolean isButtonEnabled(String purpose) {
        if (purpose == null) {
            return false;
        }
        if (purpose.equals("Private Chat with Peer") ||
            purpose.equals("Send Peer a File") ||
            purpose.equals("Block") || purpose.equals("Unblock")
            ) {
            return true;
        }
        return false;
    }

    public boolean startChat(String src, String dest) {
        return dest != null;
    }

    public boolean isReadOnly(String peer, String zone) {
        return false;
    }

    /**
     * Looks the address up as a peer and returns its name field.
     */
    public String userToDisplay(String destAddr) {
        Object rec[] = null;
        rec = Main.db.getPeer(destAddr, true, true, false);
        return (String)rec[3];
    }

    public String displayToUser(String name) {
        return name;

    }

    /**
     * UI status 0..4 is mapped to an index of statusCodes, Offline (4) to Invisible, and nothing
     * is sent when it is unchanged.
     */
    public void setDisplayedStatus(int status) {
        if (serverConnection == null || (((Connection)serverConnection).mode == 5)) {
            return ;
        }
        // Example: UI 1 gives index 2, Busy with code 2; UI 3 gives index 9, code 9; UI 4 gives
        // index 10, code 12.
        int a = 0;
        switch (status) {
            case 0:
                a = 0;
                break;
            case 1:
                a = 2;
                break;
            case 2:
                a = 1;
                break;
            case 3:
                a = 9;
                break;
            case 4:
                a = 10;
                break;
        }
        // handleLogonOk and handleAuthResult set current_status to 0, so Online is not sent again
        // right after logon.
        if (a == YHLib.current_status) {
            return;
        }
        YHLib.current_status = a;
        setStatus(a);
    }

    public int peerQueryFields(int type) {
        return 1;
    }

    /**
     * Starts a download the user accepted: the DownUpParam from the copier gets the copier, a
     * connection to the offer's host is opened with it, and connect() then sends the HEAD request
     * at step 0.
     */
    public void downloadAttachment(Copier copier) {
	   try {
	       DownUpParam downup = (DownUpParam) copier.getOther();
	       downup.cp = copier;
	        StreamConnection con = (StreamConnection) Main.protocol.addConnection(
       downup.hpp[0] + ":" + downup.hpp[1],
       this, -1, downup, 0);
	        downup.cp.setConnection(con);
	        con.copier = copier;
	        copier.setStarted(true);
	       }
	   catch (Exception e) {
	   }
    }

	public int getChatZoneTypes() {
		return 3;
	}

    public boolean isProfileSupport(boolean local) {
        return true;
    }

	public boolean loadZoneProfile(Object[] zone,int left) {
	    return false;
	}

	/**
	 * left 1 does nothing; otherwise the peer's profile page is opened in the browser.
	 */
	public boolean loadPeerProfile(Object[] peer,int left) {
	    if (left ==1 ) {
		return true;
	    }
	    Main.browse("http://profiles.yahoo.com/"+peer[3]);
	    return true;
	}

    public void loadCustomEmoticon(Object[] peer,String alternativPath) {
    }

	/**
	 * Converts text with the same table used for incoming formatting codes.
	 */
	public void format(Vector v,String text,int start, int end,Object display,boolean remove) {
	    yhTable.format(v,text,start,end,display,remove);
	}

    // state of a file transfer (load 0: download, 1: upload)
    private class DownUpParam {
        int load;
        /**
         * 0 while the HEAD request runs, 1 for the GET on the second connection.
         */
        int step;
        /**
         * Host, port and path from the offer's URL.
         */
        String[] hpp;
        /**
         * Request texts: HEAD and GET for a download, the POST header for an upload.
         */
        String[] out;
        DBFile dbf;
        /**
         * Bytes still to request for a download, or the file length for an upload.
         */
        long size;
        /**
         * Copier set by downloadAttachment; its output file is opened when the GET headers end.
         */
        Copier cp;

        private DownUpParam() {
        }
    }
    }
