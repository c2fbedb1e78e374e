/*
 * Runs a GNUTELLA/0.6 peer plugin. It keeps up to maxPeers connections open, performs the text
 * handshake, then reads 23-byte binary message headers and dispatches each payload by its type
 * code. Peers come from three PeerManagers tried in order and live as Object[] records in the
 * shared database, where slot 18 holds the live connection, a BadPeer, an Address or a routing
 * GUID. prepareHeader records routes and relays or drops each message, so replies travel back the
 * way requests came. Every handler must leave the connection's state, wantClass and wantBytes set
 * for the next read, usually through restart.
 */
package pexit.nut;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.BitSet;
import java.util.Vector;

import pexit.Activated;
import pexit.Address;
import pexit.BadPeer;
import pexit.BaseServer;
import pexit.Connection;
import pexit.Copier;
import pexit.DB;
import pexit.DBFile;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.GUID;
import pexit.HttpPeer;
import pexit.Idleable;
import pexit.Layout;
import pexit.LinkedObject;
import pexit.Main;
import pexit.PeerManager;
import pexit.QueryField;
import pexit.ScanStruct;
import pexit.StreamConnection;
import pexit.SubFile;
import pexit.SubHttp;
import pexit.SubOwner;
import pexit.Util;
import pexit.Zone;
import pexit.util.Str;

public class Client extends DefaultPlugin implements SubOwner, SubFile, SubHttp, Idleable, Activated {


    public static final String COPYRIGHT = "Copyright (C) 2000-2002 Sample Software Inc. All rights reserved.";
    public static final String TITLE = "nut";

    private static final String protocol = "GNUTELLA/0.6";
    /**
     * Every handshake line ends with this CRLF pair, and an extra pair ends the header block.
     */
    private static String end  = "\r\n";
    /**
     * Sent to accept an incoming CONNECT. Its length, 23 characters, is also the first read size
     * that connect requests.
     */
    private static final String OK_RESPONSE = "GNUTELLA/0.6 200 OK"+end+end;


    /**
     * Advertised as X-Max-TTL in connect and used by prepareHeader as the ceiling for any incoming
     * TTL. A message arriving with TTL 7 is clamped to 5 and then counted down to 4.
     */
    public static byte TTL = 5;

    /**
     * gotQuery answers a query only when queryCount is a multiple of this value, so the default 10
     * answers every tenth query, and 0 answers none.
     */
    public int answerPercent = 10;
    /**
     * Message classes handed to the reader through wantClass. They are looked up by name once, and
     * a failed lookup leaves the field null.
     */
    private static Class clHeader, clPing, clQuery, clQueryResponse, clQueryRecord, clQueryEnd, clPush;

    static {
        try {
            clHeader = Class.forName("pexit.nut.Header");
            clPing = Class.forName("pexit.nut.Ping");
            clQuery = Class.forName("pexit.nut.Query");
            clQueryResponse = Class.forName("pexit.nut.QueryResponse");
            clQueryRecord = Class.forName("pexit.nut.QueryRecord");
            clQueryEnd = Class.forName("pexit.nut.QueryEnd");
            clPush = Class.forName("pexit.nut.Push");
        } catch (ClassNotFoundException e) {
        }

    }


    /**
     * When false, forward() neither records routes nor relays, gotQuery returns at once, and
     * sendPing sends no reply.
     */
    public boolean forward = true;

    private boolean inited;
    /**
     * Assigned in loaded. It is stored in flag 14 of each peer record this plugin creates and used
     * as the filter for every peer lookup and deletion.
     */
    private int subprotocolNo;
    /**
     * Must run before the other methods, because they all rely on subprotocolNo and on the state
     * that init builds.
     */
    public void loaded() {
        subprotocolNo = DefaultProtocol.getSubprotocolNo(this);
        init();
    }

    private Vector peers;
    /**
     * Connection ceiling enforced by hasRoom and by the handshake. It is compared against
     * connectionCount, which newConnection raises and close lowers.
     */
    private int maxPeers;

    private void init() {
        // Example: a MAXPEERS of 450 gives 3 connections, while any value under 150 divides to 0
        // and is raised to the minimum of 1.
        maxPeers = DefaultProtocol.MAXPEERS/150;
        if (maxPeers < 1)
            maxPeers = 1;
        peers = Main.db.getPeers(subprotocolNo, 4, 9, false);
        // Stored peers beyond the ceiling are skipped, since getConnection is only called while
        // hasRoom still reports space.
        for (int i=0; i<peers.size(); i++) {
            Object[] peer = (Object[])peers.elementAt(i);
            if (hasRoom())
                getConnection((Object[])peers.elementAt(i), false);
        }
        // Started after the stored peers are tried. setServerManager and setPeerFileManager are
        // the package-level setters that install the second and third peer sources used by
        // getPeer.
        startFetcher();
        inited = true;
        initTime = System.currentTimeMillis();
    }

    private void startFetcher() {
        ServerFetcher fetcher = new ServerFetcher(this);
        fetcher.start();
    }

    void setPeerFileManager(PeerManager manager) {
        peerFileManager = manager;
    }

    void setServerManager(PeerManager manager) {
        serverManager = manager;
    }

