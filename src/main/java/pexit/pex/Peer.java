package pexit.pex;

import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Vector;

import pexit.Action;
import pexit.Actionable;
import pexit.Activated;
import pexit.Address;
import pexit.BadPeer;
import pexit.Bytes;
import pexit.ChatHandler;
import pexit.Connection;
import pexit.Copier;
import pexit.DB;
import pexit.DBFile;
import pexit.DataFilter;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.EncodedStream;
import pexit.GUID;
import pexit.HttpPeer;
import pexit.Idleable;
import pexit.InviteStringMod;
import pexit.Layout;
import pexit.Length;
import pexit.LinkedObject;
import pexit.Main;
import pexit.MessageHandler;
import pexit.QueryField;
import pexit.QueueSender;
import pexit.Relatives;
import pexit.ScanStruct;
import pexit.Sender;
import pexit.SimpleParameters;
import pexit.StreamConnection;
import pexit.SubChat;
import pexit.SubFile;
import pexit.SubHttp;
import pexit.UserInterface;
import pexit.Zone;
import pexit.util.FileUtil;
import pexit.util.Str;
import pexit.util.Util;
import pexit.MessageQueueFactory;
import pexit.DefaultCopier;
import java.awt.Image;
import pexit.ConstructableImage;
import pexit.ConstructableLayout;
import pexit.ChatSender;

/**
 * This is the pex subprotocol. It handles the handshake, a state machine driven by 24-byte
 * headers, routing by recorded RouteLinks, file transfers, and chat and zone membership.
 */
