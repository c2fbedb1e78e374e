/*
 * Runs the aim and icq chat plugin: it logs in through a login server, then holds a main server
 * connection and service connections, and exchanges framed messages with them. Each incoming frame
 * passes through gotMessage, which reads a header and then a body and routes the body by channel:
 * sign-on, data, raw or closing error. Data bodies are parsed into typed messages; family 23
 * (login) is handled here and every other family goes to a handler object from AimLib.findHandler.
 * Static fields hold the login state that these methods and the handlers share: credentials, the
 * server connections and the logon flag. The periodic call() drives reconnects, stock downloads
 * and the expiry of file offers.
 */
package pexit.aim;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.BitSet;
import java.util.Vector;

import pexit.Action;
import pexit.Actionable;
import pexit.AnyAction;
import pexit.Bytes;
import pexit.ChatParser;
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
import pexit.Plugin;
import pexit.Progress;
import pexit.QueryCallback;
import pexit.QueryField;
import pexit.ScanStruct;
import pexit.SearchResultsTab;
import pexit.Sender;
import pexit.SimpleParameters;
import pexit.StreamConnection;
import pexit.SubChat;
import pexit.SubFile;
import pexit.Tabable;
import pexit.UserPassword;
import pexit.Util;
import pexit.Zone;
import pexit.util.MessageBox;

/**
 * AIM and ICQ plugin speaking the OSCAR protocol.
 */
