/*
 * Client plugin for a file-sharing network: it logs on to a central server over one connection,
 * accepts peer connections on its own listening socket and opens outgoing ones, sends file
 * searches through the server and turns the results into query records, and negotiates downloads
 * with peers. Every connection runs as a small state machine. start and restart make it wait for a
 * fixed-size header (8 bytes from the server, 5 from a peer) in state PENDING_TRANSFER. gotMessage
 * or gotPeerMessage then switches the state to the message code, reads the raw body, dispatches it
 * and restarts. Downloads are SoulseekCopier objects chained on a connection and found by token or
 * file name. The IDLE call logs on again when needed and polls queue positions.
 */
package pexit.slsk;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.BitSet;
import java.util.Vector;
import java.util.zip.Inflater;

import pexit.Activated;
import pexit.Address;
import pexit.Bytes;
import pexit.Connection;
import pexit.Copier;
import pexit.DB;
import pexit.DefaultCopier;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.EditList;
import pexit.Idleable;
import pexit.Layout;
import pexit.LinkedObject;
import pexit.Main;
import pexit.MultiList;
import pexit.QueryField;
import pexit.ScanStruct;
import pexit.StreamConnection;
import pexit.SubFile;
import pexit.SubOwner;
import pexit.Util;
import pexit.Zone;

public class Client extends DefaultPlugin implements SubOwner, SubFile, Idleable, Activated {
	public static final String COPYRIGHT = "Copyright (C) 2000-2002 Sample Software Ltd. All rights reserved.",
		TITLE = "slsk";
	private static final String BOTHFIREWALLS = "We are both behind firewalls - this protocol cannot transfer files.";
	/**
	 * transferNum is pre-incremented by getNextTransferNum, so the first download token is 445.
	 * haveConnections counts peer connections opened at the server's request and is capped at
	 * wantConnections.
	 */
	private int protocolNo, transferNum = 444, wantConnections, haveConnections;
	private boolean shutdown;
	private String myName, myPass;
	private Object[] server;
	private StreamConnection coServer;
	/**
	 * Seconds between IDLE calls, returned by getWaitSecs; it is 30 until setActive(true) lowers
	 * it to 5.
	 */
	private int secs = 30;
	private boolean callStart = true, inactive;
	/**
	 * Features of the last query; gotFileSearchResult copies them onto the connection that
	 * delivers the results.
	 */
	private int flags;
	/**
	 * Field numbers of the bit rate, frequency and length columns in the audio search layout,
	 * looked up in init.
	 */
	private static int BITRATE, FREQUENCY, LENGTH;

	// server message codes, also used as connection states
	static final int
LOGIN				= 0x00000001,
SETWAITPORT			= 0x00000002,
GETPEERADDRESS			= 0x00000003,
ADDUSER				= 0x00000005,
GETUSERSTATUS			= 0x00000007,
SAYCHATROOM			= 0x0000000D,
JOINROOM			= 0x0000000E,
LEAVEROOM			= 0x0000000F,
USERJOINEDROOM			= 0x00000010,
USERLEFTROOM			= 0x00000011,
CONNECTTOPEER			= 0x00000012,
MESSAGEUSER			= 0x00000016,
MESSAGEACKED			= 0x00000017,
FILESEARCH			= 0x0000001A,
SETSTATUS			= 0x0000001C,
PING				= 0x00000020,
SHAREDFOLDERSFILES		= 0x00000023,
GETUSERSTATS			= 0x00000024,
QUEUEDDOWNLOADS			= 0x00000028,
PLACEINLINERESPONSE		= 0x0000003C,
ROOMADDED			= 0x0000003E,
ROOMREMOVED			= 0x0000003F,
ROOMLIST			= 0x00000040,
EXACTFILESEARCH			= 0x00000041,
ADMINMESSAGE			= 0x00000042,
GLOBALUSERLIST			= 0x00000043,
TUNNELEDMESSAGE			= 0x00000044,
PRIVILEGEDUSERS			= 0x00000045,
U83				= 0x00000053,
U84				= 0x00000054,
U85				= 0x00000055,
U86				= 0x00000056,
U87				= 0x00000057,
U88				= 0x00000058,
U89				= 0x00000059,
U90				= 0x0000005A,
ADDTOPRIVILEGED			= 0x0000005B,
CHECKPRIVILEGES			= 0x0000005C,
U104				= 0x00000068,
CANTCONNECTTOPEER		= 0x000003E9,

		// peer message codes
	PEERINIT				= 0x00000001,
PIERCEFW				= 0x00000000,
GETSHAREDFILELIST			= 0x00000004,
SHAREDFILELIST				= 0x00000005,
FILESEARCHRESULT			= 0x00000009,
USERINFOREQUEST				= 0x0000000f,
USERINFOREPLY				= 0x00000010,
FOLDERCONTENTSREQUEST			= 0x00000024,
FOLDERCONTENTSRESPONSE			= 0x00000025,
TRANSFERREQUEST				= 0x00000028,
TRANSFERRESPONSE			= 0x00000029,
PLACEHOLDUPLOAD				= 0x0000002a,
QUEUEUPLOAD				= 0x0000002b,
PLACEINQUEUE				= 0x0000002c,
UPLOADFAILED				= 0x0000002e,
QUEUEFAILED				= 0x00000032,
PLACEINQUEUEREQUEST			= 0x00000033,
PENDING_TRANSFER			= -1;

	/**
	 * Struct classes for ScanStruct, each loaded on first use through the pattern x == null ? (x =
	 * loadClass(...)) : x and then kept for all connections.
	 */
	private static Class headerClass, peerHeaderClass, peerInitClass, pierceFWClass, placeInQueueClass, fileSearchResultsClass,
		transferRequestDownClass, transferResponseClass, transferResponseNoClass, uploadFailedClass, connectToPeerClass, getPeerAddressClass;