    /**
     * Adds one unsaved peer record with status 4 per line of the file. A read error stops the loop
     * and returns whatever was collected, so a missing file returns newPeers unchanged.
     */
    public Vector readFile(String filename, Vector newPeers) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(filename));
                String line = null;
                while ((line=reader.readLine()) != null)
                    newPeers.addElement(newPeer(line, 4, false));

                reader.close();
                return newPeers;
            } catch(Exception e) {
            }
        return newPeers;
    }

    /**
     * With get set, the address is looked up among existing peers. Otherwise a fresh record is
     * built holding the address in slot 4, this plugin's number in flag 14 and the given status in
     * flag 15, without being saved.
     */
    private Object[] newPeer(String address, int status, boolean get) {
        if (get) {
            return Main.db.getPeer(subprotocolNo, null, address);
        }
        else {
            Object[] rec = Main.db.newRecord(-2147483646);
            rec[4] = address;
            DB.setFlag(rec, 14, subprotocolNo);
            DB.setFlag(rec, 15, status);
            return rec;
        }
    }

    /**
     * Removes this subprotocol's record for the exact address from table 2. failure and nextPeer
     * call it to forget peers that cannot be used.
     */
    public void subDelete(String address) {
        QueryField filter[] = new QueryField[2];
        filter[0] = new QueryField (14, 25, new Byte((byte)subprotocolNo));
        filter[1] = new QueryField (4, 0, address);
        Main.db.query(2, filter, -1, 5);
    }

    /**
     * Runs on an outgoing socket: it switches the connection to handshake reading and sends the
     * CONNECT block, or closes the socket if the plugin is shut down. Checked exceptions from the
     * write are rethrown through sneakyThrow.
     */
    @Override
    public void connect(Connection connection) {
        try {
            if (shutdown) {
                DefaultProtocol.close(connection);
                return;
            }
            StreamConnection con = (StreamConnection)connection;
            // State 255 makes gotMessage treat each read as a handshake line, and eos 10 ends a
            // line at the newline byte.
            con.state = 255;
            con.wantClass = ScanStruct.clString;
            con.eos = 10;
            // Clears the top four flag bits, which other states set.
            con.flags &= 0xfffffff;
            con.wantBytes = OK_RESPONSE.length(); // the shortest reply, a 200 OK without headers

            Object[] peer = Main.db.getPeer(subprotocolNo, null, connection.getAddress(), false, false, false);
            // A network name stored by retry replaces the application's own name as the User-Agent
            // on the next attempt to that peer.
            String agent = peer == null ||
                                    DB.getOption(peer, 20, "network") == null ? Main.getMain().toString() :
                    DB.getOption(peer, 20, "network");
            // The final double line ending produces the blank line that terminates the request
            // headers.
            String out = "GNUTELLA CONNECT/0.6"+end+"X-Max-TTL: "+TTL+end+"X-Query-Routing: 0.1"+end+
                                            "User-Agent: "+agent+end+"X-Ultrapeer: False"+end+end;

            con.os.write(out.getBytes());
            con.os.flush();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions unchanged although connect declares none
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Reconnects at most once per peer: the tried option marks the attempt, and the network option
     * carries the name parsed from the remote User-Agent into connect. Unknown peers and peers
     * with status 8 or higher are never retried. Any connection still held in slot 18 is closed
     * first.
     */
    public boolean retry(UserConnection con, Object[] peer) {
        if (peer == null || DB.getFlag(peer, 15) >= 8)
            return false;
        if (DB.getOption(peer, 20, "tried") == null) {
            DB.setOption(peer, 20, "network", con.network);
            DB.setOption(peer, 20, "tried", "true");
            if (peer[18] instanceof StreamConnection)
                DefaultProtocol.close((Connection)peer[18]);
           return getConnection(peer, false)==null ? false : true;
        }
        return false;
    }

    /**
     * Dispatches one decoded read by the connection's state. 255 means a handshake line, 253 a
     * freshly read message header, 138, 141 and 143 are internal states used while reading a
     * reply's records, and any other value is the message type copied from the last header. False
     * is returned for refused handshakes and unknown types.
     */
    public boolean gotMessage(Connection connection, Object o, int len) {
        StreamConnection con = (StreamConnection)connection;
        int state = con.state&255;
        switch (state) {
            // A payload of this type was read as a Ping; gotPing updates the sender's record and
            // restarts header reading.
            case 1:
                gotPing(con, (Ping)o);
                break;
            // State 3 follows a type-0 message whose payload case 253 chose to read as a string;
            // nothing is done with it.
            case 3:
                break;
            // The string payload of these types is discarded and the next header is awaited.
            case 48:
            case 49:
                restart(con);
                break;
            case 64:
                gotPush(con, (Push)o);
                break;
            case 128:
                gotQuery(con, (Query)o);
                break;
            case 129:
                gotQueryResponse(con, (QueryResponse)o);
                break;
            case 138:
                // extra bytes before the closing id were read as a string; now read the id
                ((Connection)con).flags &= 0xfffffff;
                ((Connection)con).state = 141;
                ((Connection)con).wantBytes = 16;
                ((Connection)con).wantClass = clQueryEnd;
                break;
            case 141:
                gotQueryEnd(con, (QueryEnd)o);
                break;
            case 143:
                gotQueryRecord(con, (QueryRecord)o);
                break;
            // A 23-byte header arrived. Its type becomes the new state, wantBytes becomes its
            // payload length, and the inner switch chooses the class used to read that payload.
            case 253: {
                Header header = (Header)o;
                UserConnection user = (UserConnection)con;
                ((Connection)con).state = header.state;
                // The first header from a peer not marked bad sets the failure wait to half of
                // WAITFAILURE; active then stays true, so this happens once.
                if (!user.badpeer && !user.active)
                    ((Connection)con).waitFailure = (short)(DefaultProtocol.WAITFAILURE/2);
                user.active = true;
                // other keeps the header for prepareHeader. When a reply's record chain is already
                // stored there, the header is pushed onto the front of that chain instead of
                // replacing it.
                if (((Connection)con).other == null || ((Connection)con).other instanceof Header)
                    ((Connection)con).other = o;
                if (((Connection)con).other instanceof LinkedObject)
                    ((Connection)con).other = new LinkedObject(o, (LinkedObject)((Connection)con).other);
                ((Connection)con).wantBytes = header.length & 0xffff;
                if (shutdown) {
                    DefaultProtocol.close(con);
                    return true;
                }
                switch (((Connection)con).state&255) {
                    // A type-0 message is answered by sendPing with a type-1 reply. With a
                    // payload, the bytes are read as a string under state 3; without one, header
                    // reading restarts at once.
                    case 0:
                        if (((Connection)con).wantBytes != 0) {
                            ((Connection)con).wantClass = ScanStruct.clString;
                            ((Connection)con).flags |= 0x20000000;
                            sendPing(con, header, false);
                            ((Connection)con).state = 3;
                            break;
                        }
                        sendPing(con, header, true);
                        return true;
                    // A type-1 payload shorter than 14 bytes, the size sendPing builds, is not
                    // parsed, and reading returns to the header state.
                    case 1:
                        ((Connection)con).wantClass = clPing;
                        if (((Connection)con).wantBytes < 14)
                            restart(con);
                        break;
                    case 48:
                    case 49:
                        ((Connection)con).flags |= 0x10000000;
                        ((Connection)con).wantClass = ScanStruct.clString;
                        break;
                    // Push payloads are read as a fixed 26 bytes whatever the header length says,
                    // the same size push() announces.
                    case 64:
                        ((Connection)con).wantClass = clPush;
                        ((Connection)con).wantBytes = 26;
                        break;
                    // Queries shorter than 2 bytes are not parsed.
                    case 128:
                        ((Connection)con).wantClass = clQuery;
                        ((Connection)con).flags &= 0xfffffff;
                        ((Connection)con).flags |= 0x20000000;
                        if (((Connection)con).wantBytes < 2)
                            restart(con);
                        break;
                    // user.left tracks the unread bytes of the whole reply, so gotQueryRecord can
                    // find where the trailing id starts. The first 11 bytes are read as the fixed
                    // QueryResponse part.
                    case 129:
                        user.left = header.length;
                        ((Connection)con).wantClass = clQueryResponse;
                        ((Connection)con).wantBytes = 11;
                        break;
                    default:
                        return extendedMessage(state, con, o);
                }
                // Searches queued on aos before the link was ready go out here, after the first
                // full header. The queue is then cleared so they are sent once.
                for (int i=0; user.aos != null && i<user.aos.length; i++)
                    ((Connection)con).send(user.aos[i], false);
                user.aos = null;
                user.inmsgcount++;
                // A header with no payload needs no body read, so reading goes straight back to
                // the next header.
                if (((Connection)con).wantBytes == 0)
                    restart(con);
                return true;
            }
            // Handshake lines arrive here: a CONNECT request, a status line, header fields, and
            // the empty line that ends the block.
            case 255: {
                String s = o.toString();
                if (s.startsWith("GNUTELLA CONNECT")) {
                    // Incoming CONNECT requests are refused while connectionCount exceeds
                    // maxPeers. Otherwise the 200 reply is sent and header lines follow.
                    if (connectionCount > maxPeers)
                        return false;
                    con.send(OK_RESPONSE, false);
                    return true;
                }
                else if (s.startsWith("GNUTELLA/0.6")) {
                    // A 200 status clears badpeer, extends the wait, links the connection to its
                    // peer record and resets its wait timer. A 503 status only sets restart, which
                    // lets failure retry the peer. Either way, the following lines are read as
                    // header fields.
                    if (s.indexOf("200") > 0) {
                        ((UserConnection)connection).badpeer = false;
                        addWait(con, 10);
                        Object[] peer = Main.db.getPeer(subprotocolNo, null, con.getAddress(), false, false, false);
                        if (peer != null)
                            peer[18] = con;
                        ((UserConnection)connection).resetWaitUntil(0);
                        ((UserConnection)connection).restart = true;
                        ((UserConnection)connection).ok = true;
                    }
                    else if (s.indexOf("503") > 0) {
                        ((UserConnection)connection).restart = true;
                    }
                    con.wantClass = ScanStruct.clString;
                    con.wantBytes = 2;
                    return true;
                }
                else if (s.equals("")) {
                    if (!(connection instanceof UserConnection) ||
                                            ((UserConnection)connection).badpeer)
                        return true;
                    if (!((UserConnection)con).incomming)
                        con.send(protocol+" 200 OK"+end + end, false);
                    restart(con);
                    pingOne(con);
                    ((UserConnection)con).aos = queryOuts;
                    return true;
                }
                else if (s.startsWith("GNUTELLA/0.6") && (connection instanceof UserConnection)) {
                    ((UserConnection)connection).badpeer = true;
                    return true;
                }
                else {
                    // Any other line is a header field. Try-style address lists are harvested
                    // while the peer has not been retried, and a User-Agent field may lead to a
                    // retry through parseUserAgent.
                    if (connection instanceof UserConnection) {
                        Object[] peer = Main.db.getPeer(subprotocolNo, null, con.getAddress(), false, false, false);
                        if (peer != null && DB.getOption(peer, 20, "tried") == null) {
                            addTryPeers((UserConnection)connection, s);
                        }
                        parseUserAgent((UserConnection)connection, s);
                        con.wantClass = ScanStruct.clString;
                        con.wantBytes = 2;
                        return true;
                    }
                }
                return false;
            }
            default:
                return this.extendedMessage(con.state&255, con, o);
        }
        return true;
    }

    /**
     * Unknown message types end the connection. The first time, failure is called with an
     * exception, which drops and replaces the peer unless a retry starts. The connection is then
     * marked bad and false is returned.
     */
    public boolean extendedMessage(int code, StreamConnection con, Object o) {
        UserConnection user = (UserConnection)con;
        if (!user.badpeer)
            failure(con, new IOException(), o);
        user.badpeer = true;
        return false;
    }

    /**
     * Relays a request to every other connection of this plugin after recording a route from its
     * id back to the source, so replies can be routed back. Messages with negative remaining TTL
     * are only recorded. Of the rest, only Query messages are sent on, and send skips connections
     * in state -1.
     */
    private void forward(StreamConnection source, Header header, Object message) {
        if (!forward)
            return;
        Main.db.addRoute(new RouteLink(header.id, null, source));
        if (header.TTLRemaining < 0)
            return;

        try {
            AnyOut out = new AnyOut(header, message);
            int size = DefaultProtocol.connections.size();
            for (int i = 0; i < size; i ++) {
                Connection con = (Connection)DefaultProtocol.connections.elementAt(i);
                if (con.subprotocol == this && con != source) {
                    if (message instanceof Query) {
                        send(con, out, true);
                    }
                }
            }
            return;
        } catch (Exception e) {
        }
    }

    /**
     * With active set, a connection in state -1 is skipped; otherwise the object is queued on the
     * connection as it is.
     */
    private void send(Connection con, Object out, boolean active) {
        if (!active)
            con.send(out, false);
        else {
            if (con.state == -1)
                return;
            con.send(out, false);
        }

    }

    // Counts the hop and routes or forwards the message; returns the header only if it is to be handled here.
    private Header prepareHeader(StreamConnection con, String peer, Object message, boolean restart) {
        // The header is found either directly in other or at the head of a LinkedObject chain.
        // Without one the message cannot be routed, and null is returned.
        Header header = null;
        if (((Connection)con).other instanceof Header) {
            header = (Header)((Connection)con).other;
        }
        else if (((Connection)con).other instanceof LinkedObject && ((LinkedObject)((Connection)con).other).object instanceof Header) {
            header = (Header)((LinkedObject)((Connection)con).other).object;
        }
        else
            return null;
        // Example: a header arriving with TTLRemaining 9 and hopsTaken 2 leaves this step with 4
        // and 3.
        if (header.TTLRemaining > TTL)
            header.TTLRemaining = TTL;
        header.TTLRemaining--;
        header.hopsTaken++;
        // An id carrying this host's internal or external address marks a message tied to a
        // request sent from here, so it is handed back for local handling.
        if (header.id.getIP() == Main.getMyIntIP() ||
                                 header.id.getIP() == Main.getMyExternalIntIP()) {
            return header;
        }

        // The route table is keyed by message id. Replies have the low type bit set or type 64;
        // other types are requests. An unseen request is relayed, and only a Query is also handed
        // back for a local answer. A reply with no route is dropped.
        pexit.pex.RouteLink route = (pexit.pex.RouteLink)Main.db.getRoute (new RouteFinder(this, header.id, peer, null));
        if (route == null) {
            if (!((((Connection)con).state & 1) != 0 ||
                                     ((Connection)con).state == 64))
                forward(con, header, message);
            else {
                if (restart)
                    restart(con);
                return null;
            }
            if (message instanceof Query)
                return header;
            else {
                if (!restart)
                    return null;
                restart(con);
                return null;
            }
        }

        // A request that already has a route is not relayed again and is dropped.
        if (!((((Connection)con).state & 1) != 0 ||
                                     ((Connection)con).state == 64)) {
            if (restart)
                restart(con);
            return null;
        }
        // A route without a connection means the reply is handled here.
        if (route.connection == null) {
            return header;
        }
        else {
            // A route whose streams are gone drops the reply without restarting the reader.
            if (route.connection != null && (route.connection.is == null ||
                                        route.connection.os == null)) {

                return null;
            }

            // Records and the closing id are passed on as they were read. Other replies are
            // re-wrapped with their updated header.
            Object out = (message instanceof QueryRecord || message instanceof QueryEnd) ? message :
                    new AnyOut(header, message);
            send(route.connection, out, true);
            if (restart)
                restart(con);
            return null;
        }

    }

    /**
     * 3 until setActive(true) raises it to 5.
     */
    public int getWaitSecs() {
        return waitSecs;
    }

    private int index;
    private int waitSecs = 3;
    private boolean initialFill = true;
    /**
     * Periodic entry point. The INACTIVE and ACTIVE names switch the plugin off and back on. Any
     * other call tops up connections: the first call after construction or shutdown fills every
     * free slot, and later calls open at most one each. Nothing is opened while shut down.
     */
    public void call(String name, Object value) {
        if (name == "INACTIVE") {
            setActive(false);
            reactivate = true;
            return;
        }
        else if (name == "ACTIVE") {
            // Reactivation only happens if INACTIVE came first; shutdown is cleared either way.
            if (reactivate)
                setActive(true);
            reactivate = false;
            shutdown = false;
            return;
        }
        if (shutdown) {
            return;
        }
        else if (initialFill) {
            // Example: maxPeers 3 with one connection already counted asks for two. Each attempt
            // may still be skipped by addConnection's own checks.
            int needed = maxPeers - this.connectionCount;
            for (int i=0; i<needed; i++)
                addConnection(true);
            initialFill = false;
            return;
        }
        if (hasRoom())
            addConnection(true);
    }

    /**
     * Opens one connection to the next usable peer; with small set, it also requires a free
     * worker. The current searches are queued on the new connection, so they go out after its
     * handshake.
     */
    private void addConnection(boolean small) {
        UserConnection con;
        if (small && DefaultProtocol.getAvailableWorkers() <= 0)
            return;
        if (!hasRoom())
            return;
        Object[] peer = nextPeer();
        if (peer == null)
            return;
        con = (UserConnection)Main.protocol.addConnection((String)peer[4],
                                                        this, -1, null, 129);
        peer[18] = con;
        if (con != null)
            con.aos = queryOuts;
    }

    /**
     * Same as addConnection(boolean), but for a given peer. It returns the connection, or null
     * when there is no worker, no room or no connection could be made.
     */
    private Connection getConnection(Object[] peer, boolean small) {
        UserConnection con;
        if (small && DefaultProtocol.getAvailableWorkers() <= 0)
            return null;
        if (!hasRoom())
            return null;
        con = (UserConnection)Main.protocol.addConnection((String)peer[4],
                                                        this, -1, null, 129);
        peer[18] = con;
        if (con != null)
            con.aos = queryOuts;
        return con;
    }

    /**
     * Walks the peer managers until a usable peer appears. Peers already holding a UserConnection
     * are skipped, and peers with an internal address are marked bad and deleted. The walk ends
     * with null when the managers run dry or the first peer returned comes round again. Example: A
     * connected, then B internal, then A again gives null.
     */
    private Object[] nextPeer() {
        Object[] peer = null, foundPeer = null;
        for (int i=0; ;i++) {
            peer = getPeer();
            if (i == 0)
                foundPeer = peer;
         else {
                if (foundPeer.equals(peer))
                    return null;
            }
            if (peer == null)
                return null;

            else if (peer[18] instanceof UserConnection)
                continue;

            else if (new Address((String)peer[4]).isInternalIP()) {
                // A BadPeer in slot 18 keeps the address from being chosen again by addConnection
                // until it expires.
                peer[18] = new BadPeer();
                subDelete((String)peer[4]);
            }
           else
                return peer;
        }
    }

    /**
     * Takes the next peer from peerManager, then the file-based manager, then the server manager.
     * The chosen record has slot 3 cleared and status 4 set, and is stored in table 2.
     * Synchronized on the plugin, so these steps run for one caller at a time.
     */
    private synchronized Object[] getPeer() {
        Object[] peer = null;
        if (peerManager != null)
        peer = peerManager.getNext(false, true, false);
        if (peer == null) {
            peer = peerFileManager == null ? null : peerFileManager.getNext(false, true, false);
            if (peer == null)
                peer = serverManager == null ? null : serverManager.getNext(false, true, false);
        }
        if (peer == null)
            return null;
        peer[3] = null;
        DB.setFlag(peer, 15, 4);
        Main.db.addRecord(2, peer);
        return peer;
    }

    /**
     * True while connectionCount is below maxPeers. A negative count, which query repairs, also
     * counts as room.
     */
    private synchronized boolean hasRoom() {
        return maxPeers - connectionCount > 0 ;
    }

    /**
     * Opens a connection for a search. A given peer is used when slot 18 is empty, holds an
     * Address, or holds an expired BadPeer. A live connection or other object there returns
     * without opening anything, and an unexpired BadPeer falls back to nextPeer. The searches in
     * outs go on aos, to be sent after the handshake.
     */
    private void addConnection(AnyOut outs[], int cancelType, Object[] peer) {
        if (DefaultProtocol.getAvailableWorkers() <= 0)
            return;
        if (!hasRoom())
            return;
        Object[] target = null;
        if (peer!=null) {
            if (peer[18] == null)
                target = peer;
            else {
                if (!(peer[18] instanceof BadPeer)) {
                    if (peer[18] instanceof Address)
                        target = peer;
                    if (target == null)
                        return;
                }
                if (peer[18] instanceof BadPeer && ((BadPeer)peer[18]).isExpired())
                    target = peer;
            }
        }

        if (target == null) {
            target = nextPeer();
        }
        if (target == null)
            return;
        // The cancel type given by the caller is handed to the protocol along with the new
        // connection.
        target[18] = Main.protocol.addConnection((String)target[4],
                                                        this, -1, null, cancelType);
        UserConnection con = (UserConnection)target[18];
        if (con == null)
            return;
        if (outs != null) {

            for (int i=0; i<outs.length; i++) {
                Object o = outs[i].out;
                if (o instanceof Query) {
                    String s = ((Query)o).query;
                }
            }
        }
        ((Connection)con).waitFailure = (short)CONNECTWAITFAILURE;
        con.resetWaitUntil(0);
        con.aos = outs;
    }

    /**
     * Static, so it holds the time of the most recent pingOne on any connection; gotPing measures
     * every reply against it.
     */
    private static long pingTime;
    /**
     * Sends a type-0 header with no payload and TTL 1, which limits it to one hop.
     */
    private void pingOne(StreamConnection con) {
        pingTime = System.currentTimeMillis();
        Header header = new Header((byte)0, 0, DefaultProtocol.newQueryNumber());
        header.TTLRemaining = 1;
        ((Connection)con).send(header, false);
    }

    // answers a ping with our own ping carrying address, file count and total size
    private void sendPing(StreamConnection con, Header querySender, boolean restart) {
        // Replies only when forwarding is on and the request either came straight from the
        // neighbour (hopsTaken 0) or prepareHeader hands it back for local handling. Restart is
        // requested only when the caller has no payload to read.
        if (forward && (querySender.hopsTaken == 0 || prepareHeader(con, null, null, false) != null)) {
            if (restart)
                restart(con);
            Ping ping = new Ping();
            ping.port = (short)Main.getPort();
            // The address goes out byte-swapped, and gotPing swaps received addresses back.
            ping.ip = reverseBytes(Main.getMyIntIP());
            int files = ((Long)Main.myself[9]).intValue();
            int size = ((Long)Main.myself[10]).intValue();
            // Both counts are raised to floors: 12 shared files are reported as 50, and any total
            // under 10000000 is reported as 10000000.
            ping.filecnt = files >= 50 ? ((Long)Main.myself[9]).intValue() :
                                50;
            ping.totsize = size >= 10000000 ? size : 10000000;
            Header header = new Header((byte)1, 14,
                                              DefaultProtocol.newQueryNumber());
            ((Connection)con).send(new AnyOut(header, ping), false);
        }
        else if (restart) {
            restart(con);
        }
    }

    // swaps the byte order of an IPv4 address
    private int reverseBytes(int ip) {
        // Example: 0x0A000001 becomes 0x0100000A, and applying the swap twice restores the input.
        return ((ip & 255) << 24) | (((ip >> 8) & 255) << 16) |
                (((ip >> 16) & 255) << 8) | ((ip >> 24) & 255);
    }

    /**
     * Second and third peer sources for getPeer, installed through the package setters; shutdown
     * sets both to null.
     */
    private PeerManager serverManager;
    /**
     * First peer source. addTryPeers feeds it addresses learned from handshakes, and shutdown
     * replaces it with an empty one.
     */
    private PeerManager peerManager = new ClientManager(this, new Vector());
    private PeerManager peerFileManager;
    /**
     * Set by shutdown and cleared on reactivation. While it is set, connect and header handling
     * close connections and call does nothing.
     */
    private boolean shutdown;
    /**
     * Handles a type-1 payload. If the connection's own record has status 9, the ping is counted
     * against a shared counter, and once that reaches six times maxPeers the connection is closed
     * and replaced. Otherwise the advertised file count, total size and round trip since pingTime
     * are stored on the advertised peer's record.
     */
    private void gotPing(StreamConnection con, Ping ping) {
        String address = Address.toString(reverseBytes(ping.ip), ping.port & 0xffff);
        boolean badSender = false;
        Object[] rec = Main.db.getRecord(2,
                                               4, con.getAddress());
        if (rec != null) {
            if (DB.getFlag(rec, 15) == 9) {
                badSender = true;
                count++;
                // Example: with maxPeers 2, the twelfth such ping closes this connection and
                // resets the counter.
                if (count >= maxPeers*6) {
                    DefaultProtocol.close(con);
                    addConnection(true);
                    count = 0;
                    return;
                }
            }
        }
        rec = Main.db.getPeer(subprotocolNo, null, address, false, false, false);
        // prepareHeader must run before restart, because it needs the header still held in other,
        // which restart clears.
        Header header = prepareHeader(con, address, ping, false);
        restart(con);

        if (header == null || badSender)
            return;
        UserConnection user = (UserConnection)con;
        if (rec == null) return;
        rec[9] = new Long(ping.filecnt);
        rec[10] = new Long(ping.totsize);
        long now = System.currentTimeMillis();
        rec[12] = new Long(now - pingTime);
        // When the ping describes the neighbour itself, the connection is recorded on the peer and
        // the held header is dropped.
        if (con.getAddress().equals(address)) {
            rec[18] = con;
            ((Connection)con).other = null;
        }
    }

    /**
     * Handles a 26-byte push. The push's id is copied into the held header first, so prepareHeader
     * routes by the target id. When the target is this host, the requested file is looked up,
     * checked with the security manager, and served over a new outgoing HTTP connection to the
     * address in the push.
     */
    private void gotPush(StreamConnection con, Push push) {
        if (((Connection)con).other instanceof Header)
            ((Header)((Connection)con).other).id = push.id;
        else if (((Connection)con).other instanceof LinkedObject &&
                                 ((LinkedObject)((Connection)con).other).
                                        object instanceof Header)
            ((Header)((LinkedObject)((Connection)con).other).object).id = push.id;
        String address = Address.toString(reverseBytes(push.ip), push.port & 0xffff);
        Header header = prepareHeader(con, null, push, false);
        restart(con);
        if (header == null)
            return;
        if (!Main.protocol.copyStart(con))
            return;
        try {
            DBFile file = Main.db.getFile(push.index);
            if (file == null || file.is == null)
                throw new Exception();
            Object[] rec = Main.db.getPeer(subprotocolNo, null, address);
            if (Main.getSecurityManager().okToUse(rec, 1,
                                               Main.db.getZone((Zone)file.rec[0]), 0, 2) != null) {
                return;
            }
            con = (StreamConnection)Connection.newConnection(address, Main.http, -1, file);
            DefaultProtocol.addConnection(con);
        } catch (Exception e) {
            // A missing file or any other error only resets the reader.
            restart(con);
        }
    }

    /**
     * Handles a query payload. Every query can extend the wait by a second, and only the queries
     * selected by answerPercent are looked up. For those, trailing zero bytes are trimmed, plus
     * signs become spaces, and up to MAXRESPONSESOUT matching files from table 1 are sent back
     * under the query's id.
     */
    private void gotQuery(StreamConnection con, Query query) {
        if (!forward)
            return;
        queryCount++;
        addWait(con, 1);
        if (answerPercent != 0 && (queryCount) % answerPercent == 0) {
            addWait(con, 1);
            long startTime = System.currentTimeMillis();
            try {
                Header header = prepareHeader(con, null, query, false);
                if (header == null)
                    return;
                Main.db.addStatistic(3, 1);
                // Example: a query string abc followed by two zero bytes is cut to abc.
                int ix = query.query.length()-1;
                while (ix >= 0 && query.query.charAt(ix) == 0)
                    ix--;
                QueryField filter[] = nameFields(query.query.substring(0, ix+1));
                Vector files = Main.db.query(
                        1, filter, DefaultProtocol.MAXRESPONSESOUT, 0);
                if (files != null && files.size() != 0) {
                    QueryResponseOut response = new QueryResponseOut(header.id, files);
                    con.send(response, false);
                }
            } catch (Exception e) {
            } finally {
                ((Connection)con).flags &= 0xfffffff;
                restart(con);
            }
            // queryTime adds the time spent on answered queries that reach this point.
            long addSpeedTime = System.currentTimeMillis() - startTime;
            queryTime += addSpeedTime;
        } else {
            ((Connection)con).flags &= 0xfffffff;
            restart(con);
        }
    }

    /**
     * Handles the fixed 11-byte part of a reply. It records how many records follow, switches the
     * reader to state 143 to read them, and pushes the responding peer's record onto the other
     * chain. That record is unsaved when the reply is not for this host or the search was stopped;
     * otherwise it is the stored one, whose counter option rises once per distinct query number.
     */
    private void gotQueryResponse(StreamConnection con, QueryResponse response) {
        ((UserConnection)con).aos = null;
        ((UserConnection)con).left -= 11;
        String address = Address.toString(reverseBytes(response.ip), response.port & 0xffff);
        Header header = prepareHeader(con, null, response, false);
        ((Connection)con).wantRecs = response.nrecs;
        ((Connection)con).wantRecs &= 255;
        // A reply listing no records, or one with a wantBytes of 100 or more, is abandoned here
        // with left reset.
        if (((Connection)con).wantRecs == 0 ||
                                ((Connection)con).wantBytes >= 100) {
            ((UserConnection)con).left =0;
            return;
        }
        ((Connection)con).wantClass = clQueryRecord;
        ((Connection)con).wantBytes = 9;
        ((Connection)con).eos = 0;
        ((Connection)con).flags &= 0xfffffff;
        ((Connection)con).flags |= 0x40000000;
        ((Connection)con).state = 143;
        if (((Connection)con).other != null) {
            Object[] rec = null;
            if (header == null || queryStopped)
                rec = newPeer(address, 0, false);
       else {
                rec = Main.db.getPeer(subprotocolNo, null, address);
            }
            String counts = DB.getOption(rec, 20, "counter");
            int count = counts == null ? 0 : Integer.parseInt(counts);
            String queryno = DB.getOption(rec, 20, "queryno");
            if (header != null && (queryno==null||!queryno.equals(""+header.id.n))) {
                DB.setOption(rec, 20, "queryno", ""+header.id.n);
                count++;
            }
            DB.setOption(rec, 20, "counter", ""+count); // count number of queries with responses
            // Peers that cannot be reached directly while this host is firewalled get the fire2
            // option, which makes gotQueryRecord skip their records.
            if (rec[4] != null && Main.isFirewall() &&
                                    !Address.mayDirectConnect((String)rec[4]))
                DB.setOption(rec, 20, "fire2", "");
            ((Connection)con).other = new LinkedObject(rec, new LinkedObject(((Connection)con).other, null));
        }
    }

    /**
     * Handles one result record. The peer at the head of other supplies the owner, other is
     * briefly advanced so prepareHeader can reach the header, and the record becomes a search
     * result in the query zone when the reply is for this host. After the last record, any bytes
     * before the 16-byte closing id are read as a string under state 138, or the id is read
     * directly under state 141.
     */
    private void gotQueryRecord(StreamConnection con, QueryRecord record) {
        ((UserConnection)con).left -= record.length();
        int left = ((UserConnection)con).left;
        addWait(con, 1);
        if (((Connection)con).other != null) {
            Object[] peer = (Object[])((LinkedObject)((Connection)con).other).object;
            // The chain is restored after prepareHeader, so the next record finds the same peer.
            Object previous = ((Connection)con).other;
            ((Connection)con).other = ((LinkedObject)((Connection)con).other).nextObject();
            Header header = prepareHeader(con, null, record, false);
            if (header != null && DB.getOption(peer, 20, "fire2") == null) {
                boolean ok = true;
                try {
                    Object[] queryZone = Main.protocol.getQueryZone(1, header.id.n);
                    if (queryZone != null) {
                        Object[] found = Main.db.newRecord(queryZone);
                        if (Main.db.isFileOriented((Layout)queryZone[10])) {
                            found[1] = new Long(record.index);
                            found[7] = DefaultDB.toUser("nut", peer);
                            int ix = record.name.length()-1;
                            while (ix >= 0 && record.name.charAt(ix) == 0)
                                ix--;
                            found[8] = record.name.substring(0, ix+1);
                            // Outside the general file search zone, a name whose zone differs from
                            // the query's zone is not reported.
                            if (!queryZone[3].equals("/Search/File")) {
                                String path = Main.getZoneForFile((String)found[8]);
                                if (path != null && !path.equals(queryZone[3]))
                                    ok = false;
                            }
                            found[4] = DefaultDB.getFilePart((String)found[8]);
                            found[9] = new Long(record.size);
                        }
                        // If the protocol rejects the last record of a reply, the responding peer
                        // is removed from the peer table.
                        if (ok && !Main.protocol.gotQueryResponse(con, header.id.n, found, peer)) {
                            if (((Connection)con).wantRecs <= 1) {
                                dropPeer(peer);
                            }
                        }
                    }
                } catch (Exception e){
                }
            }
            ((Connection)con).wantRecs--;
            ((Connection)con).other = previous;
            ((Connection)con).wantClass = clQueryRecord;
            ((Connection)con).wantBytes = 9;
        }
        if (((Connection)con).wantRecs == 0) {
            ((Connection)con).flags &= 0xfffffff;
            // Example: a reply of length 100 loses 11 for the fixed part and 30 for each of two
            // records, leaving 29. Since 29 is over 16, 13 extra bytes are read before the id.
            if (left > 16) {
                ((Connection)con).state = 138;
                ((Connection)con).flags |= 0x10000000;
                ((Connection)con).wantClass = ScanStruct.clString;
                ((Connection)con).wantBytes = left - 16;
            }
            else {
                ((Connection)con).wantClass = clQueryEnd;
                ((Connection)con).wantBytes = 16;
                ((Connection)con).state = 141;
            }
            ((UserConnection)con).left = 0;
            ((Connection)con).subprotocol = this;
            ((Connection)con).mode = 2;
        }
    }

    /**
     * Handles the 16-byte id that closes a reply. A route from that id to this connection is
     * stored so push can reach the responding host later. The id is also kept in the peer's slot
     * 18, with createtime set, unless that slot already holds a live stream.
     */
    private void gotQueryEnd(StreamConnection con, QueryEnd queryEnd) {
        Object other = ((Connection)con).other;
        // other is saved before restart clears it; it holds the peer record pushed by
        // gotQueryResponse, followed by the earlier header or chain.
        restart(con);
        if (other == null)
            return;
        ((Connection)con).other = ((LinkedObject)other).nextObject();
        if (prepareHeader(con, null, queryEnd, false) == null)
            return;
        Object[] rec = (Object[])((LinkedObject)other).object;
        RouteLink remoteRoute = new RouteLink(queryEnd.id, (String)rec[4], con);
        Main.db.addRoute(remoteRoute);
        if (!(rec[18] instanceof StreamConnection)) {
            rec[18] = queryEnd.id;
            DB.setOption(rec, 20, "createtime", String.valueOf(System.currentTimeMillis()));
        }
    }

    // prepares the connection to read the next message header
    private void start(Connection con) {
        con.wantClass = clHeader;
        con.wantBytes = 23;
        con.state = 253;
        con.mode = 2;
    }

    /**
     * Resets to header reading and drops the held header or record chain. Handlers call it once a
     * payload is finished.
     */
    void restart(Connection con) {
        start(con);
        con.other = null;
    }

    private long queryStart = System.currentTimeMillis();
    /**
     * Search messages from the latest query call. New and replacement connections queue them on
     * aos, and stopQuery clears them.
     */
    private AnyOut queryOuts[];

    private Vector pending = new Vector();

    /**
     * Sends a file search over this network. Only file searches to peers whose status is neither 0
     * nor 9 are accepted. Each keyword group becomes its own query message tagged with the search
     * number no. A connected peer gets the messages at once; otherwise a connection is opened that
     * sends them after its handshake.
     */
    public boolean query(Object[] peer, int filetype, Object[] requestRec,
                                           int no, BitSet columns, Object[][] keywords,
                                           QueryField filter[], byte dateStart[], byte dateEnd[],
                                           byte sizeStart[], int radius, int cancelType, int nrecords,
                                           boolean file, boolean resume, int offset) {
        if ((filetype != 1) ||
                                DB.getFlag(peer, 15) == 9 ||
                                                                                 DB.getFlag(peer, 15) == 0 ||
                                                                                                                                                  !Main.db.isFileOriented(requestRec))
            return false;
        queryStopped = false;
        String string = "";
        String query = null;
        String strs[];
        if ((query = DB.toSimpleQuery(keywords, columns)) == null) {
            // Keywords are joined with spaces, except that a set bit in columns after keyword i
            // starts a new tab-separated group. Example: three keywords with only bit 2 set give
            // k0 k1, a tab, then k2, so two queries are built.
            for (int i=0; i<keywords.length; i++) {
                if (keywords[i] != null)
                    string += DB.queryString(keywords[i], " ");
                if (!columns.get(i+1) && i != keywords.length-1)
                    string += " ";
                else if (i == keywords.length-1)
                    break;
                else
                    string += "\t";
            }
            strs = new Str(string, "\t").getTokens();
        }
        else
            strs = new String[] {query};
        AnyOut outs[] = new AnyOut[strs.length];
        for (int i=0; i<strs.length; i++) {
            Query q = new Query(toSpeed(filter), strs[i]);
            // -128 is type 128 as a signed byte, the type that case 128 in gotMessage reads.
            outs[i] = new AnyOut(new Header((byte)-128, q.length(), no), q);
        }
        // queryStart is reset only when the search number changes, so repeated calls for one
        // search keep its start time.
        if (this.queryno != no) {
            this.queryno = no;
            queryStart = System.currentTimeMillis();
        }
        queryOuts = outs;
        if (peer[18] instanceof StreamConnection) {
            UserConnection con = (UserConnection)peer[18];
            // A connected peer marked bad refuses the search.
            if (con.badpeer) return false;
            for (int i=0; i<outs.length; i++)
                ((Connection)con).send(outs[i], false);
            con.aos = queryOuts;
            // The first message's header is kept for routing unless a reply's record chain is in
            // progress.
            if (!(((Connection)con).other instanceof LinkedObject))
                ((Connection)con).other = outs[0].header;
            ((Connection)con).flags &= ~0xFF;
            ((Connection)con).flags |= cancelType;
            return true;
        }
        if (this.connectionCount < 0) { // repair a negative count
            connectionCount = 0;
            resetCount = 0;
        }

        if (!hasRoom())
            return false;

        // The given peer is preferred, and addConnection falls back to nextPeer when it cannot be
        // used.
        addConnection(queryOuts, cancelType, peer);
        return true;
    }

    private int queryno;
    boolean queryStopped;

    /**
     * Only file searches are stopped. The flag also makes gotQueryResponse use unsaved peer
     * records for late replies.
     */
    public void stopQuery(int filetype, String address, int n) {
        if (filetype == 1) {
            queryStopped = true;
            queryOuts = null;
        }
    }

    /**
     * Called with the results of a finished search. Each distinct peer string of this network in
     * slot 7 has its counter option lowered by one, and peers whose counter falls to zero or below
     * are deleted. Peers with status 4 or higher, or with a live stream, are left untouched.
     * Example: counter 2 becomes 1, while counter 1 deletes the peer.
     */
    public void clearQuery(int filetype, String path, int nRecs, Vector records) {
        Object[] rec = null;
        if (records.size() <= 0) return;
        Vector peers = new Vector();
        try {
            for (int i=0; i<records.size(); i++) {
                rec = (Object[])records.elementAt(i);
                String peer = (String)rec[7];
                // Result owners are written as this network's user strings by gotQueryRecord, so
                // only strings starting with nut are considered.
                if (peer == null || !peer.startsWith("nut") ||
                                        peers.contains(peer))
                    continue;
                peers.addElement(peer);
            }
        }catch (Exception e) {}
        for (int i=0; i<peers.size(); i++) {
            rec = Main.db.getPeer((String)peers.elementAt(i),
                                          false, false, false);
            if (rec == null || DB.getFlag(rec, 15) >= 4 ||
                                    rec[18] instanceof StreamConnection)
                continue;

            int count = DB.getOption(rec, 20, "counter") == null ? 0 :
                         Integer.parseInt(DB.getOption(rec, 20, "counter"));
            count--;
            if (count <= 0) {
                QueryField[] clear = new QueryField [2];
                clear[0] = new QueryField(14, 25, new Byte((byte)subprotocolNo));
                clear[1] = new QueryField(4,
                                                  24, (String)rec[4]);
                Main.db.query(2,
                        clear, -1, 5);
            }
            else
                DB.setOption(rec, 20, "counter", ""+count);
        }
    }

    /**
     * Deletes this subprotocol's entries for the peer's address from table 2, using the same
     * filter as clearQuery.
     */
    private void dropPeer(Object[] peer) {
            QueryField[] clear = new QueryField [2];
            clear[0] = new QueryField(14, 25, new Byte((byte)subprotocolNo));
            clear[1] = new QueryField(4, 24,
                                              (String)peer[4]);
            Main.db.query(2,
                    clear, -1, 5);
    }

    /**
     * Converts the first filter on field 11 into a speed with DB.getKBSpeed. No filter, no such
     * field, or an unparsable value gives 0.
     */
    public static int toSpeed(QueryField filter[]) {
        if (filter == null)
            return 0;
        for (int i=0; i<filter.length; i++)
            if (filter[i].fno == 11)
                try {
                    return DB.getKBSpeed(Util.intValue(filter[i].value));
                } catch (Exception e) {
                    return 0;
                }
        return 0;
    }

    /**
     * Builds a single filter on field 8 with plus signs turned into spaces, so a+b searches for a
     * b.
     */
    private static QueryField[] nameFields(String name) {
        QueryField fields[] = new QueryField[1];
        fields[0] = new QueryField(8, 0, name.replace('+', ' '));
        return fields;
    }

    /**
     * Refuses when this host is firewalled and the peer's address is internal. Otherwise a direct
     * HTTP download is tried when flag 16 is 0, and push is used if that is not allowed or fails.
     */
    @Override
    public boolean download(Object peer[], Object[] file, Copier copier) {
        if (Main.isFirewall() && new Address((String)peer[4]).isInternalIP()) {
            Main.status(4, TITLE+"We are both behind firewalls - this protocol cannot transfer files.");
            String err = "Failed - firewalls";
            copier.setStatus(err);

            return false;
        }
        else
            return (DB.getFlag(peer, 16) == 0 &&
                        Main.http.download(peer, file, copier)) ||
                        push(peer, file, copier);
    }

    /**
     * Initial failure wait given to every new connection in newConnection and addConnection.
     */
    private static final int CONNECTWAITFAILURE = DefaultProtocol.calcWaitFailure(7);
    /**
     * Wraps each raw connection in a UserConnection once; a connection that already is one is
     * returned unchanged and not counted again. The count raised here is lowered in close. A
     * negative port marks an accepted, incoming connection.
     */
    @Override
    public Connection newConnection(Connection con) {
        if (con instanceof UserConnection)
            return con;
        connectionCount++;
        UserConnection user = new UserConnection((StreamConnection)con);
        if (con != null && con.getPort() < 0)
            user.incomming = true;
        ((Connection)user).waitFailure = (short)CONNECTWAITFAILURE;
        user.resetWaitUntil(0);
        if (con == null)
            return user;
        Object[] rec = Main.db.getPeer(subprotocolNo, null, user.getAddress(), false, false, false);
        // A known peer that is currently disconnected gets this connection in slot 18.
        if (rec != null && DefaultProtocol.isDisconnectedPeer(rec, false)) {
            rec[18] = user;
        }
        return user;
    }

    /**
     * Lowers the count raised in newConnection; shutdown sets it to 0 directly.
     */
    @Override
    public void close(Connection con) {
        connectionCount--;
    }

    @Override
    public void copyEnd(Copier copier, boolean b) {
        ((Connection)copier.getConnection()).mode = 4;
        DefaultProtocol.close(copier.getConnection());
    }

    @Override
    public boolean setHotlist(Object[] rec, boolean b) {
        return true;
    }

    @Override
    public boolean failure(Connection connection, Exception e) {
        return failure(connection, e, null);
    }

    /**
     * Decides whether a connection is dropped. A null exception drops it when it is marked bad or
     * its timeout check agrees; a non-null exception always drops it. Before that, a connection
     * that never became active but learned a network name and saw a retryable status is retried
     * once. A dropped peer with status 8 or less is deleted and marked bad, and a replacement
     * connection is opened carrying any pending searches.
     */
    public boolean failure(Connection connection, Exception e, Object o) {
        boolean ok = false;
        Object [] rec = Main.db.getPeer(subprotocolNo, null, connection.getAddress(), false, false, false);
        if (e == null) {
            if (((UserConnection)connection).badpeer)
                ok = true;
            else
                ok = connection.timeout();
        } else if (e instanceof Exception)
            ok = true;
        else if (((StreamConnection)connection).is == null && ((StreamConnection)connection).os == null)
            ok = true;
        if ((!((UserConnection)connection).active && ((UserConnection)connection).network != null) &&
                                 ((UserConnection)connection).restart) {
            if (retry((UserConnection)connection, rec))
                return true;
            ok = true;
        }
        if (ok) {
            if (rec == null || (rec != null && DB.getFlag(rec, 15) <= 8)) {
                String addr = connection.getHost();
                subDelete(addr);
                if (rec != null) {
                    rec[18] = new BadPeer();
                }
            }
            UserConnection user = null;
            try {
                user = (UserConnection)connection;
                if (user.ok)
                    user.ok = false;
            } catch (Exception e1) {
            }
            // Pending searches move to the replacement, with the old connection's flags as its
            // cancel type.
            if (user != null && user.aos != null)
                addConnection(user.aos, ((Connection)user).flags, null);
            else
                addConnection(true);
        }
        return ok;
    }

    /**
     * Adds 50 to the failure wait until it reaches WAITFAILURE.
     */
    private void increaseWait(Connection con) {
        if (con.waitFailure < DefaultProtocol.WAITFAILURE)
            con.waitFailure += 50;
    }

    /**
     * Converts the failure wait to seconds, adds sec, and converts back; nothing changes once
     * WAITFAILURE is reached.
     */
    private void addWait(Connection con, int sec) {
        int secs = 0;
        if (con.waitFailure < DefaultProtocol.WAITFAILURE)
            con.waitFailure = DefaultProtocol.calcWaitFailure(sec+DefaultProtocol.
                                                    calcWaitSeconds(con.waitFailure));
    }

    @Override
    public String getProtocols() {
        return TITLE;
    }

    @Override
    public int getPushType() {
        return 1;
    }

    /**
     * Asks the file's owner to connect back. The push goes through the route for the GUID that
     * gotQueryEnd stored in slot 18, or directly over a stream held there; any other value in slot
     * 18 fails. The streamServer is then told to serve the file to the owner's host when it
     * connects.
     */
    @Override
    public boolean push(Object[] peer, final Object[] fileRec, final Copier copier) {
        if (Main.isFirewall())
            return false;
        Push push = new Push(new GUID((String)peer[4]),
                             Util.intValue(fileRec[1]));
        AnyOut push_out = new AnyOut(new Header((byte)64, 26,
                                              DefaultProtocol.newQueryNumber()), push);
        StreamConnection con = null;

        if (peer[18] == null)
            return false;
        else if (peer[18] instanceof GUID) {
            RouteLink route = (RouteLink)Main.db.getRoute((GUID)peer[18]);

            if (route == null || route.connection == null)
                return false;

            con = route.connection;
            push.id = (GUID)peer[18];
            ((Connection)con).send(push_out, false);
        }
        else if (peer[18] instanceof StreamConnection) {
            if (peer[4] == null)
                return false;
            con = (StreamConnection)peer[18];
            GUID id = new GUID(0, -1, 0, 0);
            RouteLink route = (RouteLink)Main.db.getRoute (new RouteFinder(this, id, (String)peer[4], con));
            if (route != null)
                push.id = route.getGUID();
            ((Connection)con).send(push_out, false);
        }
        else
            return false;
        // The connection used for the push is switched back to header reading.
        start(con);
        DBFile file = new DBFile(fileRec);
        file.copier = copier;
        file.server = "Gnutella";
        String address = (String)peer[4];
        int index;
        // Example: host:6346 becomes host before it is registered with the stream server.
        if ((index=address.indexOf(':')) > 0)
            address = address.substring(0, index);
        ((BaseServer)Main.streamServer).setConnector(address, Main.http, file);
        return true;
    }

    /**
     * Skips the first slash-separated token and parses the second as a file index; a non-number
     * throws.
     */
    private int parseFileIndex(String n) {
        Str str = new Str(n, "/");
        str.getToken();
        return Integer.parseInt(str.getToken());
    }

    /**
     * Serves the /get/index/name paths built by getURLPath. The index selects the file, and a
     * missing file, a missing stream or an unparsable index gives null.
     */
    @Override
    public DBFile getFile(String path) {
        DBFile file = null;
        path = HttpPeer.getName(path);
        try {
            int index = parseFileIndex(path);
            file = Main.db.getFile(index);
            if (file == null || file.is == null)
                return null;
            file.protocolName = TITLE;
            file.server = "Gnutella";
            return file;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public URL getURL(String fingerprint, Object[] fileRec) {
        URL url;
        try {
            String urlString = "http://"+fingerprint+getURLPath(fingerprint, fileRec);
            url = new URL(urlString);
            return url;
        } catch (java.lang.Exception e) {
            // A malformed address makes the URL constructor throw, which yields null.
            return null;
        }
    }

    @Override
    public String getURLPath(String address, Object[] fileRec) {
        return "/get/"+fileRec[1]+"/"+(String)fileRec[8];
    }

    public boolean isZoneController() {
        return false;
    }

    @Override
    public void save() {
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    public int getVersion() {
        return 33751296;
    }

    @Override
    public Copier getCopier(int protocolNo, String address, String zone, int func,
                              long time, long offset, InputStream is, OutputStream os) {
        return null;
    }

    /**
     * Stops the plugin. Every peer's slot 18 is cleared and stream connections are closed, then
     * counts and peer managers are reset and this subprotocol's records matching the status filter
     * are deleted. Peers whose handshake had succeeded are stored again afterwards, so they
     * survive the deletion.
     */
    @Override
    public void shutdown() {
        shutdown = true;
        initialFill = true;
        Vector peers = Main.db.getPeers(subprotocolNo, 0, 9, false);
        Object[] peer;
        Vector active = new Vector(5);
        for (int i=0; i<peers.size(); i++) {
            peer = (Object[])peers.elementAt(i);
            if (peer[18] != null && peer[18] instanceof StreamConnection) {
                DefaultProtocol.close((Connection)peer[18]);
                if (((UserConnection)peer[18]).ok) {
                    peer[18] = null;
                    active.addElement(peer);
                }
            }
            peer[18] = null;
        }
        // The count is zeroed directly because every connection has just been closed, and maxPeers
        // is recomputed as in init.
        connectionCount = 0;
        maxPeers = DefaultProtocol.MAXPEERS/150;
        QueryField filter[] = new QueryField[2];
        filter[0] = new QueryField(14, 25, new Byte((byte)subprotocolNo));
        filter[1] = new QueryField(15, 17, new Byte((byte)4));
        Main.db.query(2, filter, -1, 5);
        serverManager = null;
        peerFileManager = null;
        peerManager = new ClientManager(this, new Vector());
        // Re-adding after the delete keeps previously working peers available for the next
        // activation.
        int size = active.size();
        for (int i=0; i<size; i++) {
            Main.db.addRecord(2, (Object[])active.
                                                    elementAt(i));
        }
    }

    @Override
    public boolean changePeer(int type, Object[] peer) {
        return true;
    }

    @Override
    public boolean create(Object[] rec) {
        return false;
    }

    @Override
    public boolean change(Object[] rec) {
        return false;
    }

    @Override
    public boolean delete(String name) {
        return false;
    }

    @Override
    public boolean close(String name) {
        return false;
    }

    public int peerQueryFields(int field) {
        return 2;
    }

    @Override
    public boolean join(String name, int level) {
        return false;
    }

    @Override
    public boolean list(Object[] rec, int group) {
        return false;
    }

    @Override
    public boolean addMember(Object[] group, Object[] member) {
        return true;
    }

    @Override
    public boolean deleteMember(Object[] group, Object[] member) {
        return true;
    }

    @Override
    public void setMemberLevel(String name, Object[] group,
                               Object[] member, int level, int maxLevel) {
    }

    @Override
    public void setMemberMaxLevel(String name, Object[] group,
                                  Object[] member, int level, int maxLevel) {
    }

    /**
     * Set when INACTIVE deactivated the plugin, so ACTIVE knows to turn it back on.
     */
    private boolean reactivate;
    private int connectionCount;
    private int resetCount;
    private long start;
    // Class methods required to implement the Activated interface

    /**
     * Activates or Deactivates the plugin. When this class is deactivated, all open connections are closed
     * and no new connections are made.
     * @param active true means the module should be active, false means it should be inactive
     */
    public void setActive(boolean active) {
        // Reactivation reruns init, which reconnects stored peers and starts a new fetcher;
        // deactivation runs the full shutdown.
        if (active) {
            shutdown = false;
            init();
            waitSecs = 5;
        }
        else
            shutdown();
    }

    public int getInactiveSecs() {
        return 1800;
    }

    /**
     * Shared counter of pings from status-9 connections, reset when gotPing closes one.
     */
    private int count;
    /**
     * Milliseconds spent answering queries, written by gotQuery; queryCount and initTime are
     * written by gotQuery and init.
     */
    long queryTime;
    long initTime;
    int queryCount;

    /**
     * Reads a User-Agent field on an outgoing connection that is still marked bad and has no
     * network name. The product name before a slash or a space is kept: Foo/1.2 gives Foo, and a
     * value with neither gives null. The name is stored, then the wait is reset and a failure is
     * reported on the connection. failure retries a peer once when network is set.
     */
    private UserConnection parseUserAgent(UserConnection con, String param) {
        int i = param.indexOf(":");
        if (i < 0) return null;
        String key = param.substring(0, i+1);
        if (key.toLowerCase().indexOf("user-agent:") < 0)
            return null;
        if (con.network != null || !con.badpeer || con.incomming) return null;
        String height = param.substring(i+1).trim();
        i = height.indexOf("/");
        if (i>0)
            height = height.substring(0, i);
        else {
            i = height.indexOf(" ");
            if (i > 0)
                height = height.substring(0, i);
            else
                height = null;
        }
        con.resetWaitUntil(((Connection)con).waitFailure-1);
        con.network = height;
        ((Connection)con).failure(null, null);

        return con;

    }
    /**
     * Harvests a handshake field whose name contains ultrapeer or try. Each comma-separated entry
     * that looks like an IPv4 address, with an optional port, becomes a status-4 peer in
     * peerManager. Returns true only when more than one address was found.
     */
    private boolean addTryPeers(UserConnection con, String peers) {
        int i = peers.indexOf(":");
        if (i < 0) return false;
        String key = peers.substring(0, i);
        if (key.toLowerCase().indexOf("ultrapeer") < 0 &&
                                key.toLowerCase().indexOf("try") < 0)
            return false;
        peers = peers.substring(i+1);
        Str str = new Str(peers, ",");
        String addresses[] = str.getTokens();
        Vector newPeers = new Vector();
        int size = addresses.length;
        for (int aIndex = 0; aIndex<size; aIndex++) {
            String address = addresses[aIndex];
            if (isAddress(address))
                newPeers.addElement(addresses[aIndex].trim());
        }
        try {
            for (int ix=0; ix<newPeers.size(); ix++) {
                peerManager.addPeer(newPeer((String)newPeers.elementAt(ix), 4, false));
            }
        } catch (Exception e) {
            return false;
        }
        if (newPeers.size() > 1)
            return true;
        return false;

    }

    /**
     * Accepts four dot-separated parts that each parse as integers, after splitting off an
     * optional numeric port; a non-numeric port rejects the entry. Example: host:1 splits into one
     * part and is rejected.
     */
    private boolean isAddress(String str) {
        int port = 6346, i;
        if ((i=str.indexOf(":")) > 0) {
            try {
                port = Integer.parseInt(str.substring(i+1));
                str = str.substring(0, i);
            } catch (Exception e){
                return false;
            }
        }
        Str s = new Str(str, ".");
        String ips[] = s.getTokens();
        if (ips.length != 4) return false;
        for (i=0; i<ips.length; i++) {
            try {
                int ip = Integer.parseInt(ips[i].trim());
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String userToDisplay(String s) {
        return s;
    }

    @Override
    public String displayToUser(String s) {
        return s;
    }

}