public class Peer extends DefaultPlugin
  implements SubFile, SubChat, Sender, Length, SubHttp, Idleable, Activated, Actionable, SimpleParameters
{
  /**
   * These are the greeting prefixes. Their lengths are cut off so the version that follows can be
   * checked.
   */
  public final static String COPYRIGHT = "Copyright (C) 2000-2002 Northwind Ltd. All rights reserved.";
  final static String TITLE = "pex";
  private final static int copyrightPrefixLength = "Copyright (C) 2000 Northwind Ltd/".length();
  private final static int pexPrefixLength = "Pex ".length();
  /**
   * When set, the "Pex " greeting is accepted as well.
   */
  public static boolean op;
  public static boolean politeClose = true;
  /**
   * TTL is the most hops a message may still take. routeHeader cuts incoming values to it, and it
   * can be set by parameter 30.
   */
  public static byte TTL = (byte)5;
  public static int MAXFANOUT = 10;
  public static int MINTRUST = 0;
  public static int MAXTRUST = 8;
  protected Object serverRec[];
  protected StreamConnection server;
  static Class cHeader, cQuery, cRoutedQueryResponse, cQueryRecord, cSetRecord, cPush, cRouteChange,
      cTransfer, cTransferRecord, cStop, cEnterZone, cAddrStringPlus;
  protected final static Class clHeader = Peer.cHeader == null ? (Peer.cHeader = loadClass("pexit.pex.Header")) : Peer.cHeader;
  protected final static Class clQuery = Peer.cQuery == null ? (Peer.cQuery = loadClass("pexit.pex.Query")) : Peer.cQuery;
  protected final static Class clRoutedQueryResponse = Peer.cRoutedQueryResponse == null ? (Peer.cRoutedQueryResponse = loadClass("pexit.pex.RoutedQueryResponse")) : Peer.cRoutedQueryResponse;
  protected final static Class clQueryRecord = Peer.cQueryRecord == null ? (Peer.cQueryRecord = loadClass("pexit.pex.QueryRecord")) : Peer.cQueryRecord;
  protected final static Class clSetRecord = Peer.cSetRecord == null ? (Peer.cSetRecord = loadClass("pexit.pex.SetRecord")) : Peer.cSetRecord;
  protected final static Class clPush = Peer.cPush == null ? (Peer.cPush = loadClass("pexit.pex.Push")) : Peer.cPush;
  protected final static Class clRouteChange = Peer.cRouteChange == null ? (Peer.cRouteChange = loadClass("pexit.pex.RouteChange")) : Peer.cRouteChange;
  protected final static Class clTransfer = Peer.cTransfer == null ? (Peer.cTransfer = loadClass("pexit.pex.Transfer")) : Peer.cTransfer;
  protected final static Class clTransferRecord = Peer.cTransferRecord == null ? (Peer.cTransferRecord = loadClass("pexit.pex.TransferRecord")) : Peer.cTransferRecord;
  protected final static Class clStop = Peer.cStop == null ? (Peer.cStop = loadClass("pexit.pex.Stop")) : Peer.cStop;
  protected final static Class clEnterZone = Peer.cEnterZone == null ? (Peer.cEnterZone = loadClass("pexit.pex.EnterZone")) : Peer.cEnterZone;
  protected final static Class clAddrStringPlus = Peer.cAddrStringPlus == null ? (Peer.cAddrStringPlus = loadClass("pexit.pex.AddrStringPlus")) : Peer.cAddrStringPlus;
  private static Vector joinings = new Vector(), queryVerifiers = new Vector(), challengers = new Vector();
  public final static int MASK = 1023;
  public final static int OKFAKE = 1023;
  public final static int CLIENTFAKE = 512;
  public final static int PONGFAKE = 513;
  public final static int WAKEUP = 17;
  public final static int WAKEUPOK = 18;
  public final static int LOGON = 33;
  public final static int LOGONSTAMP = 34;
  public final static int NEWUSER = 35;
  public final static int LOGONOK = 36;
  public final static int NEWDETAILS = 37;
  public final static int LOGONCONF = 39;
  public final static int LOGOFF = 41;
  public final static int HEARTBEAT = 45;
  public final static int REDIRECT = 50;
  public final static int INVOKE = 52;
  public final static int RETURN = 53;
  public final static int DOWNLOAD = 54;
  public final static int ADDRECORD = 56;
  public final static int DELETERECORD = 58;
  public final static int VERIFY = 59;
  public final static int VERIFIED = 60;
  public final static int PUSH = 65;
  public final static int MULTIPUSH = 67;
  public final static int TRANSFER = 69;
  public final static int TRANSFERREC = 71;
  public final static int TRANSFERBLOCK = 73;
  public final static int TRANSFERSKIP = 74;
  public final static int STOP = 75;
  public final static int QUERY = 80;
  public final static int QUERYIN = 81;
  public final static int ROUTEDQUERY = 82;
  public final static int ROUTEDQUERYIN = 83;
  public final static int ROUTECHANGE = 87;
  public final static int QUERYINREC = 89;
  public final static int ENTERZONE = 91;
  public final static int CLOSE = 95;
  public final static int CHAT = 97;
  public final static int PRIVATECHAT = 99;
  public final static int JOIN = 101;
  public final static int JOINOK = 103;
  public final static int NEWOWNER = 105;
  public final static int CHALLENGE = 107;
  public final static int RESPONSE = 109;
  public final static int MESSAGEID = 111;
  public final static int CREATESTATUS = 113;
  public final static int ARCHIVECHAT = 115;
  public final static int RECEIPT = 117;
  /**
   * Header flag bits. The low 7 bits are the encoding. Bit 0x80 is checked as any bit above 0x7F
   * in gotPush and gotRoutedQueryResponse, and RECEIPTREQ asks for a receipt.
   */
  public final static byte FIREWALL = -128;
  public final static byte RECEIPTREQ = 64;
  /**
   * This connection flag is set while a transfer owns the connection and is cleared by copyEnd and
   * by route changes.
   */
  public final static int EXCLUSIVE = 2048;
  private boolean inited;
  public final static int QUERYNOPASSTHROUGH = 128;
  public final static int QUERYEMPTYREPLY = 64;
  public final static int QUERYREVERSE = 32;
  private boolean relayAllowed;
  private boolean allowChallenge;
  private boolean inactive;
  private int peerTarget;
  int connectionCount;
  String relayUser;
  /**
   * These are the route mode bits for send() and the Connector.
   */
  public static final int MAKEGUID = 1;
  public static final int ROUTE = 2;
  public static final int FORCE = 4;
  public static final int VERBOSE = 8;
  private static Vector cachedVector;
  private int serverCounter;
  private Vector receipts = new Vector();
  /**
   * This is 4 or 5 seconds, because Math.random() * 2 truncates to 0 or 1.
   */
  protected int waitSecs = (int)(Math.random() * 2) + 4;
  /**
   * The IDLE call count, and the ping, peer-search and relay intervals counted in calls.
   */
  protected int calls, ping = 1, addAuto = 5, initRelay = 12;
  Action actions[] = {
    new PeerAction(this, "Add To Community", "", LOGON, false, -1)
  };
  protected int adminCalls;
  int addRounds;
  private static Vector closeVerifiers = new Vector();
  private Object savedPeer[];
  private EmoticonCopy emoticonCopy = null;
  
  public boolean load() {
    // Known users search for peers less often, every 360 calls instead of 5.
    if (!Main.isNewUser()) addAuto = 60 * 6;
    // The target is one percent of MAXPEERS but at least 5. For example, 300 gives 3, which
    // becomes 5.
    peerTarget = DefaultProtocol.MAXPEERS / 100;
    if (peerTarget < 5) peerTarget = 5;
    Object rec[] = Main.db.getRecord(6, 3, "/");
    // A root zone with no owner takes the first stored peer of one kind, or else of another, as
    // its owner.
    if (rec[4] == null) {
      Vector v = Main.db.getPeers(0, 9, false);
      if (v.size() == 0) v = Main.db.getPeers(0, 8, false);
      if (v.size() != 0) rec[4] = DefaultDB.toUser(TITLE, (Object[])v.elementAt(0));
    }
    // Each handler is added in its own try so that one failure does not stop the others.
    try {
      Main.addPlugin("pexit.pex.InstantMessageHandler", new InstantMessageHandler(), true);
    } catch (Throwable t) { Main.addPluginFailed("pexit.pex.InstantMessageHandler", t); }
    try {
      Main.addPlugin("pexit.pex.AudioMessageHandler", new AudioMessageHandler(), true);
    } catch (Throwable t) { Main.addPluginFailed("pexit.pex.AudioMessageHandler", t); }
    try {
      Main.addPlugin("pexit.pex.VideoMessageHandler", new VideoMessageHandler(), true);
    } catch (Throwable t) { Main.addPluginFailed("pexit.pex.VideoMessageHandler", t); }
    return super.load();
  }
  
  public void loaded() {
    // A zone owner that is not a server loads its zones from the owners file. Everyone else looks
    // for the Chatrooms owner.
    if (Main.isZoneOwner() && Main.getMyTrust() < DB.TRUSTSERVER) {
      loadOwners();
    } else {
      Object rec[] = Main.db.getZone("/Chat/Chatrooms");
      new Joining(this, rec).getTop();
    }
    initRelay();
  }
  
  /**
   * Opening a connection writes the greeting line and then my own record. The answer is read as
   * one line ending in a newline, and it is handled as OKFAKE.
   */
  public void connect(Connection conn) throws Exception {
    StreamConnection sc = (StreamConnection)conn;
    recordRoute("connect", new RouteLink(sc.getAddress(), sc));
    sc.wantClass = ScanStruct.clString;
    sc.eos = '\n';
    sc.os.write("Copyright (C) 2000 Northwind Ltd/1.0\n".getBytes());
    ScanStruct.sendStruct(sc.os, new QueryRecord(0, 0, DB.toBytes(Main.myself, null, false)));
    // A node behind a firewall waits half of WAITFAILURE longer before a connection fails.
    if (Main.isFirewall()) addToTimeout(sc, DefaultProtocol.WAITFAILURE / 2);
    // A pending push passes a chain (out, copier). The first element stays as the object to send
    // and the second becomes the connection's copier. Any other other value makes the cast fail,
    // which is ignored.
    try {
      LinkedObject lo = (LinkedObject)sc.other;
      sc.copier = (Copier)lo.nextObject();
      sc.other = lo.object;
    } catch (Exception e) {}
  }
  
  /*
   * The State Machine!
   */
  public boolean gotMessage(Connection conn, Object o, int type) {
    StreamConnection sc = (StreamConnection)conn;
    // Only the low ten bits pick the case. MASK 1023 keeps OKFAKE (1023), CLIENTFAKE (512) and
    // PONGFAKE (513) intact, and every header type fits in one byte because of the & 0xFF at the
    // CLIENTFAKE step.
    int state = sc.state & MASK;
    switch (state) {
    case WAKEUP:
      gotWakeup(sc, o.toString());
      break;
    case LOGONSTAMP:
      if (!fromServer(sc)) return extendedMessage(state, sc, o);
      replyLogonStamp(sc, o.toString());
      break;
    case LOGONOK:
      if (!fromServer(sc)) return extendedMessage(state, sc, o);
      gotOK(sc, o.toString());
      break;
    case REDIRECT:
      if (!fromServer(sc)) return extendedMessage(state, sc, o);
      gotRegistrar(sc, o.toString());
      break;
    case INVOKE:
      gotInvoke(sc, o.toString());
      break;
    case DOWNLOAD:
      gotDownload(sc, o.toString());
      break;
    case ADDRECORD:
    case DELETERECORD:
      // ADDRECORD versus DELETERECORD is told apart by the full state, not the masked one.
      gotSetRecord(sc, (SetRecord)o, sc.state == ADDRECORD);
      break;
    case VERIFIED:
      if (!fromServer(sc)) return extendedMessage(state, sc, o);
      gotVerify(sc, (String)o);
      break;
    case MULTIPUSH:
    case PUSH:
      gotPush(sc, (Push)o);
      break;
    case TRANSFER:
      gotTransfer(sc, (Transfer)o);
      break;
    case TRANSFERREC:
      gotTransfer(sc, (TransferRecord)o);
      break;
    case TRANSFERBLOCK:
    case TRANSFERSKIP:
      gotTransfer(sc, (Bytes)o);
      break;
    case STOP:
      gotStop(sc, (Stop)o);
      break;
    case QUERY:
    case ROUTEDQUERY:
      gotQuery(sc, (Query)o);
      break;
    case ROUTEDQUERYIN:
      gotRoutedQueryResponse(sc, (RoutedQueryResponse)o);
      break;
    case ROUTECHANGE:
      gotRouteChange(sc, (RouteChange)o);
      break;
    case QUERYINREC:
      gotQueryRecord(sc, (QueryRecord)o);
      break;
    case ENTERZONE:
      gotEnterZone(sc, (EnterZone)o);
      break;
    case CHAT:
    case PRIVATECHAT:
    case JOIN:
    case JOINOK:
    case NEWOWNER:
    case CHALLENGE:
    case RESPONSE:
    case MESSAGEID:
    case ARCHIVECHAT:
    case CREATESTATUS:
      gotChat(sc, (AddrStringPlus)o, false);
      break;
    case RECEIPT:
      gotReceipt(sc, (AddrStringPlus)o);
      break;
    case CLIENTFAKE:
      Header hdr = (Header)o;
      // The header's state byte is read unsigned and becomes the connection state, so the payload
      // that follows is dispatched by type.
      sc.state = hdr.state & 0xFF;
      // An existing chain in other is kept behind the header so that queued objects survive.
      if (sc.other instanceof LinkedObject)
        sc.other = new LinkedObject(o, (LinkedObject)sc.other);
      else
        sc.other = o;
      sc.wantBytes = ((Header)o).length;
      switch (sc.state) {
      case WAKEUP:
        // The top four flag bits are cleared for every type and set again for only some of them.
        // start() clears them too.
        sc.flags &= 0x0FFFFFFF;
        sc.wantClass = ScanStruct.clString;
        break;
      case WAKEUPOK:
        gotWakeupOk(sc, hdr);
        return true;
      case LOGONSTAMP:
      case LOGONOK:
      case REDIRECT:
      case INVOKE:
      case DOWNLOAD:
        sc.flags &= 0x0FFFFFFF;
        sc.flags |= 0x20000000;
        sc.wantClass = ScanStruct.clString;
        break;
      case ADDRECORD:
      case DELETERECORD:
        sc.wantClass = clSetRecord;
        break;
      case VERIFIED:
        sc.flags &= 0x0FFFFFFF;
        sc.flags |= 0x10000000;
        sc.wantClass = ScanStruct.clString;
        break;
      case PUSH:
      case MULTIPUSH:
        sc.flags &= 0x0FFFFFFF;
        sc.flags |= 0x20000000;
        sc.wantClass = clPush;
        break;
      case TRANSFER:
        sc.wantClass = clTransfer;
        break;
      case TRANSFERREC:
        sc.wantClass = clTransferRecord;
        // A TransferRecord is a fixed 18 bytes and a Stop is 8 bytes, matching the lengths that
        // sendDirect and sendStop put in their headers.
        sc.wantBytes = 18;
        break;
      case STOP:
        sc.wantClass = clStop;
        sc.wantBytes = 8;
        break;
      case QUERY:
      case ROUTEDQUERY:
        sc.wantClass = clQuery;
        break;
      case ROUTEDQUERYIN:
        sc.flags &= 0x0FFFFFFF;
        sc.flags |= 0x40000000;
        sc.wantClass = clRoutedQueryResponse;
        break;
      case ROUTECHANGE:
        sc.wantClass = clRouteChange;
        break;
      case ENTERZONE:
        sc.flags &= 0x0FFFFFFF;
        sc.flags |= 0x20000000;
        sc.wantClass = clEnterZone;
        break;
      case CLOSE:
        gotClose(sc, (Header)o);
        return true;
      case CHAT:
      case PRIVATECHAT:
      case JOIN:
      case JOINOK:
      case NEWOWNER:
      case CHALLENGE:
      case RESPONSE:
      case MESSAGEID:
      case CREATESTATUS:
      case ARCHIVECHAT:
      case RECEIPT:
        sc.flags &= 0x0FFFFFFF;
        sc.flags |= 0x10000000;
        sc.wantClass = clAddrStringPlus;
        break;
      default:
        return extendedMessage(state, sc, o);
      }
      break;
    case PONGFAKE:
      try {
        // The pong record is padded to 21 fields so that indexes up to 20 can be read. An empty
        // name counts as no name.
        Object rec[] = Util.setLength(DB.toRecord(((QueryRecord)o).bs), 21, Object.class);
        if (rec[3] instanceof String && ((String)rec[3]).length() == 0) rec[3] = null;
        if (rec[3] != null) setStatus((String)rec[3], sc);
        String addr = (String)rec[4];
        GUID g = new GUID(addr);
        // an accepted connection's port is unknown: 0, or -1 once its address was asked
        // (StreamConnection.getAddress); a peer not added (my own connection to me) has it too
        if (sc.getPort() <= 0) sc.setPort(g.port);
        // The pong still starts the connection when the peer is not added, so the handshake
        // completes.
        if ((rec = Main.db.tryAddPeer(rec, sc.trust)) == null) {
          start(sc);
          return true;
        }
        rec[4] = addr;
        Main.ui.add(2, rec, null, null);
        setOnline(rec);
        String oldAddr = sc.getHost();
        if (!addr.startsWith(oldAddr)) {
          int j = addr.indexOf(':');
          String port = j >= 0 ? addr.substring(j) : ":";
          DB.setOption(rec, 20, "addr", oldAddr + port);
          int trust = DB.getFlag(rec, 15);
          if (trust > 6) trust = 6;
          sc.trust = (byte)trust;
        }
        // A running copier keeps the connection slot.
        if (!(rec[18] instanceof Copier)) rec[18] = sc;
        recordRoute("pong", new RouteLink(g, sc));
        if (DefaultDB.isFirewall(rec)) addToTimeout(sc, DefaultProtocol.WAITFAILURE / 2);
        start(sc);
      } catch (Exception e) {
        DefaultProtocol.close(sc);
      }
      return true;
    case OKFAKE:
      String firstLine = (String)o;
      // audit is the length of the greeting prefix, which is later cut off so the version that
      // follows can be checked.
      int audit = firstLine.startsWith("Copyright (C) 2000 Northwind Ltd/") ? copyrightPrefixLength : pexPrefixLength;
      // This is the accepting side. It answers OK with the same prefix and then expects the peer's
      // own record, read as a QueryRecord in the PONGFAKE state.
      if (((audit == copyrightPrefixLength) || (op && firstLine.startsWith("Pex "))) && validVersion(sc, firstLine.substring(audit))) {
        try {
          sc.os.write(((audit == copyrightPrefixLength ? "Copyright (C) 2000 Northwind Ltd/" : "Pex ") + "OK\n").getBytes());
          sc.os.flush();
        } catch (Exception e) {
          DefaultProtocol.close(sc);
          return true;
        }
        sc.wantClass = clQueryRecord;
        sc.wantBytes = 2;
        sc.state = PONGFAKE;
        sc.mode = 2;
      } else if (firstLine.startsWith("Copyright (C) 2000 Northwind Ltd/OK") || (op && firstLine.startsWith("Pex OK"))) {
        if (sc.other instanceof LogonOut) server = sc;
        else {
          Object rec[] = Main.db.getPeer(0, null, sc.getHost(), false, false, false);
          if (rec != null) DB.setFlag(rec, 16, 0);
        }
        start(sc);
        // What was queued for this connection before it opened is sent now. For a chain, one
        // object is sent and the rest is kept.
        if (sc.other instanceof LinkedObject) {
          sendDirect(sc, ((LinkedObject)sc.other).object);
          sc.other = ((LinkedObject)sc.other).next;
        } else if (sc.other != null) sendDirect(sc, sc.other);
        else serverIdle(sc);
      } else return false;
      break;
    default:
      return extendedMessage(state, sc, o);
    }
    return true;
  }
  
  /**
   * The version must start with a number before a '.'. For example, "1.0" passes, and "x.0" or
   * "10" fails.
   */
  private boolean validVersion(Connection conn, String version) {
    try {
      Integer.parseInt(version.substring(0, version.indexOf('.')));
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * States this class does not know go to the first MessageHandler plugin whose state range covers
   * them. For a header still being read, the range is tested on the header's state byte.
   */
  public boolean extendedMessage(int state, StreamConnection sc, Object o) {
    Vector v = Main.db.getPlugins(131072L);
    int st = state;
    if (st == CLIENTFAKE && o instanceof Header) st = ((Header)o).state & 255;
    Header hdr = null;
    if (!(o instanceof Header)) {
      // A Bytes payload is copied into an array of its own that starts at index 0 before being
      // handed on.
      if (o instanceof Bytes) {
        Bytes b = (Bytes)o;
        byte b2[] = new byte[b.available];
        System.arraycopy(b.buf, b.at, b2, 0, b.available);
        o = new Bytes(b2);
      }
      hdr = routeHeader(sc, o, false, false, true, true);
    }
    for (int i = 0, n = v.size(); i < n; i++) {
      MessageHandler handler = (MessageHandler)((Object[])v.elementAt(i))[10];
      if (handler.getMinState() > st) continue;
      if (st > handler.getMaxState()) continue;
      // pri is true for a message kept here. For a header it is worked out from its route: no
      // route on an even state, or a route to this node.
      boolean pri = hdr != null;
      if (o instanceof Header) {
        RouteLink link = findRoute((Header)o, sc.state);
        pri = (link == null ? ((sc.state & 1) == 0) : link.connection == null);
      }
      if (handler.handle(state, sc, o, pri)) return true;
      // only the first handler covering this state is asked
      break;
    }
    // An unhandled header with a payload has that payload read raw so it can be skipped. A header
    // with no payload just resets the connection.
    if (o instanceof Header) {
      if (((Header)o).length > 0) {
        sc.wantClass = null;
        sc.wantBytes = ((Header)o).length;
        sc.other = (Header)o;
      } else restart(sc);
      return true;
    }
    if (!(o instanceof Header)) {
      // An unhandled payload read raw is consumed from the buffer. It is reported as unknown only
      // if it was addressed here.
      if (sc.wantClass == null && sc.other instanceof Header) {
        try {
          sc.bytes.consume(((Header)sc.other).length);
        } catch (Exception e) {
          sc.bytes.clear();
        }
      }
      if (hdr != null)
        sc.failure("pex: Unknown: " + state + " " + sc.state + " " + o, new Exception());
    }
    restart(sc);
    return false;
  }
  
  //
  // UTILITIES
  //
  
  boolean fromServer(Connection conn) {
    // Only a header that came straight from the registrar counts, meaning no hops over the
    // registrar connection. Relayed messages do not count.
    return (conn == server) && (conn.other instanceof Header) && (((Header)conn.other).hopsTaken == 0);
  }
  
  /**
   * The failure timeout is moved by secs and kept within 2..700. For example, 30 + 15 gives 45,
   * and a large negative secs gives 2.
   */
  void addToTimeout(StreamConnection sc, int secs) {
    short sec = (short)(sc.waitFailure + secs);
    if (sec < 2) sec = 2;
    else if (sec > 700) sec = 700;
    sc.waitFailure = sec;
  }
  
  private void recordRoute(String orig, RouteLink link) {
    Main.db.addRoute(link);
  }
  
  /**
   * The route back to the sender is recorded before sending, so answers can find their way back
   * and copies of this message are dropped.
   */
  private void forward(StreamConnection sc, Header hdr, Object o) {
    recordRoute("forward", new RouteLink(hdr.id, sc));
    if (hdr.TTLRemaining < 0) return;
    AnyOut out = new AnyOut(hdr, o);
    byte p[] = o instanceof Query ? ((Query)o).peerQuery : null;
    // A query that names peers goes to at most MAXFANOUT matching peers, opening connections only
    // to peers whose flag 16 is below 1. If none of them took it, the query floods every other pex
    // connection.
    if (p != null && p.length > 0) try {
      Vector v = Main.db.query(2, QueryField.toQuery(p), MAXFANOUT, 0);
      boolean sent = false;
      for (int j = 0, n = v.size(); j < n; j++) {
        Object rec[] = (Object[])v.elementAt(j);
        if (rec[18] instanceof Copier || DefaultProtocol.isBadPeer(rec)) continue;
        Connection c = getConnection(rec, true, null);
        if (c == null && DB.getFlag(rec, 16) < 1) c = addConnection(rec, -1, null, 0);
        if (c == null) continue;
        c.send(out, false);
        sent = true;
      }
      if (sent) return;
    } catch (Exception e) {}
    for (int i = 0, n = DefaultProtocol.connections.size(); i < n; i++) try {
      Connection conn = (PexConnection)DefaultProtocol.connections.elementAt(i);
      // The arrival connection is skipped. Connections that are not pex fail the cast, and the
      // error is ignored.
      if (!conn.subprotocol.equals(this) || conn.equals(sc) || !okToSend(conn)) continue;
      conn.send(out, false);
    } catch (Exception e) {}
  }
  
  /**
   * This is a hook for subclasses to keep a flooded message off a connection.
   */
  protected boolean okToSend(Connection conn) {
    return true;
  }
  
  /**
   * Returns the header when the message is meant for this peer; otherwise
   * relays or forwards it and returns null.
   */
  private Header routeHeader(StreamConnection sc, Object o, boolean cleanup, boolean peerQuery, boolean dec, boolean msg) {
    // The message is kept here when the state is odd and the id is this node (a route with no
    // connection), or when the state is even, no route is known and the payload is not an Address.
    // Every other case relays, forwards or drops the message and returns null.
    if (!(sc.other instanceof Header)) {
      if (cleanup) restart(sc);
      return null;
    }
    Header hdr = (Header)sc.other;
    // Hops are counted once per message. Callers that see a message for the second time, such as
    // query records and transfer blocks, pass dec false so TTL and hops are not decremented twice.
    if (dec) {
      // An incoming TTL is first cut to the local TTL and then spent. For example, with TTL 5 an
      // incoming 9 becomes 5 and then 4, and a value that falls below 0 stops forward() and
      // forwardToLink().
      if (hdr.TTLRemaining > TTL) hdr.TTLRemaining = TTL;
      hdr.TTLRemaining--;
      if (hdr.hopsTaken < 0) hdr.hopsTaken = 1;
      else hdr.hopsTaken++;
    }
    RouteLink link = findRoute(hdr, sc.state);
    if (link != null) {
      // An even-state message whose id already has a route is dropped. forward() records a route
      // for every message it spreads, so this drops a second copy that comes back by another path.
      if ((sc.state & 1) == 0) {
        if (cleanup) restart(sc);
        return null;
      }
      if (link.connection == null) return hdr;
      forwardToLink(sc, link, hdr, o, msg);
      if (cleanup) restart(sc);
      return null;
    }
    // An even state with no route is spread to other peers, unless peerQuery is set, and then also
    // kept. An odd state with no route has nowhere to go, so its header is let go.
    if ((sc.state & 1) == 0) {
      if (!peerQuery) forward(sc, hdr, o);
      if (!(o instanceof Address)) return hdr;
      if (cleanup) restart(sc);
      return null;
    }
    sc.other = null;
    if (cleanup) restart(sc);
    return null;
  }
  
  private RouteLink findRoute(Header hdr, int scState) {
    RouteLink link = new RouteLink(hdr.id, null);
    // This is an id of this node when its ip is either my internal or my external address and its
    // port is mine. It then stays a link with a null connection, which the callers read as "for
    // me".
    if ((hdr.id.ip != Main.getMyIntIP() && hdr.id.ip != Main.getMyExternalIntIP()) || hdr.id.port != Main.getPort())
      link = (RouteLink)Main.db.getRoute(link);
    // Only odd states fall back to a route known by the address alone.
    if (link == null && (scState & 1) != 0)
      link = (RouteLink)Main.db.getRoute(new Address(hdr.id.ip, hdr.id.port));
    return link;
  }
  
  private void forwardToLink(StreamConnection sc, RouteLink link, Header hdr, Object o, boolean dec) {
    // Without relayAllowed, file transfers, raw blocks and queries marked QUERYNOPASSTHROUGH are
    // not passed through this node.
    if ((!relayAllowed) && ((o instanceof Transfer) || (o instanceof TransferRecord) ||
        (o instanceof Bytes) || ((o instanceof Query) && (((Query)o).flags & QUERYNOPASSTHROUGH) != 0))) return;
    if (hdr.TTLRemaining < 0) return;
    // Raw blocks are not sent here. The target is stored on this connection so gotTransfer(Bytes)
    // can stream them to it.
    if (!dec && (o instanceof Bytes)) {
      ((PexConnection)sc).forward = link.connection;
      return;
    }
    // A QueryRecord goes out bare. Any other payload is sent with its header so the next hop can
    // route it.
    Object obj = o instanceof QueryRecord ? o : new AnyOut(hdr, o);
    // A route whose connection was closed (mode 5) is reopened to the same address.
    if (link.connection.mode == 5) link.connection = (StreamConnection)Main.protocol.addConnection(link.getAddress(), this, -1, null, 0);
    if (link.connection == null) return;
    queueResponse((PexConnection)link.connection, obj);
  }
  
  /**
   * A routed response with records is held back and sent as one chain together with all its
   * QueryRecords. conn.responses holds either one group, whose head object is an AnyOut, or a list
   * of groups.
   */
  private void queueResponse(PexConnection conn, Object o) {
    synchronized (conn) {
      try {
        if (o instanceof AnyOut && ((AnyOut)o).out instanceof RoutedQueryResponse && ((RoutedQueryResponse)((AnyOut)o).out).qr.nrecs != 0) {
          if (conn.responses == null) {
            conn.responses = new LinkedObject(o, null);
          } else if (conn.responses.object instanceof AnyOut) {
            // This turns the single group into a list of groups, with the new group first.
            conn.responses = new LinkedObject(new LinkedObject(o, null), new LinkedObject(conn.responses, null));
          } else {
            conn.responses.append(new LinkedObject(new LinkedObject(o, null), null));
          }
        } else if (o instanceof QueryRecord) {
          if (conn.responses == null || conn.responses.object instanceof AnyOut) {
            // With at most one group pending, a record joins that group. When the group is
            // complete it has been sent, and responses is cleared.
            if (appendResponse(conn, conn.responses, o)) conn.responses = null;
          } else {
            LinkedObject last = findResponseGroup(conn.responses, ((QueryRecord)o).parent);
            // A completed group is sent by appendResponse and then unlinked from the list.
            if (last != null && appendResponse(conn, (LinkedObject)last.object, o)) conn.responses = (LinkedObject)conn.responses.remove(last);
          }
        } else {
          conn.send(o, false);
        }
      } catch (Exception e) {}
    }
  }
  
  private LinkedObject findResponseGroup(LinkedObject lo, int aggIndex) {
    // aggIndex packs a 24-bit response id above a record-count byte. For example, 0x00012305 gives
    // id 0x000123 and n 5, and a group matches when both equal its RoutedQueryResponse.
    int id = (aggIndex >> 8) & 0xFFFFFF;
    int n = aggIndex & 255;
    for (; lo != null; lo = (LinkedObject)lo.next) {
      RoutedQueryResponse rqr = (RoutedQueryResponse)((AnyOut)((LinkedObject)lo.object).object).out;
      if ((rqr.id.n & 0xFFFFFF) == id && (rqr.qr.nrecs & 255) == n) return lo;
    }
    return null;
  }
  
  private boolean appendResponse(PexConnection conn, LinkedObject head, Object o) {
    if (head == null) return false;
    head.append(new LinkedObject(o, null));
    // The head counts itself, so a group is complete when count() - 1 equals nrecs. For example,
    // nrecs 3 is sent once the head and 3 records make count() 4.
    if (((RoutedQueryResponse)((AnyOut)head.object).out).qr.nrecs == head.count() - 1) {
      conn.send(head, false);
      return true;
    }
    return false;
  }
  
  /*
   * SENDING
   */
  
  /**
   * <p>Sends the specified object to the specified connection.</p>
   *
   * @param c The connection through which to send the data.
   * @param o The data to be sent out over said connection, which should be able to be converted by the ScanStruct.
   * @see ScanStruct#sendStruct(java.io.OutputStream, java.lang.Object)
   * @return true unless the connection is not usable.
   */
  public final boolean send(Connection c, Object o) {
    // Failures are reported to the connection.
    return send(c, o, true);
  }
  public void cancel() {}
  
  boolean sendDirect(Connection conn, Object o) {
    return sendDirect(conn, o, true);
  }
  /**
   * This always queues on the connection and returns true. pri is not used.
   */
  boolean sendDirect(Connection conn, Object o, boolean pri) {
    conn.send(o, true);
    return true;
  }
  /**
   * <p>Sends the specified object to the specified connection.</p>
   *
   * @param c The connection through which to send the data.
   * @param o The data to be sent out over said connection, which should be able to be converted by the ScanStruct.
   * @param pri Whether failures are reported to the connection.
   * @see ScanStruct#sendStruct(java.io.OutputStream, java.lang.Object)
   * @return false if the connection is not usable, otherwise true.
   */
  boolean send(Connection c, Object o, boolean pri) {
    // State -1 means the connection is not open yet. A send is then refused, and failures are
    // reported only once every 201 refusals, after which the count starts again.
    if (c.state == -1) {
      if (pri && (++c.cascaded & 0xFF) > 200) {
        c.failure("pex: send", null);
        c.cascaded = 0;
      }
      return false;
    }
    if (Main.isLogging(7)) Main.log(7, "pex: send: " + c + ": " + o);
    try {
      if (o instanceof SendOut) {
        ((SendOut)o).se.send(c, ((SendOut)o).o);
        return true;
      } else if (o instanceof Copier) {
        return ((Copier)o).start();
      }
      Waiting w = null;
      if (o instanceof AnyOut) {
        // An AnyOut with flags other than -1 replaces the low flag byte of the connection.
        if (((AnyOut)o).flags != -1) {
          c.flags &= ~255;
          c.flags |= ((AnyOut)o).flags;
        }
      }
      if (o instanceof Waiting) {
        w = (Waiting)o;
        o = w.tr;
      }
      ScanStruct.sendStruct(((StreamConnection)c).os, o);
      if (w != null) {
        // The Waiting relay has written its block. The source connection gets back its n leftover
        // bytes and goes back to reading headers, keeping its mode, and is no longer busy.
        w.tr.available = w.n;
        if (w.tr.available == 0) w.tr.at = 0;
        byte mode = w.co.mode;
        start(w.co);
        w.co.mode = mode;
        w.co.setBusy(false);
      }
    } catch (Exception e) {
      if (pri) c.failure("pex: send", e);
    }
    // This returns true even when writing failed. The failure goes to the connection only when pri
    // is set.
    return true;
  }
  void serverIdle(StreamConnection c) {}
  public Copier getCopier(int state, String Id, String tag, int index,
      long offset, long length, InputStream is, OutputStream os) {
    return null;
  }
  
  public boolean query(Object to[], int type, Object sender[], int qnum, BitSet groups, Object qrec[][], QueryField qFields[],
      byte query[], byte qquery[], byte pquery[], int field, int levels, int maxResults, boolean sort, boolean replace, int flags) {
    // Peers with a flag 15 above MAXTRUST are not queried unless replace is set. addPeersAuto and
    // showPeersDialog raise MAXTRUST to 9 for their own queries.
    if (!replace && DB.getFlag(to, 15) > MAXTRUST) return false;
    lastQueryTime = System.currentTimeMillis();
    // A sorted query with no extra query asks for the target by name, or by address when it has no
    // name.
    if (sort && (qquery == null || qquery.length == 0)) {
      qquery = QueryField.toBytes(new QueryField[] {to[3] != null ? new QueryField(3, 24, to[3]) :
          new QueryField(4, 24, to[4])
      });
    }
    QueryOut out = new QueryOut(type, qnum, pquery == null ? query : pquery, qquery, maxResults, levels, pquery == null ? (byte)0 : (byte)field, flags);
    // Queries are routed (ROUTE). A replacing query is also forced past limits and reports a
    // failure (FORCE|VERBOSE). A query with no sender goes via the relay user.
    send(to, sender == null ? relayUser : (String)sender[4], out, 2|(replace ? 4|8 : 0), null, levels);
    return true;
  }
  
  public boolean download(Object to[], Object from[], Copier c) {
    // HTTP is tried first only for a peer with flag 16 at 0. Otherwise, or when HTTP fails, the
    // file is asked for by push.
    return DB.getFlag(to, 16) == 0 && Main.http.download(to, from, c) || push(to, from, c);
  }
  public void copyEnd(Copier c, boolean stop) {
    StreamConnection conn = c.getConnection();
    String user = c.getUser();
    // Only the copier the connection now carries may end it.
    if (c != conn.copier) return;
    conn.copier = null;
    // An exclusive transfer frees the connection for other traffic. A stopped transfer tells the
    // other end by STOP over the known route. A connection that is not exclusive and has a trust
    // below 8 is closed.
    if ((conn.flags & EXCLUSIVE) != 0) {
      if (stop) {
        String p[] = DefaultDB.splitUser(user);
        RouteLink link = (RouteLink)Main.db.findRoute(p[2]);
        if (link != null) {
          sendStop(conn, link.getGUID(), pexit.Util.longValue(c.getOther()));
        }
      }
      conn.flags &= ~EXCLUSIVE;
      if (conn.mode != 5) conn.mode = 2;
    } else if (conn.trust < 8) {
      DefaultProtocol.close(conn);
    }
    try {
      Object rec[] = Main.db.getPeer(user);
      // The peer's slot is given back from the finished copier to its connection, but only when
      // that connection is still to the peer's address and open.
      if (rec != null && rec[18] instanceof Copier) {
        Copier other = (Copier)rec[18];
        rec[18] = null;
        if (equalAddress(other.getConnection().getAddress(), (String)rec[4])) {
          Connection conn2 = other.getConnection();
          if (conn2.mode != 5) rec[18] = conn2;
        }
      }
    } catch (Exception e) {}
  }
  public int getPushType() {
    return 2;
  }
  /**
   * This asks the other side to send the file. A node behind a firewall uses MULTIPUSH so the file
   * comes back over the same connection. Otherwise the other side opens an HTTP connection to us.
   */
  public boolean push(Object to[], Object from[], Copier c) {
    if (to[4] == null) return false;
    String name = (String)from[8];
    // The name sent is "&index" when the record is known locally, for example "&42", and otherwise
    // the path.
    if (name == null || !name.startsWith("&")) name = routeName(from);
    if (from[1] != null) c.setOther(from[1]);
    if (name == null) return false;
    Push push = new Push(name, c.getStart(), (long)-1);
    AnyOut out = new ForceOut(new Header((byte)PUSH, push.length()), push);
    out.header.flags |= (byte)DefaultProtocol.getFileEncoding(-1);
    if (Main.isFirewall()) out.header.state = MULTIPUSH;
    Connection conn = pushIn(to, c, out, Main.isFirewall());
    if (conn == null) return false;
    if (Main.isFirewall()) {
      conn.setBusy(false);
      return true;
    }
    DBFile dbf = new DBFile(from);
    dbf.copier = c;
    dbf.start = c.getStart();
    dbf.encoding = out.header.flags;
    dbf.other = to;
    String adr = (String)to[4];
    int cp = adr.indexOf(':');
    if (cp > 0) adr = adr.substring(0, cp);
    String a = DB.getOption(to, 20, "addr");
    Main.streamServer.addToConnector(adr, Main.http, dbf);
    if (a != null && a.length() > 0) Main.streamServer.addToConnector(a, Main.http, dbf);
    conn.setBusy(false);
    return true;
  }
  /**
   * This is synchronized so that two pushes cannot both take the same connection. A sending push
   * marks the connection exclusive, and a second sender on an exclusive connection is refused.
   */
  public synchronized StreamConnection pushIn(Object to[], Copier c, AnyOut out, boolean sender) {
    Object obj = out;
    StreamConnection conn = getConnection(to, false, out);
    if (out == null) {
      if (conn == null) return null;
    } else {
      // The header is addressed to the peer, or to the GUID of a route known for it.
      out.header.id = new GUID((String)to[4]);
      if (conn != null) {
        RouteLink link = (RouteLink)Main.db.getRoute(new RouteFinder(out.header.id, conn));
        if (link != null) out.header.id = link.getGUID();
        if (sender) {
          if ((conn.flags & EXCLUSIVE) != 0) {
            c.failed("Connection is too busy for downloading.");
            c.setStatus("Failed - busy");
            return null;
          }
        }
      } else {
        // With no connection open, out and the copier are queued together so that connect() sends
        // out and sets the copier once the connection opens.
        obj = new LinkedObject(out, new LinkedObject(c, null));
        if (DB.getFlag(to, 16) < 2) {
          Object cc = to[18];
          // addConnection overwrites the slot even when it fails, so the old value is put back.
          if ((conn = addConnection(to, -1, obj, 0)) == null) to[18] = cc;
          else conn.setBusy(true);
        }
        // If no direct connection can be made, the push goes through the route's connection,
        // reopening it if it was closed.
        if (conn == null) {
          RouteLink link = (RouteLink)Main.db.findRoute((String)to[4]);
          if (link == null || link.connection == null) return null;
          out.header.id = link.getGUID();
          conn = link.connection;
          if (conn.mode == 5) {
            Object rec[] = Main.db.getPeer(0, null, conn.getAddress());
            conn = getConnection(rec, true, null);
            if (conn == null) conn = addConnection(rec, -1, null, 0);
          }
          if (conn == null) return null;
        } else obj = null;
      }
    }
    if (sender) {
      conn.flags |= EXCLUSIVE;
      c.setConnection(conn);
      to[18] = c;
      conn.copier = c;
    }
    if (obj != null) {
      conn.setBusy(true);
      conn.send(obj, false);
    }
    return conn;
  }
  
  /**
   * Returns the open connection held by the peer record; unless direct is set,
   * falls back to the connection of a known route to the peer.
   */
  private StreamConnection getConnection(Object to[], boolean up, AnyOut out) {
    // This is null for a closed connection (mode 5). With up set, only the peer's own connection
    // counts. A route's connection is used only if it has a socket, and then out is readdressed to
    // the route's GUID.
    StreamConnection conn = null;
    if (to[18] instanceof StreamConnection) conn = (StreamConnection)to[18];
    else if (to[18] instanceof Copier) conn = ((Copier)to[18]).getConnection();
    if (conn != null && conn.mode == 5) conn = null;
    if (up || conn != null) return conn;
    if (to[4] == null) return null;
    RouteLink link = (RouteLink)Main.db.findRoute((String)to[4]);
    if (link == null || link.connection == null || link.connection.socket == null) return null;
    if (out != null) out.header.id = link.getGUID();
    return link.connection;
  }
  
  /**
   * The route back to the requester is recorded first, so the answers it gets can reach it.
   */
  private void gotPush(StreamConnection conn, Push push) {
    RouteLink link = new RouteLink(push.id, conn);
    RouteLink link2 = (RouteLink)Main.db.getRoute(link);
    if (link2 == null) recordRoute("gotPushReq", link);
    Header hdr = (Header)conn.other;
    // A request that carries a flag bit above the encoding bits, when relays are not allowed, is
    // refused with STOP -3. Both ends are first told to use a third peer.
    if (!relayAllowed && (hdr.flags & ~0x7F) != 0) {
      sendRouteChanges(conn, new Address(push.id.getAddress()), new Address(hdr.id.getAddress()));
      sendStop(conn, push.id, -3);
      restart(conn);
      return;
    }
    hdr = routeHeader(conn, push, true, false, true, false);
    if (hdr == null) return;
    // These are failure codes the requester shows through stopReason: -4 a missing file and -3 a
    // busy sender.
    int remainder = -4;
    DBFile dbFile = null;
    try {
      dbFile = Main.db.getFile(push.name);
      if (!Main.protocol.copyStart(conn)) {
        remainder = -3;
        throw new Exception();
      }
      if (dbFile == null || dbFile.is == null) throw new Exception();
      // MULTIPUSH sends the file back over this connection. PUSH opens a new HTTP connection to
      // the requester.
      if (hdr.state == MULTIPUSH) {
        Object rec[] = getPeer(null, push.id.getAddress());
        dbFile.start = push.start;
        if (!pushOut(conn, rec, null, dbFile, true, dbFile.encoding, push.id)) throw new Exception();
        return;
      } else DefaultProtocol.addConnection(Connection.newConnection(push.id.getAddress(), Main.http, -1, dbFile));
    } catch (Exception e) {
      if ((conn.flags & EXCLUSIVE) != 0) remainder = -3;
      // A failure is answered with a TransferRecord whose offset is the negative code, so the
      // requester stops. The index comes from the file, or else from an "&N" name.
      sendDirect(conn, new AnyOut(new Header(push.id, (byte)TRANSFERREC, (byte)0, 18),
          new TransferRecord(dbFile != null ? pexit.Util.longValue(dbFile.rec[1]) : indexOf(push.name), remainder, (short)0)));
    }
    // The mode is kept across restart so that a transfer state survives the reset.
    byte mode = conn.mode;
    restart(conn);
    conn.mode = mode;
  }
  /**
   * "&42" gives 42. A null name, a short name or a name without '&' gives 0.
   */
  private static long indexOf(String iname) {
    return iname == null || iname.length() < 2 || iname.charAt(0) != '&' ?
        0 : pexit.Util.longValue(iname.substring(1));
  }
  /**
   * A send with no encoding and no id, addressed by the peer's record.
   */
  public boolean pushOut(StreamConnection conn, Object rec[], Copier c, DBFile dbf, boolean inService) {
    return pushOut(conn, rec, c, dbf, inService, 0, null);
  }
  public boolean pushOut(StreamConnection conn, Object rec[], Copier c, DBFile dbf, boolean inService, int encoding, GUID id) {
    // A null answer from the security manager means the use is allowed. Anything else refuses the
    // transfer.
    if (Main.getSecurityManager().okToUse(rec, 1, Main.db.getZone((Zone)dbf.rec[0]), 0, 2) != null) return false;
    // A connection already carrying a transfer is never given a second one.
    if ((conn.flags & EXCLUSIVE) != 0) return false;
    if (id == null) {
      id = new GUID((String)rec[4]);
      RouteLink link = (RouteLink)Main.db.getRoute(new RouteFinder(id, conn));
      if (link != null) id = link.getGUID();
    }
    conn.flags |= EXCLUSIVE;
    // A resumed file skips what the receiver already has. A failed skip is ignored.
    if (dbf.start > 0) try {
      dbf.is.skip(dbf.start);
    } catch (Exception e) {}
    String user = DefaultDB.toUser(TITLE, rec);
    if (c == null) c = new TransCopy(1, dbf.name, user, DB.getFlag(rec, 11),
        dbf.start, dbf.length, dbf.rec, dbf.is, conn.os, id);
    conn.copier = c;
    c.setOther(dbf.rec[1]);
    c.setZone(dbf.znm);
    encoding = DefaultProtocol.encodeFile(c, encoding, dbf.priv);
    // A file sent back over the requester's connection resets its state so the next header is
    // read. Mode 1 marks the connection as sending.
    if (conn.state == MULTIPUSH) start(conn);
    c.setConnection(conn);
    AnyOut out = new ForceOut(new Header(id, (byte)TRANSFER, (byte)encoding, 24), new Transfer(((Number)dbf.rec[1]).longValue(), dbf.length));
    if (inService) sendDirect(conn, out);
    else conn.send(out, false);
    conn.mode = 1;
    c.setStatus("Running");
    return true;
  }
  public boolean pushOut(Object rec[], DBFile dbf, boolean inService) {
    StreamConnection conn = getConnection(rec, true, null);
    if (conn == null) return false;
    return pushOut(conn, rec, null, dbf, inService);
  }
  private void gotTransfer(StreamConnection conn, Transfer t) {
    // A chain in other is cut to its header for routeHeader and restored afterwards.
    Object o = conn.other;
    if (conn.other instanceof LinkedObject) conn.other = ((LinkedObject)conn.other).object;
    Header hdr = routeHeader(conn, t, true, false, true, false);
    if (hdr == null) return;
    Copier c = null;
    conn.other = o;
    String S = t.address.toString();
    S = S.substring(0, S.indexOf(':') + 1);
    QueryField q[] = {
        new QueryField(14, 25, new Byte((byte)0)),
        new QueryField(4, 0, S)
    };
    if (c == null) c = conn.copier;
    if (c == null) {
      restart(conn);
      return;
    }
    if (t.length < 0) {
      c.setStatus("Failed - denied");
      Main.log(3, "pex: download denied by peer: " + conn);
      restart(conn);
      return;
    }
    start(conn);
    synchronized (c) {
      // Only a copier still waiting (Connecting, or a retry) takes a Transfer. Any other copier
      // sets mode 4 so the blocks that follow are passed on or dropped.
      if (!c.getStatus().equals("Connecting") && c.getStatus().indexOf("retry") < 0) {
        restart(conn);
        conn.mode = 4;
        return;
      }
      DBFile dbFile = null;
      if (c.getOther() instanceof DBFile) {
        dbFile = (DBFile)c.getOther();
        c.setOther(null);
      }
      if (c.getOther() == null) c.setOther(new Long(t.index));
      else if (pexit.Util.longValue(c.getOther()) != t.index) return;
      boolean priv = false;
      int encoding = hdr.flags & 127;
      if (encoding != 0) {
        if (dbFile != null) priv = dbFile.priv;
        DefaultProtocol.decodeFile(conn, encoding, priv);
      }
      try {
        if (!(c instanceof ObjectCopy)) c.setOutputStream(
            new FileOutputStream(c.getFile(), c.getStart() > 0));
      } catch (Exception e) {
        c.setStatus("Failed - creating file");
        restart(conn);
        return;
      }
      conn.flags |= EXCLUSIVE;
      c.setConnection(conn);
      c.setStatus("Running");
      c.setSize(t.length);
      conn.copier = c;
      c.setOther(new Long(t.index));
    }
  }
  private void gotTransfer(StreamConnection conn, TransferRecord tr) {
    Object o = conn.other;
    if (conn.other instanceof LinkedObject) conn.other = ((LinkedObject)conn.other).object;
    Header hdr = (Header)conn.other;
    routeHeader(conn, tr, false, false, false, false);
    conn.state = TRANSFERBLOCK;
    // The TransferRecord is matched against the copier by index.
    if (conn.copier != null) {
      Copier copier = conn.copier;
      if (pexit.Util.longValue(copier.getOther()) == tr.index) {
        // A download being dropped (mode 4) tells the sender to stop. The sender is found from the
        // user part after '/' in the copier's record.
        if (conn.mode == 4) {
          try {
            String user = (String)copier.getRecord()[7];
            int slash = user.indexOf("/");
            if (slash > 0) user = user.substring(slash + 1);
            RouteLink link = (RouteLink)Main.db.findRoute(user);
            if (link != null) sendStop(conn, link.getGUID(), tr.index);
          } catch (Exception e) {}
        }
        // A negative offset ends the transfer. The codes -3 and -4 are named by stopReason, and -1
        // ends it without marking it stopped.
        if (tr.offset < 0) {
          try {
            copier.getOther();
            if (copier.getStatus().equals("Running") || copier.getStatus().equals("Flushed")) {
              copier.copyEnd(copier.getProgress() < copier.getSize());
              if (tr.offset != -1 && !copier.getStatus().equals("Flushed")) copier.setStatus(
                  "Stopped" + stopReason((int)tr.offset));
            }
            // Once a transfer ends, the connection reads unencoded again.
            if (conn.is instanceof EncodedStream)
              conn.is = ((EncodedStream)conn.is).getUnencodedInputStream();
            if (conn.mode != 1) restart(conn);
            if (copier.getStatus().equals("Connecting") && tr.offset != -1) {
              copier.copyEnd(true);
              copier.setStatus("Stopped" + stopReason((int)tr.offset));
            } else if (!copier.isFinished() && !copier.isCancelled()) conn.flags &= ~EXCLUSIVE;
          } catch (Exception e) {
            restart(conn);
          }
          return;
        }
      } else {
        if (tr.offset < 0) {
          restart(conn);
          return;
        }
        // A block for a different index is read and thrown away by gotTransfer(Bytes) in the
        // TRANSFERSKIP state.
        conn.state = TRANSFERSKIP;
      }
    } else if (tr.offset < 0) {
      if (conn.is instanceof EncodedStream)
        conn.is = ((EncodedStream)conn.is).getUnencodedInputStream();
      restart(conn);
      return;
    }
    conn.other = o;
    // The TransferRecord takes 18 bytes of the header's length, and the block data is the rest.
    // For example, a header length of 4114 leaves 4096 bytes to read raw.
    conn.wantBytes = hdr.length - 18;
    conn.wantClass = null;
    if (conn.is instanceof EncodedStream) {
      ((EncodedStream)conn.is).setEncodedLength(tr.encodedLength);
      ((EncodedStream)conn.is).setEncoded(true, conn.bytes);
    } else if ((hdr.flags & 15) != 0) conn.wantBytes = tr.encodedLength;
  }
  /**
   * These are the negative TransferRecord offsets: -4 missing file, -3 busy sender, and anything
   * else means stopped by the sender.
   */
  private String stopReason(int offset) {
    switch (offset) {
      case -4:
        return " - missing file";
      case -3:
        return " - busy sender";
      default:
        return " - by sender";
    }
  }
  /**
   * A STOP is 8 bytes carrying the index of the transfer to end.
   */
  private void sendStop(StreamConnection conn, GUID id, long index) {
    conn.send(new AnyOut(new Header(id, (byte)STOP, (byte)0, 8), new Stop(index)), false);
  }
  public void sendEnterZone(Object rec[], Object zone[]) {
    EnterZone en = new EnterZone((String)zone[3]);
    AnyOut out = new AnyOut(new Header(new GUID((String)rec[4]), (byte)ENTERZONE, (byte)0, en.length()), en);
    // This is routed, forced and verbose (15) via the zone's owner.
    send(rec, (String)zone[4], out, 15, null, 0);
  }
  private void gotTransfer(StreamConnection conn, Bytes bytes) {
    if (conn.state == TRANSFERSKIP) {
      // wantBytes counts the block bytes that are to be skipped. They are dropped from the buffer,
      // and the read position goes back to 0 when nothing is left.
      bytes.available -= (int)conn.wantBytes;
      if (bytes.available == 0) bytes.at = 0;
      byte mode = conn.mode;
      start(conn);
      conn.mode = mode;
      return;
    }
    if (conn.is instanceof EncodedStream)
      ((EncodedStream)conn.is).setEncoded(false, conn.bytes);
    Object o = conn.other;
    if (conn.other instanceof LinkedObject) conn.other = ((LinkedObject)conn.other).object;
    // The buffer is cut to this block, and left keeps the bytes after it (the next header) so they
    // can be restored once the block is handled.
    int left = bytes.available - (int)conn.wantBytes;
    bytes.available = (int)conn.wantBytes;
    // A block that is not for this node goes to the connection set by forwardToLink. This
    // connection stays busy until send() has written the Waiting and restored the left bytes.
    if (routeHeader(conn, bytes, false, false, false, false) == null || conn.mode == 4) {
      StreamConnection forward = ((PexConnection)conn).forward;
      ((PexConnection)conn).forward = null;
      if (forward != null && forward.socket != null) {
        conn.other = null;
        conn.setBusy(true);
        forward.send(new Waiting(this, conn, bytes, left), false);
        return;
      }
    } else try {
      if (conn.copier.write(bytes.buf, bytes.at, bytes.available));
    } catch (Exception e) {
      if (conn.copier != null) conn.copier.setStatus("Failed - writing file");
      conn.mode = 4;
      conn.other = null;
    }
    bytes.available = left;
    if (bytes.available == 0) bytes.at = 0;
    byte mode = conn.mode;
    start(conn);
    conn.mode = mode;
  }
  public static boolean equalAddress(String a, String b) {
    if (a == null || b == null) return false;
    return DB.equalAddresses(a, b);
  }
  /**
   * A STOP ends only the transfer with the same index, and only while this side is sending (mode
   * 1).
   */
  private void gotStop(StreamConnection conn, Stop stop) {
    Header hdr = routeHeader(conn, stop, true, false, true, false);
    if (hdr == null) return;
    if (conn.copier != null) {
      if (pexit.Util.longValue(conn.copier.getOther()) == stop.index) {
        if (hdr != null && conn.mode == 1) conn.copier.copyEnd(false);
      }
    }
    restart(conn);
    return;
  }
  private void gotEnterZone(StreamConnection conn, EnterZone en) {
    if (routeHeader(conn, en, true, false, true, false) == null) return;
    Object from[] = getPeer(null, en.id.getAddress());
    Object zone[] = Main.db.getZone(en.zone);
    // A null from the security manager means the sender may enter the zone.
    if (Main.getSecurityManager().okToUse(from, 1, zone, conn.trust, 2) != null) return;
    Main.db.activateZone(zone, from, 4);
    restart(conn);
    return;
  }
  private void gotQuery(StreamConnection conn, Query query) {
    // A query arriving while the connection is busy (mode not 2) is dropped, and the mode is kept.
    if (conn.mode != 2) {
      Main.log(4, "pex: query " + query + " too busy:  " + conn.mode);
      byte mode = conn.mode;
      restart(conn);
      conn.mode = mode;
      return;
    }
    byte q[] = query.query;
    try {
      boolean forMe = true;
      // A query that names peers is answered only if my own record matches. A single name field
      // makes it a direct query, which is not spread further.
      QueryField fields[] = QueryField.toQuery(query.peerQuery);
      boolean defaultOnly = fields.length == 1 && fields[0].fno == 3 &&
          fields[0].flags == 24;
      if (fields.length > 0 && Main.db.query(3, fields, 1, 0).size() == 0) {
        defaultOnly = false;
        forMe = false;
      }
      Header hdr = routeHeader(conn, query, true, defaultOnly, true, false);
      if (hdr == null) {
        Main.log(4, "pex: query " + query + " not for me:  " + conn);
        return;
      }
      if (!forMe) {
        Main.log(4, "pex: query " + query + " not for me: " + conn);
        return;
      }
      Main.db.addStatistic(3, 1);
      // An encoded query needs the data filter. With no filter, or a failed decode, it is dropped
      // without a reply.
      if ((hdr.flags & 127) != 0) {
        int encoding = hdr.flags & 127;
        DataFilter filter = Main.getDataFilter();
        if (filter == null) return;
        byte filtered[] = filter.filter(query.query, encoding, false);
        if (filtered == null) return;
        q = filtered;
      }
      fields = QueryField.toQuery(q);
      if (defaultOnly) try {
        if (fields[0].fno == 0) {
          Object zone[] = Main.db.getZone((Zone)fields[0].value);
          // A zone owner sends the query on to each member, addressed by the member's name, or by
          // address when there is no name.
          if (DB.getFlag(zone, 8) >= 7 && zone[17] != null) {
            Vector v = Main.db.getMemberPeers((String)zone[3], pexit.Util.intValue(zone[17]));
            if (v != null) {
              Main.log(4, "pex: query forwarding " + query);
              recordRoute("meonly", new RouteLink(hdr.id, conn));
              for (int j = 0, n = v.size(); j < n; j++) {
                Object rec[] = (Object[])v.elementAt(j);
                query = (Query)query.clone();
                query.peerQuery = QueryField.toBytes(new QueryField[] {
                    rec[3] != null ? new QueryField(3, 24, rec[3]) :
                        new QueryField(4, 24, rec[4])
                });
                // The query header length is 6 plus both byte arrays. For example, 10 and 8 bytes
                // give 24.
                Header hdr2 = new Header(hdr.id, (byte)QUERY, hdr.flags,
                    6 + (query.query == null ? 0 : query.query.length) +
                    (query.peerQuery == null ? 0 : query.peerQuery.length));
                send(rec, relayUser, new AnyOut(hdr2, query), 6, null, 0);
              }
            }
          }
        }
      } catch (Exception e) {}
      byte dbno = query.dbno;
      // Queries on table 14 are answered from table 1.
      if (dbno == 14) dbno = 1;
      Object rec[] = getPeer(null, hdr.id.getAddress());
      Vector reply = Main.db.query(rec, conn.trust, dbno, fields,
          defaultOnly ? DefaultProtocol.MAXDIRECTRESPONSESOUT : DefaultProtocol.MAXRESPONSESOUT,
          (query.flags & QUERYREVERSE) == 0 ? 0 : 2);
      Main.log(4, "pex: query " + query + " responses: " + reply.size() +
          " to " + hdr.id.getAddress());
      // An empty result is answered only when the query sets QUERYEMPTYREPLY.
      if (reply.size() == 0 && ((query.flags & QUERYEMPTYREPLY) == 0)) return;
      if (dbno == 6) sendRoutedByZone(conn, hdr, reply, rec, hdr.flags);
      else {
        if (dbno == 2) stripPeers(reply);
        else if (dbno == 1) filterInterests(reply);
        sendDirect(conn, new RoutedQueryResponseOut(
            hdr.id, hdr.flags, query.dbno, reply));
      }
    } catch (Exception e) {
      Main.log(3, "pex: Bad query from: " + conn + ": " + e);
      e.printStackTrace();
    } finally {
      restart(conn);
    }
  }
  /**
   * Records are cloned before stripping so that the stored peers are not changed. The subprotocol
   * number is sent as its name, which resolveSubprotocol turns back into a number.
   */
  private void stripPeers(Vector v) {
    for (int j = 0, n = v.size(); j < n; j++) {
      Object rec[] = ((Object[])v.elementAt(j)).clone();
      v.setElementAt(rec, j);
      DB.stripPeerOptions(rec);
      nameSubprotocol(rec, 14);
    }
  }
  private void filterInterests(Vector v) {
    Object zone[] = Main.db.getZone("/Search/Personal/Interests");
    String me = Main.getMyUser();
    for (int j = v.size() - 1; j >= 0; j--) {
      Object rec[] = (Object[])v.elementAt(j);
      if (!rec[0].equals(zone[1])) continue;
      if (Main.db.getZone((String)rec[7]) != null) continue;
      if (me.equals(rec[7])) continue;
      v.removeElementAt(j);
    }
  }
  private void sendRoutedByZone(Connection conn, Header hdr, Vector reply, Object from[], int encoding) {
    Object rec[] = null;
    String user = null;
    int last = 0;
    // The loop runs one step past the end to flush the last group. Only consecutive records with
    // the same owner share a response. For example, owners A, A, B give the slices [0,2) and
    // [2,3).
    for (int i = 0, n = reply.size(); i <= n; i++) {
      if (i < n) {
        rec = ((Object[])reply.elementAt(i)).clone();
        reply.setElementAt(rec, i);
        DB.stripZoneOptions(rec);
        nameSubprotocol(rec, 9);
        Main.db.activateZone(rec, from, 7);
      }
      // one response per zone owner
      if (i == n || (i > 0 && !user.equals(rec[4]))) {
        Vector vec = Util.subVector(reply, last, i);
        last = i;
        String p[] = DefaultDB.splitUser(user);
        // A group is sent only when the owner has an address part, addressed to the route's GUID
        // or else to that address.
        if (p[2] != null) {
          RouteLink link = (RouteLink)Main.db.findRoute(p[2]);
          sendDirect(conn, new RoutedQueryResponseOut(hdr.id,
              link != null ? link.getGUID() : new GUID(p[2]), (byte)encoding, 6, vec));
        }
        if (i == n) return;
      }
      user = (String)rec[4];
    }
  }
  private void gotRoutedQueryResponse(StreamConnection conn, RoutedQueryResponse rqr) {
    RouteLink link = new RouteLink(rqr.id, conn);
    RouteLink link2 = (RouteLink)Main.db.getRoute(link);
    if (link2 == null) recordRoute("gotRQR", link);
    String name = rqr.qr.name;
    String addr = rqr.id.getAddress();
    // The last character of the name is dropped to give the user. For example, "ab" gives "a". A
    // name of one character gives no user, and the peer is found by address instead.
    String user = name.length() > 1 ? name.substring(0, name.length() - 1) : null;
    Object from[] = getPeer(user, user == null ? addr : null);
    if (addr != null && from[4] == null) from[4] = addr;
    Header hdr = routeHeader(conn, rqr, false, false, true, false);
    // nrecs QueryRecords follow, each read with an 8-byte start.
    conn.wantClass = clQueryRecord;
    conn.wantBytes = 8;
    conn.wantRecs = rqr.qr.nrecs;
    conn.state = QUERYINREC;
    if (conn.other != null) {
      // A header flag bit above the encoding bits marks the responder's flag 16 as at least 1.
      if ((((Header)conn.other).flags & ~0x7F) != 0 && DB.getFlag(from, 16) < 1) DB.setFlag(from, 16, 1);
      // This chain is what gotQueryRecord and the end-of-query call unpack. Its order, peer record
      // then header then response, must not change.
      conn.other = new LinkedObject(from, new LinkedObject(conn.other, new LinkedObject(rqr, null)));
    }
    // A response with no records finishes the query here.
    if (conn.wantRecs == 0) {
      if (hdr != null)
        DefaultProtocol.queryFinished(rqr.qr.dbno, hdr.id.n, from, 0, 0);
      byte b = conn.mode;
      restart(conn);
      conn.mode = b;
    }
  }
  private void gotQueryRecord(StreamConnection conn, QueryRecord qr) {
    byte dbno = -1;
    Header hdr = null;
    if (conn.other instanceof LinkedObject) {
      LinkedObject lo = (LinkedObject)conn.other;
      // conn.other holds the chain (from, header, response) built by gotRoutedQueryResponse. The
      // header alone is put back for routeHeader, and the whole chain is restored after the
      // record.
      conn.other = ((LinkedObject)conn.other).nextObject();
      // dec is false because the hops were already counted when the response header arrived.
      // Records for other nodes are passed on here.
      hdr = routeHeader(conn, qr, false, false, false, false);
      if (hdr != null) {
        int oldFlags = conn.flags;
        try {
          dbno = ((RoutedQueryResponse)((LinkedObject)((LinkedObject)lo.next).next).object).qr.dbno;
          // conn.flags briefly holds the database number so the (flags & 63) == 3 test below sees
          // it. The finally block puts the flags back.
          conn.flags = dbno;
          Object from[] = (Object[])lo.object;
          if ((hdr.flags & 127) != 0) {
            int encoding = hdr.flags & 127;
            DataFilter filter = Main.getDataFilter();
            if (filter == null) return;
            byte[] q = filter.filter(qr.bs, encoding, false);
            if (q == null) return;
            qr.bs = q;
          }
          Object rec[] = Main.db.toRecord(qr.bs);
          Layout lay = Main.db.getLayout(((Number)rec[0]).intValue());
          // a record comes without its empty last fields: it gets the length of its layout back
          rec = Util.setLength(rec, Math.max(rec.length, DB.NHIDDEN + lay.values.length), Object.class);
          if (Main.db.isUserOriented(lay)) {
            // For user records, the first answer's delay since the last query is kept in the
            // sender's field 12.
            if (from[12] == null) from[12] = new Long(System.currentTimeMillis() - lastQueryTime);
            if (rec[7] == null) rec[7] = DefaultDB.toUser(TITLE, from);
          } else if ((conn.flags & 63) == 3) {
            if (rec[3] == null) throw new Exception();
            rec[12] = new Long(System.currentTimeMillis() - lastQueryTime);
            verify(queryVerifiers, rec, true);
            setOnline(rec);
          }
          if (dbno == 6) {
            String addr = ((RoutedQueryResponse)((LinkedObject)((LinkedObject)lo.next).next).object).id.getAddress();
            from = Main.db.getPeer(0, null, addr, false, false, false);
            // a zone comes without its last empty fields: as long as a zone record again
            if (rec.length < DB.NZONE) rec = Util.setLength(rec, DB.NZONE, Object.class);
            resolveSubprotocol(rec, 9);
          }
          if (dbno == 2) {
            if (rec[3] == null) throw new Exception();
            rec[12] = null;
            verify(queryVerifiers, rec, true);
            resolveSubprotocol(rec, 14);
          }
          Object zone[] = Main.db.getZone((Zone)rec[0]);
          if (zone != null) {
            if (zone[3].equals("/Search/Personal/Interests")) {
              addInterestRecord(rec);
            }
          }
          Main.protocol.gotQueryResponse(conn, hdr.id.n, rec, from);
          // Only the last record of a zone answer wakes the pending joins.
          if (dbno == 6 && conn.wantRecs == 1) verify(joinings, rec, true);
        } catch (Exception e) {
          Main.log(4, "pex: bad response from: " + conn + ": " + e);
          try {
            Main.db.toRecord(qr.bs);
          } catch (Exception ee) {}
        } finally {
          conn.flags = oldFlags;
        }
      }
      conn.wantBytes = 8;
      conn.other = lo;
    }
    if (--conn.wantRecs <= 0) {
      // The end of the query is reported only when a query results filter is installed. Otherwise
      // the connection just goes back to reading headers.
      if (Main.getQueryResultsFilter() != null) try {
        DefaultProtocol.queryFinished(dbno, hdr == null ? -1 : hdr.id.n,
            (Object[])((LinkedObject)conn.other).object, 0,
            ((RoutedQueryResponse)((LinkedObject)((LinkedObject)((LinkedObject)conn.other).next).next).object).qr.nrecs);
      } catch (Exception e) {}
      byte mode = conn.mode;
      restart(conn);
      conn.mode = mode;
    }
  }
  /**
   * Turns a subprotocol name back into its local number.
   */
  private void resolveSubprotocol(Object o[], int fno) {
    if (o[fno] instanceof String) {
      int n = DefaultProtocol.getSubprotocolNo(-1, (String)o[fno], false);
      // A name not known here (-1) is left as a string.
      if (n != -1) DB.setFlag(o, fno, n);
    }
  }
  private void nameSubprotocol(Object o[], int fno) {
    int n = DB.getFlag(o, fno);
    // Number 0 keeps its number and is not named.
    if (n != 0) o[fno] = DefaultProtocol.getSubprotocolNames(-1)[n];
  }
  private void gotClose(StreamConnection conn, Header hdr) {
    DefaultProtocol.close(conn);
  }
  /**
   * Every route to addrto now goes over a connection to addruse, which is opened if needed. An
   * exclusive transfer on this connection is failed, since its route moved.
   */
  private void gotRouteChange(StreamConnection conn, RouteChange rc) {
    if (routeHeader(conn, rc, true, false, true, false) == null) return;
    Vector v = Main.db.findRoutes(rc.addrto);
    int n = v.size();
    if (n == 0) return;
    Object rec[] = getPeer(null, rc.addruse.toString());
    StreamConnection newLink = null;
    if (rec[18] instanceof StreamConnection) newLink = (StreamConnection)rec[18];
    else if (rec[18] instanceof Copier) newLink = ((Copier)rec[18]).getConnection();
    else {
      newLink = (StreamConnection)Main.protocol.addConnection(rc.addruse.toString(), this, -1, null, 0);
      rec[18] = newLink;
    }
    for (int i = 0; i < n; i++) ((RouteLink)v.elementAt(i)).connection = newLink;
    if (conn.copier != null) if ((conn.flags & EXCLUSIVE) != 0) {
      conn.flags &= ~EXCLUSIVE;
      conn.copier.setConnection(null);
      conn.copier.setRunning(false);
      conn.copier.setStatus("Failed");
    }
    restart(conn);
  }
  /**
   * A third peer is chosen to carry traffic between the two ends. The sender is told to use it
   * only if a route to myAddr is known, and the other end is told over its own route.
   */
  private void sendRouteChanges(StreamConnection conn, Address myAddr, Address peerAddeer) {
    Object rec[] = findRoutePeer(myAddr, peerAddeer);
    if (rec == null) return;
    Address newAddr = new Address((String)rec[4]);
    RouteLink good = (RouteLink)Main.db.getRoute(myAddr);
    if (good != null) {
      sendDirect(conn, new AnyOut(new Header(new GUID(conn.getAddress()),
          (byte)ROUTECHANGE, (byte)0, 16), new RouteChange(peerAddeer, newAddr)));
    }
    RouteLink bad = (RouteLink)Main.db.getRoute(peerAddeer);
    if (bad != null) {
      AnyOut out = new AnyOut(new Header(bad.getGUID(),
          (byte)ROUTECHANGE, (byte)0, 16), new RouteChange(myAddr, newAddr));
      if (bad.connection != null) {
        out.header.id = new GUID(bad.connection.getAddress());
        bad.connection.send(out, false);
      } else {
        bad.connection = (StreamConnection)Main.protocol.addConnection(peerAddeer.toString(), this, -1, out, 0);
      }
    }
  }
  /**
   * The candidates exclude both ends' addresses. A peer with flag 15 at 5 is taken first.
   * Otherwise the peer taken is one whose flag 11 is within 1 of the highest, both looked for in
   * random order.
   */
  private Object[] findRoutePeer(Address myAddr, Address peerAddeer) {
    QueryField fields[] = new QueryField[] {
      new QueryField(14, 25, new Byte((byte)0)),
      new QueryField(16, 17, new Byte((byte)0)),
      new QueryField(17, 9, new Byte((byte)5)),
      new QueryField(15, 17, new Byte((byte)7)),
      new QueryField(4, 32, Address.toString(myAddr.ip, 0)),
      new QueryField(4, 32, Address.toString(peerAddeer.ip, 0))
    };
    Vector v = Main.db.query(2, fields, -1, 0);
    int n = v.size();
    if (n == 0) return null;
    int highest = 0;
    BitSet pool = new BitSet();
    for (int i = 0; i < n; i++) {
      Object rec[] = (Object[])v.elementAt(pickRandomIndex(pool, n));
      if (DB.getFlag(rec, 15) == 5) return rec;
      int nkb = DB.getFlag(rec, 11);
      if (nkb > highest) highest = nkb;
    }
    pool = new BitSet();
    for (int i = 0; i < n; i++) {
      Object rec[] = (Object[])v.elementAt(pickRandomIndex(pool, n));
      if (DB.getFlag(rec, 11) >= highest - 1) return rec;
    }
    return null;
  }
  private int pickRandomIndex(BitSet pool, int n) {
    // The start is random in 0..n-1, because n - 0.01 keeps the cast below n. The search then
    // moves up to the next unused slot, so it visits each index once. A caller must draw at most n
    // times, or the loop never ends.
    int i = (int)(Math.random() * (n - 0.01));
    while (true) {
      if (!pool.get(i)) {
        pool.set(i);
        return i;
      }
      i = (i + 1) % n;
    }
  }
  /**
   * The wakeup connection does not stay as the peer's connection.
   */
  public void sendWakeup(Object rec[], String bootpass) {
    addConnection(rec, -1, new WakeupOut(bootpass), 0);
    rec[18] = null;
  }
  private void gotWakeup(StreamConnection conn, String in) {
    if (!Main.waking) {
      // Only a wakeup from my own IP is obeyed, and only when the node is not already waking. The
      // line is "WAKEUP pw" or "SHUTDOWN pw", and a missing password is compared as empty for
      // SHUTDOWN.
      if (conn.getHost().equals(Main.getMyIP())) {
        int firstSpace = in.indexOf(' ');
        String bootpass = firstSpace < 0 ? "" : in.substring(firstSpace + 1);
        if (in.startsWith("WAKEUP")) {
          sendWakeupOk(conn);
          String pw = Main.getPassword();
          if (bootpass.equals(pw)) Main.gotWakeup();
        } else if (in.startsWith("SHUTDOWN")) {
          String pw = Main.getPassword();
          if (pw == null) pw = "";
          if (bootpass.equals(pw)) Main.getMain().shutdown(true);
        }
      }
    }
    // Every wakeup connection is closed, whatever it asked.
    DefaultProtocol.close(conn);
  }
  private void sendWakeupOk(StreamConnection conn) {
    sendDirect(conn, new Header((byte)WAKEUPOK, 0));
    DefaultProtocol.close(conn);
  }
  private void gotWakeupOk(StreamConnection conn, Header header) {
    Main.didWakeup();
    DefaultProtocol.close(conn);
  }
  public void logon(Object rec[], String type, String user, String pass, boolean addMe) {
    // Only one registrar connection is kept, so an open one is closed first.
    if (server != null) {
      DefaultProtocol.close(server);
      server = null;
    }
    serverRec = rec;
    String details = pass == null || Main.getMyself(3) == null ?
        "" : "\t"+Main.getMyself(3)+"\t"+pass;
    // A password means a new account, so NEWUSER is sent with the user and details joined by tabs.
    if (pass != null) addMe = true;
    addConnection(serverRec, -1, new LogonOut(
        addMe ? NEWUSER : LOGON, type + (addMe ?
            "\t" + user + details : ""
            )
            ), 0);
    // addConnection leaves the slot null when it cannot connect.
    if (serverRec[18] == null) Main.loggedonOK(serverRec, "Could not connect to registrar.");
  }
  public boolean logoff(String status) {
    sendStatus("Offline");
    // queued behind the status message just sent to the registrar: written at once from this thread,
    // it went out while the connection's worker wrote that message, and the two mixed on the wire
    return sendServer(LOGOFF, status, false);
  }
  public boolean setDetails(String details) {
    return sendServer(NEWDETAILS, details, false);
  }
  /**
   * My own record is sent to the registrar as a table 3 answer.
   */
  public void setMyDetails() {
    if (server == null || serverRec == null) return;
    Vector v = new Vector();
    v.addElement(Main.myself);
    sendServer(new RoutedQueryResponseOut(new GUID((String)serverRec[4]), (byte)0, 3, v), false);
  }
  public boolean sendHeartbeat() {
    return sendServer(HEARTBEAT, makeConfirmation(), false);
  }
  protected boolean sendServer(int type, String msg, boolean single) {
    return sendServer(new LogonOut(type, msg), single);
  }
  protected boolean sendServer(AnyOut out, boolean single) {
    // With no registrar connection open, a new one is opened carrying out. It succeeded when the
    // slot is set.
    if (server == null || serverRec == null) {
      if (serverRec == null) return false;
      addConnection(serverRec, -1, out, 0);
      return serverRec[18] != null;
    }
    // A single send passes this plugin as a zero-length extra.
    return send(serverRec, null, out, 12, single ? new Length[] {
      this
    } : null, 0);
  }
  public void pingOne(Object rec[], Object from[]) {
    // The registrar (8 and up) and peers with no address are not pinged.
    if (rec == null || DB.getFlag(rec, 15) >= 8 || rec[4] == null) return;
    QueryField fields[] = new QueryField[] {
      new QueryField(3, 24, rec[3])
    };
    query(from, 3, null, DefaultProtocol.newQueryNumber(), null, null,
        fields, new byte[0], QueryField.toBytes(fields), null, 0, 3, 1, false, false, 0);
  }
  public int verifyUser(Object rec[], boolean wait) {
    if (!Main.verify) return -1;
    return verifyUser(rec, wait, rec[4] != null && ((String)rec[4]).length() != 0);
  }
  public int verifyUser(Object rec[], boolean wait, boolean useIP) {
    // Flag 17 is 3 while the check runs and goes back to its old value on a timeout.
    int n = DB.getFlag(rec, 17);
    DB.setFlag(rec, 17, 3);
    QueryField fields[] = useIP ? new QueryField[] {
      new QueryField(3, 24, rec[3]),
      new QueryField(4, 0, rec[4])
    } : new QueryField[] {
      new QueryField(3, 24, rec[3])
    };
    int qnum = DefaultProtocol.initQuery(194, null, 1);
    // The pending flag stays at 3 when there is no registrar.
    if (serverRec == null) return -1;
    query(serverRec, 2, null, qnum, null, null, null,
        QueryField.toBytes(fields), new byte[0], null, 0, 194, 1, true, true, 0);
    if (!wait) return 0;
    // poll for up to 30 seconds
    for (int i = 0; i < 60; i++) {
      try {
        Thread.sleep(500);
      } catch (Exception e) {}
      int m = DB.getFlag(rec, 17);
      if (m == 4 && n == 5) {
        DB.setFlag(rec, 17, 6);
        return 1;
      }
      if (m >= 6) return 1;
      if (m == 2) return -1;
    }
    DB.setFlag(rec, 17, n);
    return 0;
  }
  
  protected void verifyAll() {
    Vector v = Main.db.getPeers(0, 4, 7, false);
    for (int i = 0, n = v.size(); i < n; i++) {
      verifyUser((Object[])v.elementAt(i), false);
    }
  }
  
  protected void pingAll() {
    Main.log(4, "pex: pinging - want: " + peerTarget + ", have: " + connectionCount);
    // Pings fill the gap up to peerTarget. For example, a target of 5 with 2 connections pings at
    // most 3 peers.
    int want = peerTarget - connectionCount;
    int left = want;
    Vector v = null;
    // The trust tiers are tried in this order: 5, 6..7, 3..4 and 2. Tier 8 is tried only if none
    // of the earlier tiers gave a ping.
    for (int j = 0; left > 0 && j < 5; j++) {
      switch (j) {
      case 0:
        v = Main.db.getPeers(0, 5, 5, false);
        break;
      case 1:
        v = Main.db.getPeers(0, 6, 7, false);
        break;
      case 2:
        v = Main.db.getPeers(0, 3, 4, false);
        break;
      case 3:
        v = Main.db.getPeers(0, 2, 2, false);
        break;
      case 4:
        if (left < want) return;
        v = Main.db.getPeers(0, 8, 8, false);
        break;
      }
      for (int i = 0, n = v.size(); left > 0 && i < n; i++) {
        if (pingOne((Object[])v.elementAt(i))) left--;
      }
    }
  }
  
  private boolean pingOne(Object rec[]) {
    // Peers with a connection, a copier or a failure mark are skipped. A peer already being pinged
    // counts as pinged.
    if (rec[18] instanceof StreamConnection || rec[18] instanceof Copier ||
        DefaultProtocol.isBadPeer(rec)) return false;
    if (!(rec[18] instanceof Pinger)) return new Pinger(this, rec).run();
    return true;
  }
  
  private void adjustPeerFlag(Object rec[], boolean now) {
    // A peer whose flag 16 is 0 gets flag 17 set to 1. A peer at 1 moves to 2 only on a refused
    // connection (now), when flag 17 is 4 or 5 and up.
    switch (DB.getFlag(rec, 16)) {
    case 0:
      setPeerFlag(rec, 17, 1);
      break;
    case 1:
      if (now && (DB.getFlag(rec, 17) == 4 || DB.getFlag(rec, 17) >= 5)) setPeerFlag(rec, 16, 2);
      break;
    }
  }
  
  void gotOK(StreamConnection conn, String firstLine) {
    if (Main.loggedonOK(serverRec, firstLine)) {
      // A logon the registrar confirms gets the highest trust (8).
      conn.trust = 8;
      restart(conn);
      verifyAll();
      String doing = DB.getOption(Main.myself, 20, "doing");
      sendStatus(doing == null ? "Available" : doing);
    } else DefaultProtocol.close(conn);
  }
  
  private void replyLogonStamp(StreamConnection conn, String firstLine) {
    sendDirect(conn, new LogonOut(LOGONCONF, pexit.Util.makeConfirmation(firstLine, Main.getPassword(), null)));
    restart(conn);
  }
  
  public static String makeConfirmation() {
    String str = pexit.Util.makeStamp();
    // The three fields are joined by tabs: the user name, a fresh stamp, and the confirmation of
    // that stamp with the password.
    return Main.getMyself(3) + "\t" + str + "\t" + 
      pexit.Util.makeConfirmation(str, Main.getPassword(), null);
  }
  
  private void gotDownload(StreamConnection conn, String in) {
    boolean fromMe = fromServer(conn);
    restart(conn);
    Object rec[], from[], zonerec[];
    // The line is zone, two numbers, then the path, joined by tabs. A zone written "&N" selects
    // table N, with the default file zone.
    Str str = new Str(in, "\t");
    String zone = str.getToken();
    String addr;
    int file = -1;
    if (zone.length() > 1 && zone.charAt(0) == '&') {
      file = pexit.Util.intValue(zone.substring(1));
      zone = "";
    }
    zonerec = Main.db.getZone(zone.length() > 0 ? zone : "/Search/File");
    rec = Main.db.newRecord(zonerec);
    rec[9] = new Long(pexit.Util.longValue(str.getToken()));
    rec[1] = new Long(pexit.Util.longValue(str.getToken()));
    // The path's separators become local ones. For example, on a '/' system "a\b" becomes "a/b".
    rec[8] = str.getToken().replace(File.separatorChar == '/' ? '\\' : '/', File.separatorChar);
    addr = conn.getAddress();
    rec[7] = "pex:/" + addr;
    from = Main.db.getPeer((String)rec[7]);
    // A null from the security manager allows the download. The rights asked are 16, or 32 with a
    // table. The registrar is not checked.
    if (!fromMe && Main.getSecurityManager().okToUse(from, file == -1 ? 1 : file, zonerec,
        conn.trust, file == -1 ? 16 : 32) != null) return;
    Main.protocol.download(rec, 0, true, zone.length() == 0, new Downloader(this, from, rec, fromMe, file));
  }
  private void gotRegistrar(StreamConnection conn, String addr) {
    DefaultProtocol.close(conn);
    serverRec = Main.db.getPeer(0, null, addr);
    Main.db.startUpdate(2, serverRec);
    // A redirected registrar becomes a peer named "+server" with a counter, stored with trust 8,
    // and the logon is retried with it.
    serverRec[3] = "+server" + (serverCounter++);
    DB.setFlag(serverRec, 15, 8);
    Main.db.saveUpdate(2, serverRec);
    Main.logon(null, serverRec);
  }
  private void gotInvoke(StreamConnection conn, String in) {
    boolean fromMe = fromServer(conn);
    restart(conn);
    Object rec[] = null, zone[] = null;
    if (!fromMe) {
      rec = Main.db.getPeer(0, null, conn.getAddress(), false, false, false);
      if (rec == null) return;
      zone = Main.db.getZone("/Search/Server/Security");
      // Invoking needs right 64 in the server security zone unless the request came from the
      // registrar.
      if (Main.getSecurityManager().okToUse(rec, 1, zone, conn.trust, 64) != null) return;
    }
    try {
      String out = Main.invoke(in);
      // The reply is RETURN carrying the request and its output joined by a newline.
      if (in != null) {
        in += "\n" + out;
        AnyOut aout = new AnyOut(new Header((byte)RETURN, in.length()), in);
        sendDirect(conn, aout);
      }
    } catch (Exception e) {
      Main.log(4, "pex: Invoke failed: " + in + ": " + e);
    }
  }
  private void gotSetRecord(StreamConnection conn, SetRecord sr, boolean add) {
    boolean fromMe = fromServer(conn);
    restart(conn);
    Object rec[] = null, from[] = null, zone[] = null;
    try {
      rec = DB.toRecord(sr.bs);
      if (!fromMe) {
        from = Main.db.getPeer(0, null, conn.getAddress(), false, false, false);
        if (from == null) return;
        zone = Main.db.getZone((Zone)rec[0]);
        // Adding needs right 4 and deleting right 8, unless the request came from the registrar.
        if (Main.getSecurityManager().okToUse(from, sr.dbno, zone, conn.trust, add ? 4 : 8) != null) return;
      }
      if (add) Main.db.addRecord((int)sr.dbno, rec);
      else Main.db.deleteRecord((int)sr.dbno, rec);
    } catch (Exception e) {
      Main.log(4, "pex: Record " + (add ? "add" : "delete") + " failed: " + sr.dbno);
    }
  }
  public boolean setHotlist(Object[] rec, boolean online) {
    if (rec[4] == null) return false;
    // A peer counts as online when it has a connection, a copier or a route.
    if (rec[18] instanceof Connection || rec[18] instanceof Copier || Main.db.findRoute((String)rec[4]) != null)
      setOnline(rec);
    return true;
  }
  protected void setOnline(Object rec[]) {
    int status = DB.getFlag(rec, 17);
    // Status 0, 1 or 3 becomes 5, and 4 becomes 6.
    if (status == 1 || status == 3 || status == 0) setPeerFlag(rec, 17, 5);
    else if (status == 4) setPeerFlag(rec, 17, 6);
    if (rec[18] instanceof Pinger) {
      ((Pinger)rec[18]).stop();
      int trust = DB.getFlag(rec, 15);
      // A ping that found a friendly peer (trust 3..7) that was not yet online sends its "Online"
      // status relayed through /~/Public.
      if (status < 5 && trust >= 3 && trust <= 7) {
        Main.protocol.send(rec, relayUser, "/~/Public", null, "!" + (String)rec[3] + "!" +
            (String)Main.getMyself(3) + ": status: Online", null, 0, 1);
      }
    }
  }
  protected void setPeerFlag(Object rec[], int fno, int value) {
    if (Main.ui != null) Main.ui.setPeerFlag(rec, fno, value);
    else DB.setFlag(rec, fno, value);
  }
  protected void setStatus(String str, Connection conn) {}
  public static void sendStatus(String doing) {
    String user = (String)Main.getMyself(3);
    // The "!name!" prefix on the registrar copy marks a status relayed for someone else, which
    // gotChat takes apart.
    String msg = user + ": status: " + doing;
    Main.sendFriends(0, "/~/Public", null, msg, null);
    if (Main.pex.serverRec != null)   // no registrar record in use before a logon (started with ---)
      Main.protocol.send(Main.pex.serverRec, null, "/~/Public", null, "!" +
        (String)Main.pex.serverRec[3] + "!" + msg, null, 0, 1);
  }
  private void updateDoing(String user, String doing) {
    Object rec[] = Main.db.getPeer(0, user, null, false, false, false);
    if (rec == null) return;
    String lastDoing = DB.getOption(rec, 20, "doing");
    DB.setOption(rec, 20, "doing", doing);
    // A negative alert means the change from lastDoing is not shown.
    int alert = Main.getAlertManager().parseStatus(lastDoing, doing);
    if (alert < 0) return;
    UserInterface.showAlert(null, rec, alert, true);
    Main.ui.refreshTree(rec);
  }
  public void setDisplayedStatus(int statusID) {
    // Status 0 clears the stored text.
    DB.setOption(Main.myself, 20, "doing", (statusID == 0) ? null : statusNames[statusID]);
    sendStatus(statusNames[statusID]);
  }
  public String getMyUser(int i) {
    return null;
  }
  public boolean showLocal() {
    return true;
  }
  public boolean create(Object zone[]) {
    return announceZone(zone, true, Main.verify);
  }
  public boolean change(Object zone[]) {
    return announceZone(zone, false, false);
  }
  private boolean announceZone(Object zone[], boolean created, boolean findOwner) {
    // The creator of an owned zone invites all its members who have flag 14 at 0, leaving out the
    // creator.
    if (created && DB.getFlag(zone, 8) >= 7) {
      String name = (String)zone[3];
      Vector members = Main.db.getMembers(name, 2, false);
      String me = Main.getMyUser();
      for (int i = 0, n = members.size(); i < n; i++) {
        Object member[] = (Object[])members.elementAt(i);
        Object peer[] = Main.db.getPeer((String)member[3]);
        if (!me.equals((String)member[3]) && DB.getFlag(peer, 14) == 0)
          sendInvite(name, peer, member, DB.getFlag(member, 5), 0, me);
      }
    }
    if (DB.getFlag(zone, 16) >= 7) return true;
    Object parent[] = ((Relatives)zone[11]).parent;
    if (parent == null) return true;
    // A parent with no owner is searched for only when findOwner is set.
    if (parent[4] == null) {
      if (!findOwner) return true;
      return new Joining(this, parent, zone).getTop();
    }
    if (DB.getFlag(parent, 8) < 7) {
      Vector v = new Vector(1);
      v.addElement(zone);
      Object peer[] = Main.db.getPeer((String)parent[4]);
      // A parent owner whose flag 15 is below 1 is raised to 2 and saved before the zone is sent.
      if (DB.getFlag(peer, 15) < 1) {
        Main.db.startUpdate(2, peer);
        DB.setFlag(peer, 15, 2);
        Main.db.saveUpdate(2, peer);
      }
      send(peer, relayUser, new RoutedQueryResponseOut(new GUID(), (byte)0, 6, v), 7, null, 0);
    }
    return true;
  }
  public boolean delete(String zoneName) {
    return giveUpZone(zoneName, true);
  }
  public boolean close(String zoneName) {
    return giveUpZone(zoneName, false);
  }
  private boolean giveUpZone(String zoneName, boolean delete) {
    Object zone[] = Main.db.getZone(zoneName);
    if (zone == null) return false;
    Object parent[] = ((Relatives)zone[11]).parent;
    String newOwner = null;
    QueryField fields[] = {new QueryField(4, 20, (Zone)zone[1])};
    Vector v = Main.db.query(7, fields);
    // The first member at level 6 takes over the zone.
    for (int i = 0; i < v.size(); i++) {
      Object member[] = (Object[])v.elementAt(i);
      if (DB.getFlag(member, 5) == 6) {
        newOwner = (String)member[3];
        break;
      }
    }
    // The parent's owner learns that the zone is gone (flag 8 -1) or who its new owner is.
    if (parent != null && parent[4] != null && DB.getFlag(parent, 8) < 7) {
      Object peer[] = Main.db.getPeer((String)parent[4]);
      if (newOwner == null) {
        Object rec[] = zone.clone();
        DB.setFlag(rec, 8, -1);
        Vector v1 = new Vector(1);
        v1.addElement(rec);
        send(peer, relayUser, new RoutedQueryResponseOut(new GUID(), (byte)0, 6, v1), 7, null, 0);
      } else {
        String msg = zoneName + "\t" + Main.getMyUser() + "\t" + newOwner;
        sendUser(NEWOWNER, peer, Main.getMyUser(), msg, 7, true, null, 0, -1L, 1);
      }
    }
    if (newOwner != null) {
      String msg = zoneName + "\t" + Main.getMyUser() + "\t" + newOwner;
      PexChatSender sender = new PexChatSender(this, NEWOWNER);
      sender.setLevel(7);
      Main.protocol.forward(-1, sender, Main.getMyUser(), zoneName, null, msg, 0, null, 0, 1);
      DB.setFlag(zone, 8, 6);
      zone[4] = newOwner;
      sendToOwner(JOIN, zoneName, zoneName + "\t" + Main.getMyUser() + "\t" + 0, 7, true, null, 1);
    } else {
      PexChatSender sender = new PexChatSender(this, JOINOK);
      sender.setEach(true);
      Main.protocol.forward(3, sender, null, zoneName, null, "", 0, null, 0, 1);
    }
    return true;
  }
  public boolean join(String zoneName, int level) {
    String joinLevel = DB.getJoinLevel(level);
    // Level 0 leaves at once. A zone already held at the asked level or higher needs nothing.
    if (level == 0) return sendJoin(zoneName, null, joinLevel);
    Object zone[] = Main.db.getZone(zoneName);
    if (DB.getFlag(zone, 8) >= level) return true;
    Joining joining = new Joining(this, zone, level);
    // A zone with no known owner can be joined only after an owner search, which needs
    // verification enabled.
    if (zone[4] == null) {
      if (!Main.verify) {
        Main.status(1, "pex: Can't join " + zoneName + " - no owner");
        return false;
      }
      return joining.getTop();
    }
    Object peer[] = Main.db.getPeer((String)zone[4]);
    if (DB.getFlag(peer, 15) < 1) {
      Main.db.startUpdate(2, peer);
      DB.setFlag(peer, 15, 2);
      Main.db.saveUpdate(2, peer);
    }
    return sendJoin(zoneName, zone, joinLevel);
  }
  public boolean setJoined(String zoneName, String user, int level) {
    return Main.protocol.forward(3, null, null, zoneName, null, user, level, null, 0, 1);
  }
  public boolean send(int type, Vector peers, Vector members, String from, String zoneName, String tag, String msg,
      int level, Object extra[], int encoding, int priority, long id) {
    return send(type == 0 ? CHAT : type == 1 ? PRIVATECHAT : JOINOK, peers, members, from, zoneName, tag, msg, level,
        extra, encoding, priority, id, null, false);
  }
  boolean send(int state, Vector peers, Vector members, String from, String zoneName, String tag, String msg,
      int level, Object extra[], int encoding, int priority, long id, String also, boolean each) {
    // Group zones and a missing zone name are sent as /~/Public.
    if (zoneName == null || Main.db.isGroupZone(Main.db.getZone(zoneName))) zoneName = "/~/Public";
    String owner = ownerOf(Main.db.getZone(zoneName), false);
    String text = null;
    boolean priv = state == PRIVATECHAT;
    int sent = 0;
    QueueSender queueSender = DefaultProtocol.getQueueSender(extra);
    if (queueSender != null) {
      // Archived queues send ARCHIVECHAT.
      state = queueSender.isArchived() ? ARCHIVECHAT : state;
    } else if (state == JOINOK && !each) {
      text = joinString(zoneName, msg, level);
    } else if (state == CHAT) {
      if (from == null) text = chatString(Main.getMyUser(), zoneName, null, tag, msg, extra);
      else text = chatString(from, zoneName, null, tag, msg, extra);
    }
    // With no list of recipients, the message goes to the zone's owner.
    if (peers == null && members == null)
      return sendToOwner(state, zoneName, Main.db.getZone(zoneName), text, 15, true, lengthsOf(extra), encoding, priority, id);
    boolean isMembers = members != null;
    Vector v = isMembers ? members : peers;
    for (int i = 0, n = v.size(); i < n; i++) {
      Object rec[] = (Object[])v.elementAt(i);
      String user;
      boolean withExtra;
      if (isMembers) {
        user = (String)rec[3];
        // Members at level 4 and above, or any private message, get the extras.
        withExtra = priv || DB.getFlag(rec, 5) >= 4;
      } else {
        user = DefaultDB.toUser(rec);
        withExtra = priv;
      }
      if (priv) text = chatString(from != null ? from : Main.getMyUser(), zoneName, user, tag, msg, extra);
      else if (state == JOINOK && each) text = joinString(zoneName, user, level);
      else if (state == NEWOWNER) text = msg;
      // also is sent once, after the list, and only if it was not already in the list.
      if (user.equals(also)) also = null;
      if (sendUser(state, user, owner, text, 15, withExtra ? lengthsOf(extra) : null, encoding, id, priority)) sent++;
    }
    if (also != null && sendUser(state, also, owner, text, 15, null, encoding, id, priority)) sent++;
    return sent > 0;
  }
  /**
   * The format is "zone\tfrom\t[to\t]tag\tmsg". For example, "/Chat/x\tbob\t\thi" has no to and an
   * empty tag.
   */
  private String chatString(String from, String zoneName, String to, String tag, String msg, Object extra[]) {
    StringBuffer sb = new StringBuffer();
    sb.append(zoneName);
    sb.append('\t');
    sb.append(from != null ? from : "");
    sb.append('\t');
    if (to != null) {
      sb.append(to);
      sb.append('\t');
    }
    sb.append(tag != null ? tag : "");
    sb.append('\t');
    sb.append(msg);
    int parts = 2;
    return sb.toString();
  }
  String joinString(String zoneName, String user, int level) {
    String name = user;
    String parts[] = null;
    if (user != null) {
      // A user may carry extra tab fields, which come after the level. For example, "bob\t3" gives
      // "zone\tbob\t<level>\t3".
      parts = Str.getTokens(name, "\t");
      name = parts[0];
    }
    String s = (zoneName == null ? "" : zoneName) + "\t" + name + "\t" + DB.getJoinLevel(level);
    if (parts != null && parts.length > 1) {
      for (int i = 1, n = parts.length; i < n; i++) s = s + "\t" + parts[i];
      return s;
    }
    return s;
  }
  String idString(String zoneName, long oldId, long newId) {
    return zoneName + '\t' + Main.getMyUser() + '\t' + oldId + '\t' + newId;
  }
  public void sendIDMessage(String zoneName, String user, long oldId, long newId) {
    // Negative ids are never sent, and only an owner (level 7 and up) renumbers.
    if (oldId < 0 || newId < 0) return;
    if (DB.getFlag(Main.db.getZone(zoneName), 8) < 7) return;
    String msg = idString(zoneName, oldId, newId);
    sendUser(MESSAGEID, user, Main.getMyUser(), msg, 7, null, 0, newId, 1);
  }
  public boolean sendCreateStatus(Object rec[], Object zone[], int level) {
    String msg = (String)zone[3] + "\t" + Main.getMyUser() + "\t" + DB.getJoinLevel(level);
    return sendUser(CREATESTATUS, DefaultDB.toUser(rec), null, msg, 7, null, 0, -1L, 1);
  }
  public boolean list(Object zone[], int flags) {
    // An owner answers itself. A known owner is asked directly. Without verification, the query is
    // also broadcast, and the query is sent again once an owner is found.
    if (DB.getFlag(zone, 8) >= 7) return true;
    byte query[] = QueryField.toBytes(new QueryField[] {
      new QueryField(1, 20, zone[1]),
      new QueryField(1, 60, zone[1]),
      new QueryField(9, 25, new Byte((byte)0))
    });
    byte peerQuery[] = new byte[0];
    if (zone[4] != null) {
      Object peer[] = Main.db.getPeer((String)zone[4]);
      DefaultProtocol.queryOne(peer, 6, null, -1, null, null, null, query,
          QueryField.toBytes(new QueryField[] {new QueryField(3, 24, peer[3])}), flags | 6,
          DefaultProtocol.MAXRESPONSESIN, true, true, 0);
      return true;
    }
    if (!Main.verify) {
      DefaultProtocol.query(6, zone, -1, -1, null, null, null, query, peerQuery, flags | 6,
          DefaultProtocol.MAXRESPONSESIN, false, false, 0);
    }
    new Joining(this, zone, query, flags).getTop();
    return true;
  }
  public String getChatProtocols() {
    return TITLE;
  }
  Length[] lengthsOf(Object extra[]) {
    Vector v = new Vector();
    if (extra == null) return null;
    for (int i = 0; i < extra.length; i++) {
      if (extra[i] instanceof Length) v.addElement(extra[i]);
    }
    int n = v.size();
    if (n == 0) return null;
    Length lengths[] = new Length[n];
    v.copyInto(lengths);
    return lengths;
  }
  Sender senderOf(Object extra[]) {
    if (extra == null) return null;
    for (int i = 0; i < extra.length; i++) {
      if (extra[i] instanceof Sender) return (Sender)extra[i];
    }
    return null;
  }
  private boolean sendToOwner(int state, String zoneName, String text, int route, boolean direct, Length lengths[], int priority) {
    return sendToOwner(state, zoneName, Main.db.getZone(zoneName), text, route, direct, lengths, 0, priority, -1L);
  }
  private boolean sendToOwner(int state, String zoneName, Object zone[], String text, int route, boolean direct,
      Length lengths[], int encoding, int priority, long id) {
    // Only a zone held below level 7 with a known owner is sent anywhere. The parent's owner is
    // passed as the relay unless it is the owner itself.
    if (zone == null) return false;
    String owner = (String)zone[4];
    if (DB.getFlag(zone, 8) < 7 && owner != null) {
      // A bare name becomes a user key. For example, "bob" becomes "pex:bob/".
      Object peer[] = Main.db.getPeer(owner.indexOf('/') > 0 ? owner : "pex:" + owner + "/");
      String parentOwner = ownerOf(Main.db.getParent(zone), false);
      if (owner.equals(parentOwner)) parentOwner = null;
      return sendUser(state, peer, parentOwner, text, route, direct, lengths, encoding, id, priority);
    }
    return false;
  }
  private String ownerOf(Object zone[], boolean relay) {
    if (isDirectChatZone((String)zone[3])) zone = Main.db.getZone("/Chat/Chatrooms");
    String owner = (String)zone[4];
    if (owner == null) return null;
    return owner.equals(Main.getMyUser()) ? relay ? relayUser : null : owner;
  }
  public boolean sendUser(int state, String user, String owner, String text, int route, Length lengths[],
      int encoding, long id, int priority) {
    if (user == null) return false;
    return sendUser(state, Main.db.getPeer(user.indexOf('/') > 0 ? user : "pex:" + user + "/"),
        owner, text, route, false, lengths, encoding, id, priority);
  }
  boolean sendUser(int state, Object rec[], String owner, String text, int route, boolean direct, Length lengths[],
      int encoding, long id, int priority) {
    if (rec[4] == null) {
      Main.status(1, "Failed to send. Address not yet obtained for this user.");
      return false;
    }
    AnyOut out = new UserOut(state, new AddrStringPlus((String)Main.myself[4], text, lengths, id));
    out.header.flags = (byte)encoding;
    // A message with a priority gets a ChatFakeSender unless some Sender is already among its
    // extras.
    if (priority > 0 && senderOf(lengths) == null) {
      ChatFakeSender sender = new ChatFakeSender(priority);
      if (lengths == null) lengths = new Length[] {sender};
      else lengths = (Length[])Util.append(lengths, sender, Length.class);
    }
    return send(rec, owner, out, route, lengths, 0);
  }
  public boolean send(Object rec[], String via, AnyOut out, int route, Length lengths[], int priority) {
    // The Connector tries the connection, route and fallback steps in order.
    return new Connector(this, rec, via, out, route, lengths, priority).run();
  }
  private void getMembers(String zoneName) {
    Object zone[] = Main.db.getZone(zoneName);
    QueryField fields[] = {new QueryField(4, 28, zone[1])};
    int qnum = DefaultProtocol.initQuery(199, null, DefaultProtocol.MAXRESPONSESIN);
    query(Main.db.getPeer((String)zone[4]), 7, null, qnum, null, null, null, QueryField.toBytes(fields), null,
        null, 0, 199, DefaultProtocol.MAXRESPONSESIN, true, true, 0);
  }
  /** Asks the owner for his record of the zone, merged into mine with its options (a board's type). */
  private void getZoneRecord(String zoneName) {
    Object zone[] = Main.db.getZone(zoneName);
    QueryField fields[] = {new QueryField(1, 28, zone[1])};
    int qnum = DefaultProtocol.initQuery(70, null, DefaultProtocol.MAXRESPONSESIN);
    query(Main.db.getPeer((String)zone[4]), 6, null, qnum, null, null, null, QueryField.toBytes(fields), null,
        null, 0, 70, DefaultProtocol.MAXRESPONSESIN, true, true, 0);
  }
  private boolean sendJoin(String zoneName, Object zone[], String joinLevel) {
    if (zone != null && zone[10] instanceof String) doLayoutTransfer(zone);
    return sendToOwner(JOIN, zoneName, zoneName + "\t" + Main.getMyUser() + "\t" + joinLevel, 7, true, null, 1);
  }
  public void doLayoutTransfer(Object zone[]) {
    String ref = Main.db.toDataReference(6, 10, zone);
    Object rec[] = Main.db.newRecord("/Search/File");
    rec[1] = new Long(((String)zone[3]).hashCode());
    rec[8] = ref;
    rec[9] = new Long(0L);
    rec[7] = (String)zone[4];
    DBFile dbf = new DBFile(rec);
    LayoutCopy copy = new LayoutCopy(this, 0, dbf.name, (String)zone[4], 0, dbf.start, dbf.length,
        dbf.rec, null, null, 0, zone, 10, false);
    push(Main.db.getPeer((String)zone[4]), rec, copy);
  }
  /**
   * Returns the index of the pending join for the zone, or -1, removing it when asked.
   */
  private static synchronized int findJoining(String zoneName, boolean remove) {
    try {
      // The loop ends when elementAt throws past the end, which gives -1.
      for (int i = 0; ; i++) {
        if (zoneName.equals(((Joining)joinings.elementAt(i)).zone[3])) {
          if (remove) joinings.removeElementAt(i);
          return i;
        }
      }
    } catch (Exception e) {
      return -1;
    }
  }
  private static synchronized Joining removeJoining(String zoneName) {
    int i = findJoining(zoneName, false);
    if (i < 0) return null;
    Joining joining = (Joining)joinings.elementAt(i);
    joinings.removeElementAt(i);
    return joining;
  }
  private void verify(Vector v, Object o, boolean ok) {
    // Verifiers are asked newest first, and only the first one that accepts gets the payload.
    try {
      for (int i = v.size() - 1; i >= 0 && !((MultiStep)v.elementAt(i)).verify(o, ok); i--);
    } catch (Exception e) {}
  }
  private static void wakeup(Vector v) {
    try {
      // This walks backwards so that steps removing themselves during wakeup do not shift the ones
      // not yet visited.
      long now = System.currentTimeMillis();
      for (int i = v.size() - 1; i >= 0; i--) ((MultiStep)v.elementAt(i)).wakeup(now);
    } catch (Exception e) {}
  }
  private static void joinFailed(Joining joining) {
    // Replies and queries (negative levels) fail without telling the user.
    if (joining == null || joining.level < 0) return;
    Main.status(1, "pex: Can't join " + joining.zone[3] + " - Zone does not have an owner");
    DB.setFlag(joining.zone, 8, 0);
    Main.ui.leaveZone((String)joining.zone[3], false);
  }
  private void gotChat(StreamConnection sc, AddrStringPlus asp, boolean verified) {
    boolean fromMe = fromServer(sc);
    // The first message straight from the registrar gives this node its external IP.
    if (fromMe && Main.getMyExternalInetIP() == null) Main.setExternalIP(((Header)sc.other).id.ip);
    int state = sc.state;
    gotChat(sc, asp, routeHeader(sc, asp, true, false, true, false), state, verified, fromMe);
  }
  private void gotChat(StreamConnection sc, AddrStringPlus asp, Header hdr, int state, boolean verified, boolean fromMe) {
    // A private chat is shown even when it was not kept here.
    if (hdr == null && state != PRIVATECHAT) return;
    recordRoute("chatMessage", new RouteLink(asp.getAddress(), sc));
    Str str = new Str(asp.string);
    str.delimiters = "\t";
    str.skipwhite = false;
    String zoneName = str.getToken();
    String user = str.getToken();
    String me = Main.getMyUser();
    // A receipt is sent back only when the header asked for one.
    if (hdr != null && (hdr.flags & RECEIPTREQ) != 0) sendReceipt(user, asp.id);
    Plus plus = asp.plus;
    Length lengths[] = null;
    if (plus != null) lengths = plus.extra;
    String to = null;
    switch (state) {
    case PRIVATECHAT:
      to = str.getToken();
    // A private chat reads its to field and then goes on as a normal chat.
    case CHAT: {
      boolean inZone = true;
      if (zoneName.length() == 0) zoneName = "/Chat/Friends";
      Object rec[] = null;
      Object zone[] = Main.db.getZone(zoneName);
      if (!fromMe) {
        rec = Main.db.getPeer(user);
        setOnline(rec);
        // A sender who may not chat in the zone, or an unknown zone, drops the message.
        if (zone == null || Main.getSecurityManager().okToChat(rec, zone, 3) != null) break;
      }
      if (zoneName.equals("/Chat/Friends") || zoneName.equals("/~/Public")) {
        inZone = false;
        if (fromMe) user = "";
        else {
          int level = DB.getFlag(Main.db.getZone(zoneName), 14);
          // In /Chat/Friends and /~/Public, the sender needs the zone's level (flag 14) of trust.
          // In Friends, the sender must also be a member.
          if (sc.trust < level && Main.useConnectionTrust()
              || !zoneName.equals("/~/Public") && Main.db.getMember(zoneName, user, false) == null
              || DB.getFlag(rec, 15) < level) break;
        }
      }
      String tag = str.getToken();
      String text = str.getRemainder();
      ChatHandler handler = Main.db.getChatHandler(tag);
      if (Main.chatManager != null && (handler == null || !handler.isBody(lengths))) {
        text = Main.chatManager.received(asp.id, Main.db.getZone(zoneName), TITLE, user,
            DefaultDB.toUser(TITLE, null, asp.getAddress()), to, tag, text, lengths,
            hdr == null ? 0 : hdr.flags & 0x7F, inZone);
        // The chat manager may swallow a message by returning null.
        if (text == null) break;
      }
      if (hdr != null) {
        if (state == PRIVATECHAT) DefaultDB.toUser(rec);
        boolean status = false;
        if (zoneName.equals("/~/Public")) {
          // A status line is "name: status: doing", and a relayed one starts with "!target!". For
          // example, "!srv!bob: status: Away" gives who "bob" and the text "!srv!Away".
          int j = text.indexOf(": status: ");
          if (j >= 0) {
            status = true;
            int bang = text.lastIndexOf('!', j);
            String doing = text.substring(j + 10);
            String who;
            if (bang < 0) who = text.substring(0, j);
            else {
              who = text.substring(bang + 1, j);
              text = text.substring(0, bang + 1) + doing;
              // When the status is about someone other than the sender, it is shown as that
              // person's status, with the sender named as the relay.
              if (!DefaultDB.toName(user).equals(who)) {
                String relayed = DefaultDB.toUser(Main.db.getPeer(0, who, null));
                text = text + " (relayed via " + userToDisplay(user) + ")";
                user = relayed;
              }
            }
            updateDoing(who, doing);
          }
        }
        long id = asp.id;
        int showFlags = status ? 3 : 177;
        Main.ui.showChat(state == PRIVATECHAT ? 1 : 0, zoneName, user,
            DefaultDB.toUser(TITLE, null, asp.getAddress()), to, tag, text, lengths, showFlags,
            hdr.flags, inZone, id, to == null || to.equals(me), false, !status);
      }
      break;
    }
    case JOIN: {
      int level = DB.joinLevel(str.getToken());
      // With challenges on, a join above level 0 waits until the challenge is answered.
      if (!verified && allowChallenge && level > 0) {
        new Challenger(this, sc, asp, hdr);
        break;
      }
      // A join gets a longer timeout and a leave a shorter one.
      addToTimeout(sc, level > 0 ? DefaultProtocol.WAITFAILURE / 2 : -DefaultProtocol.WAITFAILURE / 2);
      Object rec[] = setJoined(zoneName, asp.getAddress(), user, level);
      if (rec == null && level > 0) break;
      Object zone[] = Main.db.getZone(zoneName);
      if (zone == null || DB.getFlag(zone, 8) < 7) break;
      String also = rec != null ? (String)rec[3] : null;
      if (level <= 0) {
        PexChatSender sender = new PexChatSender(this, JOINOK);
        sender.setAlso(also);
        Main.protocol.forward(3, sender, null, zoneName, null, user, level, null, 0, 1);
        break;
      }
      // Joins at any level other than 2 are sent to all members with the new member count. A
      // level-2 join is answered only to the joiner.
      int count = pexit.Util.intValue(zone[13]);
      if (level != 2) {
        PexChatSender sender = new PexChatSender(this, JOINOK);
        sender.setAlso(also);
        Main.protocol.forward(3, sender, null, zoneName, null, user + "\t" + (++count), level, null, 0, 1);
      } else {
        Main.protocol.send(3, rec, me, zoneName, null, user, level, null, 0, 1);
      }
      zone[13] = new Integer(count);
      restart(sc);
      if (level >= 2) Main.ui.sendGreeting(rec, zoneName, level);
      return;
    }
    case JOINOK: {
      Object zone[] = Main.db.getZone(zoneName);
      int current = DB.getFlag(zone, 8);
      if (current >= 7) break;
      boolean joining = false;
      if (!verified && allowChallenge && findJoining(zoneName, false) >= 0) {
        joining = true;
        Challenger challenger = findChallenger((String)zone[4], zoneName, false);
        if (challenger != null) {
          synchronized (challenger) {
            if (!challenger.verified) {
              challenger.setJoinOK(asp, hdr);
              restart(sc);
              return;
            }
            removeVerifier(challenger);
          }
        }
      }
      int level = DB.joinLevel(str.getToken());
      int newLevel = level < 0 ? 0 : level;
      if (user.equals(me)) {
        if (!verified && allowChallenge && level != current) {
          String owner = DefaultDB.toUser(Main.db.getPeer(0, null, new Address(asp.ip, 0).toString()));
          // An unverified JOINOK that changes my level is obeyed only if it comes from the zone's
          // owner.
          if (!zone[4].equals(owner)) break;
          if (!joining) {
            Challenger challenger = new Challenger(this, sc, asp, hdr);
            challenger.reply = owner;
            challenger.setJoinOK(asp, hdr);
            break;
          }
        }
        Joining pending = removeJoining(zoneName);
        if (pending != null) {
          // the owner's answer can come before the join's caller has set flag 8 to the level asked
          int asked = Math.max(current, pending.level);
          if (asked < level) {
            level = asked;
            newLevel = asked;
          }
        } else if (current <= level) break;
        DB.setFlag(zone, 8, newLevel);
        if (level <= 0) addToTimeout(sc, -DefaultProtocol.WAITFAILURE);
        else {
          addToTimeout(sc, DefaultProtocol.WAITFAILURE);
          zone[13] = new Integer(pexit.Util.intValue(str.getToken()));
        }
        if (level >= 2) {
          Main.ui.joinZone(this, zoneName, null, false, true);
          Main.ui.showChat(0, zoneName, me, null, null, null, "entered as " + DB.getJoinLevel(level),
              lengths, 2, 0, false, -1L, true, true, true);
          getMembers(zoneName);
          getZoneRecord(zoneName);
          break;
        }
        String reason = null;
        // A lower level is an ejection, and the next token gives the reason.
        if (level < current) {
          String why = str.getToken();
          reason = "You have been ejected from this zone. " + (why == null ? "" : " Reason: " + why);
        }
        if (level <= 0) Main.ui.leaveZone(zoneName, level < 0, reason);
        break;
      }
      // A JOINOK about someone else updates that member.
      setJoined(zoneName, null, user, newLevel);
      break;
    }
    case NEWOWNER: {
      Object zone[] = Main.db.getZone(zoneName);
      // Only the current owner may hand on the zone.
      if (zone[4].equals(user)) {
        String owner = str.getRemainder();
        zone[4] = owner;
        String who = null;
        String text;
        if (owner.equals(me)) {
          DB.setFlag(zone, 8, 7);
          DB.setFlag(Main.db.getMember(zoneName, user, false), 5, 6);
          DB.setFlag(Main.db.getMember(zoneName, me, false), 5, 7);
          text = "You are now the owner of this zone";
        } else {
          DB.setFlag(Main.db.getMember(zoneName, user, false), 5, 6);
          who = owner;
          text = "Is now the owner of this zone";
        }
        Main.ui.showChat(0, zoneName, who, null, null, null, text, null, 2, 0, false, -1L, true, true, true);
      }
      break;
    }
    case CHALLENGE: {
      if (findJoining(zoneName, false) < 0) break;
      String reply = zoneName + '\t' + me + '\t' +
          pexit.Util.makeConfirmation(str.getToken(), Main.getPassword(), Main.getRunKey());
      new Challenger(this, sc, asp, hdr, RESPONSE, reply);
      break;
    }
    case RESPONSE: {
      Challenger challenger = findChallenger(user, zoneName, false);
      if (challenger == null) break;
      String response = str.getToken();
      String msg = zoneName + "\t" + me + "\t" + user + "\t" + challenger.challenge + "\t" + response + "\n";
      // The answer to my challenge goes to the registrar. An owner also answers the challenge sent
      // back as the second token.
      sendServer(new AnyOut(new Header((byte)VERIFY, msg.length()), msg), false);
      if (DB.getFlag(Main.db.getZone(zoneName), 8) == 7) {
        String conf = pexit.Util.makeConfirmation(str.getToken(), Main.getPassword(), Main.getRunKey());
        String reply = zoneName + '\t' + me + '\t' + conf;
        AnyOut out = new UserOut(RESPONSE, new AddrStringPlus((String)Main.myself[4], reply, null));
        out.header.id = new GUID(asp);
        sendDirect(sc, out);
      }
      break;
    }
    case MESSAGEID: {
      Object zone[] = Main.db.getZone(zoneName);
      // Only the zone's owner may renumber a message.
      if (!user.equals(zone[4])) break;
      long oldId = pexit.Util.longValue(str.getToken());
      long newId = pexit.Util.longValue(str.getToken());
      QueryField fields[] = {new QueryField(0, 28, (Zone)zone[1]), new QueryField(1, 26, new Long(oldId))};
      Vector v = Main.db.query(1, fields, 1);
      if (v.size() > 0) ((Object[])v.elementAt(0))[1] = new Long(newId);
      break;
    }
    case CREATESTATUS: {
      int level = DB.joinLevel(str.getToken());
      Object zone[] = Main.db.getZone(zoneName);
      if (DB.getFlag(zone, 8) >= 7 && user.equals(Main.db.getParent(zone)[4]) && level == 0) {
        Main.ui.leaveZone(zoneName, true);
        Main.status(1, zoneName + "\nYou may not create this zone at this time.\nPlease choose another name or location.");
      }
      break;
    }
    case ARCHIVECHAT: {
      str.getToken();
      String tag = str.getToken();
      if (Main.isArchiver() && Main.getCentralArchive() != null)
        Main.getCentralArchive().newMessage(zoneName, user, tag, str.getRemainder(), lengths);
      break;
    }
    }
    byte mode = sc.mode;
    restart(sc);
    sc.mode = mode;
  }
  public boolean addMember(Object zone[], Object member[]) {
    return true;
  }
  public boolean deleteMember(Object zone[], Object member[]) {
    if (!Main.db.isGroupZone(zone) && !zone[3].equals("/Chat/Friends")) {
      Main.protocol.setMemberLevel((String)zone[3], member, 0, -2);
      return true;
    }
    return true;
  }
  public void setMemberLevel(String zoneName, Object rec[], Object member[], int level, int oldLevel) {
    if (level == oldLevel) return;
    Object zone[] = Main.db.getZone(zoneName);
    if (zone == null || Main.db.isGroupZone(zone)) return;
    String me = Main.getMyUser();
    // A lowered member is told when it is below level 2. Everyone else is told unless the level is
    // 2.
    if (level < oldLevel) {
      String user = DefaultDB.toUser(rec);
      if (level < 2) Main.protocol.send(3, rec, me, zoneName, null, user, level, null, 0, 1);
      if (level != 2) Main.protocol.forward(3, null, null, zoneName, null, DefaultDB.toUser(rec), level, null, 0, 1);
      Main.ui.setJoined(zoneName, user, level);
    } else {
      // A raised member stays at the old level until it accepts the invite.
      DB.setFlag(member, 5, oldLevel);
      sendInvite(zoneName, rec, member, level, oldLevel, me);
    }
  }
  private void sendInvite(String zoneName, Object rec[], Object member[], int level, int oldLevel, String me) {
    String text = oldLevel <= 0
        ? "You have been invited to join zone: " + zoneName + " at level: " + DB.getJoinLevel(level)
        : "You have been invited to increase your membership level to " + DB.getJoinLevel(level) + " in " + zoneName;
    // The mod marks where the zone name sits in the invite text.
    InviteStringMod mod = new InviteStringMod(text.indexOf(zoneName), zoneName.length(), zoneName, level);
    Main.protocol.send(rec, me, oldLevel <= 0 ? null : zoneName, null, text, new Object[] {mod}, 0, 1);
  }
  public void setMemberMaxLevel(String zoneName, Object rec[], Object member[], int level, int oldLevel) {
    if (level == -1 && member != null) Main.db.deleteRecord(7, member);
  }
  private Challenger findChallenger(String owner, String zoneName, boolean remove) {
    int i = indexOfChallenger(owner, zoneName);
    if (i < 0) return null;
    Challenger challenger = (Challenger)challengers.elementAt(i);
    if (remove) challengers.removeElementAt(i);
    return challenger;
  }
  /**
   * This matches the zone (the challenger's first token) and the owner (reply). The loop ends when
   * elementAt throws.
   */
  private int indexOfChallenger(String owner, String zoneName) {
    try {
      for (int i = 0; ; i++) {
        Object o = challengers.elementAt(i);
        if (o instanceof Challenger) {
          Challenger challenger = (Challenger)o;
          if (zoneName.equals(challenger.user) && owner.equals(challenger.reply)) return i;
        }
      }
    } catch (Exception e) {
      return -1;
    }
  }
  private void gotVerify(StreamConnection sc, String in) {
    // The payload is the challenger key followed by a tab and "OK", or another result. The last
    // tab splits the two.
    int tab = in.lastIndexOf('\t');
    restart(sc);
    if (tab < 0) return;
    verify(challengers, in.substring(0, tab), in.substring(tab + 1).equals("OK"));
  }
  private void gotReceipt(StreamConnection sc, AddrStringPlus asp) {
    Str str = new Str(asp.string);
    str.delimiters = "\t";
    str.skipwhite = false;
    ReceiptMessage message = findReceipt(pexit.Util.longValue(str.getToken()), true);
    if (message != null) message.messageSent(sc);
    restart(sc);
  }
  private void sendReceipt(String user, long id) {
    send(Main.db.getPeer(user), null, new UserOut(RECEIPT, new AddrStringPlus((String)Main.myself[4], null, null, id)), 1,
        null, 0);
  }
  private ReceiptMessage findReceipt(long id, boolean remove) {
    for (int i = 0, n = receipts.size(); i < n; i++) {
      ReceiptMessage message = (ReceiptMessage)receipts.elementAt(i);
      if (message.getID() == id) {
        if (remove) receipts.removeElementAt(i);
        return message;
      }
    }
    return null;
  }
  private boolean requestReceipt(Connector connector) {
    ReceiptMessage message = new ReceiptMessage(this, connector);
    // A payload with no id cannot be receipted.
    if (message.getID() == -1L) return false;
    receipts.addElement(message);
    // The id is tracked first, then the receipt is asked for.
    connector.ao.header.flags |= RECEIPTREQ;
    return true;
  }
  public void addVerifier(String zoneName, String user, String challenge, String response, MultiStep step) {
    String msg = zoneName + "\t" + Main.getMyUser() + "\t" + user + "\t" + challenge + "\t" + response + "\n";
    sendServer(new AnyOut(new Header((byte)VERIFY, msg.length()), msg), false);
    challengers.addElement(step);
  }
  public MultiStep getVerifier(Object o) {
    int i = challengers.indexOf(o);
    return i < 0 ? null : (MultiStep)challengers.elementAt(i);
  }
  public void removeVerifier(MultiStep step) {
    challengers.removeElement(step);
  }
  public static String getChatFrom(String msg) {
    Str str = new Str(msg);
    str.delimiters = "\t";
    str.skipwhite = false;
    str.getToken();
    String addr = DefaultDB.toAddress(str.getToken());
    // This is the host part of the sender's address, before the first ':'.
    return addr.substring(0, addr.indexOf(":"));
  }
  private Object[] setJoined(String zoneName, String addr, String user, int level) {
    Object zone[] = Main.db.getZone(zoneName);
    if (zone == null) return null;
    String me = Main.getMyUser();
    boolean owner = DB.getFlag(zone, 8) == 7;
    Object member[] = Main.db.getMember(zoneName, user, false);
    Object rec[] = null;
    boolean changed = true;
    if (level != 0) {
      rec = Main.db.getPeer(user);
      setOnline(rec);
      int trust = DB.getFlag(rec, 15);
      String reason;
      // The owner checks the join. A refusal is sent as a JOINOK at level 0 carrying the reason.
      if (owner && (reason = Main.getSecurityManager().okToJoin(rec, zone, level, trust)) != null) {
        sendUser(JOINOK, rec, null, zoneName + "\t" + user + "\t" + DB.getJoinLevel(0) + "\t" + reason,
            7, false, null, 0, -1L, 1);
        return null;
      }
      if (member == null) Main.db.addMember((Zone)zone[1], user, level, zone[15] == null ? -1 : DB.getFlag(zone, 15), false);
      else if (DB.getFlag(member, 5) != level) DB.setFlag(member, 5, level);
      else changed = false;
    } else {
      if (member == null) return null;
      if (DB.getFlag(member, 5) == 0) changed = false;
      // A member whose field 6 is below 7 is kept at level 0, and any other member is removed.
      if (member[6] != null && DB.getFlag(member, 6) < 7) DB.setFlag(member, 5, 0);
      else Main.db.getMember(zoneName, user, true);
    }
    if (!user.equals(me) && changed) Main.ui.setJoined(zoneName, user, level);
    // Only the owner gets the joiner's record back.
    if (!owner) return null;
    return rec;
  }
  /*
   * ACTIONABLE INTERFACE
   */
  /** Actionable interface, given so GUI can query what user actions it takes.
   *  The returned array lists all actions a plugin allows, or null if none.
   */
  public Action[] getActions() { return actions; }
  
  public String getTtitle() {
    return TITLE;
  }
  /*
   * LENGTH INTERFACE
   */
  public int length() {
    return 0;
  }
  public void sending() {}
  
  public void startConfiguration(Container parent,int mode) {}
  
  /** Set a configurable option.
   * @return error message if there was an error, null otherwise.
   */
  public String setParameter(Object pref, Object value) {
    switch (((Number) pref).intValue()) {
    case 30:  TTL = (byte)pexit.Util.intValue(value); new Byte(TTL); break;
    case 31:  MAXFANOUT = pexit.Util.intValue(value); new Integer(MAXFANOUT); break;
    case 32:  relayAllowed = pexit.Util.booleanValue(value); new Boolean(relayAllowed); break;
    case 33:  allowChallenge = pexit.Util.booleanValue(value); new Boolean(allowChallenge); break;
    case 130: MINTRUST = pexit.Util.intValue(value); new Byte((byte)MINTRUST); break;
    case 131: MAXTRUST = pexit.Util.intValue(value); new Byte((byte)MAXTRUST); break;
    }
    return null;
  }
  
  public Object getParameter(Object pref) {
    switch (((Number) pref).intValue()) {
    case 30:  return new Byte(TTL);
    case 31:  return new Integer(MAXFANOUT);
    case 32:  return new Boolean(relayAllowed);
    case 33:  return new Boolean(allowChallenge);
    case 130: return new Byte((byte)MINTRUST);
    case 131: return new Byte((byte)MAXTRUST);
    }
    return null;
  }
  
  public String[] getChoices(Object pref) {
    switch (((Number) pref).intValue()) {
    case 130:
    case 131: return Main.db.getField("Status", DB.getTableZone(2)).values;
    }
    return null;
  }
  public int getVersion() {
    return 33751552;
  }
  public boolean isConfigurable() {
    return false;
  }
  public boolean isDirectChatZone(String dispName) {
    // This matches the names by prefix and leaves out user zones. The zone must exist.
    return dispName != null &&
      (dispName.startsWith("/~/Public")||dispName.startsWith("/Chat/Friends")||
       dispName.startsWith("/~/Peer")||dispName.startsWith("/Search/Personal")) &&
    !((Zone)Main.db.getZone(dispName)[1]).isUserZone();
  }
  public boolean isConfigured(int mask) { return true; }
  
  /** IDLE */
  
  /** after Idleable gets qued into idlers list, how many seconds before first call */
  public int getWaitSecs() { return waitSecs; }
  
  /** Seconds without user activity before the INACTIVE call */
  public int getInactiveSecs() { return 60*Main.ui.getIdleTimeoutMinutes(); }
  
  /**
   * @param Id -- a string identifying who is calling
   * @param param -- passed by caller
   */
  public void call(String Id, Object param) {
    // Each IDLE call comes 4 or 5 seconds after the last one, and the calls run in a cycle of 12.
    // Query verifiers wake at slot 0, joins at the odd slots and close verifiers at slots 4 and
    // 10.
    if (Id == "IDLE") {
      waitSecs = (int)(Math.random() * 2) + 4;
      switch (calls++ % 12) {
      case 0: wakeup(queryVerifiers); break;
      case 1: case 3: case 5: case 7: case 9: case 11: wakeup(joinings); break;
      case 4: case 10: wakeup(closeVerifiers);  break;
      }
      // The relay check runs every initRelay calls, and the interval doubles until it passes 180:
      // 12, 24, 48, 96, 192.
      if (calls % initRelay == 0) {
        initRelay();
        if (initRelay < 60*3) initRelay *= 2;
        wakeup(challengers);
      }
      if (Main.isAutoConnect() && calls % ping == 0) {
        pingAll();
        // The first call pings at once, then the interval is 60 calls and doubles up to 960: 60,
        // 120, 240, 480, 960.
        if (ping < 24) ping = 60;
        else if (ping < 60*12) ping *= 2;
      }
      if (Main.isAutoConnect() && calls % addAuto == 0) {
        addPeersAuto();
        // Peer search starts at call 5, then the interval is 360 calls and doubles up to 2880:
        // 360, 720, 1440, 2880.
        if (addAuto < 4*12) addAuto = 60*6;
        else if (addAuto < 24*60*2) addAuto *= 2;
      }
      // The heartbeat is sent every 2880 calls, which at about 4.5 seconds a call is about 3.6
      // hours.
      if (calls % (24*60*2) == 0) {
        sendHeartbeat();
      }
    } else if (Id == "INACTIVE") {
      setDisplayedStatus(3);
      inactive = true;
    } else if (Id == "ACTIVE") {
      if (inactive) {
        Main.pex.setDisplayedStatus(0);
        inactive = false;
      }
    } else
      showPeersDialog(param);
  }
  
  void initRelay() {
    // Servers and zone owners keep no relay.
    if (Main.getMyTrust() == DB.TRUSTSERVER || Main.isZoneOwner()) {
      return;
    }
    Object rectmp[] = null;
    if (relayUser != null) {
      rectmp = Main.db.getPeer(relayUser);
      int trusttmp = DB.getFlag(rectmp, 15);
      // A relay with trust 5..7 and an open connection is kept.
      if (trusttmp >= 5 && trusttmp <= 7) {
        StreamConnection cobj = null;
        if (rectmp[18] instanceof Copier) cobj = ((Copier)rectmp[18]).getConnection();
        else if (rectmp[18] instanceof StreamConnection) cobj = (StreamConnection)rectmp[18];
        if (cobj != null && cobj.socket != null && cobj.mode != 5) {
          return;
        }
      }
    }
    Vector vec = Main.db.getPeers(0, 5, 5, true);
    if (vec.size() == 0) vec = Main.db.getPeers(0, 6, 7, true);
    int j, n = vec.size();
    String oldRelay, user;
    // The choice goes to the first peer with flag 16 at 0 that is not marked bad and is not the
    // old relay. The fallbacks are the Chatrooms owner and then the registrar.
    for (j = 0, oldRelay = relayUser, relayUser = null; j < n; j++) {
      rectmp = (Object[]) vec.elementAt(j);
      if (DB.getFlag(rectmp, 16) == 0 && !(rectmp[18] instanceof BadPeer) &&
          (!(user = DefaultDB.toUser(rectmp)).equals(oldRelay) || oldRelay == null)) {
        relayUser = user;
        break;
      }
    }
    if (relayUser == null) {
      if ((relayUser = (String)Main.db.getZone("/Chat/Chatrooms")[4]) != null) rectmp = Main.db.getPeer(relayUser);
    }
    if (relayUser == null) {
      if (serverRec == null) return;
      relayUser = DefaultDB.toUser(serverRec);
      rectmp = serverRec;
    }
    // A relay that already has a slot (connection, copier or ping) gets no second connection.
    if (rectmp[18] != null) return;
    addConnection(rectmp, -1, null, 0);
  }
  
  public void ownerAdmin() {
    adminCalls++;
    // Everything is saved on each call, and the owners file is reloaded every 4 calls.
    Main.db.saveAll();
    if (adminCalls % 4 == 0) loadOwners();
    // After more than 92 calls, zones are aged once in the 2 o'clock hour, and the count starts
    // again.
    if (Main.isZoneOwner() && adminCalls > 23 * 4) {
      Calendar cal = Calendar.getInstance();
      if (cal.get(Calendar.HOUR_OF_DAY) == 2) {
        adminCalls = 0;
        ageZones();
      }
    }
  }
  
  protected void loadOwners() {
    String fname = Main.home + "owners.txt";
    String in = FileUtil.read(fname);
    if (in == null) return;
    int nzones = 0, nzonesMe = 0;
    // The file is a list of zone and owner pairs split by tabs or line ends. Blank tokens are
    // skipped.
    Str str = new Str(in, "\t\n\r");
    str.skipwhite = true;
    String zone, owner = null, lastOwner = "", addr = null, zoneaddr = "";
    String me = "pex:" + Main.getMyself(3) + "/", myName = Main.getMyUser();
    Object zonerec[];
    while ((zone = str.getToken()) != null) {
      if (zone.length() == 0) continue;
      owner = str.getToken();
      zonerec = Main.db.getZone(zone);
      if (zonerec == null) {
        Main.log(4, "pex.loadOwners: no zone: " + zone);
        continue;
      }
      // The owner's record is looked up once for each run of the same owner.
      if (!sameUserBase(owner, lastOwner)) {
        lastOwner = owner;
        addr = DefaultDB.toUser(Main.db.getPeer(owner));
      }
      zonerec[4] = addr;
      nzones++;
      if (sameUserBase(addr, me)) {
        zonerec[4] = myName;
        DB.setFlag(zonerec, 8, 7);
        nzonesMe++;
        try {
          String recommender = (String)((Relatives)zonerec[11]).parent[4];
          // Each zone of mine is announced to its parent's owner, but only once while that owner
          // stays the same.
          if (recommender != null && !sameUserBase(recommender, zoneaddr) && !sameUserBase(recommender, me)) {
            Vector v = new Vector(1);
            v.addElement(zonerec);
            send(Main.db.getPeer(recommender), relayUser,
                new RoutedQueryResponseOut(new GUID(), (byte)0, 6, v), 7, null, 0);
            zoneaddr = recommender;
          }
        } catch (Exception e) {}
      } else {
        DB.setFlag(zonerec, 8, 0);
      }
    }
    Main.log(4, "pex.loadOwners: me: " + nzonesMe + " others: " + (nzones - nzonesMe));
  }
  
  private boolean sameUserBase(String addr1, String addr2) {
    // Only the part before '/' is compared. For example, "a/x" and "a/y" are the same.
    if (addr1.equals(addr2)) return true;
    int n = addr1.indexOf('/');
    if (n >= 0) addr1 = addr1.substring(0, n);
    n = addr2.indexOf('/');
    if (n >= 0) addr2 = addr2.substring(0, n);
    return addr1.equals(addr2);
  }
  
  private void ageZones() {
    Vector v = Main.db.getAll(6);
    // A week is 604,800,000 ms, which fits in an int.
    long aWeekAgo = System.currentTimeMillis() - 7 * 24 * 3600 * 1000;
    int nzones = 0;
    for (int i = 0, n = v.size(); i < n; i++) {
      Object rec[] = (Object[])v.elementAt(i);
      // Only leaf user zones whose "touched" option is older than a week are deleted. Zones
      // without that option stay.
      if (!((Zone)rec[1]).isUserZone() ||
          (((Relatives)rec[11]).children != null && ((Relatives)rec[11]).children.length > 0)) continue;
      String touched = DB.getOption(rec, 18, "touched");
      if (touched == null || pexit.Util.longValue(touched) >= aWeekAgo) continue;
      Main.db.deleteRecord(6, rec);
      nzones++;
    }
    Main.log(4, "pex.ageZones: dropped " + nzones);
  }
  
  protected void addPeersAuto() {
    int n;
    int maxpex = 10;
    synchronized (Main.db) {
      n = Main.db.getAll(2).size();
      // With the table full, up to maxConnected records are counted as dropped: 10% of MAXPEERS,
      // and at least MAXFANOUT. Records with flag 15 at 0 go first, then those at 2.
      if (n >= DefaultProtocol.MAXPEERS) {
        int maxConnected = DefaultProtocol.MAXPEERS * maxpex / 100;
        if (maxConnected < MAXFANOUT) maxConnected = MAXFANOUT;
        try {
          QueryField qfields[] = new QueryField[] {
            new QueryField(14, 25, new Byte((byte)0)),
            new QueryField(15, 17, new Byte((byte)0)),
            new QueryField(18, 24, null)
          };
          int dropped = Main.db.query(2, qfields, maxConnected, 1).size();
          n -= dropped;
          int more = maxConnected - dropped;
          if (more > 0) {
            qfields[1].value = new Byte((byte)2);
            n -= Main.db.query(2, qfields, more, 1).size();
          }
        } catch (OutOfMemoryError e) {
          return;
        }
      }
    }
    QueryField qfields[] = new QueryField[] {
      new QueryField(14, 25, new Byte((byte)0)),
      new QueryField(4, 56, null)
    };
    Vector res = Main.db.query(2, qfields, -1, 0);
    QueryField sfields[] = new QueryField[] {
      new QueryField(11, 9, new Byte(addRounds < DB.getNKBSpeeds() ?
          (byte)addRounds : (byte)DB.getNKBSpeeds())),
      new QueryField(14, 25, new Byte((byte)0)),
      new QueryField(4, 56, null),
      new QueryField(4, 56, ""),
      new QueryField(17, 9, new Byte((byte)5))
    };
    byte searchFields[] = QueryField.toBytes(sfields);
    byte searchQuery[] = new byte[0];
    int n2 = res.size();
    // The free slots are split over half of the candidates. For example, MAXPEERS 500, n 300 and
    // 40 candidates give 200 / 20 = 10 per peer, and at least 1.
    int perPeer = DefaultProtocol.MAXPEERS - n;
    if (n2 > 2) perPeer /= n2 / 2;
    if (perPeer == 0) perPeer = 1;
    int qnum = DefaultProtocol.initQuery(66, null, DefaultProtocol.MAXPEERS - n);
    int oldTrust = MAXTRUST;
    // MAXTRUST is raised to 9 so query() refuses no peer during this search, and it is put back
    // afterwards.
    MAXTRUST = 9;
    int didWorkers = DefaultProtocol.getWorkers() / 4;
    if (didWorkers < 1) didWorkers = 1;
    int skip;
    skip = n2 / didWorkers;
    if (skip < 2) skip = 2;
    // This walks the candidates with random steps below skip. A step of 0 asks the same peer
    // again.
    for (int k = 0; k < n2; k += (int)(Math.random() * skip)) {
      Object rec[] = (Object[])res.elementAt(k);
      try {
        query(rec, 2, null, qnum, null, null, sfields, searchFields, searchQuery, null,
            0, 66, perPeer, false, false, 0);
      } catch (Exception e) {}
    }
    MAXTRUST = oldTrust;
    addRounds++;
  }
  
  private static long lastQueryTime;
  
  private void showPeersDialog(Object p) {
    int n = DefaultProtocol.MAXPEERS - Main.db.getAll(2).size();
    if (n < 10) n = 10;
    PeersDialog d = new PeersDialog(p, n);
    if (d.max == 0 || d.peerQuery == null) return;
    // Asking for more peers than there is room for raises MAXPEERS.
    if (d.max > n) DefaultProtocol.MAXPEERS += d.max - n;
    int qnum = DefaultProtocol.initQuery(194, null, d.max);
    int oldTrust = MAXTRUST;
    MAXTRUST = 9;
    query(Main.db.getPeer(0, d.selectedFrom, null), 2, null, qnum, null, null, null, d.peerQuery, null,
        null, 0, 194, d.max, false, false, 0);
    MAXTRUST = oldTrust;
  }
  
  Object[] getPeer(String protocol, String addr) {
    Object rec[] = Main.db.getPeer(0, protocol, addr);
    if (protocol != null) setOnline(rec);
    return rec;
  }
  
  public boolean failure(Connection conn, Exception e) {
    boolean closeit = false;
    // No exception means a timeout. IO errors and lost streams close the connection. Other errors
    // close it only if it cannot recover, and reset it otherwise.
    if (e == null) closeit = conn.timeout();
    else if (e instanceof IOException) closeit = true;
    else if (((StreamConnection)conn).is == null && ((StreamConnection)conn).os == null) closeit = true;
    else { closeit = conn.recoverable(); restart(conn); }
    if (closeit) {
      // A connection to my own address is never treated as failed.
      if (conn.getAddress().equals(Main.getMyself(4))) return true;
      if (conn.other instanceof LogonOut) {
        Main.loggedonOK(serverRec, "Could not connect to registrar.");
      }
      Object rec[] = Main.db.getRecord(DB.TBLPEERS, DB.PEERCONNECTION, conn);
      if (rec != null) {
        // A refused connection counts now. An unknown host is noted without counting now, and an
        // unreachable route marks the peer as behind a firewall.
        if (e instanceof ConnectException || e instanceof UnknownHostException)
          adjustPeerFlag(rec, e instanceof ConnectException);
        else if (e instanceof NoRouteToHostException)
          DB.setFlag(rec, DB.PEERFIREWALL, DB.FIREWALLCONFIRMED);
        // A client drops peers whose trust is below the deny level when they fail with an error. A
        // server keeps its peers and gives back the connection slot's status.
        if (e != null && Main.getMyTrust() < DB.TRUSTSERVER && DB.getFlag(rec, DB.PEERTRUST) < DB.TRUSTDENY) {
          Main.db.deleteRecord(DB.TBLPEERS, rec);
        } else if (Main.getMyTrust() >= DB.TRUSTSERVER) {
          if (e != null) adjustPeerFlag(rec, false);
          if (rec[DB.PEERCONNECTION] instanceof UserConnection) rec[DB.PEERCONNECTION] = ((UserConnection)rec[DB.PEERCONNECTION]).status;
        } else if (conn == server) {
          releasePeer(rec);
        } else if (relayUser != null && relayUser.equals(DefaultDB.toUser(rec))) {
          releasePeer(rec);
          // marked down like any failed peer, so initRelay does not pick it again at once
          rec[DB.PEERCONNECTION] = new BadPeer();
          initRelay();
        } else {
          releasePeer(rec);
          rec[DB.PEERCONNECTION] = new BadPeer();
        }
      }
      closing(conn, false, politeClose, e != null);
    }
    if (conn.mode == 4) restart(conn);
    return closeit;
  }
  
  void start(Connection conn) {
    // Every message starts with a 24-byte header.
    conn.wantClass = clHeader;
    conn.wantBytes = 24;
    conn.flags &= 0x0FFFFFFF;
    conn.state = CLIENTFAKE;
    conn.mode = 2;
  }
  /**
   * Resets the connection to wait for a header and forgets what it held.
   */
  public void restart(Connection conn) {
    start(conn);
    conn.other = null;
  }
  public Connection newConnection(Connection conn) {
    if (conn instanceof PexConnection) return conn;
    // Connections are counted when made, and closing() counts them down except on a polite close.
    connectionCount++;
    PexConnection newConn = new PexConnection();
    if (conn != null) conn.copyTo(newConn);
    return newConn;
  }
  protected void closing(Connection conn, boolean removeGUID, boolean fromClose, boolean now) {
    if (!fromClose) connectionCount--;
    LinkedObject send = conn.send;
    // Relays still queued give their paused source connections back their bytes and let them read
    // again.
    for (; send != null; send = (LinkedObject)send.next) {
      if (send.object instanceof Waiting) {
        Waiting w = (Waiting)send.object;
        w.tr.available = w.n;
        if (w.tr.available == 0) w.tr.at = 0;
        byte mode = w.co.mode;
        start(w.co);
        w.co.mode = mode;
        w.co.setBusy(false);
      }
    }
    verify(closeVerifiers, conn, !now);
    if (conn == server) server = null;
    if (removeGUID) {
      Object rec[] = Main.db.getRecord(2, 18, conn);
      if (rec != null) releasePeer(rec);
    }
    try {
      // A polite close drops the queue and sends CLOSE to the other end.
      if (fromClose) {
        ((StreamConnection)conn).socket.setSoLinger(true, 1000);
        conn.send = null;
        send(conn, new Header(new GUID(conn.getAddress()), (byte)CLOSE, (byte)0, 0), false);
      } else ((StreamConnection)conn).socket.setSoLinger(true, 1000);
    } catch (Exception e) {}
  }
  public void close(Connection conn) {
    closing(conn, true, false, false);
  }
  /**
   * A connection or a running ping is cleared from the peer's slot. A copier stays.
   */
  private void releasePeer(Object rec[]) {
    if (rec[18] instanceof Connection) rec[18] = null;
    else if (rec[18] instanceof Pinger) {
      ((Pinger)rec[18]).stop();
      rec[18] = null;
    }
  }
  /**
   * Opens a connection for the peer and puts it, or null, in peer[18].
   */
  protected StreamConnection addConnection(Object rec[], int state, Object other, int priority) {
    StreamConnection conn = (StreamConnection)Main.protocol.addConnection((String)rec[4], this, state, other, priority);
    // The connection's trust is the peer's flag 15.
    if (conn != null) conn.trust = (byte)DB.getFlag(rec, 15);
    // The slot is set even when the connection fails, to null.
    rec[18] = conn;
    return conn;
  }
  public String getProtocols() {
    return TITLE;
  }
  public boolean isZoneController() {
    return true;
  }
  public String getTitle() {
    return TITLE;
  }
  
  public void stopQuery(int qnum, String user, int trust) {}
  public void clearQuery(int qnum, String address, int port, Vector responses) {}
  
  public boolean changePeer(int change, Object rec[]) {
    switch (change) {
    case 0:
      setMembership(rec, true, false, false);
      break;
    case 1:
      setMembership(rec, true, true, true);
      break;
    case 2:
      Vector v = Main.db.query(2, rec, 1, 0);
      int oldTrust = 0;
      if (v.size() == 1) oldTrust = DB.getFlag((Object[])v.elementAt(0), 15);
      changed(rec, oldTrust);
      break;
    case 3:
      // Case 3 saves the peer before an edit, and case 4 compares against that copy after the
      // edit.
      savedPeer = rec.clone();
      break;
    case 4:
      changed(rec, DB.getFlag(savedPeer, 15));
      renamePeerInZones(rec);
      break;
    }
    return true;
  }
  private void changed(Object rec[], int oldTrust) {
    if (rec[18] instanceof Connection) ((Connection)rec[18]).trust = (byte)DB.getFlag(rec, 15);
    // Outside edits, the Friends membership changes only when trust moved into or out of 6..7.
    setMembership(rec, false, oldTrust >= 6 && oldTrust <= 7,
        oldTrust >= 2 && oldTrust <= 7);
  }
  private void renamePeerInZones(Object rec[]) {
    if (rec[3] == null || ((String)rec[3]).length() == 0 ||
        rec[4] == null || ((String)rec[4]).length() == 0 ||
        (rec[4].equals(savedPeer[4]) && rec[3].equals(savedPeer[3]))) return;
    String newUser = DefaultDB.toUser(rec), oldUser = DefaultDB.toUser(savedPeer);
    QueryField f[] = new QueryField[] {
      new QueryField(3, 24, oldUser)
    };
    Vector v = Main.db.query(7, f, -1, 0);
    for (int k = 0, n = v.size(); k < n; k++) {
      Object member[] = (Object[])v.elementAt(k);
      Main.db.startUpdate(7, member);
      member[3] = newUser;
      Main.db.saveUpdate(7, member);
    }
  }
  
  /**
   * edit is set when the peer record itself was changed.
   */
  private void setMembership(Object rec[], boolean edit, boolean wasFriend, boolean server) {
    int trust = DB.getFlag(rec, 15);
    boolean isFriend = trust >= 6 && trust <= 7;
    // With no edit, the peer is added to or removed from Friends when its friend status differs
    // from before.
    if (edit ? isFriend : isFriend != wasFriend) setMembership(rec, "/Chat/Friends", !wasFriend);
  }
  private void setMembership(Object peer[], String zoneName, boolean add) {
    Zone zone = Zone.newZone(zoneName);
    String newUser = DefaultDB.toUser(peer);
    if (add) {
      if (Main.db.getMember(zone, newUser, false) == null)
        Main.db.addMember(zone, newUser, 4, 6, false);
    } else Main.db.getMember(zone, newUser, true);
  }
  
  public String getChatZone(Object dst[]) {
    return "/~/Public";
  }
  public boolean isButtonEnabled(String buttonName) { return true; }
  public void downloadAttachment(Copier copier) {
    Main.protocol.download(copier.getRecord(), -1, true, false, copier);
  }
  public boolean startChat(String user, String fr) {
    Object rec[] = Main.db.getZone(user);
    return (fr != null || rec == null || DB.getOption(rec, 18, "-c") == null);
  }

  public boolean isReadOnly(String user, String zoneName) {
    return false;
  }  

  ////////////////////////// Replaceable address Methods  ////////////
  public String userToDisplay(String in) {
    int slash = in.lastIndexOf('/');
    // For example, "bob/" is shown as "bob". displayToUser adds the slash back.
    if (slash < 0) return in;
    return in.substring(0, slash);
  }
  public String displayToUser(String in) {
    return in + '/';
  }
  
  public int peerQueryFields(int i) { return -1; }
  
////////////////////////////////////////////////////////////////////////
////                  Chat Subprotocol methods.                     ////
////////////////////////////////////////////////////////////////////////

  public int getChatZoneTypes() { return 1; }
  public boolean isProfileSupport(boolean peerSupport) { return true; }
  public boolean loadZoneProfile(Object zone[], int mode) { return loadProfileFor(zone, null, mode); }
  public boolean loadPeerProfile(Object rec[], int mode) { return loadProfileFor(null, rec, mode); }
  private static boolean loadProfileFor(Object zone[], Object rec[], int mode) {
    String user;
    if (zone != null) {
      // A zone's profile is the one of its owner. A zone with no owner has none.
      user = (String)zone[3];
      String alias = (String)zone[4];
      if (alias == null) {
        if (mode == 0) Main.status(1, "No profile available for " + user);
        return false;
      }
      rec = Main.db.getPeer(alias);
      DefaultDB.toUser(rec);
    } else user = DefaultDB.toUser(rec);
    Object interests[] = Main.db.getZone("/Search/Personal/Interests");
    QueryField q[] = { new QueryField(3, 24, (String)rec[3]) };
    byte searchKey[] = QueryField.toBytes(q);
    BitSet groups = new BitSet();
    int qnum = DefaultProtocol.initQuery(1, 1, -1, 0,
        (Zone)interests[1], DefaultProtocol.MAXRESPONSESIN);
    Object qrec[][] = new Object[1][];
    qrec[0] = Main.db.newRecord(interests);
    qrec[0][7] = user;
    QueryField extended[] = Main.getExtendedQuery().toQuery((Layout)interests[10], groups, qrec, false, false);
    DefaultProtocol.queryOne(rec, 1, interests, qnum, groups, qrec,
        q, Main.getExtendedQuery().toBytes(extended), searchKey, 65,
        DefaultProtocol.MAXRESPONSESIN, false, false, 64);
    return true;
  }
  
  /**
   * The user's interest record is replaced by the one received.
   */
  private void addInterestRecord(Object rec[]) {
    QueryField q[] = {
        new QueryField(0, 28, Main.db.getZone("/Search/Personal/Interests")[1]),
        new QueryField(7, 24, rec[7])
    };
    Main.db.query(1, q, 1, 1);
    Main.db.addRecord(1, rec);
  }
  
  public void loadCustomEmoticon(Object rec[], String tag) {
    Object zone[] = Main.db.newRecord(Main.db.getZone("/~/Emoticons"));
    zone[4] = tag;
    String name = Main.db.toDataReference(10, 3, zone);
    String user = DefaultDB.toUser(rec);
    Object from[] = Main.db.newRecord("/Search/File");
    from[8] = name;
    from[9] = new Long(0L);
    from[7] = user;
    EmoticonCopy copier = new EmoticonCopy(this, name, user, from, zone);
    // Only one emoticon download runs at a time. Later ones are chained, and each finished copy
    // starts the next.
    synchronized(this) {
      if (emoticonCopy == null) {
        Main.protocol.download(from, 0, false, true, copier);
        emoticonCopy = copier;
      } else emoticonCopy.setNext(copier);
    }
  }
  
  ////////////////////////////////////////////////////////////////////////
  ////                 Protocol Specific methods.                     ////
  ////////////////////////////////////////////////////////////////////////
  
  public void getTop(Object[] zone) {
    new Joining(this, zone).getTop();
  }
  
  protected class ChatFakeSender implements Sender, Length {
    protected int priority;
    public ChatFakeSender(int p) { priority = p; }
    /**
     * The sender removes itself from the extras so it is not run again.
     */
    public boolean send(Connection conn, Object o) {
      Length extra[] = ((AddrStringPlus)((AnyOut)o).out).plus.extra;
      try { Util.remove(extra, this); } catch (Exception e) {}
      synchronized (conn) {
        TransCopy c = TransCopy.getCopier(priority, conn);
        // While a prioritized transfer runs on the connection, the message is queued behind it as
        // a fake copy.
        if (priority >= 1 && c != null) {
          TransCopy fake = new FakeCopy((StreamConnection)conn, o);
          fake.setPriority(priority);
          c.append(fake);
          return true;
        }
      }
      Sender sender = senderOf(extra);
      if (sender != null) sender.send(conn, o);
      else conn.send(o, false);
      return true;
    }
    public void cancel() {}
    public int length() { return 0; }
    public void sending() {}
  }
  
  /**
   * <p>Looks up a shared file by its request path.</p>
   *
   * @param path The requested path.
   * @see HttpPeer#getName(java.lang.String)
   * @return the file, or null if it is not available.
   */
  public DBFile getFile(String path) {
    // Only files whose stream is open are served.
    String name = HttpPeer.getName(path);
    DBFile dbf = Main.db.getFile(name);
    if (dbf != null && dbf.is != null) {
      dbf.protocolName = TITLE;
      dbf.server = "Northwind";
      return dbf;
    }
    return null;
  }
  
  public URL getURL(String host, Object dst[]) {
    try {
      String proto = "http://" + host;
      return new URL(proto + getURLPath(host, dst));
    } catch (Exception e) {
      return null;
    }
  }
  
  public String getURLPath(String host, Object dst[]) {
    return "/" + routeName(dst);
  }
  
  private String routeName(Object dst[]) {
    // This gives "&id" when the record is known locally, for example "&42", and the path
    // otherwise.
    return dst[1] == null || Main.db.getRecord(1, 1, dst[1]) == null ?
        (String)dst[8] : "&" + dst[1];
  }
  
  static Class loadClass(String s) {
    try {
      // A missing message class fails the class loading of Peer with NoClassDefFoundError.
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  // Access for the helper classes of this protocol.
  static Vector getQueryVerifiers() {
    return queryVerifiers;
  }
  static Vector getCachedVector() {
    return cachedVector;
  }
  static Vector setCachedVector(Vector v) {
    cachedVector = v;
    return v;
  }
  static void accessAdjustPeerFlag(Peer peer, Object rec[], boolean now) {
    peer.adjustPeerFlag(rec, now);
  }
  static Vector getJoinings() {
    return joinings;
  }
  static boolean accessSendJoin(Peer peer, String zoneName, Object zone[], String joinLevel) {
    return peer.sendJoin(zoneName, zone, joinLevel);
  }
  static Joining accessRemoveJoining(String zoneName) {
    return removeJoining(zoneName);
  }
  static void accessJoinFailed(Joining joining) {
    joinFailed(joining);
  }
  static Vector getChallengers() {
    return challengers;
  }
  static void accessGotChat(Peer peer, StreamConnection sc, AddrStringPlus asp, Header hdr, int state,
      boolean verified, boolean fromMe) {
    peer.gotChat(sc, asp, hdr, state, verified, fromMe);
  }
  static void accessShowPeersDialog(Peer peer, Object p) {
    peer.showPeersDialog(p);
  }
  static Vector getCloseVerifiers() {
    return closeVerifiers;
  }
  static int getPeerTarget(Peer peer) {
    return peer.peerTarget;
  }
  static StreamConnection accessGetConnection(Peer peer, Object to[], boolean up, AnyOut out) {
    return peer.getConnection(to, up, out);
  }
  static boolean accessRequestReceipt(Peer peer, Connector connector) {
    return peer.requestReceipt(connector);
  }
  static EmoticonCopy setEmoticonCopy(Peer peer, EmoticonCopy copy) {
    peer.emoticonCopy = copy;
    return copy;
  }

/**
 * A level of 0 or above asks to join a zone; -1 sends a stored reply, -2 sends a stored query, and
 * -3 only deregisters.
 */
static class Joining implements MultiStep {
	/**
	 * Every Joining registers itself in joinings on construction. It is let go by run, by wakeup,
	 * or by removeJoining.
	 */
	Object[] zone;
	Object[] currentZone;
	Object[] reply;
	String ownerUser;
	int level;
	byte[] queryBytes;
	int flags;
	long started;
	boolean retry;
	private final Peer this$0;

	public Joining(Peer this$0, Object[] zone, int level) {
		this.this$0 = this$0;
		started = System.currentTimeMillis();
		this.zone = zone;
		this.level = level;
		Peer.getJoinings().addElement(this);
	}
	public Joining(Peer this$0, Object[] zone, Object[] reply) {
		this.this$0 = this$0;
		started = System.currentTimeMillis();
		this.zone = zone;
		this.level = -1;
		this.reply = reply;
		Peer.getJoinings().addElement(this);
	}
	public Joining(Peer this$0, Object[] zone, byte[] queryBytes, int flags) {
		this.this$0 = this$0;
		started = System.currentTimeMillis();
		this.zone = zone;
		this.level = -2;
		this.queryBytes = queryBytes;
		this.flags = flags;
		Peer.getJoinings().addElement(this);
	}
	/**
	 * Level -3 only looks for an owner and then deregisters.
	 */
	public Joining(Peer this$0, Object[] zone) {
		this(this$0, zone, -3);
	}
	public void run() {
		Object[] peer = null;
		if(level < 0) {
			peer = Main.db.getPeer((String)zone[4]);
			// Before acting, a zone owner whose flag 15 is below 1 is raised to 2.
			if(DB.getFlag(peer, 15) < 1) {
				Main.db.startUpdate(2, peer);
				DB.setFlag(peer, 15, 2);
				Main.db.saveUpdate(2, peer);
			}
		}
		switch(level) {
		case -3:
			Peer.getJoinings().removeElement(this);
			break;
		case -2:
			Peer.getJoinings().removeElement(this);
			DefaultProtocol.queryOne(peer, 6, null, -1, null, null, null, queryBytes, new byte[0],
				flags | 6, DefaultProtocol.MAXRESPONSESIN,
				true, true, 0);
			break;
		case -1:
			Peer.getJoinings().removeElement(this);
			Vector vec = new Vector(1);
			vec.addElement(reply);
			this$0.send(peer, this$0.relayUser, new RoutedQueryResponseOut(new GUID(), (byte)0, 6, vec),
				15, null, 0);
			break;
		default:
			Peer.accessSendJoin(this$0, (String)zone[3], zone, DB.getJoinLevel(level));
			break;
		}
	}
	/**
	 * This climbs the parents to the first zone that has an owner and queries that owner about the
	 * path segment just below it. It returns false when no owner exists or the segment was already
	 * asked.
	 */
	public boolean getTop() {
		Object[] old = null;
		Object[] top = zone;
		String path = (String)top[3];
		while(true) {
			top = Main.db.getParent(top);
			if(top == null) {
				Peer.accessJoinFailed(Peer.accessRemoveJoining(path));
				return false;
			}
			if(top[4] != null) {
				if(old == null) old = zone;
				else path = (String)old[3];
				ownerUser = (String)top[4];
				// A join that would go to ourselves goes to the server record instead, when one
				// exists.
				if(ownerUser.equals(Main.getMyUser()) && this$0.serverRec != null) ownerUser = DefaultDB.toUser(this$0.serverRec);
				// This cuts the path at the first '/' after the owner's path, for example owner
				// "a/b" and path "a/b/c/d" gives "a/b/c".
				int bar = path.indexOf('/', ((String)top[3]).length() + 1);
				String qPath = (bar < 0)? path : path.substring(0, bar);
				Object[] qr = Main.db.getZone(qPath);
				if(qr != currentZone) {
					currentZone = qr;
					return getOwners(old);
				} else return false;
			}
			old = top;
		}
	}
	public boolean getOwners(Object[] child) {
		QueryField[] query = new QueryField[] {
			new QueryField(1, 12, child[1]),
			new QueryField(1, 20, currentZone[1]),
			new QueryField(4, 56, null)
		};
		int id = DefaultProtocol.initQuery(70, null, DefaultProtocol.MAXRESPONSESIN);
		this$0.query(Main.db.getPeer(ownerUser), 6, null,
			id, null, null, null, QueryField.toBytes(query), null, null, 0,
			198,
			-1, true, true, 0);
		return true;
	}
	public boolean verify(Object payload, boolean fail) {
		if(zone[4] != null) run();
		else getTop();
		// This always returns false, so the joiner is never treated as matched by a payload.
		return false;
	}
	public void wakeup(long time) {
		// Nothing happens within 30 seconds of the start.
		if(started >= time - 30000)
			return;
		if(zone[4] != null) {
			Object[] peer = Main.db.getPeer((String)zone[4]);
			if(DB.getFlag(peer, 17) != 1 && !retry && DefaultProtocol.isDisconnectedPeer(peer, false)) {
				// One reconnect attempt is made before the join is declared failed.
				retry = true;
				this$0.addConnection(peer, -1, null, 0);
				verify(this, true);
				return;
			}
		}
		Peer.getJoinings().removeElement(this);
		Peer.accessJoinFailed(this);
	}
}

/**
 * Holds a pending challenge for one connection until the peer replies with the matching user and
 * reply, or until five minutes pass.
 */
static class Challenger implements MultiStep {
	/**
	 * user holds the message's first token, which is the zone name for chat, and reply holds the
	 * second.
	 */
	StreamConnection co;
	AddrStringPlus address;
	Header header;
	String user;
	String challenge;
	String reply;
	boolean verified;
	boolean joinOk;
	long started;
	private final Peer this$0;
	
	public Challenger(Peer this$0, StreamConnection co, AddrStringPlus address, Header header) {
		this.this$0 = this$0;
		initialize(co, address, header);
		// The message carries the remote user, our own user and the fresh challenge, tab
		// separated.
		sendMessage(107, user + "\t" + Main.getMyUser() + "\t" + challenge);
	}
	public Challenger(Peer this$0, StreamConnection co, AddrStringPlus address, Header header, int rv, String message) {
		this.this$0 = this$0;
		initialize(co, address, header);
		sendMessage(rv, message + "\t" + challenge);
	}
	/**
	 * Registers this challenger before parsing, and expects address.string to hold the user and
	 * the expected reply separated by a tab.
	 */
	private void initialize(StreamConnection co, AddrStringPlus address, Header header) {
		started = System.currentTimeMillis();
		this.co = co;
		this.address = address;
		this.header = header;
		// A 16-character random challenge drawn from the character range '(' to '~'.
		challenge = pexit.Util.randomString(16, '(', '~');
		Peer.getChallengers().addElement(this);
		Str str = new Str(address.string);
		str.delimiters = "\t";
		str.skipwhite = false;
		user = str.getToken();
		reply = str.getToken();
	}
	private void sendMessage(int rv, String message) {
		AnyOut out = new UserOut(rv, new AddrStringPlus((String)Main.myself[4], message, null));
		out.header.id = new GUID(address);
		this$0.sendDirect(co, out);
	}
	public void setVerified() {
		// This adds the challenger to the verifier list a second time, so it may be matched twice.
		Peer.getChallengers().addElement(this);
		verified = true;
	}
	public void setJoinOK(AddrStringPlus address, Header header) {
		this.address = address;
		this.header = header;
		joinOk = true;
	}
	public void wakeup(long time) {
		// 300000 ms is five minutes since construction.
		if(time - started > 300000)
			this$0.removeVerifier(this);
	}
	public synchronized boolean verify(Object payload, boolean connFailed) {
		String message = (String)payload;
		int index = message.indexOf('\t');
		// The payload must be exactly "user<TAB>reply"; a payload with no tab makes index -1 and
		// substring throws.
		if(!user.equals(message.substring(0, index)) || !reply.equals(message.substring(index + 1)))
			return false;
		if(connFailed) {
			// When the connection failed, the join is rerun only if the join was confirmed or the
			// zone flag 8 equals 7; otherwise the challenger stays registered as verified.
			if(joinOk || DB.getFlag(Main.db.getZone(user), 8) == 7) {
				Peer.accessGotChat(this$0, co, address, header, header.state, true, false);
				this$0.removeVerifier(this);
			}
			else setVerified();
		} else this$0.removeVerifier(this);
		return true;
	}
}

/**
 * Lets a queued sender drive its connector again on each wakeup and report sent messages to the
 * peer's queue.
 */
static class ReceiptMessage implements MultiStep {
	/**
	 * The id comes from the queued message. This step is matched by id through findReceipt, not
	 * through verify.
	 */
	Connector connector;
	private final Peer this$0;

	public ReceiptMessage(Peer this$0, Connector connector) {
		this.this$0 = this$0;
		this.connector = connector;
	}
	public boolean verify(Object payload, boolean failed) {
		return true;
	}
	public void wakeup(long time) {
		connector.run();
	}

	void messageSent(StreamConnection co) {
		try {
			MessageQueueFactory.findMessageQueue(connector.peer).messageSent(co, true, true);
		} catch(Exception e) {}
	}
	public long getID() {
		// Returns -1 when the outgoing payload carries no id.
		if(!(connector.ao.out instanceof AddrStringPlus)) return -1;
		return ((AddrStringPlus)connector.ao.out).id;
	}
}

/**
 * Tries in order: an existing connection, a new direct connection, the route link's connection, a
 * reopened route connection, then the fallback user, and fails when all of these are used up.
 */
static class Connector implements MultiStep {
	int state;
	RouteLink rl;
	StreamConnection co;
	Object[] peer;
	String nextUser;
	AnyOut ao;
	int mode;
	Length[] extra;
	int flags;
	long started;
	boolean sent;
	private final Peer this$0;
	
	/**
	 * Each Connector is registered as a close verifier so that a failed connection moves it to the
	 * next step.
	 */
	public Connector(Peer this$0, Object[] peer, String user, AnyOut ao, int mode, Length[] extra, int flags) {
		this.this$0 = this$0;
		this.peer = peer;
		nextUser = user;
		this.ao = ao;
		this.mode = mode;
		this.extra = extra;
		this.flags = flags;
		try {
			// Mode bit 1 sets the header id from the route, bit 2 allows routing, bit 4 forces the
			// send past connection limits and pending states.
			if((mode & 1) == 1 || (mode & 2) == 2 || (mode & 4) != 4)
				rl = (RouteLink) Main.db.findRoute((String)peer[4]);
			if((mode & 1) == 1) ao.header.id = (rl != null)? rl.getGUID() : new GUID((String)peer[4]);
			// This registration ends in fail() or after 90 seconds without an attempt.
			Peer.getCloseVerifiers().addElement(this);
		} catch(Exception e) {}
	}
	public int getOption() {
		if(ao == null) return -1;
		return ao.header.state;
	}
	public boolean isBadOwnerZone() {
		if(ao.out instanceof AddrStringPlus) {
			String distance = ((AddrStringPlus)ao.out).string;
			int tab = distance.indexOf('\t');
			if(tab >= 0) distance = distance.substring(0, tab);
			return this$0.isDirectChatZone(distance);
		} else return false;
	}
	public boolean run() {
		// Each case that falls through advances state, so a later verify() resumes at the next
		// fallback.
		switch(state++) {
		case 0:
			if(peer[18] instanceof StreamConnection) {
				if((co = (StreamConnection)peer[18]).socket != null && ((mode & 4) == 4 || co.state != -1)) {
					send();
					return true;
				}
				if(co.mode == 5) peer[18] = null;
				else if((mode & 4) != 4 && co.state == -1) {
					// The connection is still pending (state -1), so state is rolled back so that
					// the next run retries this step.
					state--;
					return true;
				}
			} else if(peer[18] != null) {
				if(DefaultProtocol.isBadPeer(peer)) {
					if((mode & 4) != 4) {
						fail();
						return false;
					} else peer[18] = null;
				} else if(DB.getFlag(peer, 17) == 1 && !(peer[18] instanceof Pinger)) {
					fail();
					return false;
				}
				if(peer[18] instanceof Copier) {
					if((mode & 4) != 4) {
						fail();
						return false;
					}
					co = ((Copier)peer[18]).getConnection();
					if(co != null && co.mode != 5) {
						send();
						return true;
					} else co = null;
				}
			}
			state++;
		case 1:
			// A message with option 99 and no peer address is dropped when its target is a
			// direct-chat zone.
			if(peer[4] == null && getOption() == 99 && isBadOwnerZone()) {
				fail();
				return false;
			}
			if((mode & 4) == 4 || this$0.connectionCount < Peer.getPeerTarget(this$0)) {
				if(canConnect() && peer[4] != null) {
					started = System.currentTimeMillis();
					if((co = Peer.accessGetConnection(this$0, peer, Address.mayDirectConnect((String)peer[4]), null)) == null)
						co = this$0.addConnection(peer, -1, null, flags);
					else if((mode & 4) == 4 || co.state != -1) co = null;
					if(co != null) {
						send();
						return true;
					}
				}
			}
			state++;
		case 2:
			if(peer[4] != null && (mode & 2) == 2 && rl != null && rl.connection != null && rl.connection.mode != 5 &&
					((mode & 4) == 4 || rl.connection.state != -1)) {
				co = rl.connection;
				send();
				return true;
			}
			state++;
		case 3:
			if((mode & 4) != 4 && (this$0.connectionCount >= Peer.getPeerTarget(this$0) || (rl != null && !DB.equalAddresses(rl.getAddress(), (String)peer[4])))) {
				fail();
				return false;
			}
			if(peer[4] != null && (mode & 2) == 2 && rl != null && rl.connection != null && rl.connection.mode == 5 &&
					!DB.equalAddresses(rl.connection.getAddress(), (String)peer[4])) {
				rl.connection = (StreamConnection) Main.protocol.addConnection(rl.connection.getAddress(), this$0, -1, null, 0);
				if(rl.connection != null) {
					co = rl.connection;
					send();
					return true;
				}
			}
			state++;
		case 4:
			// Retry through the fallback user, if any:
			if(nextUser != null && !nextUser.equals(Main.getMyUser())) {
				peer = Main.db.getPeer(nextUser);
				nextUser = null;
				// The chain restarts from step 0 with the new peer; nextUser is cleared first so
				// the retry happens only once.
				state = 0;
				return run();
			}
			state++;
		default:
			fail();
			return false;
		}
	}
	private void fail() {
		String message = "pex: Failed to send message to: " + DefaultDB.toUser(peer);
		Main.log(4, message);
		if(DefaultProtocol.getQueueSender(extra) == null && (mode & 8) == 8) Main.status(1, message);
		Sender qs = this$0.senderOf(extra);
		if(qs != null) qs.cancel();
		Peer.getCloseVerifiers().removeElement(this);
	}
	private boolean canConnect() {
		// A peer with flag 16 at 2 or above is never connected to here.
		int status = DB.getFlag(peer, 16);
		if(status >= 2) return false;
		if((mode & 4) == 4) return true;
		int n = DefaultProtocol.getAvailableWorkers();
		if(n == 0) return false;
		// A status-1 peer needs at least two free workers and more workers than current
		// connections.
		if(status == 1) return (n > 1) && n > DefaultProtocol.getConnectionCount(this$0, Integer.MIN_VALUE, -1);
		return true;
	}
	public boolean verify(Object payload, boolean failed) {
		// Only the connection this Connector used resumes it.
		if(co == payload) {
			// A failure after the message was already sent ends the attempt; otherwise the next
			// fallback is tried.
			if(!failed || !sent) {
				co = null;
				run();
			}
			return true;
		}
		return false;
	}
	public void wakeup(long time) {
		// This gives up after 90 seconds since the last attempt.
		if(started < time - 90000)
			Peer.getCloseVerifiers().removeElement(this);
	}
	private void send() {
		// the connection this step chose: if it fails at once, verify() clears co on its own thread
		StreamConnection co = this.co;
		if(!DefaultProtocol.isDirectConnection(co, peer) && DefaultProtocol.getQueueSender(extra) != null)
			Peer.accessRequestReceipt(this$0, this);
		started = System.currentTimeMillis();
		Sender s = this$0.senderOf(extra);
		if(s != null) s.send(co, ao);
		else co.send(ao, false);
		sent = true;
	}
}

static class Downloader extends DefaultCopier {
	boolean notifyServer;
	int tableNo;
	private final Peer this$0;
	public Downloader(Peer this$0, Object[] peer, Object[] record, boolean notifyServer, int tableNo) {
		super(0, DefaultProtocol.toLocal((String)record[8], DefaultProtocol.getTrust(peer), DB.getFlag(peer, 14)), null, 0, 0,
			pexit.Util.longValue(record[9]), record, null, null, 0);
		this.this$0 = this$0;
		this.notifyServer = notifyServer;
		this.tableNo = tableNo;
	}
	public void copyEnd(boolean cancelled) {
		super.copyEnd(cancelled);
		if(cancelled) return;
		if(notifyServer) {
			String local = super.getFile();
			// A path under Main.home is reported relative to it, for example home "/h" and
			// "/h/a/b" gives "/a/b".
			if(local.indexOf(Main.home) >= 0) local = local.substring(Main.home.length());
			String payload = "!D\t" + local + "\nOK";
			this$0.sendServer(new AnyOut(new Header((byte)53, payload.length()), payload), false);
		}
		// A negative tableNo means no table upgrade follows the download.
		if(tableNo < 0) return;
		Main.db.deleteRecord(1, rec);
		Main.db.setTableVersion(tableNo, pexit.Util.intValue(rec[1]));
		Main.db.upgrade(tableNo);
	}
}

/**
 * This sends o through the Sender se instead of the connection's own writer.
 */
static class SendOut {

  Sender se;

  Object o;

  private final Peer peer;
  
  public SendOut(final Peer peer1, Sender s, Object o) {
    peer = peer1;
    
    se = s;
    this.o = o;
  }

}

/**
 * This holds a paused source connection, its buffer, and the count of bytes to give back after the
 * block is sent.
 */
static class Waiting {

  public StreamConnection co;

  public Bytes tr;

  public int n;

  private final Peer peer;
  
  public Waiting(final Peer peer1, StreamConnection co, Bytes tr, int n) {
    peer = peer1;
    
    this.co = co;
    this.tr = tr;
    this.n = n;
  }

}

/**
 * Takes over the peer's connection slot (peer[18]) while pinging, and keeps the old connection so
 * stop() can restore it.
 */
static class Pinger implements MultiStep {
	/**
	 * The old connection is kept so stop() can put it back into peer[18].
	 */
	Object[] peer;
	Connection connection;
	int state;
	int pingIndex;
	int savedFlag;
	long started;
	private final Peer this$0;
	
	public Pinger(Peer this$0, Object[] peer) {
		this.this$0 = this$0;
		started = System.currentTimeMillis();
		this.peer = peer;
		if(peer[18] instanceof Connection) connection = (Connection) peer[18];
		peer[18] = this;
		savedFlag = DB.getFlag(peer, 16);
		// A peer blocked by status 2 or higher is lowered to status 1 so that pings may connect,
		// and stop() puts the value back.
		if(savedFlag >= 2) DB.setFlag(peer, 16, 1);
		Peer.getQueryVerifiers().addElement(this);
	}
	public void setConnection(Connection co) {
		connection = co;
	}
	public Connection getConnection() {
		return connection;
	}
	public boolean run() {
		switch(state) {
		// Pings the peer itself, then up to the candidate peers, then the server, and fails after
		// that.
		case 0: state++;
		case 1:
			this$0.pingOne(peer, peer);
			break;
		case 2:
			// The candidate list is reloaded when it holds fewer than five entries.
			if(Peer.getCachedVector() == null || Peer.getCachedVector().size() < 5)
				Peer.setCachedVector(Main.db.getPeers(0, 3, 7, true));
			if(Peer.getCachedVector() != null && pingIndex < Peer.getCachedVector().size()) {
				this$0.pingOne(peer, (Object[])Peer.getCachedVector().elementAt(pingIndex++));
				break;
			}
			state++;
		case 3:
			if(this$0.serverRec != null) this$0.pingOne(peer, this$0.serverRec);
			break;
		default:
			fail();
			return false;
		}
		state++;
		return true;
	}
	private void fail() {
		// A peer that gained a stream connection during the ping is not marked bad.
		boolean streamable = (peer[18] instanceof StreamConnection);
		stop();
		if(streamable) return;
		peer[18] = new BadPeer(DefaultProtocol.FAILEDTIMEOUT * 5);
		Peer.accessAdjustPeerFlag(this$0, peer, false);
	}
	public void stop() {
		if(peer[18] == this) peer[18] = connection;
		if(DB.getFlag(peer, 16) == 1) DB.setFlag(peer, 16, savedFlag);
		Peer.getQueryVerifiers().removeElement(this);
	}
	public boolean verify(Object payload, boolean failed) {
		Object[] response = (Object[]) payload;
		if(!((String)response[3]).equals(peer[3])) return false;
		if(state <= 1) run();
		else {
			if(response[12] == null) return true;
			stop();
		}
		return true;
	}
	public void wakeup(long time) {
		// After five minutes, with flag 17 below 5, the ping fails; otherwise each wakeup moves on
		// to the next step.
		if(started < time - 300000 && DB.getFlag(peer, 17) < 5) fail();
		else if(state > 1)
			run();
	}
}

/**
 * Emoticon downloads form a chain; each one starts the next when it ends and then notifies the
 * parsers.
 */
static class EmoticonCopy extends ObjectCopy
{
	/**
	 * The next copy is started when this one ends.
	 */
	EmoticonCopy next;
	private final Peer this$0;

	public EmoticonCopy(Peer this$0, String user, String file, Object[] peer, Object[] record)
	{
		super(0, user, file, 0, 0, 0, peer, null, null, 0, record,3);

		this.this$0 = this$0;
		next = null;
	}

	public void copyEnd(boolean cancelled)
	{
		super.copyEnd(cancelled);
		Image image = null;
		
		if((target[col] instanceof ConstructableImage)) 
			image = ((ConstructableImage) target[col]).getImage();

		if(Main.getChatParser() != null)
			Main.getChatParser().receivedCustomEmoticon(Main.db.getPeer(getUser()), (String) target[4], image);
	  //Notify chat parsers that we have a new emoticon and what the user is

        synchronized(this) {
            // This is synchronized so that setNext cannot append while the chain is handed on.
            if(next != null) Main.protocol.download(next.getRecord(), 0, false, true, next);
            Peer.setEmoticonCopy(this$0, next);
        }
	}
	// Queues a copy to be started when the last copy in this chain ends.
	public void setNext(EmoticonCopy n)
	{
		if(next == null)
			next = n;
		else
			next.setNext(n);
	}
}

 // Allows the resulting Layout to be registered.
static class LayoutCopy extends ObjectCopy {
	private final Peer this$0;
	public LayoutCopy(Peer this$0, int user_mode, String user, String file, int direction, long start, long end,
		Object[] peer, InputStream in, OutputStream out, int size, Object[] record, int layoutLevel, boolean unused)
	{
		// The trailing flag is not used.
		super(user_mode, user, file, direction, start, end, peer, in, out, size, record, layoutLevel);
		this.this$0 = this$0;
	}
	public void copyEnd(boolean cancelled) {
		super.copyEnd(cancelled);
		// A constructable layout is first turned into a Layout and written back into the record.
		if(target[10] instanceof ConstructableLayout) {
			target[10] = ((ConstructableLayout)target[10]).toLayout();
		}
		if(target[10] instanceof Layout) {
			Main.db.tryAddLayout((Layout)target[10]);
		}
	}
}

/**
 * Sends chat zone events first over pex and then, for ops 101 and 105 only, over the other
 * subprotocols.
 */
static class PexChatSender implements ChatSender {
	/**
	 * op is the chat state sent over pex, such as JOIN (101), JOINOK (103) or NEWOWNER (105).
	 */
	int op;
	String also;
	boolean each;
	int level;
	private final Peer this$0;
	public PexChatSender(Peer this$0, int op) {
		this.this$0 = this$0;
		also = null;
		each = false;
		level = -1;
		this.op = op;
	}
	public void setAlso(String also) {
		this.also = also;
	}
	public void setEach(boolean each) {
		this.each = each;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public boolean send(int level, Vector guids, Vector up, String user, String path, String title, String publicKey,
		int flags, Object[] peer, int t1, int t2, long joinId)
	{
		// Level 3 switches this sender to op 103 for good.
		if(level == 3)
			op = 103;
		// Levels 0 and 1 report success without sending anything.
		if(level == 0 || level == 1){
        	return true;
        }
		String nick = user;
		switch(op) {
				// Op 105 takes the nickname from the third key token and then falls into op 101,
				// which uses the second token only when no name was set.
				case 105:
					nick = Str.getTokens(publicKey, "\t")[2];
				case 101:
                    if(nick == null)
                        nick = Str.getTokens(publicKey, "\t")[1];
                    // The built message is discarded here.
                    buildMessage(path, nick);
					break;
				default:
					break;
		}
		int count = 0;
		String myUser = Main.getMyUser();
		Vector[] vecs = DefaultProtocol.sortMembersByProtocol(path, 2, new String[] {
			user, myUser});
		// The pex group is sent even when empty if an extra recipient is set in also.
		if(vecs[0] != null || also != null) {
			if(vecs[0] == null) vecs[0] = new Vector();
			if(this$0.send(this.op, null, vecs[0], user, path, title, publicKey, flags, peer, t1, t2, joinId, also, each))
				count++;
		}
		if(op != 105 && op != 101) //Only these ops are passed to the other subprotocols
			return (count > 0);
		for(int i = 1; i < vecs.length; i++) {
			if(vecs[i] != null && ((SubChat)DefaultProtocol.getSubprotocol(i)).send(op, null, vecs[i],
					user, path, title, publicKey, flags, peer, t1, t2, joinId))
				count++;
		}
		return (count > 0);
	}
	public void cancel() {
	}
	String buildMessage(String path, String user) //builds a left or joined message
	{
		if(level <= 0)
			return DefaultDB.toName(user) + ": left";
		if(level >= 7)
			return DefaultDB.toName(user) + " / is now the owner of this zone";
		return DefaultDB.toName(user) + ": entered " + path + " as " + DB.getJoinLevel(level);
	}
}
}