	public void loaded() {
		// The protocol number is fetched first because getServer, called from init, looks up
		// server and peer records by it.
		protocolNo = DefaultProtocol.getSubprotocolNo(this);
		init();
	}
	private void init() {
		// One fifth of MAXPEERS, at least 10; for example MAXPEERS 30 gives 6, raised to 10, and
		// MAXPEERS 100 gives 20.
		wantConnections = DefaultProtocol.MAXPEERS / 5;
		if (wantConnections < 10) wantConnections = 10;
		Layout layout = Main.db.getLayout("/Search/File/Audio");
		BITRATE = DefaultDB.getFieldNo("bit", layout);
		FREQUENCY = DefaultDB.getFieldNo("freq", layout);
		LENGTH = DefaultDB.getFieldNo("length", layout);
		// The handler thread starts itself in its constructor and listens on Main.getPort()+1, the
		// same port announced to the server by SetWaitPortOut below.
		new SocketHandler(this);
		getServer(false);
	}

	/**
	 * Picks the first known server record, or else creates a default one flagged 15=8, the mark
	 * that query and failure use to tell the server record apart from peers.
	 */
	private void getServer(boolean random) {
		Vector servers = Main.db.getServers(protocolNo);
		if (servers.size() > 0) server = (Object[]) servers.elementAt(0);
		else {
			server = Main.db.getPeer(protocolNo, "server*", "38.115.131.131:2240");
			DB.setFlag(server, 15, 8);
		}
		// The connection is only registered here; the login and wait-port messages wait in
		// co.other until connect sends them once the socket is open.
		Connection co = new ServerConnection(this, null);
		co.subprotocol = this;
		co.setAddress((String) server[4]);
		myPass = null;
		// After a failed login the name gets four random letters appended, and since myPass stays
		// null a new random password is made too.
		if (random) myName = Main.getMyself(3) + Util.randomString(4, 'a', 'z');
		else {
			// The stored value is the name, a tab and the password, as written after a successful
			// login; it is split at the first tab.
			myName = (String) Main.db.getParameter("slsk", new Byte((byte) 0));
			if (myName != null) {
				int at = myName.indexOf('\t');
				myPass = myName.substring(at + 1);
				myName = myName.substring(0, at);
			} else myName = (String) Main.getMyself(3);
		}
		if (myPass == null) myPass = Util.randomString(8, 'a', 'z');
		co.other = new LinkedObject(new LoginOut(myName, myPass), new LinkedObject(new SetWaitPortOut(Main.getPort() + 1), null));
		// Slot 18 holds the live connection, for the server record as for peer records.
		server[18] = co;
		DefaultProtocol.addConnection(co);
	}