public abstract class Client extends DefaultPlugin implements SubFile, SubChat, Sender,
	SimpleParameters, Idleable, Actionable, ChatParser.ComposerCallback,QueryCallback  {
	/**
	 * Class handles for the frame parts, looked up by name and set as wantClass so the connection
	 * scanner builds objects of that type. A failed lookup is ignored, and the handle stays null.
	 */
	static Class clHeader, clExInteger, clTlv, clSnac;
	static {
		try {
			clHeader = Class.forName("pexit.aim.Header");
			clTlv = Class.forName("pexit.aim.TLV");
			clExInteger = Class.forName("pexit.aim.ExInteger");
			clSnac = Class.forName("pexit.aim.SNAC");
		} catch(ClassNotFoundException e) {}
	};
	private static String TITLE="aim&icq";
	protected static String protocolName="aim";
	protected static int subprotocolNo,icqSubprotocolNo;
	protected static UserPassword up,icqUp;
	protected static String language="english";
	protected int MSG_MAXLENGTH=2010;
	protected static int version=1;
	/**
	 * serverConnection is set by connectToServer and cleared by clean; many methods treat null as
	 * "not connected". icqConnection is read by query, addBuddy and send to reach icq peers.
	 */
	protected static AimConnection serverConnection, icqConnection;
	/**
	 * True once connectToServer opens the main connection, false after sendLogoff or clean; it
	 * gates the stock download, block and user-info updates.
	 */
	protected static boolean logon=false;
	/**
	 * While either flag is set, inited() returns at once, so no login starts while a login-error
	 * dialog or a password prompt is open.
	 */
	protected boolean authenticating,askingPassword;
	/**
	 * Each entry is {first 7 cookie bytes as a String, file record, local name, creation time as
	 * Long}. call() drops entries older than three minutes.
	 */
	protected Vector pendingTransfers;
	protected static Vector peerVector=new Vector(), zoneVector=new Vector();
	protected static String chatZonePath="/Chat/Chatrooms/Aim";
	/**
	 * Defaults for settings 23 (login server "host:port") and 24 (stock host), used whenever
	 * getServer finds no stored value.
	 */
	protected static String loginServer="127.0.0.1:5191", stockServer="127.0.0.1";
	protected GroupManager groupManager, icqGroupManager;
	private boolean autoStart=true,ready=true;
	private String userName,password;
	protected Configurator configurator;
	protected static boolean userInfoFlag;
	protected static Object[] chatZone;
	protected static Object[] aimSearchZone,icqSearchZone;
	/**
	 * Port for incoming file connections, one above the main port by default; setParameter key
	 * 0x16 changes it, and a value of 0 restores the default.
	 */
	protected static int transferPort=Main.getPort()+1;
	private boolean shutdown;
	protected AimLib aimLib;
	/**
	 * retryLogin is set after a failed login; it makes isConfigured true and lets
	 * setParameter(0x01, ...) ask for a new password.
	 */
	boolean retryLogin, inited;
	/**
	 * Makes the first call() tick try a login only once; later retries follow the modulo schedule
	 * in call().
	 */
	private boolean initAttempted=false;
	private boolean stockDownloaded=false;
	/**
	 * Counts call() ticks; the reconnect, stock and expiry schedules test it with modulo.
	 */
	protected int calls;
	/**
	 * Snapshot of a peer's flag 15 and code taken by changePeer(3); changePeer(4) compares against
	 * this flag.
	 */
	private int ssiFlag;
	private String ssiName;
	/**
	 * Started once, on the first file sent to a peer, and then reused.
	 */
	private TransferLisener transferListener;

	/**
	 * The order of steps matters: the subprotocol number is needed by getPeer and the peer
	 * queries, and the stored credentials must be loaded before createSettings checks them. The
	 * chat zone is reused when it exists; the two search zones are created and added on every
	 * load.
	 */
	@Override
	public void loaded() {
		subprotocolNo=DefaultProtocol.getSubprotocolNo(3,protocolName);
		migrateTocPlugins();
		groupManager=new GroupManager(this);
		up=GroupManager.getUp(protocolName, 1);
		// With no complete stored credentials, inited is set to true at once; with them it stays
		// false until inited() runs.
		if(up==null || up.username==null || up.password==null)
			inited=true;
		createSettings();
		Object[] z=Main.db.getZone(this.chatZonePath) ;
		if(z!=null)
			chatZone=z;
		else {
			// New chat zone under /Chat/Chatrooms, tagged with this subprotocol number in field 9
			// and given flag 8 level 3 and the listed options.
			chatZone = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"), true);
			chatZone[3]=this.chatZonePath;;
			chatZone[9]=new Byte((byte)this.subprotocolNo);
			chatZone[4]=null;
			DB.setOption(chatZone, 18, "-s", null);
			DB.setFlag(chatZone, 8, 3);
			DB.setOption(chatZone, 18, "-o", "");
			DB.setOption(chatZone, 18, "-c", "");
			DB.setOption(chatZone, 18, "-d", "");
			Main.db.addRecord(6, chatZone);
		}
		// query() tells an aim search from an icq search by comparing its zone with these two
		// records.
		this.aimSearchZone=Main.db.newChildZone(Main.db.getZone("/~/Peer"), true);
		DB.setOption(this.aimSearchZone, 18, "-v", "");
		DB.setFlag(this.aimSearchZone, 8, 0);
		this.aimSearchZone[3]="/~/Peer/aimSearch";
		Main.db.addRecord(6, this.aimSearchZone);
		this.icqSearchZone=Main.db.newChildZone(Main.db.getZone("/~/Peer"), true);
		DB.setOption(this.icqSearchZone, 18, "-v", "");
		DB.setFlag(this.icqSearchZone, 8, 0);
		this.icqSearchZone[3]="/~/Peer/icqSearch";
		Main.db.addRecord(6, this.icqSearchZone);
		loadAutoStart();
	}

	//Takes over the screen name and password of an old toc plugin
	private void migrateTocPlugins() {
		try {
			// An exception from the lookup is ignored, and migration goes on as if the toc
			// subprotocol existed.
			if(DefaultProtocol.getSubprotocol(-1,"toc")==null)
				return;
		} catch(Exception e) {}
		Vector v=Main.db.getPlugins(3840L);
		Object[] r=null;
		Plugin p=null;
		String name=null,username=null,oldPasswd=null;
		for(int i=0,count=v.size(); i<count; i++) {
			r=(Object[])v.elementAt(i);
			p=(Plugin)r[10];
			name=p.getTitle();
			if(!name.endsWith("toc"))
				continue;
			// The old plugin is saved and shut down, detached from its record through field 10,
			// and bit 0 of flag 7 is cleared; errors in save or shutdown are ignored.
			try { p.save(); p.shutdown(); } catch(Exception e) {}
			r[10]=null;
			DB.setFlag(r, 7, DB.getFlag(r,7)&~1);
			pexit.SubChat c=(pexit.SubChat)p;
			try { username=c.getMyUser(-1); } catch(Exception e) {}
			if(username==null)
				return;
			// Looks up the old plugin's settings record, whose field 3 is the plugin title plus
			// "up".
			QueryField[] qf={new QueryField(3, 24, name + "up"),
			 		new QueryField(6, 24, null)};
			Vector v1=Main.db.query(0,qf,1,0);
			if(v1.size()==0)
				return;
			String value=(String)((Object[])v1.elementAt(0))[5];
			int index=value.indexOf(username);
			if(index<0)
				return;
			// The password is the text after the user name in field 5: for value "bobsecret" and
			// user "bob", index is 0 and the password is "secret".
			oldPasswd=value.substring(index+username.length());
			GroupManager.addUp(protocolName, "Aim screen name", new UserPassword(username,oldPasswd,false),1);
			return;
		}
	}


	/**
	 * icq peers get no file offer here. The listener thread is started only when the IM handler
	 * exists, so an incoming connection for the offer can be accepted.
	 */
	protected void sendPeerAFile(String zone, Object[] peer, Object[] fileRec) {
		if(AimLib.isICQ(peer))
			return;
		IM im=(IM)AimLib.findHandler(IM.family);
		if(im!=null) {
			im.sendAimUserFile(peer,fileRec);
			if(transferListener==null) {
				transferListener=new TransferLisener();
				transferListener.start();
			}
		}
	}

	/**
	 * Starts a login. It needs complete credentials and no open dialog, and clean() first closes
	 * any earlier connections. The first peer without a "redirect" option becomes the login
	 * server; if there is none, the "AIMSpecial" peer at the configured login server is used, and
	 * flag 15 = 9 marks it so sendSignOn treats it as the login server.
	 */
	private void inited() {
		if(up==null || up.username==null || up.password==null || authenticating || askingPassword)
			return;
		clean();
		if(!groupManager.hasOnOff)
			groupManager.createOnOffGroups();
		inited=true;
		String redirect=null;
		Object[] p=null;
		boolean ok=false;
		Vector v=Main.db.getPeers(subprotocolNo,9,9,false);
		for (int i=0,size=v.size(); i<size; i++) {
			redirect=DB.getOption((Object[])v.elementAt(i),20,"redirect");
			if(redirect!=null) {
				p=null;
			} else {
				p=(Object[])v.elementAt(i);
				ok=true;
				break;
			}
		}
		if(!ok) {
			p=Main.db.getPeer(subprotocolNo,"AIMSpecial",getServer(protocolName,23,loginServer));
			DB.setFlag(p,15,9);
		}
		if(p==null) return;
		String host=(String)p[4];
		// A connection still attached to the peer is closed, and AimLib.key is reset so the new
		// login starts without an old key.
		if(p[18]!=null) {
			DefaultProtocol.close((Connection)p[18]);
			AimLib.key=null;
		}
		// The host needs a ':' after its first character, as in "host:5191"; ":5191" or a bare
		// host gives up without connecting.
		if (host.indexOf(":")<=0)
			return;
		// The new connection is kept in peer field 18, where a later inited() finds and closes it.
		p[18]=Main.protocol.addConnection(host,this,-1,null,0);
	}

	/**
	 * A server setting of the aim or icq settings: 23 the login server "host:port" (by default
	 * the OSCAR server on this machine), 24 the stock quotes host.
	 */
	protected static String getServer(String side, int id, String server) {
		// Reads the parameter by side and byte id; null or an empty string falls back to the given
		// default.
		Object value=Main.db.getParameter(side,new Byte((byte)id));
		return value==null || value.toString().length()==0 ? server : value.toString();
	}

	/**
	 * An AimConnection is returned as is; any other connection has its state copied into a fresh
	 * AimConnection.
	 */
	public Connection newConnection(Connection s) {
		if (s instanceof AimConnection)
			return s;
		Connection connection=new AimConnection();
		if (s!=null)
			s.copyTo(connection);
		return connection;
	}

	/**
	 * Writes the five settings records: screen name (id 1), away status (3), login server (23),
	 * stock server (24) and auto start (20). Nothing is written only when records for this
	 * protocol exist and credentials are already stored.
	 */
	private void createSettings() {
		QueryField[] qf=new QueryField[1];
		qf[0]=new QueryField(3, 0, protocolName);
		Vector v=Main.db.query(0, qf, -1, 0);
		if(v.size()>0) {
			if(GroupManager.getUp(protocolName,1)!=null)
				return;
			v=Main.db.query(0, qf, -1, 1);
		}
		Object[] r=Main.db.newRecord(Integer.MIN_VALUE);
		r[3]=protocolName;
		r[6]="Aim screen name";
		r[4]=new Byte((byte)1);
		DB.setFlag(r, 10, 1);
		Main.db.addRecord(0, r);
		r=Main.db.newRecord(Integer.MIN_VALUE);
		r[3]=protocolName;
		r[6]="Aim status away";
		r[4]=new Byte((byte)3);
		r[5]=new Boolean(false);
		DB.setFlag(r, 10, 1);
		Main.db.addRecord(0, r);
		r=Main.db.newRecord(Integer.MIN_VALUE);
		r[3]=protocolName;
		r[6]="Aim login server";
		r[5]=loginServer;
		r[4]=new Byte((byte)23);
		Main.db.addRecord(0, r);
		r=Main.db.newRecord(Integer.MIN_VALUE);
		r[3]=protocolName;
		r[6]="Aim stock quotes server";
		r[5]=stockServer;
		r[4]=new Byte((byte)24);
		Main.db.addRecord(0, r);
		r=Main.db.newRecord(Integer.MIN_VALUE);
		r[3]=protocolName;
		r[6]="Aim automatically start up";
		r[5]=new Boolean(true);
		r[4]=new Byte((byte)20);
		Main.db.addRecord(0, r);
	}

	/**
	 * Reads setting 20; when that record is absent, autoStart keeps its default of true.
	 */
	private void loadAutoStart() {
		QueryField[] qf=new QueryField[2];
		qf[0]=new QueryField(3, 24, protocolName);
		qf[1]=new QueryField(4, 25, new Byte((byte)20));
		Vector v = Main.db.query(0, qf, 1, 0);
		if (v.size() > 0) {
			Object[] r = (Object[])v.elementAt(0);
			autoStart=Util.booleanValue(r[5]);
		}
	}

	public int getWaitSecs() {
		return 5;
	}

	/**
	 * "setConnect" is forwarded without counting a tick; any other name counts one tick and runs
	 * at most one of the login steps below.
	 */
	public void call(String name, Object param) {
		if (name.equals("setConnect")) {
			setConnect((Integer)param);
			return;
		}
		calls++;
		// The first tick with no connection and auto start on makes a single login attempt.
		if(serverConnection==null && !initAttempted && autoStart) {
			inited=false;
			inited();
			initAttempted=true;
			return;
		}
		// Every fifth tick, a connection that exists without a group-manager logon is dropped and
		// opened again.
		if((calls%5)==0 && serverConnection!=null && !groupManager.logon && autoStart) {
			setConnect(0); //Reconnect when the server connection exists but is not logged on
			setConnect(1);
			return;
		}
		// ((calls%5)*12)==0 holds exactly when calls%5==0, so every fifth tick without a
		// connection retries the login; calls 10 gives 0.
		if(((calls%5)*12)==0 && serverConnection==null && autoStart) {
			inited=false; //Retry the login when there is no server connection
			inited();
			return;
		}
		if(logon) {
			// The stock file is fetched on every logged-on tick until one download succeeds, then
			// on ticks where calls%20 is 0.
			if(!stockDownloaded || ((calls%20)*12)==0) {
				downloadStock(getServer(protocolName,24,stockServer), null);
			}
		}
		if ((calls%12)==0) {
			long now=System.currentTimeMillis();
			for (int i=0; pendingTransfers!=null && i<pendingTransfers.size(); i++) {
				Object[] pendingTransfer = (Object[])pendingTransfers.elementAt(i);
				// Entries older than 3*60*1000 = 180000 ms are removed.
				if(now-((Number)pendingTransfer[3]).longValue() >= 3*60*1000)
					pendingTransfers.removeElement(pendingTransfer);
			}
		}
	}

	/**
	 * Picks what to read first. Downloader connections read one byte at a time in state -3. Copier
	 * connections read a 256-byte transfer header in state -2. Any other connection waits for a
	 * frame header and gets bit 0x8000000 set in its flags.
	 */
	public void connect(Connection s) {
		StreamConnection sc=(StreamConnection)s;
		if (sc!=null && sc.other instanceof Downloader) {
			sc.wantBytes=1;
			sc.wantClass=null;
			((AimConnection)sc).extendMsg=true;
			sc.state=-3;
		} else if (sc!=null && sc.other instanceof Copier) {
			sc.wantBytes=256;
			sc.state=-2;
		} else {
			sc.wantClass=clHeader;
			sc.flags|=0x8000000;
		}
	}

	/**
	 * Two-step state machine. State -1 reads a header, and its channel id becomes the state for
	 * the body; states 1–4 consume the body. State -2 is the transfer header. A body that is
	 * consumed resets the buffer and returns to state -1 through restart.
	 */
	public boolean gotMessage(Connection c, Object msg, int offset) {
		AimConnection s=null;
		try {
			s=(AimConnection)c;
		} catch (Exception e) { return false; }
		// Records the time of the last message received on this connection.
		s.start=System.currentTimeMillis();
		switch(s.state) {
		case -2:
			if (s.other!=null && s.other instanceof Copier)
				startCopier(s,(Bytes)msg);
			return true;
		case -1:
			if (!(msg instanceof Header))
				return false;
			Header header=(Header)msg;
			s.state=((Header)msg).channelId;
			// Only the low byte of the sequence is kept; the first header seeds the outgoing
			// sequence while it is still -1.
			header.sequence&=0xff;
			if(s.sequence==-1)
				s.sequence=header.sequence;
			// The body length comes from the header; channels 1 to 4 then ask for exactly that
			// many raw bytes.
			short fl=(short)(((Header)msg).fl&0xffff);
			switch (s.state) {
			case 1:
			case 2:
			case 3:
			case 4:
				c.wantBytes=fl;
				c.wantClass=null;
				return true;
			default:
				// An unknown channel resets the connection to header reading, and the message is
				// refused.
				restart(s);
				return false;
			}
		case 1:
			scanExInteger(s,(Bytes)msg);
			// The buffer is emptied after each body so the next header is read from the start.
			c.bytes.at=c.bytes.available=0;
			sendSignOn(s);
			break;
		case 2:
			gotData(s,(Bytes)msg);
			c.bytes.at=c.bytes.available=0;
			break;
		case 3:
			gotRaw(s,(Bytes)msg);
			c.bytes.at=c.bytes.available=0;
			break;
		case 4:
			handleTlvError(s, (Bytes)msg);
			c.bytes.at=c.bytes.available=0;
			break;
		default:
			restart(s);
			return false;
		}
		restart(s);
		return true;
	}

	/**
	 * isAIM picks the aim or the icq credentials; null is returned when those credentials are
	 * absent.
	 */
	public static String getMyName(boolean isAIM) {
		return isAIM ? up==null ? null : up.username : icqUp==null ? null : icqUp.username;
	}

	/**
	 * Waits for a fixed-length header scanned as a Header object.
	 */
	public void restart(Connection c) {
		c.wantBytes=Header.LENGTH;
		c.wantClass=clHeader;
		c.state=-1;
	}

	/**
	 * The scanned value is not kept, and parse errors are ignored; the call only consumes the
	 * sign-on body.
	 */
	private void scanExInteger(AimConnection s, Bytes b) {
		try {
			ExInteger ei=(ExInteger)AimLib.scan(b,clExInteger,s);
		} catch(Exception e) {}
	}

	/**
	 * Finds the first peer of table 2 whose field 14 is the subprotocol byte and whose field 4 is
	 * the code, such as a server address; null when none matches.
	 */
	protected static Object[] getPeer(int subProtocol,String code) {
		QueryField[] qf={ new QueryField(14, 25, new Byte((byte)subProtocol)), 
							new QueryField(4, 0, code) };
		Vector v=Main.db.query(2, qf, 1);
		return v.size()>0 ? (Object[])v.elementAt(0) : null;
	}

	/**
	 * Runs under the connection's lock so that sequence increments and sends stay in order. The
	 * peer found by connection address decides the step: flag 15 of 9 or more means the login
	 * server, 8 a service server.
	 */
	private void sendSignOn(AimConnection s) {
		synchronized(s) {
			Object[] p=getPeer(subprotocolNo, s.getAddress());
			if(p==null)
				return;
			if(DB.getFlag(p,15)>=9) { //login server
				// A family 21 connection signs on through the icq handler instead.
				if (s.family==21) {
					ICQ i1 = (ICQ)AimLib.findHandler((short)21);
					i1.sendIcqLogOn(s);
					return;
				}
				// Channel 1 frame carrying the value 1 in 32 bits, followed by a family 23,
				// subtype 6 message with the screen name as TLV 1.
				byte[] fp=AimLib.getBytes(1,32);
				s.send(new FlapOut(new Header(AimLib.channel1, fp, ++s.sequence), new Bytes(fp)), false);
				TLV screenName =  new TLV((short)1, up.username.getBytes());
				SNAC snac = new SNAC((short)23,(short)6,(byte)0,(byte)0,new TLV[]{screenName});
				s.send(new FlapOut(new Header(snac, ++s.sequence), snac), false);
			}
			// A service server signs on with a cookie: the connection's own cookie for non-zero
			// families, otherwise the one stored on our own peer's Profile in field 18.
			if (DB.getFlag(p,15)==8) { //service server, sign on with the cookie
				Object[] p2;
				byte[] cookie;
				if(s.family != 0) {
					cookie=s.cookie;
				} else {
					p2=Main.db.getPeer(subprotocolNo, getMyName(true).toLowerCase(), null);
					if(p2[18]==null || !(p2[18] instanceof Profile))
						return;
					Profile ip=(Profile)p2[18];
					cookie=ip.cookie;
				}
				TLV chatcookie = new TLV((short)6, cookie);
				byte[] data = chatcookie.getData();
				// The payload is 4 bytes of version followed by TLV 6 with the cookie, so its
				// length is data.length + 4.
				byte[] cbuf = new byte[data.length + 4];
				System.arraycopy(AimLib.getBytes(version,32),0,cbuf,0,4);
				System.arraycopy(data,0,cbuf,4,data.length);
				s.send(new FlapOut(new Header(AimLib.channel1,++s.sequence,cbuf.length),new Bytes(cbuf)),false);
			}
		}
	}

	/**
	 * Builds the login request: screen name, password hashed with AimLib.key, client string and
	 * fixed values, sent as family 23, subtype 2.
	 */
	private void sendAuthRequest(AimConnection s) {
		final int CONNECT_IDX=0;
		final int SERVICE_IDX=1;
		String clientSN="AOL Instant Messenger (SM), version 4.3.2229/WIN32";
		TLV[] tlvs = new TLV[] {
			new TLV((short)1, up.username.getBytes()),
			new TLV((short)37, AimLib.encode_password_md5(AimLib.key,up.password)),
			new TLV((short)3, clientSN.getBytes()),
			new TLV((short)22, AimLib.getBytes(0x109,16)),
			new TLV((short)23, AimLib.getBytes(4,16)),
			new TLV((short)24, AimLib.getBytes(7,16)),
			new TLV((short)25, AimLib.getBytes(0,16)),
			new TLV((short)26, AimLib.getBytes(0x9b0,16)),
			new TLV((short)20, AimLib.getBytes(0x18A8,32)),
			new TLV((short)15, "ca".getBytes()),
			new TLV((short)14, "us".getBytes()),
			new TLV((short)74, new byte[] { 0x01 })
		};
		int arrLen=0;
		for (int i=0; i<tlvs.length; i++)
			arrLen+=tlvs[i].getLength();
		arrLen+=4;
		byte[] arr=new byte[arrLen];
		ExShort idx0=new ExShort((short)CONNECT_IDX);
		ExShort idx1=new ExShort((short)SERVICE_IDX);
		System.arraycopy(idx0.getData(),0,arr,0,2);
		System.arraycopy(idx1.getData(),0,arr,2,2);
		for (int i=0,c1=4;i<tlvs.length;c1+=tlvs[i].getLength(),i++)
			System.arraycopy(tlvs[i].getData(),0,arr,c1,tlvs[i].getLength());
		SNAC snac=new SNAC((short)23,(short)2,(byte)0,(byte)0, tlvs);
		s.send(new FlapOut(new Header(snac, ++s.sequence), snac),true);
	}

	/**
	 * A body that cannot be parsed as a message is dropped.
	 */
	private void gotData(AimConnection s, Bytes b) {
		SNAC snac=scanSnac(s,b);
		if (snac==null) 
			return;
		readSnac(s, snac);
	}

	private SNAC scanSnac(AimConnection s, Bytes b) {
		SNAC snac=null;
		snac=(SNAC)AimLib.scan(b, clSnac, s);
		return snac;
	}

	private void readSnac(AimConnection s, SNAC snac) {
		handleSnac(s,snac);
	}

	/**
	 * Family 23 (login) is handled here by subtype; every other family goes to its registered
	 * handler, and a family with no handler is ignored.
	 */
	private void handleSnac(AimConnection s, SNAC snac) {
		Object[] peer=null;
		Profile profile=null;
		int i=snac.fi&0xff;
		int j=snac.st&0xff;
		Vector tlvs;
		Family f;
		switch (i) {
		case 23:
			switch (j) {
			case 7:
				// Subtype 7 answers the key request; validateTlvs always accepts, so the login
				// request is always sent.
				if(validateTlvs(AimLib.parseTLVs(snac.data,0, s.family==0 && AimLib.key==null)))
					sendAuthRequest(s);
				break;
			case 3:
				tlvs = AimLib.parseTLVs(snac.data,0,false);
				// Subtype 3 is the login reply, parsed onto our own peer's Profile; without that
				// Profile nothing more happens.
				AimLib.parseAuth(tlvs);
				peer=Main.db.getPeer(subprotocolNo,getMyName(true).toLowerCase(),null);
				if(peer[18]==null || !(peer[18] instanceof Profile)) {
					return;
				}
				profile=(Profile)peer[18];
				if(profile.errorurl!=null) {
					// Error code 24 shows a retry-too-soon message and turns auto start off, but
					// still goes on to connect to the given server; any other error fails the
					// login.
					if(profile.errorcode==24) {
						Main.status(1,"Aim Logon Error.\n You tried to reconnect too soon.\n Please try later.");
						autoStart=false;
					} else {
						loginFailed();
						sendLogoff(s);
						return;
					}
				}
				// Opens the main server named in the reply, then logs off and closes the login
				// connection.
				connectToServer(profile.bosAddress); //connect to the server named in the auth response
				sendLogoff(s);
				break;
			case 1:
				// Subtype 1 is a login error: on the icq family it goes to the icq handler,
				// otherwise the login fails.
				if(s.family==ICQ.family)
					((ICQ)AimLib.findHandler(ICQ.family)).handleLoginError(0);
				else {
					loginFailed();
					sendLogoff(s);
				}
				break;
			}
			break;
		default:
			if((f=AimLib.findHandler((short)i))!=null) {
				f.snachandler(s, snac);
			}
		}
	}

	/**
	 * Shows the login-error dialog while authenticating keeps inited() out, then resets the state.
	 * A negative answer drops the credentials; otherwise the password is cleared, retryLogin is
	 * set and setParameter(0x01, name) runs the password prompt.
	 */
	protected void loginFailed() {
		authenticating=true;
		int retry=GroupManager.gotLoginError(protocolName,
			"Authentication failed, \nThe sign-in name you entered does not exist or password is incorrect\n");
		authenticating=false;
		clean();
		GroupManager.cleanUp(protocolName, false, 1);
		if(retry<0) {
			up=null;
			autoStart=true;
			return;
		}
		String username = up.username;
		if(up!=null)
			up.password=null;
		retryLogin=true;
		setParameter(Integer.valueOf(0x01),username);
	}

	/**
	 * Sends a channel 4 header with an empty body, then closes the connection and clears logon.
	 */
	private static void sendLogoff(Connection c) {
		c.send(new Header((byte)4,(short)0,0),false);
		DefaultProtocol.close(c);
		logon=false;
	}

	/**
	 * Stores the address on its peer (or on the "aimserver" peer) with flag 15 = 8, so sendSignOn
	 * answers that connection with the cookie.
	 */
	private void connectToServer(String address) {
		Object[] p=null;
		if(address==null)
			return;
		p=getPeer(subprotocolNo,address);
		if(p==null)
			p=Main.db.getPeer(subprotocolNo,"aimserver",null);
		p[4]=address;
		DB.setFlag(p,15,8);
		serverConnection=(AimConnection)Main.protocol.addConnection(address,this,-1,null,0);
		p[18]=serverConnection;
		logon=true;
	}


	private boolean validateTlvs(Vector v){
		return true;
	}
	private void gotRaw(AimConnection c, Bytes b) {}

	/**
	 * Channel 4 body. On family 21 it is the icq login reply; otherwise TLV 11 on the main
	 * connection shows a lost-connection message (window 1 when the main window is visible, else
	 * 2) and disconnects.
	 */
	private void handleTlvError(AimConnection c, Bytes b) {
		if(c.family==21) {
			ICQ icq=(ICQ)AimLib.findHandler((short)21);
			icq.getICQAuthResponse(c, b);
			return;
		}
		byte[] tlvData = new byte[b.available];
		System.arraycopy(b.buf,b.at,tlvData,0,b.available);
		Vector tlvs = AimLib.parseTLVs(tlvData,0,false);
		for (int i=0,size=tlvs.size(); i<size; i++) {
			TLV tlv = (TLV)tlvs.elementAt(i);
			switch(tlv.type) {
			case 11:
				if(c.equals(serverConnection)) {
					Main.status(isMainWindowVisible() ? 1 : 2,
						"aim lost connection with server");
						setConnect(0);
						
				}
				// Passes an IOException, so failure() goes on to its family-specific handling.
				failure(c,new IOException());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The argument is ignored; true after a failed login, or when complete credentials are held.
	 */
	public boolean isConfigured(int subprotocolNo) {
		return retryLogin || (up!=null && up.username!=null && up.password!=null);
	}

	private boolean isMainWindowVisible() {
		return Main.ui!=null && Main.getBestFrame()!=null && Main.getBestFrame().isVisible();
	}

	public static void changePassword(String newPassword) {
		if (up==null || up.password==null)
			return;
		Admin.change(up.password,newPassword); 
	}

	protected void updatePassword(TLV[] tlvs) {
		// The first TLV's bytes become the new password, stored under "Aim screen name" with flag
		// 1.
		String newPassword=new String(tlvs[0].data);
		up=new UserPassword(up.username,newPassword,false);
		GroupManager.addUp(protocolName, "Aim screen name", up, 1);
	}

	protected String chatRoomPath(String name) {
		// Chat rooms are zones below chatZonePath, as in chatZonePath + "/room".
		return chatZone[3]+"/"+name;
	}

	private String lastPathPart(String s) {
		// "/a/b" gives "b"; a string with no slash, or whose only slash is at index 0 such as
		// "/b", gives null.
		int i=s.lastIndexOf("/");
		return 0<i ? s.substring(i+1) : null;
	}

	private boolean isOkFlap(String s) {
		// Throws on an empty string, because charAt(0) has no character to read.
		return s.charAt(0)=='*';
	}

	protected String mapServerName(String serverName) {
		return null;
	}

	/**
	 * Frames, headers and raw bytes are written as structs to the stream. A write error is
	 * reported through failure("aim: send", e), and the method still returns true.
	 */
	public boolean send(Connection s, Object o) {
		try {
			StreamConnection sc=((StreamConnection)s);
			if (o instanceof FlapOut) {
				byte[] bytes=((FlapOut)o).getData();
				ScanStruct.sendStruct(sc.os, new Bytes(bytes),0, -1);
			}
			if (o instanceof Header) {
				ScanStruct.sendStruct(sc.os,new Bytes(((Header)o).getData()));
			}
			if (o instanceof HaveData) {
				((HaveData)o).getData();
			}
			if (o instanceof Bytes)
				ScanStruct.sendStruct(sc.os,o);
		} catch(Exception e) {
			s.failure("aim: send",e);
		}
		return true;
	}

	public void cancel() {}

	public void send(Object o) {
		// Always uses the main connection; it throws when there is none.
		serverConnection.send(o,false);
	}

	/**
	 * Each search is enabled only while its group manager reports a logon.
	 */
	Action[] actions={
		new AnyAction("ICQ search", "Tools", 3, false, -1) {
			public void actionPerformed(ActionEvent ae) {
				SearchResultsTab.search(Client.icqSearchZone,"Icq peer search",true,false,Client.this);
			}
			public void checkEnabled(Tabable c, int itemsBits, int tags) { 
				setEnabled(icqGroupManager.logon);
			}
		},
		new AnyAction("AIM search", "Tools", 3, false, -1) {
			public void actionPerformed(ActionEvent ae) {
				SearchResultsTab.search(Client.aimSearchZone,"Aim peer search",true,false,Client.this);
			}
			public void checkEnabled(Tabable c, int itemsBits, int tags) { 
				setEnabled(groupManager.logon);
			}
		}
	};

	public Action[] getActions() {return actions;}

	public boolean query(Object[] z, int queryId, Object[] a, 
									int level, BitSet inXs, Object[][] inVals, 
									QueryField[] internal, byte[] back,
									byte[] direct,byte[] all, int param,
									int from, int to, boolean flag, boolean seachdown,int size) {
		return false;
	}

	/**
	 * The search zone picks the connection. The query id is stored as qno on that connection so
	 * that replies can be matched to it, and -1 is returned when that connection is missing or a
	 * step throws.
	 */
	public int query(Object[] z, BitSet mask, Object[][] masterValues, 
					QueryField[] internalQf, boolean overflow, boolean topdown, 
					int limit) {
		String question = null;
		int queryId = -1;
		// A simple question text is built only when the first master row has at most 4 values;
		// otherwise null goes to the handler.
		if (masterValues[0].length<=4){
		 	 question=DB.toSimpleQuery(masterValues, mask);
		}
		SearchResultsTab textTab=(SearchResultsTab)(Object)Main.ui.getTab(4);
		try {
			if(z!=null && z.equals(icqSearchZone)) {
				if(icqConnection != null) {
					queryId = DefaultProtocol.initQuery(2, 
						0, 15, 128, (Zone)icqSearchZone[1], DefaultProtocol.MAXRESPONSESIN);
					ICQ icq = (ICQ)AimLib.findHandler(ICQ.family);
					icqConnection.qno = queryId;
					icq.doicqSearch(mask, masterValues, question);
					return queryId;
				}
			} else if(serverConnection != null) {
				queryId = DefaultProtocol.initQuery(2, 0,
						15, 128, (Zone)aimSearchZone[1],DefaultProtocol.MAXRESPONSESIN);
				serverConnection.qno = queryId;
				UnknowF unknownF = (UnknowF)AimLib.findHandler(UnknowF.family);
				unknownF.doaimSearch(mask, masterValues, question);
				return queryId;
			}
			return -1;
		} catch (Exception con){}
		return -1;
	}

	/**
	 * Clears qno on both connections; a null connection throws, and that exception is ignored.
	 */
	public void stopQuery(int from, String name, int sz) {
		try {
			serverConnection.qno = -1;		
		} catch(Exception e) {}
		try {
			icqConnection.qno = -1;
		} catch(Exception e){}
	}

	public void clearQuery(int from, String q, int queryId, Vector values) {}

	public void sendConfig() {}

	public boolean isEmail(String s) {
		// Needs both '.' and '@' after index 0: "a.b@c" is true, but "@x.y" is false.
		return(s.indexOf('.') > 0 && s.indexOf('@') > 0);
	}

	protected void onPeersLoaded(Vector peers) {}

	protected void onLogon() {}

	protected void onLogoff() {}

	protected void onChatsLoaded(Vector chats) {}

	protected void onContactsLoaded(Vector contacts) {}

	public String getTitle() {return TITLE;}

	public String getProtocols() {return "aim,"+"icq";}

	public int getVersion() {return 33685504;}

	public void rateChanged(AimConnection conn, SNAC snac) {}

	public boolean download(Object[] peer, Object[] path, Copier downloader) {
		return false;
	}

	public Copier getCopier(int direction, String code, String rid,
							int type, long start, long length,
							InputStream is,OutputStream os) {
		return null;
	}

	/**
	 * An upload (direction 1) that ends drops its pending offer by cookie before FileTransfer
	 * finishes the copy.
	 */
	public void copyEnd(Copier downloader, boolean ok) {
		if (((DefaultCopier)downloader).getDirection()==1 && transferListener!=null){
			findUploadFile(((AimConnection)downloader.getConnection()).cookie,true);
		}
		FileTransfer.copyEnd(downloader,ok);
	}

	public boolean setHotlist(Object[] contact, boolean add) {
		return false;
	}

	public int getPushType() {return 0;}

	public boolean push(Object[] peer, Object[] z, Copier c) {return false;}


	public String setID(Object o) {return null;}


	/**
	 * The zone must exist; zones under chatZonePath go to the chat handler (family 14), any other
	 * zone to the IM handler (family 4).
	 */
	public boolean sendChat(Object[] peer, String msgSet, String generic,
			String fontLength, String priority, Object[] queue, int m) {
		if(Main.db.getZone(generic)==null)
			return false;
		if(generic.startsWith(chatZonePath)) {
			Chat c1=(Chat)AimLib.findHandler((short)14);
			c1.sendMsg(peer,msgSet,generic,fontLength,priority,queue,m);
		} else {
			IM i1=(IM)AimLib.findHandler((short)4);
			i1.sendMsg(peer,msgSet,generic,fontLength,priority,queue,m);
		}
		return true;
	}

	public boolean sendMsg(Object[] target, String text, String font, String fontColor, String bgColor, 
							Object[] chat, int msgNo) {
		return false;
	}
	
	public void sendChat(String id,String dest, String text, Object[] chatAdd,
							boolean conf) {}

	/**
	 * Closes the server and service connections and resets the logon state.
	 */
	public void clean() {
		logon=false;
		inited=false;
		Object[] p=null;
		try {
			p=Main.db.getPeer(subprotocolNo, up.username, null, false, false, false);
			if (p!=null)
				DB.setFlag(p,17,1);
			DefaultProtocol.close(serverConnection);
			for(int i=AimLib.ServiceConnects.size()-1; i>=0; i--) {
				AimConnection s=(AimConnection)AimLib.ServiceConnects.elementAt(i);
				if (s.family==ICQ.family)
					continue;
				AimLib.ServiceConnects.removeElement(s);
				DefaultProtocol.close(s);
				p=Main.db.getPeer(subprotocolNo,null,((StreamConnection)s).getAddress(),false,false,false);
				if (p!=null) {
					Main.db.deleteRecord(2,p);
				}
			}
		} catch(Exception e) {}
		GroupManager.cleanGroupAndMember(subprotocolNo);
		serverConnection=(AimConnection)null;
		SSI.cleanGroup(subprotocolNo);
		groupManager.logon=false;
		Main.setOnline(protocolName,false);
		// Peer cleanup runs on its own thread, so clean() returns without waiting for it.
		new Thread() {
			public void run() {
				GroupManager.cleanPeers(subprotocolNo,0,7);
			}
		}.start();	
	}

	/**
	 * shutdown itself
	 */
	public void shutdown() {
		// Unlike clean(), the on/off groups are deleted and peers are cleaned on the calling
		// thread with argument 8.
		shutdown=true;
		clean();
		if(groupManager!=null)
			groupManager.deleteOnOffGroups();
		if (serverConnection!=null) {
			serverConnection.close(); serverConnection=(AimConnection)null;
		}
		GroupManager.cleanPeers(subprotocolNo,0,8);
	}

	public boolean failure(Connection c, Exception e) {
		AimConnection s=(AimConnection)c;
		// Only an IOException leads to a retry; any other exception returns false at once.
		boolean retry = e instanceof IOException ? true : false;
		if (!retry) return retry;
		// Connections in mode 0 or 1 (file transfers, whose mode startCopier sets to the copy
		// direction) return true without further cleanup.
		if(s.mode==0 || s.mode==1)
			return true;
		short family=s.family;
		AimLib.removeServiceConnection(family);
		// Family 0 is the main connection: a disconnect message is shown once, and the client
		// disconnects; other families go to their handler.
		if(family==0) {
			if(s.equals(serverConnection)) {
				if(groupManager.showDisconnectError) {
					Main.status(1,"Aim server is down, try later");
					groupManager.showDisconnectError=false;
				}
				setConnect(0);
			}
		} else
			AimLib.findHandler(family).aimfailure(s,e);
		return retry;
	}

	public boolean aimfailure(AimConnection s, Exception e) {
		
		return false;
	}

	/**
	 * Only the low byte of the key counts, so 0x114 acts as 0x14; a null value or an unknown key
	 * returns null without storing anything. Each handled value is persisted at the end under the
	 * side name and the byte key.
	 */
	public String setParameter(Object key, Object value) {
		boolean retryPassword=false;
		int k;
		try {
			k = 0xff & ((Number)key).intValue();
		} catch(Exception e) {return null;}
		if(value==null) return null;
		String side=Client.protocolName;
		switch(k) {
		case 0x01:
			// A non-empty user name only records the name and asks the prompt step below to run;
			// an empty one clears the stored credentials and disconnects.
			if(((String)value).length()>0) {
				this.userName=(String)value;
				retryPassword=true;
				break;
			}
			GroupManager.cleanUp(Client.protocolName,false,1);
			if(Client.up!=null) Client.up.username=Client.up.password = null;
			clean(); 
			return null;
		case 0x02:
			// The password is stored under side "aimpassword", not "aim".
			side=new StringBuffer(side).append("password").toString();
			this.password=(String)value;
			break;
		case 0x03:
			boolean old=userInfoFlag;
			userInfoFlag = Util.booleanValue(value);
			// A changed user-info flag is sent to the server right away, but only while logged on.
			if(old != userInfoFlag && logon && serverConnection!=null) {
				Info info= (Info)AimLib.findHandler(Info.family);
				info.setUserInfo(serverConnection,false);
			}
			break;
		case 0x04:
			return null;
		case 0x14:
			autoStart = Util.booleanValue(value);
			break;
		case 0x16:
			if(value==null)
				value=new Integer(Main.getPort()+1);
			transferPort=Util.intValue(value);
			if(transferPort==0)
				transferPort=Main.getPort()+1;
			break;
		default:
			return null;
		}
		boolean needPassword=false;
		String s="";
		// The prompt runs only after a failed login. Stored credentials with the same name are
		// reused; otherwise the user is asked for a password.
		if (retryPassword && userName!=null && retryLogin) {
			UserPassword up1=GroupManager.getUp(Client.protocolName,1);
			if(up1 != null) {
				if(up1.username.equals(userName)) {this.password=up1.password; Client.up=up1;}
				else {
					needPassword = true;
					s="User name changed, \nPlease enter your password";
				}
			} else {
				needPassword = true;
				s="Please enter your password";
			}
			if(needPassword) {
				String password=null; askingPassword=true;
				password=MessageBox.passwordOnce(Main.getBestFrame(),"Set Aim Password ",new StringBuffer("Current user name: ").append(userName).append("\n").append(s).toString(),
				null);
				// clean() runs before the answer is used; a given password logs in again and is
				// stored, while a cancelled prompt drops the credentials, turns auto start off and
				// returns without persisting.
				clean();
				if(password!=null) {
					askingPassword=false;
					this.password=password; Client.up=new UserPassword(userName,password,false);
					inited();
					GroupManager.addUp(Client.protocolName, "Aim screen name",up, 1);
				} else {GroupManager.cleanUp(Client.protocolName,false,1);Client.up=null; autoStart=false; askingPassword=false; return null;}
			}
		}
		Main.db.setParameter(side,Byte.valueOf((byte)k),value);
		return null;
	}
	
	public Object getParameter(Object key) {
		// A key that is not a Number throws ClassCastException; unknown keys return null.
		int k = 0xff&(Number.class.cast(key).intValue());
		Object value=null;
		switch(k) {
		case 0x01:
			value=userName; break;
		case 0x02:
			value=password; break;
		case 0x03:
			value=userInfoFlag ? Boolean.TRUE : Boolean.FALSE; break;
		case 0x14:
			value = autoStart ? Boolean.TRUE : Boolean.FALSE; break;
		case 0x16:
			value = Integer.valueOf(transferPort); break;
		default:
			break;
		}
		return value;
	}

	protected void setUp(String key, String username, String password) {
		// The aim key stores the credentials with flag 1 and label "Email Address" and logs in
		// again at once; any other key stores them with flag 5 and label "Icq number" and does
		// nothing more.
		int iflag = key.equals(protocolName) ? 1 : 5;
		GroupManager.addUp(key, key.equals(protocolName) ? "Email Address" : "Icq number", new UserPassword(username,password,false), iflag);
		if(key.equals(protocolName)) {
			up=GroupManager.getUp(key, iflag);
			clean();
			inited=false;
			inited();
		}
	}

	public String[] getChoices(Object key) {return null;}

	public void close(Connection c) {}

	/**
	 * Type 3 is not sent, and returns true; a non-zero type with no recipients also returns true.
	 * Recipients come from co when it is given (its entries hold peer names in field 3) and
	 * otherwise from cont.
	 */
	public boolean send(int type, Vector cont, Vector co, String u, String v, String sl,
			String t, int formatNo, Object[] data, int fontType, int fontSize, long fontColor) {
		if (type==3) return true;
		if(type!=0 && cont==null && co==null) return true;
		int sent=0;Object[] o=null;
		Object[] zone=Main.db.getZone(v);
		boolean zonePublic=zone!=null && DB.getFlag(zone, 9)==0 &&
							!Main.db.isGroupZone(zone) &&
						  	!GroupManager.isFriendZone((String)zone[3]);
		boolean firstSkip=co!=null;
		boolean aimPending=false;boolean icqPending=false;
		int i,count;
		Vector vectors=firstSkip?co:cont;
		// For a chat-room zone, a type 0 message goes only to the room below, not to each member.
		if(type==0 && v!=null && v.startsWith(chatZonePath+"/"))
			vectors=null; // the members of a chat room hear it there, not in private messages as well
		IM chat=(IM)AimLib.findHandler((short)4);
		for(i=0,count=vectors!=null?vectors.size():0; i<count; i++) {
			o=firstSkip?Main.db.getPeer((String)((Object[])vectors.elementAt(i))[3]):(Object[])vectors.elementAt(i);
			boolean icq1=AimLib.isICQ(o);
			if(icq1) {
				// An icq recipient with no usable connection (null or mode 5) starts the icq
				// connection and is skipped; aim recipients are handled the same way with
				// setConnect(1).
				if(icqConnection==null || ((Connection)icqConnection).mode==5) {
					ICQ icq0=(ICQ)AimLib.findHandler(ICQ.family);
					icq0.setIcqConnect(1);
					icqPending=true;
					continue;
				}
			} else if(serverConnection==null || ((Connection)serverConnection).mode==5) {
				setConnect(1); aimPending=true;
				continue;
			}
			// After one recipient of a kind has been skipped, the rest of that kind are skipped
			// too, even if a connection shows up during the loop.
			if( (icq1 ? !icqPending : !aimPending) && 
				chat.sendMsg(o,u,v,sl,t,data,fontType))
				sent++;
		}
		// A type 0 message to any zone is also offered to the chat handler; true when at least one
		// send succeeded.
		if(type==0 && v!=null) {
			Chat v1=(Chat)AimLib.findHandler((short)14);
			if(v1.sendMsg(null,u,v,sl,t,data,fontType)) sent++;
		}
		return sent>0;
	}

	public void sendMsg(Vector v, String personName) {}

	public boolean forward(String s, Object[] d2, String sendFile, String comment, String location, Object[] peer, int iSendFile, int level) {
		return false;
	}

	public String getChatProtocols() {return "aim,"+"icq";}
	
	public boolean showLocal() {return false;}

	protected String myUserName(int prot) {
		// Our own subprotocol uses the aim screen name; any other asks the icq handler.
		if(prot==this.subprotocolNo) return DefaultDB.toUser(protocolName, up.username, null); 
		return ((ICQ)AimLib.findHandler(ICQ.family)).getMyUser(this.icqSubprotocolNo);
	}

	public boolean setJoined(String path, String name, int field) {
		return false;
	}

	protected Object[] getMember(Object[] zone, Object[] peer, boolean generated) {
		return ((zone==null) || (peer==null)) ? null : Main.db.getMember((Zone)zone[1],DefaultDB.toUser(peer), generated);
	}

	/**
	 * Case 2 compares the stored flag 15 (only when exactly one record matches) with the peer's
	 * current one. Cases 3 and 4 bracket a change: 3 takes a snapshot, and 4 compares against it.
	 */
	public boolean changePeer(int i, Object[] peer) {
		Vector v1=null;
		int val2=0;
		switch(i) {
		case 0:
			return setMembership(i,peer,false);
		case 0x1:
			setMembership(i,peer,true);
			break;
		case 0x2:
			v1=Main.db.query(2,peer,1,0);
			if(v1.size()==1)
				val2=DB.getFlag((Object[])v1.elementAt(0),15);
			return changed(peer,val2);
		case 0x3:
			ssiFlag=DB.getFlag(peer,15);
			ssiName=(String)peer[4];
			break;
		case 0x4:
			return changed(peer,ssiFlag);
		}
		return true;
	} 

	public boolean setMembership(int i, Object[] peer, boolean force) {
		return true;
	}

	/**
	 * val is the earlier flag 15 and p2 the current one. Leaving 1 calls block(p, false), and
	 * becoming 1 calls block(p, true); for example, earlier 2 and now 1 gives block(p, true).
	 */
	public boolean changed(Object[] p1, int val) {
		boolean b1=AimLib.isICQ(p1);
		int p2=DB.getFlag(p1,15);
		if(val==p2) return true;
		if(val==1) return block(p1,false);
		if(p2==1) return block(p1,true);
		return true;
	}

	/**
	 * Member records of table 7 whose field 3 is the peer's user string.
	 */
	public Vector getMembers(Object[] z) {
		QueryField[] qf = new QueryField[1];
		qf[0] = new QueryField(3, 24, DefaultDB.toUser(z));
		return Main.db.query(7, qf, -1, 0);
	}

	/**
	 * Works only for aim peers while logged on with a main connection. With force, flag 6 is first
	 * set to 0 on every member record of the peer.
	 */
	protected boolean block(Object[] p, boolean force) {
		String code=(String)p[4];
		boolean b1=false;
		if(code!=null) 
			b1=AimLib.isICQ(p);
		if(b1||!logon||serverConnection==null)return false;
		if(force) {
			Vector v=getMembers(p);
			int val1=0;
			for(int i=0, size=v.size(); i<size; i++) {
				DB.setFlag((Object[])v.elementAt(i), 6, val1);
			}
		}
		return ((SSI)AimLib.findHandler(SSI.family)).block(serverConnection,p,force);
	}

	protected void init(AimConnection c) {}

	/**
	 * Builds a list of names, each a length byte followed by its bytes: "bob" gives 3,'b','o','b'.
	 * The first pass sizes the buffer and the second fills it; icq peers use their code (field 4),
	 * aim peers their name (field 3). It is sent as family 3, subtype 4 with the next sequence of
	 * the matching connection.
	 */
	public static void addBuddy(boolean isIcq) {
		Object[] r=null;
		try {
			r=Main.db.getPeer(subprotocolNo,getMyName(!isIcq).toLowerCase(),null);
			// Our own peer gets flag 15 = 7; if it cannot be found, the exception is ignored and
			// the list is still sent.
			DB.setFlag(r, 15, 7);
		} catch(Exception e1) {}
		Vector v=Main.db.getPeers(Client.icqSubprotocolNo,6,7,false);
		Object[] b=null; byte[] buf=null; String s=null; 
		String code=null;
		int total=0;
		int offset=0;
		for(int i=0; i<v.size(); i++) {
			b=(Object[])v.elementAt(i);
			s=(String)b[3];
			code=(String)b[4];
			if(isIcq) {
				offset=AimLib.isICQ(code) ? 1+code.length() : 0;
			} else
				offset=!AimLib.isICQ(code) ? 1+s.length() : 0;
			total+=offset;
		}
		buf=new byte[total];
		int idx=0;
		for(int i=0, size=v.size(); i<size; i++) {
			b=(Object[])v.elementAt(i);
			String name=(String)b[3];
			code=(String)b[4];
			boolean matches=isIcq ? AimLib.isICQ(code) : !AimLib.isICQ(code);
			if(!matches) continue;
			buf[idx++]=(isIcq ? (byte)code.length() : (byte)name.length());
			System.arraycopy(isIcq ? code.getBytes() : name.getBytes(), 0, buf, idx, isIcq ? code.length() : name.length());
			idx+=(isIcq ? code.length() : name.length());
		}
		SNAC snac=new SNAC((short)3, (short)4,(byte)0,(byte)0,buf);
		FlapOut out=new FlapOut(new Header(snac, isIcq ? ++Client.icqConnection.sequence : ++Client.serverConnection.sequence), snac);
		if(isIcq) {
			icqConnection.send(out,false);
	  	} else
			serverConnection.send(out,false);
	}
	
	/**
	 * Only new chat-room zones need the server. Group zones and other zones return true; without
	 * credentials the user is offered the preferences and false is returned, and when not logged
	 * on a connect is started and false is returned.
	 */
	public boolean create(Object[] z) {
		String path=(String)z[3];
		if (Main.db.getZone(path)!=null) {return false;}
		if(Main.db.isGroupZone(z)) return true;
		if (!path.startsWith(chatZonePath+"/")) {return true;}
		if (up!=null && up.username!=null && up.password!=null) {
			if (!logon || !inited) {
				Main.status(2,"Aim client doesn't login,\n Please try latter");
				setConnect(1);
				return false;
			}
		} else {
			if(MessageBox.confirm(Main.getBestFrame(),"Aim client configuration","Your aim client not configurated,"
				+"\n do you want to configurate it now?",new String[]{"Yes","No"}) == 0)
				Main.ui.doPreferences(TITLE,null);
			return false;
		}
		// Field 18 is cleared and the options are reset before the room is created by the chat
		// navigation handler.
		z[18] = null;
		DB.setOption(z,18,"-o", "");
		DB.setOption(z,18,"-s","");
		ChatNav room = (ChatNav)AimLib.findHandler((short)13);
		if(room==null)
			return false;
		return room.create(path);
	}

	public boolean change(Object[] z) {return false;}
	
	/**
	 * Zones outside /Chat and chatZonePath need no server work. /Chat zones are removed as server
	 * groups.
	 */
	public boolean delete(String zoneName) {
		if(!zoneName.startsWith("/Chat") && !zoneName.startsWith(chatZonePath))
			return true;	
		if(zoneName.startsWith("/Chat")) {
			SSI ssi=(SSI)AimLib.findHandler(SSI.family);
			ssi.removeGroup(zoneName);
			return true;
		}
		return join(zoneName,0);
	}

	public boolean close(String zoneName) {
		return false;
	}

	/**
	 * With no main connection, a message is shown and true is returned. A chat-room path keeps its
	 * last part with the slash, so chatZonePath + "/room" becomes "/room". Action 0 closes the
	 * room's connection and forgets its mapping; the method always returns true.
	 */
	public boolean join(String zoneName, int action) {
		if(serverConnection==null) {
			Main.status(2,new StringBuffer(protocolName).append(" couldn't logon to the server").toString());
			return true;
		} else {
			Object[] o=null;
			if (zoneName.startsWith(chatZonePath+"/")) {
				zoneName=zoneName.substring(zoneName.lastIndexOf("/"));
		  	}
			Object channelOrZone=AimLib.zmps.getChannelOrZone(zoneName,null);
			if(channelOrZone!=null && channelOrZone instanceof ChatRoom) {
				StreamConnection s=null;
				ChatRoom c=(ChatRoom)channelOrZone;
				s=c.chat;
				Chat m=(Chat)AimLib.findHandler((short)14);
				if(action==0 && s!=null) {
					s.close();
					AimLib.ServiceConnects.removeElement(s);
					AimLib.zmps.removeChannelOrZone(zoneName,null);
				}
			}
		}
		return true;
	}

	/**
	 * Action 1 needs complete credentials; it logs in again only when there is no main connection
	 * or it is in mode 5, and it re-reads setting 20 first. Any other action disconnects and turns
	 * auto start off.
	 */
	public boolean setConnect(int action) {
		if (action==1) {
			if (up!=null && up.username!=null && up.password!=null) {
				if (serverConnection==null || ((Connection)serverConnection).mode==5) {
					inited=false;
					autoStart=Util.booleanValue(Main.db.getParameter(protocolName,new Byte((byte)20)));
					inited();
				}
			} else 
				return false;
			return true;
		}
		clean();
		autoStart=false;
		return true;
	}
	
	public boolean list(Object[] z, int which) {
		// Listing the /Chat zone triggers a connect; other zones return true.
		if (z[3].equals("/Chat")) {
			return setConnect(1);
		}
		return true;
	}

	/**
	 * Needs zone level 7 or more. Group and friend zones add the peer to the server list (icq
	 * peers go to the icq handler), public zones only add the local member, chat rooms invite the
	 * peer, and anything else returns false.
	 */
	public boolean addMember(Object[] z, Object[] peer) {
		if (DB.getFlag(z, 8)<7) return false;
		boolean publicZone=z!=null && DB.getFlag(z, 9)==0 &&
							!Main.db.isGroupZone(z) &&
						  	!GroupManager.isFriendZone((String)z[3]);	
		String zoneName=(String)z[3];
		Object[] m=GroupManager.addMember(z,DefaultDB.toUser(peer),3,false);
		if(Main.db.isGroupZone(z) || GroupManager.isFriendZone((String)z[3])) {
			if(AimLib.isICQ(peer)) {
				ICQ i5=(ICQ)AimLib.findHandler(ICQ.family);
				return i5.icqaddMember(z,peer,false);
			} else
				return addRemoveContact((String)z[3],m,3);
		}	
		if(publicZone) return true;
		if(zoneName.startsWith(chatZonePath+"/")) {
			Chat chat=(Chat)AimLib.findHandler(Chat.family);
			chat.invitePeer(zoneName,m,3);
			return true;
		}	
		return false;
	}

	/**
	 * icq peers go to the icq handler. We never remove ourselves, and peers of the on/off groups
	 * are handled by the group manager; otherwise the member is removed from the server list at
	 * level 0.
	 */
	public boolean deleteMember(Object[] z, Object[] peer) {
		String zoneName=(String)z[3];
		if(AimLib.isICQ(peer)) {
			ICQ i5=(ICQ)AimLib.findHandler(ICQ.family);
			return i5.icqdeleteMember(z, peer);
		}
		if (up==null || up.username==null) return false;
		if(((String)peer[3]).equalsIgnoreCase(getMyName(true))) return false;
		if(groupManager.addOnOffMember(zoneName,peer,true)) return false;
		Object[] p=Main.db.getMember(zoneName,DefaultDB.toUser(peer),false);
		if (p!=null) {
			return addRemoveContact(zoneName,p,0);
		}
		return false;
	}

	/**
	 * Nothing happens when the level is unchanged or the zone is public. /Chat zones update buddy
	 * visibility, and chat rooms also check the invitation.
	 */
	public void setMemberLevel(String zoneName, Object[] z, Object[] peer, int currentLevel, int preferredLevel) {
		if (currentLevel==preferredLevel) return;
		Object[] zone=Main.db.getZone(zoneName);
		boolean publicZone=zone!=null && DB.getFlag(zone, 9)==0 &&
							!Main.db.isGroupZone(zone) &&
						  	!GroupManager.isFriendZone((String)zone[3]);	
		boolean upgraded=currentLevel>preferredLevel;
		if(publicZone) return;	
		if(zoneName.startsWith("/Chat")) {
			SSI ssi=(SSI)AimLib.findHandler(SSI.family);
			ssi.onBuddyVisibilityChanged(zoneName,z,peer,currentLevel,preferredLevel);
		}
		if(zoneName.startsWith(chatZonePath+"/")) {
			Chat chat=(Chat)AimLib.findHandler(Chat.family);
			chat.checkInvite(zoneName,z,peer,currentLevel,preferredLevel);
		}
	}

	private boolean addRemoveContact(String zoneName, Object[] p, int preferredlevel) {
		// Level 3 or more adds the peer; a lower level removes it.
		boolean add=preferredlevel>=3;
		Object[] z=Main.db.getZone(zoneName);
		SSI ssi=(SSI)AimLib.findHandler(SSI.family);
		if (add) {
			if(p!=null)
				ssi.addRemoveBuddy(serverConnection,p,zoneName,null,true);
		} else
			ssi.addRemoveBuddy(serverConnection,p,zoneName,null,false);
		return true;
	}

	/**
	 * For aim peers other than ourselves, level -1 calls block(p, false), sets peer flag 15 to 2
	 * and member flag 5 to 3; level 0 calls block(p, true); any other level is stored in member
	 * flag 6.
	 */
	public void setMemberMaxLevel(String s, Object[] z, Object[] ul, int level, int previousLevel) {
		if(AimLib.isICQ(z)) {
			ICQ ic=(ICQ)AimLib.findHandler(ICQ.family);
			ic.icqsetMemberMaxLevel(s, z, ul, level, previousLevel);
		} else {
			if(up==null || up.username==null) return;
			if(((String)z[3]).equalsIgnoreCase(getMyName(true))) return;
			switch(level) {
			case -1:
				block(z,false);
				DB.setFlag(z,15,2);
				if(ul!=null)
					DB.setFlag(ul,5,3);
				break;
			case 0:
				block(z,true);
				break;
			default: if(ul!=null) DB.setFlag(ul,6,level);
			}
		}
	}


	
	/**
	 * Turns a file offer into a chat message with an attached file record. Each IP byte is masked
	 * with 0xff, so a byte of -64 prints as 192. An offer without any address or without a port is
	 * dropped.
	 */
	public void processFileGet(AimConnection c, UserInfo sender, Vector tlvs,
			Object[] aInfo, TLV fileData, byte[] rid) {
		String name=(String)aInfo[2];
		int length=Number.class.cast(aInfo[1]).intValue();
		String ip=null,ip1=null,portNo=null;
		TLV internalIP=AimLib.getTLV(tlvs,0x04);
		ip=internalIP==null ? null : new StringBuffer().append("").append(0xff&(internalIP.data[0])).append(".")
			.append(0xff&internalIP.data[1]).append(".").append(0xff&internalIP.data[2]).append(".").append(0xff&internalIP.data[3]).toString();
		TLV externalIP=AimLib.getTLV(tlvs,0x03);
		ip1=externalIP==null ? null : new StringBuffer().append("").append(0xff&(externalIP.data[0])).append(".")
			.append(0xff&externalIP.data[1]).append(".").append(0xff&externalIP.data[2]).append(".").append(0xff&externalIP.data[3]).toString();
		TLV portTlv=AimLib.getTLV(tlvs,0x05);
		portNo=portTlv==null ? null : new StringBuffer().append("").append(AimLib.getShort(portTlv.data,0)).toString();
		if((ip==null && ip1==null) || portNo==null)
			return;
		// With a single address that one is used; with both, the external address from TLV 3 is
		// chosen in either branch.
		String host=ip==null?ip1:(ip1 == null ? ip :(ip.equals(Main.getMyExternalIP())?ip1:ip1));
		host=new StringBuffer(host).append(":").append(portNo).toString();
		Object[] p=Main.db.getPeer(subprotocolNo,sender.screenname.toLowerCase(),null);
		Object[] r=Main.db.newRecord(Main.db.getZone("/Chat"));
		name=DefaultProtocol.toLocal(name, DefaultProtocol.getTrust(p), subprotocolNo);
		r[8]=name;
		r[9]=new Long(length);
		r[7]=DefaultDB.toUser(p);
		DBFile file=new DBFile(r);
		// host and rid are kept on the file so downloadAttachment can connect and set the cookie.
		file.other=new Object[]{ host, rid };
		String title=new StringBuffer("Re: ").append(sender.screenname).append(" wants to send file").toString();
		String text=new StringBuffer().append("Name:\t").append(sender.screenname).append("\n")
			.append("Is sending you a file\n").append("File Name:\t").append(aInfo[2]).append("\n")
			.append("File Size:\t").append(((Number)aInfo[1]).intValue()).append("\n Desceiption:\t").toString();
		TLV tmp=AimLib.getTLV(tlvs,0x0C);
		// TLV 0x0C, when present, is appended as the description.
		text=tmp==null ? text : new StringBuffer(text).append(new String(tmp.data)).toString();
		Object[] msg=new Object[]{ text, new DBFile[]{file} };
		Main.ui.showChat(1, null, DefaultDB.toUser(p), null, myUserName(subprotocolNo),
					 AimLib.FILETYPE, title, msg, -1, 0, 
							false, -1, true, false, true);
	}

	/**
	 * Called in state -2 with the transfer header. An upload is closed unless the header's cookie
	 * equals the offer's. The copier is then bound to the connection, the mode becomes the copy
	 * direction, and wantBytes is set to the file size, so the rest of the stream is file data.
	 */
	private void startCopier(AimConnection s, Bytes msg) {
		OFTHeader ft = FileTransfer.gotHeader(s,msg);
		if (((DefaultCopier)s.other).getDirection()==1 && !java.util.Arrays.equals(ft.bcookie,s.cookie)) {
			DefaultProtocol.close(s); //an offered file goes only to the peer that answers with the offer's cookie
			return;
		}
		FileTransfer.get_command_rendezvous(s,ft);
		s.bytes.at=s.bytes.available=0;
		DefaultCopier downloader=(DefaultCopier)s.other;
		downloader.setOther(ft);
		s.copier=downloader;
		downloader.setConnection(s);
		s.mode=(byte)((Progress)downloader).getDirection();
		((Progress)downloader).setStatus("Running");
		s.wantBytes=downloader.getSize();
	}

	/**
	 * Sends a plain HTTP/1.0 request to port 80 of the first resolved address and writes each
	 * response line, ending in '\n', to stock.txt in the data directory. stockDownloaded is set
	 * only after the whole response is read; IO errors are ignored, and call() tries again on a
	 * later tick.
	 */
	private void downloadStock(String host, String path){
		String EOL="\r\n";
		try {
			if(path==null)
				path="GET /?action=aim&fields=snpghlocvAa&syms=AOL,INDEX:COMPX,INDEX:INDU,INDEX:INX HTTP/1.0" 
			    + EOL + "Host:charts.netscape.com" + EOL + "If-Modified-Since:"
				+ EOL + "Accept:*/*" + EOL
				+ "Referer:http://charts.netscape.com/?action=aim&fields=snpghlocvAa&syms=AOL,INDEX:COMPX,INDEX:INDU,INDEX:INX" + EOL
				+ "User-Agent:AIM/30 (Mozilla 1.24b; Windows; I; 32-bit)" + EOL + EOL;
			InetAddress[] hostname = InetAddress.getAllByName(host);
			Socket socket=null;
			int port=80;
			if(hostname != null)
				socket = new Socket(hostname[0],port);
			if(socket==null)
				return;
			OutputStream os=socket.getOutputStream();
			os.write(path.getBytes());
			os.flush();
			DataInputStream dis=new DataInputStream(socket.getInputStream());
			String line=null;
			String name=new StringBuffer(Main.getData()).append("stock.txt").toString();
			FileOutputStream fos=new FileOutputStream(new File(name));
			for(; null!=(line = dis.readLine());) {
				fos.write(line.getBytes());
				fos.write('\n');
			}
			dis.close(); fos.close(); os.close();
			stockDownloaded=true;
		} catch(IOException e) {}
	}


	public String getChatZone(Object[] p) {return "/Chat";}


	/**
	 * Turning on needs complete credentials; turning off disconnects and disables auto start
	 * through setConnect(0).
	 */
	protected void setActive(boolean onOff) {
		if(onOff) {
			if(up==null || up.username==null || up.password==null) return;
			setConnect(1);
		} else
			setConnect(0);
	}

	public int getInactiveSecs() {
		return 1800;
	}

	/**
	 * Any older entry with the same 7-byte key is removed first, then the new one is put at the
	 * front, where the listener takes it. The cookie must have at least 7 bytes.
	 */
	protected void insertPendingTransfer(String localName, Object[] fileRec, byte[] cookie) {
		if (pendingTransfers==null)
			pendingTransfers=new Vector(5);
		Object[] tmp=findUploadFile(cookie,true);
		Object[] obj=new Object[]{ new String(cookie,0,7), fileRec, localName, new Long(System.currentTimeMillis())}; //keyed by the first 7 bytes of the cookie
		pendingTransfers.insertElementAt(obj,0);
	}

	/**
	 * With remove true the matching entry is deleted and null is returned even on a match; with
	 * remove false the file record is returned and the entry stays.
	 */
	public Object[] findUploadFile(byte[] cookie, boolean remove) {
		Object[] tuple=null;
		if (pendingTransfers==null || pendingTransfers.size()<=0)
			return null;
		String bytesAsString=new String(cookie,0,7);
		for(int i=0,size=pendingTransfers.size(); i<size; i++) {
			tuple=(Object[])pendingTransfers.elementAt(i);
			if(tuple[0].equals(bytesAsString)) {
				if (remove) {
					pendingTransfers.removeElementAt(i);
					return null;
				}
				else
					return (Object[])tuple[1];
			}
		}
		return null;
	}

	/**
	 * Appends at the end without removing an entry with the same key, so the listener serves front
	 * entries first.
	 */
	protected void addPendingTransfer(String localName, byte[] cookie, Object[] fileRec) {
		if (pendingTransfers==null)
			pendingTransfers=new Vector(5);
		Object[] obj=new Object[]{ new String(cookie,0,7), fileRec, localName, new Long(System.currentTimeMillis()) }; //keyed by the first 7 bytes of the cookie
		pendingTransfers.addElement(obj);
	}

	/**
	 * A missing name in field 3 is filled from the user string. icq peers fall back to their code
	 * (field 4), aim peers to the full user string.
	 */
	public String userToDisplay(String user) {
		String[] parsed=DefaultDB.splitUser(user);
		Object[] p=Main.db.getPeer(user,true,true,false);
		if ((p[3]==null || ((String)p[3]).length()<=0))
			p[3]=parsed[1];
		if(AimLib.isICQ(p)) {
			return (p[3]==null || ((String)p[3]).length()<=0) ? (String)p[4] : (String)p[3];
		} else 
			return p[3]==null ? user : (String)p[3];
	}

	public String displayToUser(String display) {return display;}

	/**
	 * other holds {host, rid} from processFileGet. The output file is appended to when the start
	 * offset is above 0, and the connection is opened in mode -2 with the cookie set to rid.
	 */
	public void downloadAttachment(Copier downloader) {
		Object[] offsets=null;
		String host=null;
		byte[] rid=null;
		try {
			downloader.setVerbosity(3);
			offsets=(Object[])downloader.getOther();
			host=(String)offsets[0];
			rid=(byte[])offsets[1];
			downloader.setOutputStream(new FileOutputStream(downloader.getFile(), downloader.getStart()>0));
		} catch(Exception e) {
			MessageBox.confirmError(Main.getBestFrame(), "File write error");
			return;
		}
		AimConnection str=(AimConnection)Main.protocol.addConnection(host,this,-2,downloader,0);
		str.cookie=rid;
	}

	/**
	 * Formatting is delegated to aimLib, which must be set before this is called.
	 */
	public void format(Vector lines, String s, int j, int maxY, Object customData,boolean valid)  {
		aimLib.format(lines,s,j,maxY,customData,valid);
	}

	public abstract void loadCustomEmoticon(Object[] p1, String p2);
	public abstract boolean loadPeerProfile(Object[] p1, int p2);
	public abstract boolean loadZoneProfile(Object[] p1, int p2);
	public abstract boolean isProfileSupport(boolean p1);
	public abstract void setDisplayedStatus(int status);
	public abstract boolean isReadOnly(String p1, String p2);
	public abstract boolean startChat(String p1, String p2);
	public abstract boolean isButtonEnabled(String p1);
	public abstract boolean isDirectChatZone(String p1);
	public abstract int getChatZoneTypes();
	public abstract void startConfiguration(Container p1, int p2);
	public abstract String getMyUser(int p1);
	public abstract int peerQueryFields(int p1);

	class ChatId {
		public String roomName;
		public int roomId;
		
		public ChatId(String name, int id) { 
			roomName=name;roomId=id;
		}
	}

	/**
	 * Copier for files received over a direct connection.
	 */
	public class Downloader extends DefaultCopier {
		/**
		 * Receives (direction 0) into a local name built from field 8 and the peer's trust, with
		 * the length from field 9; copyEnd does nothing.
		 */
		Object[] peer;

		public Downloader(Object[] peer, Object[] r) {
			super(0,DefaultProtocol.toLocal((String)r[8],
				DefaultProtocol.getTrust(peer),DB.getFlag(peer,14)), null, 0,
				  0, Util.longValue(r[9]), r,null, null, 0);
			this.peer=peer;
		}
		
		public void copyEnd(boolean ex) {}
	}

	/**
	 * Accepts incoming connections for files offered to peers.
	 */
	class TransferLisener extends Thread {
		public TransferLisener() {}

		public void run() {
			// Runs one step below the creating thread's priority.
			setPriority(getPriority()-1);
			try {
				// Listens on transferPort at our own address with a backlog of 1 and serves
				// connections one at a time; any error is logged and ends the thread.
				ServerSocket s=new ServerSocket(transferPort,1,Main.getMyInetIP());
				for(;;) handle(s.accept());
			} catch(Throwable e) {
				Main.log(1,"DefaultStreamServer Internal: " + e);
				return;
			}
		}

		/**
		 * Serves the front pending offer, whichever peer connects; with no offer the socket is
		 * left untouched. The offer is removed, the socket is wrapped as a transfer connection,
		 * and the local file is sent as an upload.
		 */
		public void handle(Socket s) {
			try {
				Object[] pendingTransfer=(pendingTransfers==null || pendingTransfers.size()<=0) ?
					null : (Object[])pendingTransfers.elementAt(0);
				if (pendingTransfer==null) 
					return;
				String cookieText=(String)pendingTransfer[0];
				// Rebuilds an 8-byte cookie from the 7-byte key, so its last byte is 0; the key's
				// bytes must be at least 7 long.
				byte[] cookie=new byte[8]; 
				System.arraycopy(cookieText.getBytes(), 0, cookie ,0, 7);
				Object[] fileRec=(Object[])pendingTransfer[1];
				String localName=(String)pendingTransfer[2];
				((Client)AimLib.getMain()).findUploadFile(cookie,true);
				AimConnection streamConnection;
				streamConnection=(AimConnection)newConnection(null);
				streamConnection.socket=s;
				streamConnection.socket.setSoTimeout(DefaultProtocol.SOTIMEOUT);
				streamConnection.socket.setTcpNoDelay(true);
				streamConnection.is=streamConnection.socket.getInputStream();
				streamConnection.os=new BufferedOutputStream(streamConnection.socket.getOutputStream());
				streamConnection.subprotocol=Client.this;
				DBFile f1=new DBFile(fileRec);
				try {
					File file=new File(f1.name);
					f1.length=file.length();
					f1.is=new FileInputStream(file);
				} catch(Exception e) {
					// When the file cannot be opened, a name without ':' after index 1 ends the
					// transfer; otherwise the name is kept as a redirect.
					if (f1.name.indexOf(':')<=1)
						return;
					f1.redirect=f1.name;
				}
				DefaultCopier downloader=new DefaultCopier(1, f1.name, localName, 0, f1.start, f1.length, f1.rec, f1.is, streamConnection.os, 2);
				Main.db.deleteRecord(1, fileRec);
				streamConnection.other=downloader;
				// Since other is a Copier, connect() makes the connection wait for the 256-byte
				// transfer header in state -2.
				connect(streamConnection);
				DefaultProtocol.addConnection(streamConnection);
				streamConnection.cookie=cookie;
				// Opens the transfer by sending a header of type 257 for the file record with the
				// cookie.
				streamConnection.send(OFTHeader.getOFTHeader(257, fileRec, cookie).getData(),false);
			} catch (Exception e0) {}
		}
	}
	}
