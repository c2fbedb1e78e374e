/*
 * Runs the MSN plug-in from the host's tick and connection callbacks. call() logs in, reconnects
 * and pings. gotMessage() turns each line, or each announced raw payload, into a command and
 * passes it to handleNS or handleSB. Outgoing text and files go through sendSB, which writes to a
 * joined switchboard or queues the bytes and asks for a switchboard with XFR. The pending table
 * joins each reply to its request by transaction id, and this drives the XFR, ADG and ADC chains.
 * clean() resets the shared logon flags, connections, rooms and sessions.
 */
package pexit.msn;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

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
import pexit.Activated;
import pexit.Main;
import pexit.QueryField;
import pexit.ScanStruct;
import pexit.Sender;
import pexit.SimpleParameters;
import pexit.StreamConnection;
import pexit.SubChat;
import pexit.SubFile;
import pexit.UserPassword;
import pexit.Util;
import pexit.util.MessageBox;
import pexit.util.Str;

/**
 * The MSN Messenger plug-in (protocol "msn"). One notification server connection carries the
 * logon, the contact list with its groups and the presence; each conversation runs on a
 * switchboard connection (an MsnConnection of type CHAT), which also carries MSNSLP file
 * transfers. The Passport step of the logon is kept local: the ticket is the MD5 of the server's
 * challenge string and the password.
 */