	/**
	 * Called once a connection is open, for both outgoing and accepted ones. File-transfer
	 * connections carry a copier in co.other; all others start waiting for a header and then send
	 * their queued opening messages.
	 */
	public void connect(Connection baseco) throws Exception {

		try {
			if (shutdown) { DefaultProtocol.close(baseco); return; }
			StreamConnection co = (StreamConnection) baseco;
			// A copier here means the connection was opened by initQueuedDownload or
			// gotTransferResponse. When its status is not queued, the socket is switched to raw
			// file bytes and a PeerInit of type F with the copier's token is sent. For a queued
			// transfer a PierceFW with the token is sent and 4 bytes are awaited, and
			// gotPeerMessage then hands them to gotQueuedTransferMessage.
			if (co.other instanceof SoulseekCopier) {
				SoulseekCopier copier = (SoulseekCopier) co.other;
				boolean queuedTransfer = false;
				if (copier.getStatus().indexOf("queued") != -1) queuedTransfer = true;
				if (!queuedTransfer) {
					initConnectionForTransfer((PeerConnection) co);
					send(co, new PeerInitOut(myName, "F", copier.getToken()), false);
				} else {
					int token = copier.getToken();
					send(co, new PierceFWOut(token), false);
					copier.setConnection(co);
					((PeerConnection) co).queuedTransfer = queuedTransfer;
					co.state = PENDING_TRANSFER;
					co.wantBytes = 4;
					co.wantClass = null;
				}
				return;
			}
			// Ordinary message connections wait for a header: 8 bytes parsed as Header on the
			// server connection, 5 bytes parsed as PeerHeader on peers.
			co.state = PENDING_TRANSFER;
			if (co instanceof ServerConnection) {
				co.wantBytes = 8;
				co.wantClass = headerClass == null ? (headerClass = loadClass("pexit.slsk.Header")) : headerClass;
			} else {
				co.wantBytes = 5;
				co.wantClass = peerHeaderClass == null ? (peerHeaderClass = loadClass("pexit.slsk.PeerHeader")) : peerHeaderClass;
			}
			// Clears the top four bits of the connection flags.
			co.flags &= 0xfffffff;
			co.subprotocol = this;
			// co.other holds the opening messages given when the connection was created. They are
			// sent once and cleared, because from here on co.other stores the current message
			// header.
			if (co.other != null) {
				send(co, co.other, false);
				co.other = null;
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Moves the copier from co.other to co.copier and wires it to the socket input and the local
	 * file. The file is opened for appending when start > 0, so a resumed download continues where
	 * it stopped. The whole remaining size becomes wantBytes.
	 */
	private void initConnectionForTransfer(PeerConnection co) throws Exception {
		co.copier = (Copier) co.other;
		co.other = null;
		co.copier.setConnection(co);
		co.copier.setOutputStream(new FileOutputStream(co.copier.getFile(), co.copier.getStart() > 0)); 
		co.copier.setInputStream(co.is);
		co.copier.setStatus("Running");
		((DefaultCopier) co.copier).reinit();
		co.wantBytes = co.copier.getSize();
		co.mode = 0;
	}
	
	/**
	 * The 4 bytes that triggered this call are not inspected. The connection is set up for the
	 * file and the resume offset is sent as 8 bytes, lowest byte first; a start of 300 (0x12C) is
	 * written as 2C 01 00 00 00 00 00 00. It returns true even when setup throws.
	 */
	private boolean gotQueuedTransferMessage(PeerConnection co, Object msg) {
		try {
			initConnectionForTransfer(co);
			byte[] offset = new byte[8];
			long start = co.copier.getStart();
			for (int i = 0; i < 8; ++i) offset[i] = (byte) (start >>> (8 * i));
			co.os.write(offset);
			co.os.flush();
		} catch (Exception e) { e.printStackTrace(); }
		return true;
	}

	/**
	 * Server messages arrive in two calls. With state PENDING_TRANSFER the message is the parsed
	 * Header: the state becomes its code, the header is kept in co.other, and the body is
	 * requested as raw bytes. The next call brings that body as Bytes and is dispatched on the
	 * code.
	 */
	public boolean gotMessage(Connection baseco, Object msg, int mode) {
		StreamConnection co = (StreamConnection) baseco;
		if (!(co instanceof ServerConnection)) return gotPeerMessage(co, msg);
		if (shutdown) { DefaultProtocol.close(co); return true; }
		// In the header call py comes from msg, and in the body call from the header saved in
		// co.other.
		Header py = msg instanceof Header ? (Header) msg : (co.other instanceof Header ? (Header) co.other : null);
		switch (co.state) {
			case PENDING_TRANSFER:
				if (!(msg instanceof Header)) return false;
				co.state = py.state;
				co.other = msg;
				// A body larger than the connection buffer is skipped unread, and the connection
				// is left waiting for the next 8-byte header.
				if (py.netLength() > co.bytes.buf.length) {
					co.state = Client.PENDING_TRANSFER;
					co.other = null;
					Main.protocol.skip(co, py.netLength(), headerClass == null ? (headerClass = loadClass("pexit.slsk.Header")) : headerClass, 8);
					return true;
				}
				co.wantBytes = py.netLength();
				co.wantClass = null;
				switch (co.state) {
					case Client.LOGIN:  
					case Client.SETWAITPORT: 
					case Client.GETPEERADDRESS: 
					case Client.ADDUSER: 
					case Client.GETUSERSTATUS: 
					case Client.SAYCHATROOM: 
					case Client.JOINROOM: 
					case Client.LEAVEROOM: 
					case Client.USERJOINEDROOM: 
					case Client.USERLEFTROOM: 
					case Client.CONNECTTOPEER: 
					case Client.MESSAGEUSER: 
					case Client.MESSAGEACKED: 
					case Client.FILESEARCH: 
					case Client.SETSTATUS: 
					case Client.SHAREDFOLDERSFILES: 
					case Client.GETUSERSTATS: 
					case Client.QUEUEDDOWNLOADS: 
					case Client.PLACEINLINERESPONSE: 
					case Client.ROOMADDED: 
					case Client.ROOMREMOVED: 
					case Client.ROOMLIST: 
					case Client.EXACTFILESEARCH: 
					case Client.ADMINMESSAGE: 
					case Client.GLOBALUSERLIST: 
					case Client.TUNNELEDMESSAGE: 
					case Client.PRIVILEGEDUSERS: 
					case Client.U83: 
					case Client.U84: 
					case Client.U85: 
					case Client.U86: 
					case Client.U87: 
					case Client.U88: 
					case Client.U89: 
					case Client.U90: 
					case Client.ADDTOPRIVILEGED: 
					case Client.CHECKPRIVILEGES: 
					case Client.U104: 
					case Client.CANTCONNECTTOPEER: 
						// An empty body produces no second call, so the connection goes straight
						// back to waiting for a header.
						if (co.wantBytes == 0) restart(co);
						return true;
					// An unknown code goes to extendedMessage, which reports a failure and returns
					// false.
					default: return extendedMessage(co.state, co, msg);
				}
			// A first body byte of 1 means the login was accepted. The connection then becomes
			// coServer and the name and password are saved for the next start. Otherwise the
			// connection is closed and getServer tries again with a random name.
			case LOGIN:
				Bytes b = (Bytes) msg;
				if (b.available > 0 && b.buf[b.at] == 1) {
					coServer = co;
					Main.db.setParameter("slsk", new Byte((byte) 0), myName + '\t' + myPass);
				} else {
					DefaultProtocol.close(co);
					getServer(true);
				}
				break;
			case CONNECTTOPEER: 
				try {
					b = (Bytes) msg;
					// A body that fails to parse is dropped; the break still reaches the consume
					// and restart below.
					gotConnectToPeer(co, (ConnectToPeer) ScanStruct.getStruct(new Bytes(b.buf, b.at, b.available), connectToPeerClass == null ? (connectToPeerClass = loadClass("pexit.slsk.ConnectToPeer")) : connectToPeerClass, -1, (byte) 0, 0x10000000, null));
				} catch (Exception e) { break; } 
				break;
			case GETPEERADDRESS: 
				try {
					b = (Bytes) msg;
					gotPeerAddress((GetPeerAddress) ScanStruct.getStruct(new Bytes(b.buf, b.at, b.available), getPeerAddressClass == null ? (getPeerAddressClass = loadClass("pexit.slsk.GetPeerAddress")) : getPeerAddressClass, -1, (byte) 0, 0x10000000, null));
				} catch (Exception e) { break; } 
				break;
			case SETWAITPORT:
			case ADDUSER:  
			case GETUSERSTATUS:  
			case SAYCHATROOM: 
			case JOINROOM:  
			case LEAVEROOM:  
			case USERJOINEDROOM:  
			case USERLEFTROOM:
			case MESSAGEUSER: 
			case MESSAGEACKED: 
			case FILESEARCH: 
			case SETSTATUS: 
			case SHAREDFOLDERSFILES: 
			case GETUSERSTATS: 
			case QUEUEDDOWNLOADS: 
			case PLACEINLINERESPONSE:  
			case ROOMADDED: 
			case ROOMREMOVED: 
			case ROOMLIST:  
			case EXACTFILESEARCH:  
			case ADMINMESSAGE:  
			case GLOBALUSERLIST: 
			case TUNNELEDMESSAGE:  
			case PRIVILEGEDUSERS:  
			case U83:  
			case U84: 
			case U85: 
			case U86: 
			case U87:  
			case U88: 
			case U89: 
			case U90:  
			case ADDTOPRIVILEGED: 
			case CHECKPRIVILEGES:  
			case U104:  
			// The bodies of these known codes are read and discarded.
			case CANTCONNECTTOPEER: break;
			default: return extendedMessage(co.state & 0xff, co, msg);
		}
		// Unless wantClass has been set again in the meantime, the body bytes are consumed and the
		// connection returns to waiting for a header.
		if (co.wantClass == null) {
			co.bytes.consume(py.netLength());
			restart(co);
		}
		return true;
	}

	public boolean gotPeerMessage(StreamConnection co, Object msg) {
		if (shutdown) { DefaultProtocol.close(co); return true; }
		// A queued transfer connection skips header parsing; its first 4 bytes go to
		// gotQueuedTransferMessage.
		if (co instanceof PeerConnection && ((PeerConnection) co).queuedTransfer) return gotQueuedTransferMessage((PeerConnection) co, msg);
		PeerHeader py = msg instanceof PeerHeader ? (PeerHeader) msg : (co.other instanceof PeerHeader ? (PeerHeader) co.other : null);
		Bytes b;
		switch (co.state) {
			case PENDING_TRANSFER:
				if (!(msg instanceof PeerHeader)) return false;
				co.state = py.state;
				co.other = msg;
				// As on the server connection, an oversized body is skipped and the next 5-byte
				// PeerHeader is awaited.
				if (py.netLength() > co.bytes.buf.length) {
					co.state = Client.PENDING_TRANSFER;
					co.other = null;
					Main.protocol.skip(co, py.netLength(), peerHeaderClass == null ? (peerHeaderClass = loadClass("pexit.slsk.PeerHeader")) : peerHeaderClass, 5);
					return true;
				}
				// The body read is length minus one bytes; for example length 9 reads 8 bytes, and
				// length 1 means an empty body and an immediate restart.
				co.wantBytes = py.length - 1;
				co.wantClass = null;
				switch (co.state) { 
					case PEERINIT: 
					case PIERCEFW: 
					case GETSHAREDFILELIST: 
					case SHAREDFILELIST: 
					case FILESEARCHRESULT: 
					case USERINFOREQUEST: 
					case USERINFOREPLY: 
					case FOLDERCONTENTSREQUEST: 
					case FOLDERCONTENTSRESPONSE: 
					case TRANSFERREQUEST: 
					case TRANSFERRESPONSE: 
					case PLACEHOLDUPLOAD: 
					case QUEUEUPLOAD: 
					case PLACEINQUEUE: 
					case UPLOADFAILED: 
					case QUEUEFAILED: 
					case PLACEINQUEUEREQUEST: 
						if (co.wantBytes == 0) restart(co);
						return true;
					default: return extendedMessage(co.state, co, msg);
				}
			case PIERCEFW: 
				try {
					b = (Bytes) msg;
					gotPierceFW(co, (PierceFW) ScanStruct.getStruct(new Bytes(b.buf, b.at, b.available), pierceFWClass == null ? (pierceFWClass = loadClass("pexit.slsk.PierceFW")) : pierceFWClass, -1, (byte) 0, 0x10000000, null));
				} catch (Exception e) { break; } 
				break;
			case PEERINIT: 
				try {
					b = (Bytes) msg;
					gotPeerInit(co, (PeerInit) ScanStruct.getStruct(new Bytes(b.buf, b.at, b.available), peerInitClass == null ? (peerInitClass = loadClass("pexit.slsk.PeerInit")) : peerInitClass, -1, (byte) 0, 0x10000000, null));
				} catch (Exception e) { break; } 
				break;
			case FILESEARCHRESULT: 
				gotFileSearchResult(co, py, (Bytes) msg);
				break;
			case TRANSFERREQUEST: 
				gotTransferRequest(co, py, (Bytes) msg);
				break;
			case TRANSFERRESPONSE: 
				gotTransferResponse(co, py, (Bytes) msg);
				break;
			case PLACEINQUEUE: 
				try {
					b = (Bytes) msg;
					gotPlaceInQueue(co, (PlaceInQueue) ScanStruct.getStruct(new Bytes(b.buf, b.at, b.available), placeInQueueClass == null ? (placeInQueueClass = loadClass("pexit.slsk.PlaceInQueue")) : placeInQueueClass, -1, (byte) 0, 0x10000000, null));
				} catch (Exception e) { break; } 
				break;
			case UPLOADFAILED: 
				gotUploadFailed(co, (Bytes) msg);
				break;
			case QUEUEFAILED: 
				gotQueueFailed(co, (Bytes) msg, null);
				break;
			case USERINFOREQUEST: 
			case USERINFOREPLY: 
			case SHAREDFILELIST: 
			case PLACEHOLDUPLOAD: 
			case QUEUEUPLOAD: 
			case FOLDERCONTENTSRESPONSE: 
			case FOLDERCONTENTSREQUEST: 
			case GETSHAREDFILELIST: 
			case PLACEINQUEUEREQUEST: break;
			// Only the low byte of an unknown state is passed on.
			default: return extendedMessage(co.state & 0xff, co, msg);
		}
		if (co.wantClass == null) {
			co.bytes.consume(py.netLength());
			restart(co);
		}
		return true;
	}

	/**
	 * Any unexpected message is reported through failure with a plain IOException. A body already
	 * read is consumed using the header in co.other before the connection restarts, and false is
	 * returned to the caller.
	 */
	public boolean extendedMessage(int phase,  StreamConnection baseco, Object msg) {
		UserConnection co = (UserConnection) baseco;
		failure(co, new IOException(), msg);
		if (msg instanceof Bytes) {
			co.bytes.consume(((HeadLength) co.other).netLength());
			restart(co);
		}
		return false;
	}

	/**
	 * The server relays a peer's request to connect, with a token that is kept in the peer record
	 * for later reporting. With no connection to that peer and fewer than wantConnections opened,
	 * a new connection is made that opens with PierceFW. With an existing connection, the request
	 * is taken as the start of a queued download.
	 */
	private void gotConnectToPeer(StreamConnection co, ConnectToPeer r) {
		try {
			Object[] arr = Main.db.getPeer(protocolNo, r.name.toString(), new Address(r.ip, r.port).toString());
			DB.setOption(arr, 20, "Token", Integer.toString(r.token));
			if (arr[18] == null && haveConnections < wantConnections) {
				haveConnections++;
				addConnection(new PierceFWOut(r.token), arr);
			} else if (arr[18] != null) initQueuedDownload((StreamConnection) arr[18], r);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Looks for the copier whose token gotTransferRequest reset to -1. It gets the server's token,
	 * leaves the message connection's chain, and moves to a new connection that carries it, so
	 * connect sets it up for the file.
	 */
	private void initQueuedDownload(StreamConnection co, ConnectToPeer r) {
		SoulseekCopier copier = getCopierByToken(co, -1);
		if (copier == null) return;
		copier.setToken(r.token);
		removeCopier(co, copier);
		Main.protocol.addConnection(co.getAddress(), this, -1, copier, 0);
	}

	// binds the peer that connected to us to its record; its listening address comes from the server
	private void gotPeerInit(StreamConnection co, PeerInit r) {
		Object[] peer = Main.db.getPeer(protocolNo, r.name.toString(), null);
		if (DefaultProtocol.isDisconnectedPeer(peer, false)) peer[18] = co;
		if (peer[4] != null) co.setAddress((String) peer[4]);
		else if (coServer != null) send(coServer, new GetPeerAddressOut(r.name.toString()), false);
	}

	/**
	 * getPeer stores the reported address in the record, and a connection waiting in slot 18 takes
	 * the address from that record.
	 */
	private void gotPeerAddress(GetPeerAddress r) {
		Object[] peer = Main.db.getPeer(protocolNo, r.name.toString(), new Address(r.ip, r.port).toString());
		if (peer[18] instanceof Connection) ((Connection) peer[18]).setAddress((String) peer[4]);
	}

	private void gotPierceFW(StreamConnection co, PierceFW r) {
	}

	private void gotSearch(StreamConnection co, FileSearch r) {
	}

	/**
	 * The body from offset 3 (py.length-4 bytes) is zlib data. The output buffer starts at three
	 * times that size and grows by half while inflate fills it; for example py.length 104 gives
	 * 312 bytes, then 468.
	 */
	private void gotFileSearchResult(StreamConnection co, PeerHeader py, Bytes b) {
		Inflater decompresser = new Inflater();
		decompresser.setInput(b.buf, b.at + 3, py.length - 4);
		try {
			Bytes big = new Bytes(py.length * 3);
			while (true) {
				big.available += decompresser.inflate(big.buf, big.available, big.buf.length - big.available);
				if (big.available < big.buf.length) break;
				big.setLength(big.buf.length * 3 / 2);
			}
			b = big;
			// Any parse or inflate exception drops the whole result set silently, through the
			// empty catch below.
			FileSearchResults r = (FileSearchResults) ScanStruct.getStruct(b, fileSearchResultsClass == null ? (fileSearchResultsClass = loadClass("pexit.slsk.FileSearchResults")) : fileSearchResultsClass, -1, (byte) 0, 0x10000000, null);
			Object[] peer = Main.db.getPeer(protocolNo, r.name.toString(), null);
			// Results are recorded only when the peer address is unknown, when this client is not
			// behind a firewall, or when the address allows a direct connection.
			if (peer[4] == null || !Main.isFirewall() || Address.mayDirectConnect((String) peer[4])) {
				peer[13] = new Integer(r.uploadSpeed);
				DB.setOption(peer, 20, "-q", Integer.toString(r.nInQueue)); // queue size
				String user = DefaultDB.toUser(peer);
				// The server echoes the query id sent by query as the token, which finds the zone
				// of the running search; an unknown token drops the results.
				Object[] zone = Main.protocol.getQueryZone(1, r.token);
				if (zone == null) return;
				co.flags = flags;
				for (int i = 0; i < r.nfiles; ++i) {
					FileSearchResult
						file = r.results[i];
					String fname = file.filename.toString(), ext;
					ext = DefaultDB.getSuffix(fname);
					String exts = Main.getSuffixesForZone((String) zone[3]);
					// Files without a suffix and .zip files always pass; other suffixes must be
					// listed for the zone.
					if (ext != null && exts != null && !ext.equals(".zip") && exts.indexOf(ext) == -1) continue;
					Object[] obj = Main.db.newRecord(zone);
					obj[8] = fname;
					obj[9] = new Long(file.size);
					obj[7] = user;
					obj[4] = DefaultDB.getFilePart((String) obj[8]);
					// Attribute type 0 is stored as the bit rate and type 1 as the length
					// multiplied by 1000, so 245 becomes 245000.
					if (BITRATE < obj.length && LENGTH < obj.length) for (int j = 0; j < file.attributes.length; ++j) {
						if (file.attributes[j].type == 0) obj[BITRATE] = new Long(file.attributes[j].value);
						else if (file.attributes[j].type == 1) obj[LENGTH] = new Long(file.attributes[j].value * 1000);
					}
					Main.protocol.gotQueryResponse(co, r.token, obj, peer);
				}
			}

		} catch (Exception e) { }

	}

	/**
	 * When the body byte at offset 3 is zero the request is refused with No such file. Otherwise
	 * the matching copier's token is set to -1, the marker initQueuedDownload searches for, and
	 * the answer carries the record's size.
	 */
	private void gotTransferRequest(StreamConnection co, PeerHeader py, Bytes b) {
		Bytes bigb = new Bytes(b.buf, b.at, b.available);
		try {
			TransferRequestDown r = (TransferRequestDown) ScanStruct.getStruct(bigb, transferRequestDownClass == null ? (transferRequestDownClass = loadClass("pexit.slsk.TransferRequestDown")) : transferRequestDownClass, -1, (byte) 0, 0x10000000, null);
			if (b.buf[b.at + 3] == 0) {
				send(co, new TransferResponseNoOut(r.token, "No such file"), false);
				return;
			}
			SoulseekCopier copier = getCopierByFileName(co, r.fileName.toString());
			if (copier == null) return;
			copier.setToken(-1);
			Object[] rec = copier.getRecord();
			copier.setZone((String) Main.db.getZone((Zone) rec[0])[3]);
			send(co, new TransferResponseYesOut(r.token, Util.intValue(rec[9])), false);
		} catch (Exception e) { }
	}

	/**
	 * The first 3 body bytes are skipped before parsing. A refusal whose reason starts with
	 * queued, in any case, keeps the copier alive: a placehold request is sent, and its status
	 * gets the word queued that connect and the IDLE call test for. Any other refusal fails the
	 * copier.
	 */
	private void gotTransferResponse(StreamConnection co, PeerHeader py, Bytes b) {
		Bytes bigb = new Bytes(b.buf, b.at + 3, b.available - 3);
		try {
			TransferResponse r = (TransferResponse) ScanStruct.getStruct(bigb, transferResponseClass == null ? (transferResponseClass = loadClass("pexit.slsk.TransferResponse")) : transferResponseClass, -1, (byte) 0, 0x10000000, null);
			SoulseekCopier copier = getCopierByToken(co, r.token);
			if (copier == null) return;
			Object[] rec = copier.getRecord();
			TransferResponseNo rn;
			if (r.ok == 0) {
				rn = (TransferResponseNo) ScanStruct.getStruct(bigb, transferResponseNoClass == null ? (transferResponseNoClass = loadClass("pexit.slsk.TransferResponseNo")) : transferResponseNoClass, -1, (byte) 0, 0x10000000, null);
				if (rn.reason.toString().toLowerCase().startsWith("queued")) {
					send(co, new PlaceholdUploadOut((String) rec[8], r.token), false);
					copier.setStatus("Connecting - queued");
				} else gotFailed(co, copier, rn.reason.toString());
			} else {
				// On acceptance a separate connection carrying the copier is opened for the file
				// data, and the copier leaves this connection's chain.
				Main.protocol.addConnection(co.getAddress(), this, -1, copier, 0);
				copier.setZone((String) Main.db.getZone((Zone) rec[0])[3]);
				removeCopier(co, copier);
			}
		} catch (Exception e) { }
	}

	/**
	 * The first queue report switches the copier to discrete reverse mode with its size set to the
	 * place; later reports only move the progress. A first place of 12 and a later place of 5 show
	 * 12 of 12, then 5 of 12.
	 */
	private void gotPlaceInQueue(StreamConnection co, PlaceInQueue r) {
		Copier copier = getCopierByFileName(co, r.fileName.toString());
		if (copier == null) return;
		if (!copier.isDiscreteMode()) {
			copier.setSize(r.place);
			copier.setDiscreteMode(true);
			copier.setReverseMode(true);
		}
		copier.setProgress(r.place);
	}

	private void gotUploadFailed(StreamConnection co, Bytes b) {
		try {
			Bytes bigb = new Bytes(b.buf, b.at, b.available);
			UploadFailed r = (UploadFailed) ScanStruct.getStruct(bigb, uploadFailedClass == null ? (uploadFailedClass = loadClass("pexit.slsk.UploadFailed")) : uploadFailedClass, -1, (byte) 0, 0x10000000, null);
			Copier copier = getCopierByFileName(co, r.fileName.toString());
			if (copier == null) return;
			gotFailed(co, copier, "Canceled");
		} catch (Exception e) { }
	}

	/**
	 * Fails the connection's first copier with no reason, so its status is just Failed.
	 */
	private void gotQueueFailed(StreamConnection co, Bytes b, String reason) {
		gotFailed(co, co.copier, reason);
	}

	/**
	 * The copier's own transfer connection is closed only when it is not the connection the
	 * failure arrived on, so the message connection stays open.
	 */
	private void gotFailed(Connection co, Copier copier, String reason) {
		copier.copyEnd(true);
		copier.setStatus(reason != null ? ("Failed - " + reason) : "Failed");
		StreamConnection cop = copier.getConnection();
		if (cop != null && cop != co) {
			DefaultProtocol.close(cop);
			copier.setConnection(null);
		}
	}

	/**
	 * With checkState true nothing is sent while the connection waits for a header.
	 */
	private void send(Connection co, Object msg, boolean checkState) {
		if (!checkState) {
			co.send(msg, false);
			return;
		}
		if (co.state == PENDING_TRANSFER) return;
		co.send(msg, false);
	}

	public int getWaitSecs() { return secs; }

	/**
	 * INACTIVE shuts the client down, and ACTIVE restarts it only when it had been made inactive.
	 * IDLE logs on again with a random name when no server connection is live, and asks for the
	 * queue place of each queued copier that has a connection.
	 */
	public void call(String which, Object arg) {
		if (which == "INACTIVE") {
			setActive(false);
			inactive = true;
		} else if (which == "ACTIVE") {
			if (inactive) setActive(true);
			inactive = false;
			shutdown = false;
		} else if (which == "IDLE") {
			if (coServer == null) getServer(true);
			Vector copiers = DefaultProtocol.getCopiers(0, TITLE);
			for (int i = 0, n = copiers.size(); i < n; ++i) {
				Copier copier = (Copier) copiers.elementAt(i);
				if (copier.getStatus().indexOf("queued") != -1) {
					if (copier.getConnection() != null) send(copier.getConnection(),  new PlaceInQueueRequestOut((String) copier.getRecord()[8]), false);
				}
			}
		}
	}

	/**
	 * The message passed in is sent by connect once the socket opens; the connection is stored in
	 * the record's slot 18 at once.
	 */
	private Connection addConnection(Object msg, Object[] arr) { 
		Connection co = Main.protocol.addConnection((String) arr[4], this, -1, msg, 0);
		arr[18] = co;
		return co;
	}

	private void start(Connection baseco) {
		// Server connections wait for an 8-byte Header and peer connections for a 5-byte
		// PeerHeader.
		baseco.wantClass = baseco instanceof ServerConnection ? (headerClass == null ? (headerClass = loadClass("pexit.slsk.Header")) : headerClass) : (peerHeaderClass == null ? (peerHeaderClass = loadClass("pexit.slsk.PeerHeader")) : peerHeaderClass);
		baseco.wantBytes = baseco instanceof ServerConnection ? 8 : 5;
		baseco.state = PENDING_TRANSFER;
		baseco.mode = 2;
	}

	void restart(Connection co) {
		start(co);
		// Clearing other makes the next header call take py from the new message, not from the
		// previous header.
		co.other = null;
	}

	public boolean query(Object[] peer, int doWhat, Object[] zone, int queryId, BitSet fields, Object[][] values, QueryField[] qinfo, byte[] ic, byte[] qu, byte[] qw, int from, int features, int howMany, boolean onlyOnline, boolean exact, int delay) {
		// Only file searches (doWhat 1) in file-oriented zones are sent, only to the server record
		// (flag 15 == 8), and only while logged on.
		if (coServer == null || doWhat != 1 || DB.getFlag(peer, 15) != 8 || !Main.db.isFileOriented(zone)) return false;
		this.flags = features;
		stopquery = false;
		send(coServer, new FileSearchOut(queryId, DB.toSimpleQuery(values, fields)), false);
		return true;
	}

	public void stopQuery(int doWhat, String qu, int queryId) {
		if (doWhat != 1) return;
		stopquery = true;
	}

	public void clearQuery(int doWhat, String qu, int queryId, Vector adrs) { }

	public boolean download(Object[] peer, Object[] rec, Copier copier) {
		// The address comes from the peer record or, failing that, from its live connection.
		String addr = peer[4] != null ? (String) peer[4] : (peer[18] instanceof Connection ? ((Connection) peer[18]).getAddress() : null);
		if (addr == null) {
			copier.setStatus("Failed - can't connect");
			return false;
		}

		if (Main.isFirewall() && new Address(addr).isInternalIP()) {
			Main.status(4, TITLE + BOTHFIREWALLS);
			copier.setStatus("Failed - firewalls");
			return false;
		}

		// A direct download is tried when peer flag 16 is zero; otherwise, or when it fails, push
		// decides, and it returns true only when this client is not behind a firewall.
		return (DB.getFlag(peer, 16) == 0 && _download(peer, rec, copier)) || push(peer, rec, copier);
	}

	/**
	 * Each download gets a new token. An open peer connection takes the copier onto its chain and
	 * gets the transfer request right away. Otherwise a new connection is opened that sends
	 * PeerInit and then the request.
	 */
	private boolean _download(Object[] peer, Object[] rec, Copier copier) {
		copier.setOther(peer);
		copier.setRecord(rec);
		int token = getNextTransferNum();
		((SoulseekCopier) copier).setToken(token);
		if (peer[18] instanceof UserConnection) {
			UserConnection co = (UserConnection) peer[18];
			copier.setConnection(co);
			addCopier(co, (SoulseekCopier) copier);
			send(co, new TransferRequestDownOut((String) rec[8], token), false);
			return true;
		}
		StreamConnection co = (StreamConnection) addConnection(new LinkedObject(new PeerInitOut(myName, "F", token), new LinkedObject(new TransferRequestDownOut((String) rec[8], token), null)), peer);
		copier.setConnection(co);
		addCopier(co, (SoulseekCopier) copier);
		return true;
	}

	public boolean push(Object[] peer, Object[] rec, Copier copier) {
		if (Main.isFirewall()) return false;
		return true;
	}

	/**
	 * Accepted sockets arrive with co null and get a fresh PeerConnection; other plain connections
	 * are wrapped. The connection is bound to a disconnected peer record found by its address.
	 */
	public Connection newConnection(Connection co) {
		if (co instanceof UserConnection) return co;
		UserConnection newco = new PeerConnection(this, (StreamConnection) co);
		if (co == null) return newco;
		Object[] peer = Main.db.getPeer(protocolNo, null, newco.getAddress(), false, false, false);
		if (peer != null && DefaultProtocol.isDisconnectedPeer(peer, false)) peer[18] = newco;
		return newco;
	}

	/**
	 * Mode 4 is set on the transfer connection before it is closed.
	 */
	public void copyEnd(Copier copier, boolean stop) {
		((Connection)copier.getConnection()).mode = 4;
		DefaultProtocol.close(copier.getConnection());
	}

	public boolean setHotlist(Object[] arr, boolean hot) {
		return true;
	}

	public boolean failure(Connection co, Exception e) { return failure(co, e, null); }

	/**
	 * A null exception is a timeout. The server connection just resets its timeout count, and a
	 * peer fails when co.timeout() says so. When a connection fails, losing the server clears
	 * coServer. Losing a peer reports CantConnectToPeer with the stored token, lowers
	 * haveConnections and deletes the peer record.
	 */
	public boolean failure(Connection co, Exception e, Object lbx) {
		boolean fail = false;
		Object[] arr = Main.db.getPeer(protocolNo, null, co.getAddress(), false, false, false);
		if (e == null) {
			if (co instanceof ServerConnection) co.timeouts = 0;
			else fail = co.timeout();
		} else if (e instanceof Exception) fail = true;
		else if (((StreamConnection) co).is == null && ((StreamConnection) co).os == null) fail = true;
		if (fail && arr != null) {
			// A lost server is logged on again by the IDLE call (every getWaitSecs), not at once.
			if (DB.getFlag(arr, 15) == 8) { if (co == coServer) coServer = null; }
			else {
				if (e instanceof Exception && coServer != null) send(coServer, new CantConnectToPeerOut((String) arr[3], Util.intValue(DB.getOption(arr, 20, "Token"))), false);
				--haveConnections;
				Main.db.deleteRecord(2, arr);
			}
		}
		return fail;
	}

	private int getNextTransferNum() {
		return ++transferNum;
	}

	public String getProtocols() {
		return TITLE;
	}

	public int getPushType() {
		return 1;
	}

	public boolean isZoneController() {
		return false;
	}

	public String getTitle() {
		return TITLE;
	}

	public int getVersion() {
		// Packs 3, 3 and 2 into bytes one to three, giving 0x02030300, which is 33751808.
		return (3 << 8) | (3 << 16) | (2 << 24);
	}

	/**
	 * Slot 1 of the new record holds the token, starting at 0; slot 8 holds the remote file and
	 * slot 9 the length.
	 */
	public Copier getCopier(int priority, String file, String where, int outputZone, long start, long length, InputStream is, OutputStream os) {
		Object[] rec = Main.db.newRecord("/Search/File/Audio");
		rec[1] = new Long(0);
		rec[7] = where;
		rec[8] = file;
		rec[9] = new Long(length);
		return new SoulseekCopier(this, priority, file, where, outputZone, start, length, rec, is, os);
	}

	/**
	 * Walks the copier chain that starts at co.copier; returns null when the head is not a
	 * SoulseekCopier or no token matches.
	 */
	private SoulseekCopier getCopierByToken(StreamConnection co, int token) {
		if (!(co.copier instanceof SoulseekCopier)) return null;
		SoulseekCopier copier = (SoulseekCopier) co.copier;
		while (copier != null) {
			if (copier.getToken() == token) return copier;
			copier = copier.getNext();
		}
		return null;
	}

	private SoulseekCopier getCopierByFileName(StreamConnection co, String file) {
		if (file == null || !(co.copier instanceof SoulseekCopier)) return null;
		SoulseekCopier copier = (SoulseekCopier) co.copier;
		while (copier != null) {
			// The name a peer reports only has to end the stored remote path to match.
			if (copier.getRemoteFile().endsWith(file)) return copier;
			copier = copier.getNext();
		}
		return null;
	}

	/**
	 * The new copier goes to the end of the chain; when the head is some other copier type it is
	 * not added at all.
	 */
	private void addCopier(StreamConnection co, SoulseekCopier copier) {
		if (co.copier == null) {
			co.copier = copier;
			return;
		}
		if (!(co.copier instanceof SoulseekCopier)) return;
		SoulseekCopier cp = (SoulseekCopier) co.copier;
		while (cp.getNext() != null) cp = cp.getNext();
		cp.setNext(copier);
	}

	/**
	 * Unlinks the copier and clears its next link, so it can be added to another connection's
	 * chain.
	 */
	private void removeCopier(StreamConnection co, SoulseekCopier copier) {
		if (!(co.copier instanceof SoulseekCopier)) return;
		SoulseekCopier cp = (SoulseekCopier) co.copier, last = null;
		while (cp != null) {
			if (cp == copier) {
				if (last == null) co.copier = cp.getNext();
				else last.setNext(cp.getNext());
				cp.setNext(null);
				return;
			}
			last = cp;
			cp = cp.getNext();
		}
	}

	public void shutdown () {
		// While shutdown is set, connect and the message handlers close every connection they see.
		shutdown = true;
		callStart = true;
	}

	public void close(Connection co) {
	}

	public void setActive(boolean is) {
		if (is) {
			shutdown = false;
			// init opens a new listening thread and a new server connection; the idle interval
			// drops to 5 seconds.
			init();
			secs = 5;
		} else shutdown();
	}

	public int getInactiveSecs() {
		return 1800;
	}

	public boolean changePeer(int doWhat, Object[] peer) {
		return true;
	}

	public boolean create(Object[] arr) {
		return false;
	}

	public boolean change(Object[] arr) {
		return false;
	}

	public boolean delete(String name) {
		return false;
	}

	public boolean close(String name) {
		return false;
	}

	public boolean join(String name, int nick) {
		return false;
	}

	public boolean list(Object[] oar, int dowhat) {
		return false;
	}

	public boolean addMember(Object[] con, Object[] mem) {
		return true;
	}

	public boolean deleteMember(Object[] oar, Object[] mem) {
		return true;
	}

	public void setMemberLevel(String channel, Object[] con, Object[] mem, int code, int value) {
	}

	public void setMemberMaxLevel(String channel, Object[] con, Object[] mem, int code, int value) {
	}

	public String userToDisplay(String name) {
		return name;
	}

	public String displayToUser(String name) {
		return name;
	}

	public int peerQueryFields(int doWhat) {
		return 1;
	}

	private static class ServerConnection extends UserConnection {
		ServerConnection(Client client, StreamConnection copy) {
			super(copy);
		}
	}

	private static class PeerConnection extends UserConnection {
		boolean queuedTransfer;
		PeerConnection(Client client, StreamConnection copy) {
			super(copy);
			this.queuedTransfer = false;
		}
	}

	/**
	 * Keeps its token in record slot 1 and its remote file in slot 8, and links to the next copier
	 * on the same connection.
	 */
	protected static class SoulseekCopier extends DefaultCopier {

		SoulseekCopier next;

		public SoulseekCopier(Client client, int priority, String remoteFile, String where, int zone, long start, long length, Object[] rec, InputStream is, OutputStream os) {
			super(priority, remoteFile, where, zone, start, length, rec, is, os);
		}

		public void setToken(int token) {
			if (rec == null) return;
			rec[1] = new Long(token);
		}

		public int getToken() {
			return rec == null ? 0 : Util.intValue(rec[1]);
		}

		public String getRemoteFile() {
			if (rec == null) return null;
			return (String) rec[8];
		}

		public void setNext(SoulseekCopier copier) {
			next = copier;
		}

		public SoulseekCopier getNext() { return next; }

		public boolean setProgress(long bytes) {
			boolean ret = super.setProgress(bytes);
			if (!isDiscreteMode()) return ret;
			// In discrete mode a redraw is skipped when progress moved less than 1 percent of max,
			// unless reverse mode is on or the end is reached. For example max 200, shown 100 and
			// bytes 101 give 0 percent, so false is returned.
			if (!isReverseMode() && max > 0 && (bytes - shown) * 100 / max < 1 && bytes < max) return false;
			if (verbosity != 0) {
				EditList el = Main.ui.getProgressList(pn);
				((MultiList) el).setSupressRedraw(true);
				long length = Util.longValue(rec[9]);
				// Column 6 of the progress row shows the record's length, left blank when it is
				// zero or less.
				el.setValue(row, 6, length > 0 ? Long.toString(length) : "");
				((MultiList) el).setSupressRedraw(false);
			}
			return ret;
		}
	}

	/**
	 * Runs one step below its caller's priority and accepts connections on the port after the
	 * client's main port. A failure of the server socket or of accept ends the thread with a log
	 * line.
	 */
	private static class SocketHandler extends Thread {
		private final Client client;

		public SocketHandler(Client client) { 
			this.client = client;
			start();
		}
		public void run() {
			setPriority(getPriority() - 1);
			try { 
				ServerSocket sock = new ServerSocket(Main.getPort() + 1, 1, Main.getMyInetIP());
				while (true) handle(sock.accept());
			} catch (Throwable t) {
				Main.log(1, "DefaultStreamServer Internal: " + t);
			}
		}
		/**
		 * Each accepted socket gets a new PeerConnection with the socket timeout, no-delay and
		 * buffered output. It is prepared by connect before it is registered. Any exception drops
		 * the socket silently.
		 */
		public void handle(Socket s) {
			try {
				StreamConnection co = (StreamConnection) client.newConnection(null);
				co.socket = s;
				co.socket.setSoTimeout(DefaultProtocol.SOTIMEOUT);
				co.socket.setTcpNoDelay(true);
				co.is = co.socket.getInputStream();
				co.os = new BufferedOutputStream(co.socket.getOutputStream());
				client.connect(co);
				DefaultProtocol.addConnection(co);
			} catch (Exception e) { }
		}
	}
	
	/**
	 * A missing class becomes NoClassDefFoundError, an Error, which the catch (Exception e) blocks
	 * in this class do not catch.
	 */
	static Class loadClass(String cl) {
		try {
			return Class.forName(cl);
		} catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}

	/**
	 * Set to false by query and to true by stopQuery for file searches.
	 */
	boolean stopquery;
}