public class Client extends DefaultPlugin
    implements SubFile, Sender, SubChat, SimpleParameters, Configurable, Idleable, Activated,
     ChatParser.ComposerCallback
{
    /**
     * Serves as the plug-in title, the protocol name and the key under which the settings read and
     * written here are stored in Main.db.
     */
    protected String TITLE = "msn";
    /**
     * Set once in loaded(). Being static, it is shared by all instances and passed to the peer and
     * group lookups of this class.
     */
    protected static int protocolNo;
    /**
     * The account. When it is null or lacks a name or password, inited() and setConnect() do not
     * log on.
     */
    private UserPassword up;
    private MsnLib msnLib = new MsnLib();
    protected MsnConnection serverConnection;
    protected GroupManager gm;
    private boolean enabled = true;
    /**
     * True from the opening of the notification connection until clean(). It differs from
     * gm.logon, which turns true only once the contact list has come.
     */
    private boolean logon;
    /**
     * True while the login error dialog is open; inited() returns at once during that time.
     */
    private boolean loginPending;
    private boolean configuring;
    /**
     * True once a logon was started, or at load when there is no account. While it is true, call()
     * does not start inited() again.
     */
    private boolean inited;
    /**
     * Transaction id counter for notification server commands, reset to 0 at each VER.
     * Switchboards number their commands with MsnConnection.sequence instead.
     */
    private int trid;
    /** pending requests by transaction id: an XFR's UserSession, or an ADC/ADG's {user, group} */
    private Hashtable pending = new Hashtable();
    /** contact guid by address */
    private Hashtable contacts = new Hashtable();
    /** one UserSession for each peer with a conversation or a transfer */
    private Vector sessions = new Vector(5);
    /**
     * Rooms of the switchboards opened by openSB. closeSB removes one, and clean() closes each
     * one's connection.
     */
    private Vector chatRooms = new Vector(5);
    private String end = "\r\n";
    /**
     * Bytes of file data in each P2P packet sent by sendFileData.
     */
    private int chunk = 1202;
    /**
     * Used when setting 8 is unset or empty. ensureRecords also stores it as that setting's first
     * value.
     */
    protected static String serverAddress = "127.0.0.1:1863";

    /** display texts of the first seven codes of MsnLib.status */
    protected static String[] statusNames = {
    "Online", "Offline", "Appear offline", "Idle", "Away", "Busy", "Be right back"
    };

    /**
     * The protocol number, group manager and stored account come first. With no complete account,
     * inited is set so the tick never tries to log in. The setting records are then made sure of,
     * and the stored automatic-start flag is read into enabled.
     */
    public void loaded() {
        protocolNo = DefaultProtocol.getSubprotocolNo(this);
        gm = new GroupManager(this);
        up = GroupManager.getUp(TITLE, 1);
        if (up == null || up.username == null || up.password == null) {
            inited = true;
        }
        super.loaded();
        ensureRecords();
        loadEnabled();
    }

    /**
     * Opens the notification server connection. Its address is setting 8, by default the server
     * on this machine.
     */
    private void inited() {
        if (up == null || up.username == null || up.password == null || loginPending)
            return;
        inited = true;
        Object[] peer;
        // When this query finds no peer, the server peer is built from setting 8, or from
        // serverAddress when that is unset or empty, and it is given flag 15 = 9.
        Vector v = Main.db.getPeers(protocolNo, 9, 9, false);
        if (v.size() <= 0) {
            Object server = Main.db.getParameter(TITLE, new Byte((byte) 8));
            peer = Main.db.getPeer(protocolNo, "msnserver",
                server == null || server.toString().length() == 0 ? serverAddress : server.toString());
            DB.setFlag(peer, 15, 9);
        }
        else {
            peer = (Object[])v.elementAt(0);
        }
        // Field 4 of the peer is its address. No hello string is passed, which is how connect()
        // tells this connection from a switchboard and sends VER on it.
        serverConnection = (MsnConnection)Main.protocol.addConnection((String)peer[4], this, -1, null, 0);
        logon = true;
    }

    /**
     * Status 1 connects and any other value disconnects. The result is false only when asked to
     * connect without a complete account. An existing logon is left as it is, so repeated calls
     * open only one connection.
     */
    private boolean setConnect(int status) {
        if (status != 1) {
            clean();
            enabled = false;
            return true;
        }
        if (up == null || up.username == null || up.password == null)
            return false;
        if (logon) {
            return true;
        }
        enabled = true;
        inited();
        return true;
    }

    /**
     * Hands the protocol layer an MsnConnection. A plain connection's state is copied into a new
     * one, and null gives a fresh one.
     */
    public Connection newConnection(Connection c) {
        if (c instanceof MsnConnection) {
            return c;
        }
        MsnConnection connection = new MsnConnection();
        if (c != null) {
            c.copyTo(connection);
        }
        return connection;
    }

    /**
     * Seconds until the next call() tick: 10 until the first tick, then 60.
     */
    private int waitSecs = 10;

    public int getWaitSecs() {
        return waitSecs;
    }

    private int tick;
    private boolean inactive;

    /**
     * The first tick logs in. A connection not logged on by every fifth tick is opened again.
     */
    public void call(String name, Object param) {
        // After the first tick the interval is one minute, so the fifth-tick reconnect check below
        // runs about every five minutes.
        waitSecs = 60;
        if (name == "INACTIVE") {
            setActive(false);
            inactive = true;
            return;
        }
        if (name == "ACTIVE") {
            // Activity reconnects only when this plug-in itself went offline on INACTIVE; a user's
            // disconnect stays in force.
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
        if (name.equals("setStatus")) {
            setStatus(((Integer)param).intValue());
            return;
        }
        // Starts a logon on the first tick after load, and again after clean() has reset inited,
        // as long as the plug-in is enabled.
        if (serverConnection == null && !inited && enabled) {
            inited();
        }
        // A notification connection that has still not got its contact list on ticks 5, 10, 15 and
        // so on is dropped and opened again.
        if ((++tick % 5) == 0 && serverConnection != null && !gm.logon && enabled) {
            setConnect(0);
            setConnect(1);
            return;
        }
        if (serverConnection != null && gm.logon) {
            // Keep-alive. PNG carries no transaction id, hence the one-argument sendNS.
            sendNS("PNG");
        }
    }

    /** Sends a notification server command with the next transaction id; returns that id. */
    private int sendNS(String command, String args) {
        // Example: with trid 4, sendNS("SYN", "0 0") writes "SYN 5 0 0" and a line end and returns
        // 5. Callers store that id as a string key in pending so the reply can be matched.
        int id = ++trid;
        serverConnection.send(command + " " + id + (args == null ? "" : " " + args) + end, false);
        return id;
    }

    private void sendNS(String command) {
        serverConnection.send(command + end, false);
    }

    public void connect(Connection c) {
        MsnConnection mc = (MsnConnection)c;
        restart(mc);
        // A hello string marks a switchboard. It is the first line sent on the new connection.
        if (mc.other instanceof String) {
            // a switchboard: USR (we called) or ANS (we were called)
            mc.type = MsnConnection.CHAT;
            mc.send(mc.other, false);
            return;
        }
        // A fresh handshake, so VER gets id 1. handleNS then follows the replies through CVR and
        // USR.
        trid = 0;
        sendNS("VER", "MSNP10 MSNP9 CVR0");
    }

    /**
     * Puts the reader back in line mode: text up to each newline, waiting for at least one byte.
     * It also clears the top four bits of flags.
     */
    public void restart(Connection c) {
        c.wantClass = ScanStruct.clString;
        c.flags &= ~0xF0000000;
        c.eos = '\n';
        c.wantBytes = 1;
    }

    /**
     * Writes the data through ScanStruct to the stream. A write error goes to the connection's
     * failure handler, and true is returned either way.
     */
    public boolean send(Connection c, Object data) {
        StreamConnection sc = (StreamConnection)c;
        try {
            ScanStruct.sendStruct(sc.os, data, 0, -1);
        } catch (Exception e) {
            c.failure("msn: send", e);
        }
        return true;
    }

    public void cancel() {
    }

    /**
     * Lines are commands. A MSG line announces a payload of its last argument's length, which
     * is read as raw bytes before the next line.
     */
    public boolean gotMessage(Connection connection, Object o, int state) {
        // The stream server offers every inbound first line to each part; others' lines are not ours.
        MsnConnection mc;
        try { mc = (MsnConnection)connection; } catch (Exception e) { return false; }
        // Payload read: exactly leftBytes raw bytes are copied out and the buffer is moved past
        // them. Line mode resumes before the payload is handled together with the MSG line kept
        // earlier.
        if (o instanceof Bytes) {
            Bytes b = (Bytes)o;
            byte[] payload = new byte[mc.leftBytes];
            System.arraycopy(b.buf, b.at, payload, 0, payload.length);
            b.at += payload.length;
            b.available -= payload.length;
            restart(mc);
            handlePayload(mc, mc.commands.toString(), payload);
            return true;
        }
        String line = (String)o;
        // reading a line moves wantBytes up to its length; the next line starts from 1 again
        restart(mc);
        // A line that parses to no command is used up and ignored.
        ComMsg cm = MsnLib.parseMsg(line);
        if (cm.command == null) {
            return true;
        }
        mc.state = MsnLib.findState(cm.command);
        if (mc.state == MsnLib.MSG_STATE) {
            mc.commands = new StringBuffer(line);
            mc.leftBytes = Integer.parseInt(cm.msgs[cm.msgs.length - 1]);
            // With no class wanted, the next delivery is the raw Bytes handled at the top of this
            // method instead of a String.
            mc.wantClass = null;
            mc.wantBytes = mc.leftBytes;
            return true;
        }
        // Only the one notification connection goes to handleNS. Any other MsnConnection reaching
        // this point is a switchboard.
        if (mc == serverConnection) {
            handleNS(mc, cm, line);
        }
        else {
            handleSB(mc, cm);
        }
        return true;
    }

    private void handleNS(MsnConnection mc, ComMsg cm, String line) {
        String[] a = cm.msgs;
        switch (mc.state) {
            case MsnLib.VER_STATE:
                // Each handshake reply sends the next step: VER, then CVR, then USR TWN I, then
                // USR TWN S, and USR OK completes the logon.
                sendNS("CVR", "0x0409 winnt 5.1 i386 MSNMSGR 6.2.0208 MSMSGS " + up.username);
                break;
            case MsnLib.CVR_STATE:
                sendNS("USR", "TWN I " + up.username);
                break;
            case MsnLib.USR_STATE:
                if (a[0].equals("TWN")) {
                    // a[2] is the challenge token of the server's USR TWN reply. md5 gives 32
                    // lowercase hex digits.
                    sendNS("USR", "TWN S t=" + md5(a[2] + up.password));
                }
                else if (a[0].equals("OK")) {
                    gotLogon();
                }
                break;
            case MsnLib.XFR_STATE:
                // Only an XFR this client sent for a session is answered. The session is taken out
                // of pending, so a repeated reply does nothing.
                UserSession us = (UserSession)pending.remove(cm.seq);
                if (us != null && a[0].equals("SB")) {
                    // a[1] is the switchboard's host:port and a[3] its authentication string. The
                    // USR line becomes the connection's hello and is sent by connect().
                    openSB(a[1], "USR " + (++MsnConnection.sequence) + " " + up.username + " " + a[3] + end, us);
                }
                break;
            case MsnLib.RNG_STATE:
                // RNG session host:port CKI cookie caller nick
                us = getSession(a[3], true);
                // The caller's address a[3] selects or creates its session. The ANS line repeats
                // the cookie a[2] and the session id from cm.seq.
                openSB(a[0], "ANS " + (++MsnConnection.sequence) + " " + up.username + " " + a[2] + " " + cm.seq + end, us);
                break;
            case MsnLib.LSG_STATE:
                // LSG puts the group name where the id would be. The group is recorded with id
                // a[0], and its zone is created with no members yet.
                MsnLib.gotGroup(new String[] {a[0], MsnLib.parseString(cm.seq)});
                findOrAddMember(MsnLib.parseString(cm.seq), null, true);
                break;
            case MsnLib.LST_STATE:
                gotContact(line);
                break;
            case MsnLib.SYN_STATE:
                // SYN id version version contacts groups; a list without contacts is complete here
                if (a.length > 2 && a[2].equals("0")) {
                    gotList();
                }
                break;
            case MsnLib.ILN_STATE:
                // ILN id status address gives a[0] as the status and a[1] as the address. NLN has
                // no id, so its status ends up in cm.seq.
                setPresence(a[1], a[0]);
                break;
            case MsnLib.NLN_STATE:
                setPresence(a[0], cm.seq);
                break;
            case MsnLib.FLN_STATE:
                setPresence(cm.seq, "FLN");
                break;
            case MsnLib.CHL_STATE:
                // QRY id product length, then the 32-character answer with no line end
                mc.send("QRY " + (++trid) + " " + MsnLib.MSMSGS_USER + end + md5(a[0] + MsnLib.magic), false);
                break;
            case MsnLib.ADC_STATE:
                gotAdd(cm);
                break;
            case MsnLib.ADG_STATE:
                // ADG id name group
                MsnLib.gotGroup(new String[] {a[1], MsnLib.parseString(a[0])});
                Object[] add = (Object[])pending.remove(cm.seq);
                if (add != null) {
                    addContact((String)add[0], (String)add[1]);
                }
                break;
            case MsnLib.REM_STATE:
                gotRemove(a);
                break;
            case MsnLib.RMG_STATE:
                break;
            case MsnLib.OUT_STATE:
                // OUT from the server ends the session. clean() closes the connections and marks
                // the plug-in offline.
                clean();
                break;
            default:
                // an error code answers the request with this transaction id
                if (Character.isDigit(cm.command.charAt(0))) {
                    if (cm.seq != null && pending.get(cm.seq) instanceof UserSession) {
                        // no switchboard: the queued messages are dropped and the next send asks again
                        ((UserSession)pending.remove(cm.seq)).cr = null;
                    }
                    // Every numeric reply is reported, and 911 also starts the account dialog in
                    // gotError.
                    gotError(Integer.parseInt(cm.command));
                }
                break;
        }
    }

    /**
     * Runs after USR OK. It asks for the whole list from version 0 and sends the current status.
     * The gm error flags are set again so the next failure is shown once.
     */
    private void gotLogon() {
        sendNS("SYN", "0 0");
        sendNS("CHG", MsnLib.status[status] + " 0");
        gm.noLogon++;
        gm.showMsgError = true;
        gm.showDisconnectError = true;
        Main.setOnline(TITLE, true);
    }

    /** The list is complete once the last LST or an empty SYN has come. */
    private void gotList() {
        // gm.logon gates sending, pinging and contact changes elsewhere in this class, and it is
        // the flag the fifth-tick reconnect checks.
        gm.logon = true;
        Main.ui.getZone();
    }

    /**
     * LST N=address F=nick C=guid lists [groups]. Contacts of the forward list (bit 1) go to their
     * group zones, or to the zone "Contacts" when they have none.
     */
    private void gotContact(String line) {
        String[] t = new Str(line).getTokens();
        String user = null, guid = null, groups = null;
        int lists = 0;
        for (int i = 1; i < t.length; i++) {
            if (t[i].startsWith("N=")) user = t[i].substring(2);
            else if (t[i].startsWith("C=")) guid = t[i].substring(2);
            else if (t[i].startsWith("F=")) continue;
            else if (lists == 0) lists = Integer.parseInt(t[i]);
            else groups = t[i];
        }
        if (guid != null) contacts.put(user, guid);
        if ((lists & 1) != 0) {
            // No groups gives one null entry, which puts the contact in "Contacts". An id that
            // MsnLib.findGroup does not know also falls back there.
            String[] g = groups == null ? new String[] {null} : new Str(groups, ",").getTokens();
            for (int i = 0; i < g.length; i++) {
                String[] group = g[i] == null ? null : MsnLib.findGroup(g[i]);
                findOrAddMember(group == null ? "Contacts" : group[1], new String[] {user}, true);
            }
        }
        // Marks the list complete. This runs after each LST line.
        gotList();
    }

    /** NLN/ILN status address nick, FLN address */
    private void setPresence(String user, String code) {
        Object[] peer = getPeer(user, true);
        // FLN and HDN count as offline; every other status code counts as online.
        setPeerOnline(peer, code.equals("FLN") || code.equals("HDN") ? 0 : 1);
        MsnLib.setPeerStatus(peer, code);
    }

    private void setPeerOnline(Object[] peer, int online) {
        boolean add_online = online == 1;
        // Flag 17 at 5 or more means online. A peer already in the requested state is left as it
        // is, so repeated NLN lines raise a single alert.
        if (add_online == DB.getFlag(peer, 17) >= 5) {
            return;
        }
        // 5 marks online and 1 offline, the values tested above.
        DB.setFlag(peer, 17, add_online ? 5 : 1);
        Main.getAlertManager().alert(null, peer, add_online ? 1 : 0);
        Main.ui.showChat(1, null, DefaultDB.toUser(peer), null, null, null,
         add_online ? " available" : " offline", null, 2, 0, false, 0, true, false, false);
    }

    /**
     * ADC id FL N=address F=nick C=guid: a new contact, which is then put in its group.
     * ADC id FL C=guid group: the contact is in the group. ADC 0 RL N=address: someone added us.
     */
    private void gotAdd(ComMsg cm) {
        // msgs[0] is the list name, which follows the transaction id. N= and C= may come in any
        // order.
        String list = cm.msgs[0], user = null, guid = null;
        for (int i = 1; i < cm.msgs.length; i++) {
            if (cm.msgs[i].startsWith("N=")) user = cm.msgs[i].substring(2);
            if (cm.msgs[i].startsWith("C=")) guid = cm.msgs[i].substring(2);
        }
        if (list.equals("RL")) {
            Main.status(gm.showMsgError ? 1 : 2, "msn: " + user + " has added you to the contact list");
            return;
        }
        if (user != null) {
            // A new forward-list contact. Its guid is stored, and a waiting group add resumes
            // through addContact, which now sends ADC FL C=.
            contacts.put(user, guid);
            Object[] add = (Object[])pending.remove(cm.seq);
            if (add != null) {
                addContact(user, (String)add[1]);
            }
            return;
        }
        // Without N= the reply is "ADC id FL C=guid group", so msgs[2] is the group id.
        String[] group = MsnLib.findGroup(cm.msgs[2]);
        user = findContact(guid);
        if (group != null && user != null) {
            findOrAddMember(group[1], new String[] {user}, true);
            Main.ui.getZone();
        }
    }

    /** REM id FL guid [group] */
    private void gotRemove(String[] a) {
        // a[1] is the guid. A contact this client does not know is ignored.
        String user = findContact(a[1]);
        if (user == null) {
            return;
        }
        for (int i = 0; i < MsnLib.groups.size(); i++) {
            String[] g = (String[])MsnLib.groups.elementAt(i);
            // Without a group id the contact leaves every group zone; with one, it leaves only the
            // matching group.
            if (a.length < 3 || g[0].equals(a[2])) findOrAddMember(g[1], new String[] {user}, false);
        }
        // The contact leaves "Contacts" in both cases. Only a removal from the whole list forgets
        // its guid.
        findOrAddMember("Contacts", new String[] {user}, false);
        if (a.length < 3) contacts.remove(user);
        Main.ui.getZone();
    }

    /**
     * Searches the contacts table by value and returns the first address whose guid matches, or
     * null.
     */
    private String findContact(String guid) {
        for (java.util.Enumeration e = contacts.keys(); e.hasMoreElements(); ) {
            String user = (String)e.nextElement();
            if (contacts.get(user).equals(guid)) return user;
        }
        return null;
    }

    /**
     * 911: the password was refused. The user is asked to fix the account, as in the yh plug-in.
     */
    private void gotError(int code) {
        if (code != 911) {
            Main.status(gm.showMsgError ? 1 : 2, "msn: server error " + code);
            return;
        }
        // loginPending keeps inited() from reconnecting until the dialog returns.
        loginPending = true;
        int config = GroupManager.gotLoginError(TITLE, "Authentication failed, \n" +
                  "The user name you entered does not exist or password is incorrect\n");
        loginPending = false;
        clean();
        // A negative dialog result drops the account and disables logon. Otherwise the stored
        // account is cleared, and setParameter(1, name) asks for a new password while configuring
        // is true.
        if (config < 0) {
            GroupManager.cleanUp(TITLE, false, 1);
            up = null;
            enabled = false;
        }
        else {
            String name = up.username;
            GroupManager.cleanUp(TITLE, false, 1);
            configuring = true;
            setParameter(new Integer(1), name);
        }
    }

    /**
     * Returns the MD5 of the string's bytes in the platform charset as hex. OR-ing in 0x100 and
     * dropping the first digit keeps leading zeros: byte 0x0A gives "10a", then "0a". Returns null
     * when MD5 is unavailable.
     */
    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < d.length; i++) {
                sb.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // switchboard
    private void openSB(String address, String hello, UserSession us) {
        // The hello line, USR or ANS, goes with the new connection. A session that already queued
        // messages keeps its ChatRoom, so those messages move to this switchboard.
        MsnConnection sb = (MsnConnection)Main.protocol.addConnection(address, this, -1, hello, 0);
        sb.type = MsnConnection.CHAT;
        if (us.cr == null) {
            us.cr = new ChatRoom(null, sb);
        }
        sb.cr = us.cr;
        sb.cr.mc = sb;
        // The session waits on this connection until its user joins. The USR reply in handleSB
        // sends a CAL for each waiting session.
        sb.addSession(us);
        us.sbConnection = sb;
        chatRooms.addElement(sb.cr);
    }

    /** A user is in the switchboard: what waited for the switchboard is sent. */
    private void joined(MsnConnection mc, String user) {
        mc.cr.addMember(user);
        mc.removeSession(user);
        // Queued payloads go out in order once the user has joined. The queue is then emptied so
        // none is sent twice.
        for (int i = 0; i < mc.cr.waittings.size(); i++) {
            mc.send(mc.cr.waittings.elementAt(i), false);
        }
        mc.cr.waittings.removeAllElements();
    }

    private void handleSB(MsnConnection mc, ComMsg cm) {
        String[] a = cm.msgs;
        switch (mc.state) {
            case MsnLib.USR_STATE:
                // we called: invite the waiting users
                for (int i = 0; i < mc.waitSessions.size(); i++) {
                    UserSession us = (UserSession)mc.waitSessions.elementAt(i);
                    // Switchboard commands use the shared MsnConnection.sequence as their
                    // transaction id, not trid.
                    mc.send("CAL " + (++MsnConnection.sequence) + " " + us.userEmail + end, false);
                }
                break;
            case MsnLib.IRO_STATE:
                // IRO id n count address nick
                joined(mc, a[2]);
                break;
            case MsnLib.JOI_STATE:
                joined(mc, cm.seq);
                break;
            case MsnLib.BYE_STATE:
                // getMember is called with true for the leaving address. When members is then
                // empty, the switchboard is closed.
                mc.cr.getMember(mc.cr.members, cm.seq, true);
                if (mc.cr.members.size() == 0) {
                    closeSB(mc);
                }
                break;
            default:
                if (Character.isDigit(cm.command.charAt(0))) {
                    // the called user is offline or refused: the queued messages are dropped
                    closeSB(mc);
                }
                break;
        }
    }

    private void closeSB(MsnConnection mc) {
        // Sessions that used this switchboard lose it and their room, so their next sendSB asks
        // for a new switchboard with XFR.
        chatRooms.removeElement(mc.cr);
        for (int i = 0; i < sessions.size(); i++) {
            UserSession us = (UserSession)sessions.elementAt(i);
            if (us.sbConnection == mc) {
                us.sbConnection = null;
                us.cr = null;
            }
        }
        // OUT is written before the connection is closed.
        mc.send("OUT" + end, false);
        DefaultProtocol.close(mc);
    }

    /**
     * Keeps one session per address, found by a linear search. With add set, a missing session is
     * created with the current MsnConnection.sequence and kept until clean().
     */
    private UserSession getSession(String user, boolean add) {
        for (int i = 0; i < sessions.size(); i++) {
            UserSession us = (UserSession)sessions.elementAt(i);
            if (us.userEmail.equals(user)) return us;
        }
        if (!add) return null;
        UserSession us = new UserSession(MsnConnection.sequence);
        us.userEmail = user;
        sessions.addElement(us);
        return us;
    }

    /**
     * Sends a message payload to a user over its switchboard. Without one, a switchboard is asked
     * for (XFR) and the payload waits until the user has joined.
     */
    private void sendSB(String user, byte[] payload, boolean sync) {
        UserSession us = getSession(user, true);
        MsnConnection sb = us.sbConnection;
        // The header counts the payload in bytes. For example, a 120-byte payload when the
        // sequence was 6 gives "MSG 7 N 120" and a line end.
        byte[] head = ("MSG " + (++MsnConnection.sequence) + " N " + payload.length + end).getBytes();
        byte[] msg = new byte[head.length + payload.length];
        System.arraycopy(head, 0, msg, 0, head.length);
        System.arraycopy(payload, 0, msg, head.length, payload.length);
        Bytes b = new Bytes(msg, 0, msg.length);
        // The message is sent at once only when the user is already a member of this switchboard's
        // room. Otherwise the bytes wait in the session's room.
        if (sb != null && sb.cr.getMember(sb.cr.members, user, false) != null) {
            sb.send(b, sync);
            return;
        }
        // An existing room means an XFR is already pending or a switchboard is opening. So only
        // the first queued message sends XFR.
        if (us.cr == null) {
            us.cr = new ChatRoom(null, null);
            pending.put("" + sendNS("XFR", "SB"), us);
        }
        us.cr.waittings.addElement(b);
    }

    /** MSG address nick length, then the MIME headers, an empty line and the body. */
    private void handlePayload(MsnConnection mc, String line, byte[] payload) {
        ComMsg cm = MsnLib.parseMsg(line);
        // ISO-8859-1 maps each byte to one char, so the index of the blank line is also the byte
        // offset of the body, at + 4.
        String text = new String(payload, java.nio.charset.StandardCharsets.ISO_8859_1);
        int at = text.indexOf(end + end);
        // Payloads on the notification connection, and payloads without a header block, are
        // ignored.
        if (mc == serverConnection || at < 0) {
            return;
        }
        String headers = text.substring(0, at);
        String type = header(headers, MsnLib.CONTENT_TYPE);
        if (type == null) {
            return;
        }
        // On a switchboard MSG the sender address is the first token, so it is parsed into cm.seq.
        String from = cm.seq;
        if (type.startsWith(MsnLib.TEXT_PLAIN)) {
            // The body is decoded as UTF-8 from just after the blank line up to the end of the
            // payload.
            showMessage(from, new String(payload, at + 4, payload.length - at - 4, java.nio.charset.StandardCharsets.UTF_8));
        }
        else if (type.startsWith("text/x-msmsgscontrol")) {
            Main.status(4, TITLE + ": " + header(headers, "TypingUser:") + " is typing");
        }
        else if (type.startsWith(MsnLib.P2P_CONTENT_TYPE)) {
            handleP2P(mc, from, payload, at + 4);
        }
    }

    private static String header(String headers, String name) {
        String[] lines = new Str(headers, "\r\n").getTokens();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].regionMatches(true, 0, name, 0, name.length())) {
                return lines[i].substring(name.length()).trim();
            }
        }
        return null;
    }

    private void showMessage(String from, String msg) {
        Object[] peer = getPeer(from, true);
        // A message means the sender is online, so a peer still marked offline is switched to
        // online first.
        if (DB.getFlag(peer, 17) < 5) {
            setPeerOnline(peer, 1);
        }
        if (Main.chatManager != null) {
            // The chat manager may replace the text. A null result means nothing is shown.
            msg = Main.chatManager.received(System.currentTimeMillis(), null,
                TITLE, DefaultDB.toUser(peer), null, getMyUser(protocolNo), "text/plain",
                  msg, null, -1, false);
        }
        if (msg == null) {
            return;
        }
        Main.ui.showChat(1, null, DefaultDB.toUser(peer), null, getMyUser(protocolNo), null, msg,
         null, 57, 0, true, -1, true, false, true);
    }

    // file transfer: MSNSLP over the switchboard
    /**
     * A P2P payload is a 48-byte MsnSlpHeader, the data and a 4-byte footer. Session 0 carries
     * MSNSLP text (INVITE, 200 OK, BYE); any other session carries file data.
     */
    private void handleP2P(MsnConnection mc, String from, byte[] payload, int at) {
        Bytes b = new Bytes(payload, at, MsnSlpHeader.LENGTH);
        MsnSlpHeader msh = (MsnSlpHeader)MsnLib.scan(b, MsnSlpHeader.class, mc);
        if (msh == null) {
            return;
        }
        // The data starts right after the binary header and is msh.length bytes long.
        int data = at + MsnSlpHeader.LENGTH;
        UserSession us = getSession(from, true);
        if (msh.session_id != 0) {
            PeerTransferSession pts = us.findPTS(msh.session_id);
            // Data for an unknown session, or for one not yet accepted and so without a copier, is
            // dropped.
            if (pts == null || pts.copier == null) {
                return;
            }
            try {
                // When write returns true, the copy ends, the session is removed and a BYE is sent
                // to the peer.
                if (pts.copier.write(payload, data, msh.length)) {
                    pts.copier.copyEnd(false);
                    us.ptsv.removeElement(pts);
                    sendSlp(pts, "BYE MSNMSGR:" + from + " MSNSLP/1.0", MsnLib.SESSION_CLOSE_TYPE, end);
                }
            } catch (IOException e) {
                pts.copier.failed(e.getMessage());
            }
            return;
        }
        // Session 0 text is decoded in the platform charset. Its call id links the message to a
        // transfer session.
        String slp = new String(payload, data, msh.length);
        String callid = header(slp, MsnLib.callid);
        if (slp.startsWith("INVITE")) {
            gotInvite(us, mc, slp, callid);
            return;
        }
        // Replies are matched by call id alone.
        PeerTransferSession pts = us.findPTS(null, callid, null);
        if (pts == null) {
            return;
        }
        if (slp.startsWith("MSNSLP/1.0 200")) {
            sendFileData(pts);
        }
        else {
            // BYE or a refusal ends the session
            us.ptsv.removeElement(pts);
            // The peer ended the session. A copy not yet finished is ended with copyEnd(true).
            if (pts.copier != null && !pts.copier.isFinished()) {
                pts.copier.copyEnd(true);
            }
        }
    }

    /**
     * The Context of a file INVITE is base64 of: length(4), version(4), size(8), type(4) and the
     * name in UTF-16LE (520 bytes), all little-endian; 574 bytes in all.
     */
    private void gotInvite(UserSession us, MsnConnection mc, String slp, String callid) {
        // Only INVITEs carrying the file transfer GUID are handled. Others are ignored with no
        // reply.
        if (!MsnLib.FILE_TRANSFER_GUID.equals(header(slp, MsnLib.EUF_GUID))) {
            return;
        }
        byte[] context = MsnLib.decode(header(slp, MsnLib.context).getBytes());
        // The size is the 8 bytes at offset 8 and the name is the 520 bytes at offset 20. trim()
        // removes the zero padding after the name.
        long size = MsnLib.toLong(context, 8);
        String filename = new String(context, 20, 520, java.nio.charset.StandardCharsets.UTF_16LE).trim();
        // The session keeps the peer's session id and call id. The transfer waits until
        // downloadAttachment accepts it.
        PeerTransferSession pts = new PeerTransferSession(us.userEmail, header(slp, MsnLib.sessionid), callid, null);
        pts.connection = mc;
        us.ptsv.addElement(pts);
        Object[] peer = getPeer(us.userEmail, true);
        Object[] rec = Main.db.newRecord(Main.db.getZone("/Chat"));
        // DefaultProtocol.toLocal picks the local path from the offered name and the peer's trust.
        rec[8] = DefaultProtocol.toLocal(filename, DefaultProtocol.getTrust(peer), protocolNo);
        rec[9] = new Long(size);
        rec[7] = DefaultDB.toUser(peer);
        DBFile dbf = new DBFile(rec);
        dbf.other = pts;
        String msg = "Name:" + "\t" + peer[3] + "\n" + "Is sending you a file" + "\n"
            + "File Name:" + "\t" + filename + "\n" + "File Size:" + "\t" + size + "\n";
        // The DBFile carries the transfer session in its other field. downloadAttachment reads it
        // back through copier.getOther().
        Object fm[] = {msg, new DBFile[] {dbf}};
        Main.ui.showChat(1, null, DefaultDB.toUser(peer), null, getMyUser(protocolNo), MsnLib.FILETYPE,
            "Re: " + peer[3] + " wants to send you a file", fm, -1, 0, false, -1, true, false, true);
    }

    /** Accepting a file offer answers 200 OK; the data then comes on the same switchboard. */
    public void downloadAttachment(Copier copier) {
        try {
            PeerTransferSession pts = (PeerTransferSession)copier.getOther();
            pts.copier = (DefaultCopier)copier;
            // The output file is opened before the reply, so a file error means no 200 OK is sent.
            copier.setOutputStream(new FileOutputStream(copier.getFile()));
            // the switchboard carries the copy, so its end is handled as a download's
            pts.connection.copier = copier;
            copier.setConnection(pts.connection);
            copier.setStarted(true);
            copier.setStatus(Copier.RUNNING);
            // The 200 OK repeats the peer's session id. The file data then reaches handleP2P under
            // that id.
            sendSlp(pts, "MSNSLP/1.0 200 OK", MsnLib.SESSION_REQ_TYPE,
                MsnLib.sessionid + " " + pts.sessionid + end + end);
        } catch (Exception e) {
        }
    }

    /** The file waits in a copier until the peer accepts the INVITE. */
    private void sendPeerAFile(Object[] peer, DBFile dbf) throws IOException {
        File f = new File(dbf.name);
        UserSession us = getSession((String)peer[3], true);
        // The session id is the session's next new id and the call id a fresh uppercase GUID in
        // braces. handleP2P matches the peer's replies by this call id.
        PeerTransferSession pts = new PeerTransferSession(us.userEmail,
            "" + us.getNewId(), "{" + java.util.UUID.randomUUID().toString().toUpperCase() + "}", null);
        // The file is opened now but read only once the peer accepts, in sendFileData.
        pts.copier = new DefaultCopier(1, f.getPath(), up.username, 0, 0, f.length(),
            dbf.rec, new FileInputStream(f), null);
        pts.copier.setStatus(Copier.CONNECTING);
        us.ptsv.addElement(pts);
        // Same layout that gotInvite reads: the values 574, 2, the file length and 1, then the
        // UTF-16LE name cut to 520 bytes (260 chars), with the rest left zero.
        byte[] context = new byte[574];
        System.arraycopy(MsnLib.getBytes(574, 32, true), 0, context, 0, 4);
        System.arraycopy(MsnLib.getBytes(2, 32, true), 0, context, 4, 4);
        System.arraycopy(MsnLib.longtoBytes(f.length(), true), 0, context, 8, 8);
        System.arraycopy(MsnLib.getBytes(1, 32, true), 0, context, 16, 4);
        byte[] name = f.getName().getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        System.arraycopy(name, 0, context, 20, Math.min(name.length, 520));
        sendSlp(pts, "INVITE MSNMSGR:" + peer[3] + " MSNSLP/1.0", MsnLib.SESSION_REQ_TYPE,
            MsnLib.EUF_GUID + " " + MsnLib.FILE_TRANSFER_GUID + end +
            MsnLib.sessionid + " " + pts.sessionid + end +
            MsnLib.APP_ID + " " + MsnSlpFooter.FT + end +
            MsnLib.context + " " + MsnLib.to_64(context, context.length) + end + end);
    }

    /** An MSNSLP message in session 0, to the peer of the transfer session. */
    private void sendSlp(PeerTransferSession pts, String first, String type, String body) {
        String to = pts.user;
        // The body ends with a NUL byte that Content-Length counts. For example, a body of just a
        // line end gives length 3.
        byte[] b = (body + "\0").getBytes();
        String slp = first + end +
            MsnLib.to + " <msnmsgr:" + to + ">" + end +
            MsnLib.FROM + " <msnmsgr:" + up.username + ">" + end +
            MsnLib.VIA + " MSNSLP/1.0/TLP ;branch={" + java.util.UUID.randomUUID().toString().toUpperCase() + "}" + end +
            MsnLib.CSEQ + " 0 " + end +
            MsnLib.callid + " " + pts.callid + end +
            MsnLib.MAX_FORWARDS + " 0" + end +
            MsnLib.CONTENT_TYPE + " " + type + end +
            MsnLib.CONTENT_LENGTH + " " + b.length + end + end;
        byte[] s = slp.getBytes();
        byte[] data = new byte[s.length + b.length];
        System.arraycopy(s, 0, data, 0, s.length);
        System.arraycopy(b, 0, data, s.length, b.length);
        // Each SLP message takes the session's next id. Length and total size are equal because
        // the message goes in one packet, and session_id keeps its default.
        MsnSlpHeader msh = new MsnSlpHeader(pts.getNextId());
        msh.total_size_1 = msh.length = data.length;
        msh.ack_session_id = MsnLib.getRandomInt(100000000);
        // It is queued like a text message, so an INVITE also waits for a switchboard when there
        // is none.
        sendSB(to, p2p(to, msh, data, 0, data.length, 0), false);
    }

    /** MIME headers, the binary header, the data and the footer with the application id. */
    private byte[] p2p(String to, MsnSlpHeader msh, byte[] data, int at, int length, int app) {
        // The packet is the MIME headers, the binary header, the data and a 4-byte footer from
        // MsnLib.getBytes(app, 32, false). For 1202 data bytes the array is the head length plus
        // the header length plus 1202 plus 4.
        byte[] head = (MsnLib.MIME_VERSION + end + MsnLib.CONTENT_TYPE + " " + MsnLib.P2P_CONTENT_TYPE + end +
            MsnLib.P2P_DEST + " " + to + end + end).getBytes();
        byte[] out = new byte[head.length + MsnSlpHeader.LENGTH + length + 4];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(msh.getData(), 0, out, head.length, MsnSlpHeader.LENGTH);
        System.arraycopy(data, at, out, head.length + MsnSlpHeader.LENGTH, length);
        System.arraycopy(MsnLib.getBytes(app, 32, false), 0, out, out.length - 4, 4);
        return out;
    }

    /**
     * The peer accepted: the file goes in chunks on the switchboard, each written at once rather
     * than queued, counted by the copier.
     */
    private void sendFileData(PeerTransferSession pts) {
        String to = pts.user;
        DefaultCopier copier = pts.copier;
        try {
            copier.setStarted(true);
            copier.setStatus(Copier.RUNNING);
            // File data goes under the numeric session id sent in the INVITE.
            int sid = Integer.parseInt(pts.sessionid);
            long size = copier.getSize();
            byte[] buf = new byte[chunk];
            long offset = 0;
            // Every chunk shares one message id and carries its offset and the total size. For
            // example, a 3000-byte file goes as 1202, 1202 and 596 bytes at offsets 0, 1202 and
            // 2404.
            int id = pts.getNextId();
            while (offset < size) {
                int n = copier.read(buf, 0, buf.length);
                MsnSlpHeader msh = new MsnSlpHeader(id);
                msh.session_id = sid;
                msh.offset_1 = (int)offset;
                msh.total_size_1 = (int)size;
                msh.length = n;
                msh.flags = 0x01000030;
                msh.ack_session_id = MsnLib.getRandomInt(100000000);
                sendSB(to, p2p(to, msh, buf, 0, n, MsnSlpFooter.FT), true);
                offset += n;
                // Progress counts bytes handed to sendSB, not bytes the peer has received.
                copier.setProgress(offset);
            }
            copier.copyEnd(false);
        } catch (IOException e) {
            copier.failed(e.getMessage());
        }
    }

    // contacts and groups
    private Object[] getPeer(String user, boolean passive) {
        // All three flags take the passive argument, and each caller in this class passes true.
        return Main.db.getPeer(protocolNo, user, null, passive, passive, passive);
    }

    /**
     * Group names are placed under /Chat/. When adding, a missing group zone is created; users
     * may be null to create the zone only.
     */
    private void findOrAddMember(String group, String[] users, boolean add) {
        // For example, "Friends" becomes "/Chat/Friends", while a name already under /Chat/ is
        // kept as it is.
        if (!group.startsWith("/Chat/")) {
            group = "/Chat/" + group;
        }
        Object zone[] = GroupManager.findGroup(group);
        if (zone == null && add) {
            // A new child zone of /Chat, owned by this user, with fixed flags and the -s option,
            // stored as record type 6.
            zone = Main.db.newChildZone(Main.db.getZone("/Chat"), true);
            zone[3] = group;
            DB.setFlag(zone, 15, 3);
            DB.setFlag(zone, 8, 7);
            DB.setFlag(zone, 14, 0);
            DB.setOption(zone, 18, "-s", "");
            zone[4] = Main.getMyUser();
            Main.db.addRecord(6, zone);
        }
        if (users == null || zone == null) {
            return;
        }
        for (int i = 0; i < users.length; i++) {
            Object peer[] = getPeer(users[i], true);
            // Each listed user gets flag 15 = 6 before joining or leaving.
            DB.setFlag(peer, 15, 6);
            String user = DefaultDB.toUser(peer);
            Object member[] = Main.db.getMember(group, user, false);
            // Adding an existing member or removing a missing one does nothing, so repeated LST or
            // REM lines have no further effect.
            if (add && member == null) {
                GroupManager.addMember(zone, user, 3, true);
            }
            else if (!add && member != null) {
                Main.db.deleteRecord(7, member);
            }
        }
    }

    /**
     * Adds the contact to the forward list (ADC N=) and, once it has a guid, to the group (ADC C=).
     * A group unknown to the server is created first (ADG).
     */
    private void addContact(String user, String group) {
        // Replies resume this chain. Without a group id it sends ADG, and the ADG case in handleNS
        // calls back. Without a guid it sends ADC FL N=, and gotAdd calls back. With both, ADC FL
        // C= puts the contact in the group.
        String gid = MsnLib.findgroupId(group);
        if (gid == null) {
            // The group name is encoded by MsnLib.getConvertString. The {user, group} pair is kept
            // under the transaction id.
            pending.put("" + sendNS("ADG", MsnLib.getConvertString(group) + " 0"), new Object[] {user, group});
            return;
        }
        String guid = (String)contacts.get(user);
        if (guid == null) {
            pending.put("" + sendNS("ADC", "FL N=" + user + " F=" + user), new Object[] {user, group});
            return;
        }
        sendNS("ADC", "FL C=" + guid + " " + gid);
    }

    public boolean addMember(Object[] zone, Object[] users) {
        // Changes need a complete list. Otherwise false is returned and nothing is sent.
        if (serverConnection == null || !gm.logon) {
            return false;
        }
        String group = (String)zone[3];
        if (!group.startsWith("/Chat/")) {
            return false;
        }
        // users[3] is the peer's address, and the group is the zone path without "/Chat/".
        addContact((String)users[3], group.substring("/Chat/".length()));
        return true;
    }

    public boolean deleteMember(Object[] zone, Object[] users) {
        if (serverConnection == null || !gm.logon) {
            return false;
        }
        String guid = (String)contacts.get(users[3]);
        if (guid != null) {
            // The zones change only when the server's REM reply reaches gotRemove. A contact with
            // no stored guid sends nothing, yet true is still returned.
            sendNS("REM", "FL " + guid);
        }
        return true;
    }

    // status
    private int status = 0;

    /**
     * s is an index into statusNames (a position of MsnLib.status).
     */
    protected void setStatus(int s) {
        // Values outside statusNames are ignored. A valid value is kept; it is sent at once when
        // logged on, and otherwise by gotLogon at the next logon.
        if (s < 0 || s >= statusNames.length) {
            return;
        }
        status = s;
        if (serverConnection != null && gm.logon) {
            sendNS("CHG", MsnLib.status[s] + " 0");
        }
    }

    /** UI status 0..4 (SubChat) to the MSN codes NLN, BSY, BRB, AWY and HDN. */
    public void setDisplayedStatus(int s) {
        // For example, UI 1 maps to index 5 ("Busy") and UI 4 to index 2 ("Appear offline"). A
        // status equal to the current one sends nothing.
        int[] map = {0, 5, 6, 4, 2};
        if (s >= 0 && s < map.length && map[s] != status) {
            setStatus(map[s]);
        }
    }

    /**
     * Closes the notification connection and each room's switchboard and forgets sessions, rooms
     * and group members. inited false lets the next tick log in again when enabled.
     */
    private void clean() {
        logon = false;
        gm.logon = false;
        if (serverConnection != null) {
            DefaultProtocol.close(serverConnection);
            serverConnection = null;
        }
        for (int i = chatRooms.size() - 1; i >= 0; i--) {
            DefaultProtocol.close(((ChatRoom)chatRooms.elementAt(i)).mc);
        }
        chatRooms.removeAllElements();
        sessions.removeAllElements();
        inited = false;
        GroupManager.cleanGroupAndMember(protocolNo);
        Main.setOnline(TITLE, false);
    }

    public boolean failure(Connection c, Exception e) {
        // Only an IOException on the notification connection logs out; the down message is shown
        // once until the next logon. A failed switchboard is closed and its sessions reset. The
        // result tells whether the error was an IOException.
        boolean lost = e instanceof IOException;
        if (lost && c == serverConnection) {
            clean();
            if (gm.showDisconnectError) {
                Main.status(1, "msn: " + "server is down");
                gm.showDisconnectError = false;
            }
        }
        else if (c instanceof MsnConnection && ((MsnConnection)c).cr != null) {
            closeSB((MsnConnection)c);
        }
        return lost;
    }

    public void close(Connection c) {
    }

    /**
     * Logs out, then has GroupManager clean this protocol's peers.
     */
    public void shutdown() {
        clean();
        GroupManager.cleanPeers(protocolNo, 0, 8);
    }

    public boolean send(int type, Vector dbv, Vector peers, String chatProtocol, String chat_room,
            String contentType, String msg, int fontColor, Object[] style, int status, int encoding,
            long position) {
        // Type 3 is accepted without sending anything.
        if (type == 3) {
            return true;
        }
        if ((dbv == null || dbv.size() <= 0) && (peers == null || peers.size() <= 0)) {
            return false;
        }
        // When not logged on, a logon is started and this send fails. The text is not kept for
        // later.
        if (serverConnection == null || !gm.logon) {
            setConnect(1);
            return false;
        }
        DBFile dbf[] = null;
        if (style != null) {
            // A DBFile[] among the style objects makes this a file send. The last one found is
            // used, and only its first file is sent.
            for (int i = 0; i < style.length; i++) {
                if (style[i] instanceof DBFile[]) {
                    dbf = (DBFile[])style[i];
                }
            }
        }
        // With a font the composer (MsnLib.format) writes the X-MMS-IM-Format header itself.
        String text = style == null ? msg : Main.getChatParser().format(msg, style, this);
        // When the composer gave no format header, the default header and a blank line are put in
        // front.
        if (!text.startsWith("X-MMS-IM-Format: ")) {
            text = MsnLib.IM_FORMAT_HEADER + end + end + text;
        }
        int sent = 0;
        Object[] peer = null;
        // Entries of peers are records whose field 3 is looked up again; entries of dbv are
        // already peer records.
        Vector members = peers != null ? peers : dbv;
        for (int i = 0; i < members.size(); i++) {
            if (peers != null) {
                peer = Main.db.getPeer((String)((Object[])members.elementAt(i))[3]);
            }
            else {
                peer = (Object[])members.elementAt(i);
            }
            // Peers without an address, and the own account, are skipped and not counted.
            if (peer[3] == null || peer[3].equals(up.username)) {
                continue;
            }
            try {
                if (dbf != null) {
                    sendPeerAFile(peer, dbf[0]);
                }
                else {
                    sendSB((String)peer[3], (MsnLib.MIME_VERSION + end + MsnLib.PLAIN_TEXT_HEADER + end +
                        text).getBytes(java.nio.charset.StandardCharsets.UTF_8), false);
                }
            } catch (IOException e) {
                Main.status(1, "msn: " + e.getMessage());
                continue;
            }
            sent++;
        }
        // For type 1 the text is echoed in the chat window, addressed to the last peer of the
        // loop.
        if (type == 1 && peer != null) {
            Main.ui.showChat(1, chat_room, getMyUser(protocolNo), null, DefaultDB.toUser(peer),
                contentType, msg, style, 49, 0, false, -1, true, true, true);
        }
        // True when at least one peer was sent to. Messages only queued for a switchboard also
        // count as sent.
        return sent > 0;
    }

    /**
     * Composer callback from the chat parser; MsnLib writes the format header.
     */
    public void format(Vector v, String text, int start, int end, Object display, boolean remove) {
        msnLib.format(v, text, start, end, display, remove);
    }

    // configuration
    private void ensureRecords() {
        // Keeps three setting records under TITLE: the id (1), the automatic start (3) and the
        // server (8, which starts as serverAddress). With existing records and a stored account
        // nothing changes. Without an account, query mode 1 runs on the records before they are
        // added again.
        QueryField[] q = new QueryField[] { new QueryField(3, 0, this.TITLE) };
        if (Main.db.query(0, q, -1, 0).size() > 0) {
            if (GroupManager.getUp(this.TITLE, 1) != null) {
                return;
            }
            Main.db.query(0, q, -1, 1);
        }
        Object[] rec = Main.db.newRecord(Integer.MIN_VALUE);
        rec[3] = this.TITLE;
        rec[6] = "Msn id";
        rec[4] = new Byte((byte) 1);
        DB.setFlag(rec, 10, 1);
        Main.db.addRecord(0, rec);
        rec = Main.db.newRecord(Integer.MIN_VALUE);
        rec[3] = this.TITLE;
        rec[6] = "Msn automatically start up";
        rec[5] = new Boolean(true);
        rec[4] = new Byte((byte) 3);
        Main.db.addRecord(0, rec);
        rec = Main.db.newRecord(Integer.MIN_VALUE);
        rec[3] = this.TITLE;
        rec[6] = "Msn server";
        rec[5] = serverAddress;
        rec[4] = new Byte((byte) 8);
        Main.db.addRecord(0, rec);
    }

    /**
     * Reads setting 3. A missing record leaves enabled at its current value, which starts as true.
     */
    private boolean loadEnabled() {
        Object o = Main.db.getParameter(TITLE, new Byte((byte) 3));
        if (o != null) {
            enabled = Util.booleanValue(o);
        }
        return enabled;
    }

    protected Configurator configurator;

    public void startConfiguration(Container container) {
        startConfiguration(container, -1);
    }

    /**
     * Type -1 lists every setting of this plug-in and adds the status and connect buttons. Any
     * other type adds a filter on field 4 = 1 and no buttons.
     */
    public void startConfiguration(Container container, int type) {
        configuring = true;
        QueryField[] q = type == -1 ? new QueryField[] { new QueryField(3, 24, this.TITLE) }
            : new QueryField[] { new QueryField(3, 24, this.TITLE), new QueryField(4, 25, new Byte((byte) 1)) };
        Vector v = new Vector();
        Vector v0 = Main.db.query(0, q, -1, 0);
        for (int i = 0; i < v0.size(); i++) {
            v.addElement(v0.elementAt(i));
        }
        if (type == -1) {
            Object[] rec = Main.db.newRecord(Integer.MIN_VALUE);
            rec[3] = this.TITLE;
            rec[6] = "Status";
            rec[4] = new Byte((byte) 4);
            // -1 marks no current status while there is no connection.
            rec[8] = gm.newSetStatusButton("Status", statusNames, this.TITLE,
                   (serverConnection == null) ? -1 : status);
            v.addElement(rec);
            rec = Main.db.newRecord(Integer.MIN_VALUE);
            rec[3] = this.TITLE;
            rec[6] = "Msn connect/disconnect";
            rec[4] = new Byte((byte) 5);
            rec[8] = gm.newConnectButton(serverConnection == null ? 1 : 0);
            v.addElement(rec);
        }
        configurator = new Configurator(container, v, this);
    }

    public boolean endConfiguration() {
        configuring = false;
        return true;
    }

    /**
     * Parameter 1 is the user name (the password is asked for), 3 the automatic start.
     */
    public String setParameter(Object address, Object parameter) {
        int param;
        try {
            // Only the low byte of the address counts. A non-number returns null and nothing is
            // stored.
            param = ((Number)address).intValue() & 0xFF;
        }
        catch (Exception e) {
            return null;
        }
        if (parameter == null) {
            return null;
        }
        switch (param) {
            case 1:
                String username = (String)parameter;
                if (username.length() <= 0) {
                    GroupManager.cleanUp(TITLE, false, 1);
                    up = null;
                    clean();
                    return null;
                }
                // Outside configuration a user name is only stored. During configuration, the same
                // name reuses the stored password. A new name logs out and asks for a password;
                // cancelling removes the account and disables logon.
                if (configuring) {
                    UserPassword u = GroupManager.getUp(this.TITLE, 1);
                    if (u != null && username.equals(u.username)) {
                        up = u;
                    }
                    else {
                        clean();
                        String pass = MessageBox.passwordOnce(Main.getBestFrame(), "Set Msn Password ",
                            "Current user name: " + username + "\n" + "Please enter your password", null);
                        if (pass == null) {
                            GroupManager.cleanUp(TITLE, false, 1);
                            up = null;
                            enabled = false;
                            return null;
                        }
                        up = new UserPassword(username, pass, false);
                        GroupManager.addUp(this.TITLE, "MSN id", up, 1);
                        enabled = true;
                        inited();
                    }
                }
                break;
            case 3:
                enabled = Util.booleanValue(parameter);
                return null;
        }
        // Reached for parameter 1 and for numbers not handled above. Parameter 3 changes only
        // enabled and is not stored here.
        Main.db.setParameter(this.TITLE, new Byte((byte)param), parameter);
        return null;
    }

    public Object getParameter(Object address) {
        // 8 is read from the stored record; 1 and 3 come from the current fields.
        switch (((Number)address).intValue() & 0xFF) {
            case 1:
                return up == null ? null : up.username;
            case 3:
                return new Boolean(enabled);
            case 8:
                return Main.db.getParameter(TITLE, new Byte((byte) 8));
        }
        return null;
    }

    public String[] getChoices(Object address) {
        return null;
    }

    public boolean isConfigured(int type) {
        // While configuring, this reports configured whatever the account.
        return configuring || (up != null && up.username != null && up.password != null);
    }

    // others
    public String getTitle() {
        return TITLE;
    }

    public String getProtocols() {
        return TITLE;
    }

    public String getChatProtocols() {
        return TITLE;
    }

    public int getVersion() {
        return 33751296;
    }

    public String getMyUser(int typ) {
        if (up != null && up.username != null) {
            // The own address in DefaultDB user form for this protocol, or null without an
            // account.
            return DefaultDB.toUser(TITLE, up.username, null);
        }
        return null;
    }

    /**
     * true connects and false disconnects, both through setConnect.
     */
    public void setActive(boolean active) {
        if (active) {
            setConnect(1);
        }
        else {
            setConnect(0);
        }
    }

    public int getInactiveSecs() {
        return 1800;
    }

    public boolean list(Object[] zone, int expanded) {
        // Opening /Chat while there is no connection starts a logon and returns its result.
        if (serverConnection == null && ((String)zone[3]).equals("/Chat")) {
            return setConnect(1);
        }
        return false;
    }

    public boolean isButtonEnabled(String purpose) {
        // Only private chat and file sending are offered.
        return purpose != null && (purpose.equals("Private Chat with Peer") ||
            purpose.equals("Send Peer a File"));
    }

    public boolean showLocal() { return false; }
    public String getChatZone(Object[] from) { return "/Chat"; }
    public int getChatZoneTypes() { return 3; }
    public boolean isDirectChatZone(String destAddr) { return true; }
    public boolean startChat(String src, String dest) { return dest != null; }
    public boolean isReadOnly(String peer, String zone) { return false; }
    public boolean isProfileSupport(boolean local) { return false; }
    public boolean loadZoneProfile(Object[] zone, int left) { return false; }
    public boolean loadPeerProfile(Object[] peer, int left) { return false; }
    public void loadCustomEmoticon(Object[] peer, String alternativPath) { }
    public String userToDisplay(String destAddr) { return DefaultDB.toName(destAddr); }
    public String displayToUser(String name) { return name; }
    public int peerQueryFields(int type) { return 1; }
    public boolean changePeer(int type, Object[] user) { return true; }
    public boolean create(Object[] group) { return true; }
    public boolean change(Object[] zone) { return false; }
    public boolean close(String name) { return false; }
    public boolean delete(String name) { return true; }
    public boolean join(String name, int autoReply) { return true; }

    /**
     * The members window: a peer given level 3 in a group zone joins the contact list in that
     * group, level 0 leaves it.
     */
    public void setMemberLevel(String channel, Object[] peer, Object[] member, int level, int oldLevel) {
        if (level == oldLevel || !channel.startsWith("/Chat/")) {
            return;
        }
        // Only a rise to 3 or more from below 3 adds the contact, and only level 0 removes it.
        // Other changes are ignored.
        if (level >= 3 && oldLevel < 3) {
            addMember(Main.db.getZone(channel), peer);
        }
        else if (level == 0) {
            deleteMember(Main.db.getZone(channel), peer);
        }
    }

    public void setMemberMaxLevel(String channel, Object[] channelRec, Object[] userRec, int maxLevel, int oldMaxLevel) { }

    public boolean query(Object[] parent, int type, Object[] ztemplate, int zoneCriteria,
         BitSet recordCriteria, Object[][] templates, QueryField[] fields,
        byte[] pRList, byte[] drList, byte[] dnrList, int position, int howMany, int interval,
        boolean fields_and, boolean forward_chat, int level) {
        return false;
    }

    public void stopQuery(int no, String host, int port) { }
    public void clearQuery(int no, String host, int port, Vector rlist) { }
    public boolean download(Object[] peer, Object[] rec, Copier copier) { return true; }
    public boolean push(Object[] peer, Object[] record, Copier copier) { return true; }
    public Copier getCopier(int type, String relvantmsg, String url, int size, long start, long length,
                            InputStream is, OutputStream os) { return null; }
    public boolean setHotlist(Object[] peers, boolean add) { return false; }
    public int getPushType() { return 2; }

    public void copyEnd(Copier copier, boolean status) {
    }
}
