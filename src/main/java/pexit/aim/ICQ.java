/*
 * Connects an ICQ account through the AIM client it extends and runs ICQ requests inside AIM-style
 * SNAC packets of family 0x15. Setting records are created at load. The periodic call() starts
 * icqinited, which opens a redirect connection. getICQAuthResponse reads the host and cookie and
 * hands them to initService, which opens the service connection kept in icqConnection. Searches,
 * profile updates, password changes and the authorization flag become TLV 1 payloads sent through
 * icqredirectSend, and gotUserMsg routes replies to gotQueryResponse or the offline-message
 * handlers. Static fields such as status, queryCounter, queryOut and initReady are shared across
 * instances, and icqClean resets connection and group state before each reconnect.
 */
package pexit.aim;

import java.awt.Container;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import pexit.Activated;
import pexit.Bytes;
import pexit.Configurable;
import pexit.Configurator;
import pexit.Connection;
import pexit.DB;
import pexit.DefaultDB;
import pexit.DefaultProtocol;
import pexit.GroupManager;
import pexit.Main;
import pexit.QueryField;
import pexit.UserPassword;
import pexit.Util;
import pexit.Zone;
import pexit.util.MessageBox;
import pexit.util.Str;

/**
 * Most protocol state is static, so every instance shares one status word, one query counter and
 * one postponed query, while credentials and configuration flags belong to the instance.
 */
public class ICQ extends Client implements Family, Configurable, Activated {
	/**
	 * Also reassigned by the constructor, so every new instance writes the same family number back
	 * into the shared field.
	 */
	public static short family = 0x15;
	private static short version = 0x01;
	private static short toolId;
	private static short toolVersion;
	/**
	 * True while handleLoginError waits for the user's answer to the error dialog, so icqinited
	 * does not start another login meanwhile.
	 */
	private boolean loginErrorPending;
	/**
	 * True while setParameter shows the password prompt, which has the same effect as
	 * loginErrorPending on icqinited.
	 */
	private boolean passwordPrompting;

	/**
	 * Opened by icqinited for the login exchange. It is closed again by the next icqinited and by
	 * initService once the service host is known.
	 */
	public static AimConnection icqRdServerConnection = null;

	/**
	 * Bit masks and status codes that setStatus(int) combines into one 32-bit status word, for
	 * example codeAway with flagBit17 gives 0x00020001.
	 */
	protected static int noFlags = 0x00000000;
	protected static int flagBit28 = 0x10000000;
	protected static int flagBit29 = 0x20000000;
	protected static int flagBit17 = 0x00020000;
	protected static int flagBit16And17 = 0x00030000;
	protected static int flagNone = 0x00000000;
	protected static int flagInvisible = 0x00000100;
	protected static int codeAway = 0x00000001;
	protected static int NA = 0x00000005;
	protected static int codeOccupied = 0x00000011;
	protected static int codeDnd = 0x00000013;
	protected static int codeFreeForChat = 0x00000020;

	private boolean configuring;
	/**
	 * Labels indexed by the status constants below and by the index accepted by setStatus(int).
	 * The list is passed as-is to the status button built in addIcqFields.
	 */
	protected static String[] statusNames = new String[] { "Available", "Free for chat", "Away", "Not available", "Occupied",
			"Do not disturb", "Privacy (Invisible)", "Offline" };
	protected static int statusAvailable = 0, statusFreeForChat = 1, statusAway = 2, statusNotAvailable = 3, statusOccupied = 4,
			statusDnd = 5, INVISIBLE = 6, statusOffline = 7;
	protected static String protocolName = "icq";
	private static int loginPort = Main.getPort() + 2;

	protected static String firstName, lastName, nickname, email;
	private boolean authRequired;
	/**
	 * Incremented before each query packet is built and written as a 16-bit field, so only its low
	 * 16 bits reach the wire. initService resets it to 0 for every new service connection.
	 */
	static int queryCounter = 0;
	/**
	 * Holds the last SNAC built or postponed by icqredirectSend. initService passes it to
	 * addConnection when it opens the service connection.
	 */
	private static SNAC queryOut;
	/**
	 * Account numbers whose info was requested by verify. gotQueryResponse uses membership in this
	 * list to tell a verification reply from an ordinary search result, and it removes one entry
	 * per reply.
	 */
	private Vector pendingVerifies = new Vector();
	private static Object[] redirectPeer;
	/**
	 * Makes startSave take its snapshot of the stored profile values only once per instance.
	 */
	private boolean saveStarted = false;

	private static int offlineLogoffCode = 0x003C;
	private static int clientVersionId = 2000;
	private static int offlineMsgAckCode = 0x003E;
	private static int defaultServeType = 2;
	/**
	 * Checked by call() before any automatic login. setIcqConnect(0) clears it so the periodic
	 * check does not reconnect after a manual disconnect.
	 */
	private boolean autoStart = true;
	private boolean icqinited = true;

	/**
	 * Positive from class load on, which makes reqContactList send its requests directly.
	 */
	private static long startTime = System.currentTimeMillis() - 1000;
	private int pendingState;
	private boolean initAttempted;
	private boolean deactivated;
	/**
	 * Starts as Available: code flagNone combined with flagBit17.
	 */
	public static int status = ICQ.flagBit17 | ICQ.flagNone;

	/**
	 * Guards sendClientReady so its request series goes out once per login. setIcqConnect clears
	 * it before a reconnect.
	 */
	public static boolean initReady = false;
	private static boolean clientReady = false;
	private Vector members = new Vector();
	public String icqusername, icqpassword;
	protected Configurator configurator;
	private boolean load = false;
	/**
	 * New password held between the change request and the server's confirmation, when
	 * changePassOk stores it.
	 */
	private String changedPassword;
	/**
	 * Profile values entered in the configuration. changeGok copies them into the live fields only
	 * after the server reports success.
	 */
	public String savedFirstname, savedLastname, savedNickname, savedEmail;
	public int savedStatus = status;

	/**
	 * Writes fixed family, version and tool values into the shared statics that the four getters
	 * below return.
	 */
	public ICQ() {
		ICQ.family = 0x15;
		ICQ.version = 0x01;
		ICQ.toolId = 0x0110;
		ICQ.toolVersion = 0x047B;
	}

	/**
	 * Order matters: aimLib exists before the setting records are created, and icqGroupManager is
	 * created last. Methods that use icqGroupManager, such as icqinited and icqClean, must
	 * therefore not run before loaded completes. The sub-protocol number comes from
	 * DefaultProtocol, and icqUp from the stored credentials of setting type 5.
	 */
	public void loaded() {
		super.loaded();
		icqSubprotocolNo = DefaultProtocol.getSubprotocolNo(3, "icq");
		cleanStatus();
		this.icqUp = GroupManager.getUp(ICQ.protocolName, 5);
		this.aimLib = new AimLib(this);
		if (this.icqUp == null || this.icqUp.username == null || this.icqUp.password == null)
			this.icqinited = true;
		this.initICQConfig();
		this.getIcqAutoFlag();
		this.icqGroupManager = new GroupManager(this);
	}

	/**
	 * Starts a login. It does nothing when no account number or password is stored, or while an
	 * error or password dialog is open. It closes any earlier redirect connection, ignoring errors
	 * such as a null connection. It then builds a redirect peer for the configured login server
	 * (setting 23, defaulting to loginServer) and opens a connection to it with this object as
	 * handler. Setting the connection's family routes its traffic back here.
	 */
	public void icqinited() {
		if (this.icqUp == null || (this.icqUp.username == null) || (this.icqUp.password == null)) {
			return;
		} else {
			if (this.loginErrorPending || this.passwordPrompting)
				return;
			if (!this.icqGroupManager.hasOnOff) {
				this.icqGroupManager.createOnOffGroups();
			}
			this.icqinited = true;
			try {
				DefaultProtocol.close(ICQ.icqRdServerConnection);
			} catch (Exception e) {
			}

			ICQ.redirectPeer = Main.db.getPeer(subprotocolNo, "icqRedirect", getServer(ICQ.protocolName, 23, loginServer));
			DB.setFlag(ICQ.redirectPeer, 15, 9);
			DB.setOption(ICQ.redirectPeer, 20, "redirect", "icq");
			ICQ.icqRdServerConnection = (AimConnection) Main.protocol.addConnection((String) ICQ.redirectPeer[4], this, -1, null, 0);
			ICQ.icqRdServerConnection.family = this.family;
		}
	}

	/**
	 * Action 1 connects and any other value disconnects. The result is false only when action 1 is
	 * asked for without stored credentials. An existing connection whose mode is not 5 is left
	 * alone and reported as success. Mode 5 is handled the same as having no connection.
	 */
	public boolean setIcqConnect(int action) {
		if (action == 1) {
			if (this.icqUp == null || (this.icqUp.username == null) || (this.icqUp.password == null)) {
				return false;
			}
			if (icqConnection != null) {
				if (((Connection) icqConnection).mode == 5) {
					// Both flags are cleared so that icqinited proceeds and sendClientReady runs
					// again for the new login. autoStart is then reloaded from stored setting 21,
					// undoing a false value left by an earlier disconnect.
					icqinited = false;
					this.initReady = false;
					this.icqClean();
					this.icqinited();
					this.autoStart = Util.booleanValue(Main.db.getParameter(ICQ.protocolName, new Byte((byte) 21)));
					return true;
				} else
					return true;
			} else {
				this.icqinited = false;
				this.initReady = false;
				this.icqClean();
				this.icqinited();
				this.autoStart = Util.booleanValue(Main.db.getParameter(ICQ.protocolName, new Byte((byte) 21)));
				return true;
			}
		} else {
			// Disconnecting also clears autoStart, which stops the periodic check in call() from
			// logging in again.
			this.icqClean();
			this.autoStart = false;
		}
		return true;
	}

	/**
	 * Enabling without stored credentials does nothing beyond the superclass call.
	 */
	public void setActive(boolean enable) {
		super.setActive(enable);
		if (enable) {
			if (this.icqUp == null || (this.icqUp.username == null) || (this.icqUp.password == null))
				return;
			else
				this.setIcqConnect(1);
		} else
			this.setIcqConnect(0);
	}

	/**
	 * Keeps the existing ICQ setting records when credentials are stored. Otherwise it reruns the
	 * same query with final argument 1 and creates eight records keyed by type byte: 5, 14-17, 18,
	 * 23 and 21. getValue, setDbValue and getParameter later find them by those types. In each
	 * record index 3 is the provider, 4 the type, 5 the value and 6 the label. Only the first six
	 * records get flag 10.
	 */
	public void initICQConfig() {
		// looking for the "icq" settings
		QueryField[] fs = { new QueryField(3, 0, ICQ.protocolName) };
		Vector g = Main.db.query(0, fs, -1, 0);
		if (g.size() > 0) {
			UserPassword up = GroupManager.getUp(ICQ.protocolName, 5);
			if (up != null)
				return;
			Main.db.query(0, fs, -1, 1);
		}
		Object[] r;
		r = Main.db.newRecord(Integer.MIN_VALUE);
		r[3] = ICQ.protocolName;
		r[6] = "Icq number";
		r[4] = new Byte((byte) 5);
		DB.setFlag(r, 10, 1);
		Main.db.addRecord(0, r);
		r = Main.db.newRecord(Integer.MIN_VALUE);
		r[3] = ICQ.protocolName;
		r[6] = "Icq nickName";
		r[4] = new Byte((byte) 14);
		DB.setFlag(r, 10, 1);
		Main.db.addRecord(0, r);
		r = Main.db.newRecord(Integer.MIN_VALUE);
		r[3] = ICQ.protocolName;
		r[6] = "Icq first name";
		r[4] = new Byte((byte) 15);
		DB.setFlag(r, 10, 1);
		Main.db.addRecord(0, r);
		r = Main.db.newRecord(Integer.MIN_VALUE);
		r[3] = ICQ.protocolName;
		r[6] = "Icq last name";
		r[4] = new Byte((byte) 16);
		DB.setFlag(r, 10, 1);
		Main.db.addRecord(0, r);
		r = Main.db.newRecord(Integer.MIN_VALUE);
		r[3] = ICQ.protocolName;
		r[6] = "Icq email";
		r[4] = new Byte((byte) 17);
		DB.setFlag(r, 10, 1);
		Main.db.addRecord(0, r);
		r = Main.db.newRecord(Integer.MIN_VALUE);
		r[3] = ICQ.protocolName;
		r[6] = "Icq authorization is required";
		r[5] = new Boolean(false);// unchecked
		r[4] = new Byte((byte) 18);
		DB.setFlag(r, 10, 1);
		Main.db.addRecord(0, r);
		r = Main.db.newRecord(Integer.MIN_VALUE);
		r[3] = ICQ.protocolName;
		r[6] = "Icq login server";
		r[5] = loginServer;
		r[4] = new Byte((byte) 23);
		Main.db.addRecord(0, r);
		r = Main.db.newRecord(Integer.MIN_VALUE);
		r[3] = ICQ.protocolName;
		r[6] = "Icq automatically start up";
		r[5] = new Boolean(true);
		r[4] = new Byte((byte) 21);
		Main.db.addRecord(0, r);

	}

	/**
	 * Lets the superclass handle the call first. INACTIVE disconnects and records that it did.
	 * ACTIVE reconnects only if that flag is set, so an account disconnected by other means stays
	 * down. setStatus takes an Integer index into statusNames.
	 */
	public void call(String name, Object value) {
		super.call(name, value);
		if (name == "INACTIVE") {
			this.setActive(false);
			this.deactivated = true;
			return;
		} else if (name == "ACTIVE") {
			if (this.deactivated) {
				this.setActive(true);
				this.deactivated = false;
			}
			return;
		} else {
			if (name.equals("setStatus")) {
				this.setStatus(((Integer) value).intValue());
				return;
			}
			// (calls % 5) * 12 is zero only when calls is a multiple of 5, so this fires on every
			// fifth call. For example, calls 10 gives 0 and calls 7 gives 24. At those ticks a
			// missing connection triggers a login, and a connection whose group manager is not
			// logged on is dropped and reopened.
			if ((((this.calls % 5) * 12)) == 0 && icqConnection == null && this.autoStart) {
				icqinited();
				initAttempted = true;
				return;
			} else if ((((this.calls % 5) * 12)) == 0 && icqConnection != null) {
				if (this.icqGroupManager.logon == false && this.autoStart) {
					this.setIcqConnect(0);
					this.setIcqConnect(1);
					return;
				}
			}
			// Between ticks, the first call without a connection makes one immediate login
			// attempt, and initAttempted prevents a second.
			if (icqConnection == null) {
				if (!initAttempted && this.autoStart) {
					icqinited();
					initAttempted = true;
					return;
				}
			}
		}
	}

	/**
	 * Builds the channel-1 login frame: a 4-byte prefix of two shorts, 0 then 1, followed by
	 * eleven TLVs. The TLVs carry the account number, the password encoded by xorPassword, the
	 * client id string, fixed version words and language and country codes. icqUp must be set,
	 * because its fields are dereferenced without a check.
	 */
	public void sendIcqLogOn(pexit.aim.AimConnection con) {
		int t02 = 0;
		int t05 = 1;
		String client_id = "ICQ Inc. - Product of ICQ (TM).2002a.5.37.1.3728.85";
		// tlvs
		TLV[] tlvs = new TLV[11];
		tlvs[0] = new TLV((short) 1, ICQ.icqUp.username.getBytes());
		tlvs[1] = new TLV((short) 2, ICQ.xorPassword(ICQ.icqUp.password));
		tlvs[2] = new TLV((short) 3, client_id.getBytes());
		tlvs[3] = new TLV((short) 22, new byte[] { (byte) 1, (byte) 10 });
		tlvs[4] = new TLV((short) 23, new byte[] { (byte) 0, (byte) 5 });
		tlvs[5] = new TLV((short) 24, new byte[] { (byte) 0, (byte) 37 });
		tlvs[6] = new TLV((short) 25, new byte[] { (byte) 0, (byte) 1 });
		tlvs[7] = new TLV((short) 26, new byte[] { (byte) 14, (byte) 144 });
		tlvs[8] = new TLV((short) 20, new byte[] { (byte) 0, (byte) 0, (byte) 0, (byte) 85 });
		tlvs[9] = new TLV((short) 15, "en".getBytes());
		tlvs[10] = new TLV((short) 14, "us".getBytes());
		// finding length of packet
		int len = 0;
		for (int a = 0; a < tlvs.length; a++)
			len += tlvs[a].getLength();
		len += 4;
		// allocating memory
		byte[] data = new byte[len];
		ExShort sh02 = new ExShort((short) t02);
		ExShort sh05 = new ExShort((short) t05);
		// arraycopy
		System.arraycopy(sh02.getData(), 0, data, 0, 2);
		System.arraycopy(sh05.getData(), 0, data, 2, 2);
		int offset = 4;
		for (int a = 0; a < tlvs.length; a++) {
			System.arraycopy(tlvs[a].getData(), 0, data, offset, tlvs[a].getLength());
			offset += tlvs[a].getLength();
		}
		// preparing flap header
		Header h = new Header((byte) 1, data, ++con.sequence);
		FlapOut fo02 = new FlapOut(h, new Bytes(data));
		((Connection) con).send(fo02, false);
	}

	/**
	 * Only zones whose name starts with /Chat affect the ICQ link. Below level 3 the link is
	 * closed and true is returned. At level 3 or higher a missing link is opened. Every other case
	 * returns true whatever the superclass reported.
	 */
	public boolean join(String chatName, int level) {
		boolean joined = super.join(chatName, level);
		if (chatName.startsWith("/Chat")) {
			if (level < 3) {
				return setIcqConnect(0);
			} else if (this.icqConnection == null)
				return setIcqConnect(1) || joined;
		}
		return true;
	}

	/**
	 * Zones outside /Chat are refused before the superclass is asked. For /Chat zones a connect is
	 * always attempted, and the result is true if either the connect or the superclass succeeds.
	 */
	public boolean list(Object[] zone, int level) {
		String name = (String) zone[3];
		if (!(name.startsWith("/Chat")))
			return false;
		boolean joined = super.list(zone, level);
		if (this.setIcqConnect(1) || joined) {
			return true;
		} else
			return false;
	}

	/**
	 * Reads the stored value of setting 21. If the record is missing, autoStart keeps its current
	 * value, which is true on a new instance.
	 */
	public void getIcqAutoFlag() {

		// reading from database
		QueryField[] qfs = new QueryField[] { new QueryField(3, 24, ICQ.protocolName),
				new QueryField(4, 25, new Byte((byte) 21)) };
		Vector accounts = Main.db.query(0, qfs, 1, 0);
		if (accounts.size() > 0)
			autoStart = Util.booleanValue(((Object[]) accounts.elementAt(0))[5]);
	}

	/**
	 * Parses the TLVs of the login reply from b.at onward. TLV 6 is the cookie, 5 the service
	 * host, 4 a server message that is only printed, and 8 an error code read from its first two
	 * bytes. The login connection is closed in every case.
	 */
	public void getICQAuthResponse(pexit.aim.AimConnection con02, Bytes b) {
		byte[] data = new byte[b.available];
		System.arraycopy(b.buf, b.at, data, 0, b.available);
		Vector tlvs02 = AimLib.parseTLVs(data, 0, false);
		byte[] authCookie02 = null;
		String host = null;
		short er = 0;
		for (int a = 0; a < tlvs02.size(); a++) {
			TLV t = (TLV) tlvs02.elementAt(a);
			switch (t.type) {
			case 0x0006:
				authCookie02 = t.data;
				break;
			case 0x0005:
				host = new String(t.data);
				break;
			case 0x0004:
				try {
					String msg = new String(t.data);
					System.out.println(">>>>ERROR MSG FROM SERVER " + msg);
				} catch (Exception g) {
				}
				break;
			case 0x0008:
				if (t.data != null && t.data.length >= 2)
					er = (short) AimLib.getShort(t.data, 0);
			}
		}
		DefaultProtocol.close(con02);
		// Without a host the login has failed. The error code stays 0 when TLV 8 is absent, and 0
		// selects the authentication-failed message in handleLoginError.
		if (host == null) {
			handleLoginError(er);
			AimLib.removeServiceConnection(ICQ.family);
			return;
		}
		ServiceRedirect sr = new ServiceRedirect(ICQ.family, host, authCookie02);
		initService(sr);
	}

	/**
	 * Sets bit 1 on the connection's flags and prepares a query. The username is then passed in
	 * the email slot of doicqSearch, so the single-value path picks an email, number or nickname
	 * search from its form.
	 */
	public void getPeerInfo(AimConnection con, String username) {
		if (username == null)
			return;
		DefaultProtocol.initQuery(1, 1, 1, 128, null, 1);
		((Connection) con).flags |= 1;
		doicqSearch(null, null, username);
	}

	public static Object[] getICQPeer(String name) {
		return Main.db.getPeer(icqSubprotocolNo, null, name, false, false, false);
	}

	/**
	 * For the AIM group the user string comes from the AIM credentials. For the ICQ group it
	 * combines the stored nickname, or "" when none is stored, with the account number.
	 */
	public String getMyUser(int grp) {
		if (grp == subprotocolNo)
			if (this.up == null || this.up.username == null)
				return null;
			else
				return DefaultDB.toUser(Client.protocolName, this.up.username, null);
		else if (this.icqUp == null || (this.icqUp.username == null))
			return null;
		else
			return DefaultDB.toUser(ICQ.protocolName, getDbNickname(), this.icqUp.username);
	}

	/**
	 * Builds and sends a directory search. With email null, values[0] is read by index: 3 is the
	 * nickname, 4 the account number, 5 the full name, 6 the email and 17 the verified-only
	 * filter. Otherwise the email argument alone is sorted into an email, number or nickname
	 * search. The result is false, and nothing is sent, when no field was produced.
	 */
	public boolean doicqSearch(BitSet att, Object[][] values, String email) {
		Object item = null;
		byte[] query = null;
		byte[] nickname = null;
		Vector fields = new Vector();// byte[]
		if (email == null) {
			boolean quered = false, namerd = false, uined = false;
			Object temp = null;
			for (int i = 0, end = values[0].length; i < end; i++) {
				item = values[0][i];
				if (item == null)
					continue;
				switch (i) {
				// Case 4 has no break outside the if, so a value that AimLib.isICQ rejects falls
				// through to case 3 and is searched as a nickname.
				case 4:
					if (AimLib.isICQ((String) item)) {
						namerd = true;
						query = getQueryField(1385, 310, item, false);
						addIfNotNull(fields, query);
						break;
					}
				case 3:
					quered = true;
					nickname = getQueryField(1375, 340, item, false);
					temp = item;
					addIfNotNull(fields, nickname);
					break;
				// The name is split at the first space into first and last name. A nickname added
				// earlier is removed and added again after them with divider set, so it ends up
				// last in the packet.
				case 5:
					Str name = new Str(((String) item), " ");
					String first = name.getToken(),
					second = name.getToken();
					if (quered || nickname != null)
						fields.removeElement(nickname);
					if (first != null) {
						addIfNotNull(fields, getQueryField(1375, 320, first, false));
					}
					if (second != null) {
						addIfNotNull(fields, getQueryField(1375, 330, second, true));
					}
					if (quered || nickname != null) {
						addIfNotNull(fields, getQueryField(1375, 340, temp, true));// marked
																					// as
																					// last
					}
					break;
				case 6:
					uined = true;
					query = getQueryField(1395, 350, item, false);
					addIfNotNull(fields, query);
					break;
				// The verified-only filter is added only when no number or email search is active.
				// A false Boolean produces null and is skipped.
				case 17:
					if (!uined && !namerd && (item.equals("yes") || item.equals("verified"))) {
						addIfNotNull(fields, getQueryField(0, 560, new Boolean(true), false));
					}
					break;
				default:
					break;
				}
				// Once a number or email is seen, each later pass cuts the list down to the latest
				// such field. A number at index 4 and an email at index 6 therefore leave only the
				// email field.
				if (uined || namerd) {
					fields.removeAllElements();
					fields.addElement(query);
				}
			}
		} else {
			if (isEmail(email)) {
				addIfNotNull(fields, getQueryField(1395, 350, email, false));
			} else if (AimLib.isICQ(email))
				addIfNotNull(fields, getQueryField(1385, 310, email, false));
			else
				addIfNotNull(fields, getQueryField(1375, 340, email, false));
		}
		if (fields.size() > 0) {
			// computing size
			int size = 0;
			for (int i = 0, end = fields.size(); i < end; i++)
				size += ((byte[]) fields.elementAt(i)).length;
			byte[] data = new byte[size];
			int counter = 0;
			Object temp = null;
			for (int i = 0, end = fields.size(); i < end; i++) {
				temp = fields.elementAt(i);
				System.arraycopy(temp, 0, data, counter, ((byte[]) temp).length);
				counter += ((byte[]) temp).length;
			}
			// allocating array of byte
			int at = 0;
			// Header is 10 bytes: a length word, the 4-byte account number, the client version
			// word and the counter. With one 10-byte number field, cmdOut is 20 bytes and its
			// length word holds 18. The counter is written without AimLib.verse, unlike the other
			// header words.
			int length = data.length + 2 + 4 + 2 + 2;
			byte[] cmdOut = new byte[length];
			// creating of data. ICQ-like-Data.
			System.arraycopy(AimLib.verse(AimLib.getBytes(cmdOut.length - 2, 16)), 0, cmdOut, at, 2);
			at += +2;// packet length
			// Integer.parseInt throws for a non-numeric account number. setParameter only accepts
			// numeric ones.
			System.arraycopy(AimLib.verse(AimLib.getBytes(Integer.parseInt(this.icqUp.username), 32)), 0, cmdOut, at, 4);
			at += 4;// uin
			System.arraycopy(AimLib.verse(AimLib.getBytes(ICQ.clientVersionId, 16)), 0, cmdOut, at,
					2);
			at += 2;// full version of icq
			System.arraycopy(AimLib.getBytes(++ICQ.queryCounter, 16), 0, cmdOut, at, 2);
			at += 2;// query counter
			System.arraycopy(data, 0, cmdOut, at, data.length);
			TLV t = new TLV((short) 0x0001, cmdOut);
			ICQ.queryOut = new SNAC(ICQ.family, (short) 0x2, (byte) 0x0, (byte) 0x0, new TLV[] { t });
			this.icqredirectSend(ICQ.queryOut);
			return true;
		}
		return false;
	}

	public void icqredirectSend(SNAC snac) {
		// sends over the ICQ service connection if it is usable,
		// otherwise keeps the SNAC and initiates the connection first
		AimConnection c = AimLib.findServiceConnection(ICQ.family);
		// Postponing overwrites queryOut, so only the most recent postponed query is kept. If
		// setIcqConnect(1) finds no credentials, the query waits until some later connection is
		// opened.
		if (c == null || ((Connection) c).mode == 5) {
			// postponing that SNAC query
			ICQ.queryOut = snac;
			setIcqConnect(1);
		} else
			((Connection) c).send(new FlapOut(new Header(snac, ++c.sequence), snac), false);
	}

	/**
	 * Lets getQueryField return null for "no field", such as a false Boolean, without the callers
	 * checking for it.
	 */
	private void addIfNotNull(Vector fields, Object item) {
		if (item != null)
			fields.addElement(item);
	}

	/**
	 * Encodes one search field. Subgroup 310 becomes a 10-byte number field: group, subgroup,
	 * length 4 and the 4-byte number. Subgroup 560 becomes a 5-byte flag field: subgroup, type 1
	 * and one data byte, with group ignored. Every other subgroup takes the string layout
	 * described below, where divider only affects that layout.
	 */
	public byte[] getQueryField(int group, int subgroup, Object value, boolean divider) {
		int length = 0, type = 0;
		byte[] data = null;
		// A false Boolean returns null at once, which makes the caller leave the field out.
		if (value instanceof Boolean) {
			type = 1;
			if (((Boolean) value).booleanValue())
				data = new byte[] { (byte) 1 };
			else
				return null;
		}
		byte[] res;
		int at = 0;
		switch (subgroup) {
		case 310:
			// The value must be a decimal string. Non-digits throw NumberFormatException, which is
			// why callers check AimLib.isICQ first.
			int icqNumber = Integer.valueOf(((String) value)).intValue();
			res = new byte[10];
			System.arraycopy(AimLib.verse(AimLib.getBytes(group, 16)), 0, res, at, 2);
			// group
			at += 2;
			System.arraycopy(AimLib.verse(AimLib.getBytes(subgroup, 16)), 0, res, at, 2);
			// name
			at += 2;
			System.arraycopy(AimLib.verse(AimLib.getBytes(4, 16)), 0, res, at, 2);
			// length
			at += 2;
			System.arraycopy(AimLib.verse(AimLib.getBytes(icqNumber, 32)), 0, res, at, 4);
			// data
			return res;
		case 560:
			res = new byte[5];
			System.arraycopy(AimLib.verse(AimLib.getBytes(subgroup, 16)), 0, res, at, 2);
			// group
			at += 2;
			System.arraycopy(AimLib.verse(AimLib.getBytes(type, 16)), 0, res, at, 2);
			// type
			at += 2;
			System.arraycopy(data, 0, res, at, 1);
			// data
			return res;
		// A string field is group(2), subgroup(2), data length(2), string length(2), the bytes and
		// a 0. For "abc" that gives 12 bytes, a data length of 6 and a string length of 4. With
		// divider set, the group is left out, which gives 10 bytes. The lengths use
		// the count of encoded bytes.
		default:
			data = ((String) value).getBytes();
			length = data.length;
			int totalLength = 0;
			if (divider)
				totalLength = 6 + length + 1;
			else
				totalLength = 8 + length + 1;
			res = new byte[totalLength];
			if (!divider) {
				System.arraycopy(AimLib.verse(AimLib.getBytes(group, 16)), 0, res, at, 2);
				// group
				at += 2;
			}
			System.arraycopy(AimLib.verse(AimLib.getBytes(subgroup, 16)), 0, res, at, 2);
			// name
			at += 2;
			System.arraycopy(AimLib.verse(AimLib.getBytes(2 + length + 1, 16)), 0, res, at, 2);
			// length of data
			at += 2;
			System.arraycopy(AimLib.verse(AimLib.getBytes(length + 1, 16)), 0, res, at, 2);
			// length of the string
			at += 2;
			System.arraycopy(data, 0, res, at, data.length);
			res[at + length] = (byte) 0;
			return res;
		}
	}

	/**
	 * Level 3 or higher means join and anything lower means leave. For a peer not in the member
	 * cache, joining adds a member and registers it on the server list, storing it at once only
	 * when the peer is already verified. Any unverified peer gets a verify request, and its
	 * previous flag 15 value is saved as the trustlevel option so gotQueryResponse can restore it.
	 * Every path returns true.
	 */
	public boolean icqSetJoined(Object[] zone, Object[] peer, int level) {
		String temp = (String) peer[4];
		// first we need to check out if this member exists in immediate cache
		Object[] inList = getMember(zone, peer, false);
		// real ICQ user represented by peer on zone.
		Object[] record = ICQ.getICQPeer(temp);
		int trustLevel = DB.getFlag(peer, 15);
		String exver = DB.getOption(peer, 20, "verify");
		if (inList == null) {
			if (level >= 3) {
				Object[] member = GroupManager.addMember(zone, DefaultDB.toUser(peer), 3, false);
				if (exver != null && exver.equals("verified")) {
					if (member != null)
						Main.db.addUniqueRecord(7, member);
					// The online state is 1 when peer flag 17 is at least 6, and -1 otherwise.
					AimLib.setPeerOnline(peer, DB.getFlag(peer, 17) >= 6 ? 1 : -1);
				}
				addMoveBuddy(zone, member, true);
			}
			// if the user is not verified yet, verify him
			if (exver == null || !exver.equals("verified")) {
				verify(icqConnection, temp);
				DB.setFlag(peer, 15, 0x0002);// new
				DB.setOption(peer, 20, "verify", "no");
				DB.setOption(peer, 20, "trustlevel", "" + trustLevel + "");
				Main.status(4, " verifing icq peer... ");
			}
			return true;
		} else {
			// For a cached member, leaving reloads it from the database and removes it from the
			// server list. Joining sets its level. When a peer record exists, its trust flag is
			// copied, the buddy is added again, and the member's user string is rebuilt from that
			// record.
			if (level < 3) {
				Main.db.getMember((String) zone[3], (String) inList[3], true);
				addMoveBuddy(zone, inList, false);
				return true;
			} else {
				DB.setFlag(inList, 5, level);
				if (record != null) {
					DB.setFlag(record, 15, trustLevel);
					addMoveBuddy(zone, inList, true);
					inList[3] = DefaultDB.toUser(record);
				}
				return true;
			}
		}
	}

	/**
	 * Needs credentials, a live connection and a /Chat zone, otherwise returns false. A listed
	 * peer is added directly as a level-4 member with flags 6 and then verified. An unlisted one
	 * goes through icqSetJoined at level 3.
	 */
	public boolean icqaddMember(Object[] zone, Object[] inList, boolean listed) {
		if (this.icqUp == null || (this.icqUp.username == null) || icqConnection == null || !((String) zone[3]).startsWith("/Chat"))
			return false;
		if (listed) {
			Main.db.addMember((Zone) zone[1], DefaultDB.toUser(inList), 4, 0x0006| 0x0000, false);
			verify(icqConnection, (String) inList[4]);
			return true;
		} else {
			icqSetJoined(zone, inList, 3);
			return true;
		}
	}

	/**
	 * Same preconditions as icqaddMember. A cached member is removed through icqSetJoined at level
	 * 0. The result is false on every path.
	 */
	public boolean icqdeleteMember(Object[] zone, Object[] inList) {
		if (this.icqUp == null || (this.icqUp.username == null) || icqConnection == null || !((String) zone[3]).startsWith("/Chat"))
			return false;
		Object[] smember = getMember(zone, inList, false);
		if (smember != null)
			icqSetJoined(zone, inList, 0);
		return false;
	}

	/**
	 * Both levels are capped at 3. When they end up equal, a shared 0 becomes 3, so only a lower
	 * flag with a higher max leads to a leave. For example, flag 5 and max 4 become 3 and 3, a
	 * join, while flag 0 and max 2 stay 0, a leave.
	 */
	public void icqSetMemberLevel(String name, Object[] inList, Object[] z, int flag, int max) {
		if (flag >= 3) {
			flag = 3;
		}
		if (max >= 3)
			max = 3;
		if (flag == max) {
			if (flag == 0)
				flag = 3;
		}
		icqSetJoined(Main.db.getZone(name), inList, flag);
	}

	/**
	 * Ignored without credentials or when the peer is the account itself. Level -1 calls block(z,
	 * false), marks the peer unverified and sets the member to level 3. Level 0 calls block(z,
	 * true). Any other level is stored in member flag 6.
	 */
	public void icqsetMemberMaxLevel(String name, Object[] z, Object[] m, int level, int max) {
		if (this.icqUp == null || (this.icqUp.username == null) || ((String) z[4]).equalsIgnoreCase(this.icqUp.username))
			return;
		switch (level) {
		case -1:
			this.block(z, false);
			DB.setFlag(z, 15, 0x0002);// peer is not verified
			if (m != null)
				DB.setFlag(m, 5, 3);
			break;
		case 0:
			this.block(z, true);
			break;
		default:
			if (m != null)
				DB.setFlag(m, 6, level);
		}
	}

	public void setextstatus(pexit.aim.AimConnection c, int status) {
		status = (status | ICQ.flagBit16And17);
	}

	/**
	 * Runs once per login because initReady is checked and then set. It sends a fixed series of
	 * service requests over con02, resets the shared status to Available partway through, and
	 * finishes with the client version word.
	 */
	public static void sendClientReady(pexit.aim.AimConnection con02) {
		if (ICQ.initReady)
			return;
		ICQ.initReady = true;
		AimLib.send(con02, (short) 0x0001, (short) 0x000E, null);
		AimLib.send(con02, (short) 0x0013, (short) 0x0002, null);
		AimLib.send(con02, (short) 0x0013, (short) 0x0005, new byte[] { 0, 0, 0, 0, 0, 0 });
		AimLib.send(con02, (short) 0x0002, (short) 0x0002, null);
		AimLib.send(con02, (short) 0x0003, (short) 0x0002, null);
		AimLib.send(con02, (short) 0x0004, (short) 0x0004, null);
		AimLib.send(con02, (short) 0x0009, (short) 0x0002, null);
		ICQ.status = ICQ.flagBit17 | ICQ.flagNone;
		AimLib.send(con02, (short) 0x0002, (short) 0x0004, null);
		// sending family version
		AimLib.send(con02, ICQ.family, (short) 0x0002, AimLib.verse(AimLib.getBytes(ICQ.clientVersionId, 16)));
	}

	/**
	 * The four getters return the statics written by the constructor.
	 */
	public short getFamily() {
		return ICQ.family;
	}

	public short getFVersion() {
		return ICQ.version;
	}

	public short getToolId() {
		return ICQ.toolId;
	}

	public short getToolVersion() {
		return ICQ.toolVersion;
	}

	/**
	 * Only the low byte of the SNAC subtype is examined, and only subtype 3, which goes to
	 * gotUserMsg, is handled.
	 */
	public void snachandler(pexit.aim.AimConnection con, SNAC snac) {
		int ft = snac.st & 0xFF;
		switch (ft) {
		case 0x0003:
			gotUserMsg(con, snac);
			if (!this.initReady) {
			}
		default:
			break;
		}
	}

	/**
	 * startTime is positive, so this sends two requests on family 0x13: subtype 2 with no data,
	 * then subtype 5 with 6 bytes. Those bytes are a 4-byte zero, then the first two bytes of
	 * another 4-byte zero. Each request takes a new sequence number.
	 */
	public static void reqContactList(pexit.aim.AimConnection con02) {
		if (ICQ.startTime <= 0)
			// check for init by family
			AimLib.findHandler((short) 0x0013).initFamily(con02);
		else {
			SNAC mc = new SNAC((short) 0x0013, (short) 0x0002, (byte) 0x0000, (byte) 0x0000, new byte[0]);
			((Connection) con02).send(new FlapOut(new Header(mc, ++con02.sequence), mc), false);
			byte[] data = new byte[6];
			byte[] date = AimLib.getBytes(0, 32);
			byte[] version = AimLib.getBytes(0, 32);
			System.arraycopy(date, 0, data, 0, 4);
			System.arraycopy(version, 0, data, 4, 2);
			SNAC mu = new SNAC((short) 0x0013, (short) 0x0005, (byte) 0x0000, (byte) 0x0000, data);
			((Connection) con02).send(new FlapOut(new Header(mu, ++con02.sequence), mu), false);
		}
	}

	public void gotContactList(pexit.aim.AimConnection con, SNAC snac) {
	}

	/**
	 * Sends offlineLogoffCode as a bare 2-byte SNAC body, without the account-number header that
	 * reqicqServe builds.
	 */
	public void reqOffLine(pexit.aim.AimConnection con) {
		AimLib.send(con, ICQ.family, (short) 0x0002, AimLib.verse(AimLib.getBytes(ICQ.offlineLogoffCode, 16)));
	}

	public static void setVisible() {
	}

	/**
	 * Reads the 10-byte header inside TLV 1: a word, the sender's 4-byte number read without
	 * AimLib.verse, a command word and a check word. Shorter or missing data is dropped. The
	 * command chooses the handler, and unknown commands are ignored. Only the offline-message
	 * handler gets the bytes after the header. gotQueryResponse gets the whole TLV and parses the
	 * header again.
	 */
	public void gotUserMsg(pexit.aim.AimConnection con, SNAC snac) {
		Vector tlvs = AimLib.parseTLVs(snac.data, 0, false);
		TLV t = AimLib.getTLV(tlvs, 0x0001);
		if (t == null)
			return;
		byte[] data = t.data;
		if (data == null || data.length < 10)
			return;
		int offset = 0;
		// tlv.unknown
		int unknown = AimLib.getShort(AimLib.verse(AimLib.getBytes(data, offset, 2)), 0);
		offset += 2;
		// uin of the peer which sent the packet
		int uin = AimLib.getInt(data, offset);
		offset += 4;
		// const
		int program_const = AimLib.getShort(AimLib.verse(AimLib.getBytes(data, offset, 2)), 0);
		offset += 2;
		// checksum
		int check = AimLib.getShort(AimLib.verse(AimLib.getBytes(data, offset, 2)), 0);
		offset += 2;
		// packet of bytes
		byte[] rest = new byte[data.length - offset];
		System.arraycopy(data, offset, rest, 0, rest.length);
		switch (program_const) {
		// got reply to request
		case 0x07DA:
			gotQueryResponse(con, t);
			break;
		case 0x0041:
			gotOfflineMsg(con, uin, rest);
			break;
		case 0x0042:
			gotOfflineMsgEnd(con);
			break;
		}
	}

	/**
	 * Reads a 12-byte header with a length, a number, a command, a counter and a subcommand, then
	 * a result byte at offset 12, hence the 13-byte minimum. A result of 0x0A for 0x0064 applies
	 * the saved profile, and for 0x00aa stores the new password. 0x01a4 and 0x01ae carry user
	 * info. Whatever peer results, possibly null, goes to Main.protocol.gotQueryResponse unless a
	 * verification reply for another user returns early.
	 */
	public void gotQueryResponse(pexit.aim.AimConnection con, TLV t) {
		String ICQName = null;
		Object[] peer = null;
		byte[] data = t.data;
		if (data == null || data.length < 13)
			return;
		int offset = 0;
		// packet length, little endian
		int length = AimLib.getShort(AimLib.verse(AimLib.getBytes(data, offset, 2)), 0);
		offset += 2;
		// uin, of response sender
		int uin = (AimLib.getInt(AimLib.verse(AimLib.getBytes(data, offset, 4)), 0));
		offset += 4;
		int srcCommand = AimLib.getShort(AimLib.verse(AimLib.getBytes(data, offset, 2)), 0);
		offset += 2;
		// counter of query, not used
		int counter = AimLib.getShort(AimLib.verse(AimLib.getBytes(data, offset, 2)), 0);
		offset += 2;
		int subsCommand = AimLib.getShort(AimLib.verse(AimLib.getBytes(data, offset, 2)), 0);
		offset += 2;
		String name = null, lastname = null, nickname = null, email = null;
		boolean reqAth = true;
		int status = 0;
		byte[] chank;
		switch (subsCommand) {
		case 0x0064:
			if (data[offset] == 0x000a)
				changeGok();
			break;
		case 0x00aa:
			if (data[offset] == 0x000a)
				changePassOk();
			break;
		case 0x01a4:
		case 0x01ae:
			if (data[offset] != 0x000a)
				return;
			// After the result byte come a length word and a 4-byte number read without
			// AimLib.verse. The length counts 6 bytes beyond the string block, so the block is len
			// - 6 bytes long.
			offset++;
			if (offset + 6 > data.length)
				return;
			int len = AimLib.getShort(AimLib.verse(AimLib.getBytes(data, offset, 2)), 0);
			offset += 2;
			int x = AimLib.getInt(AimLib.getBytes(data, offset, 4), 0);
			String qpeer = "" + x;
			peer = Main.db.getPeer(icqSubprotocolNo, null, qpeer);
			// A number still in pendingVerifies marks this reply as a verification. ICQName is set
			// only here, and the cached peer record replaces the fresh one when it exists.
			if (pendingVerifies.contains((String) peer[4])) {
				ICQName = (String) peer[4];
				pendingVerifies.removeElement(ICQName);
				Object[] oldPeer = getPeer((String) peer[4], false);
				if (oldPeer != null)
					peer = oldPeer;
			}
			offset += 4;
			if (len < 6 || offset + len - 6 > data.length)
				return;
			chank = AimLib.getBytes(data, offset, len - 6);
			// The 6-byte tail starts 4 bytes before the block ends. With offset 19 and a 40-byte
			// block, the tail covers bytes 55 to 60.
			int end = offset + (chank.length - 4);
			if (end < 0 || end + 6 > data.length)
				return;
			int sub_off = 0;
			int block = 0;
			// The block holds length-prefixed, zero-terminated strings in this order: nickname,
			// first name, last name, email. Each length includes the zero, so len - 1 characters
			// are read and len bytes skipped. For "bob" the length is 4, and sub_off moves on by
			// 6.
			while (sub_off < chank.length) {
				// getting length of nickname or name or surname or email
				if (sub_off + 2 > chank.length)
					break;
				len = AimLib.getShort(AimLib.verse(AimLib.getBytes(chank, sub_off, 2)), 0);
				sub_off += 2;
				if (block < 4 && (len < 1 || sub_off + len - 1 > chank.length))
					break;
				switch (block) {
				case 0:
					nickname = new String(AimLib.getBytes(chank, sub_off, len - 1));
					sub_off += len;
					break;
				case 1:
					name = new String(AimLib.getBytes(chank, sub_off, len - 1));
					// The peer's display name becomes "first last", built in two steps across
					// blocks 1 and 2, and its email goes to index 6.
					peer[5] = (name + " ");
					sub_off += len;
					break;
				case 2:
					lastname = new String(AimLib.getBytes(chank, sub_off, len - 1));
					peer[5] = (peer[5] + lastname);
					sub_off += len;
					break;
				case 3:
					email = new String(AimLib.getBytes(chank, sub_off, len - 1));
					peer[6] = email;
					sub_off += len;
					break;
				case 4:
					break;
				}
				block++;
			}
			chank = AimLib.getBytes(data, end, 6);
			// Tail byte 0 equal to zero sets peer flag 16. Tail bytes 1-2 give the online state
			// directly for 0 and 1. Any other value falls back to peer flag 17, where 5 or more
			// counts as online.
			if (chank[0] == 0x00) {
				DB.setFlag(peer, 16, 1);
				reqAth = true;
			}
			switch (AimLib.getShort(AimLib.verse(AimLib.getBytes(chank, 1, 2)), 0)) {
			case 0:
				status = 0;
				break;
			case 1:
				status = 1;
				break;
			default:
				if (DB.getFlag(peer, 17) >= 5)
					status = 1;
				else
					status = 0;
			}
			break;
		}
		// For a verification reply, the saved trust level and the record's index 15 are restored
		// from the cached peer, and the peer is marked verified. The account's own reply fills the
		// shared profile fields and their setting records, then continues to the general callback.
		// Another user's reply updates the buddy list, nickname and online state and returns
		// early.
		if (ICQName != null) {
			Object[] icqPerror = getPeer(ICQName, false);
			if (icqPerror != null) {
				String temp = DB.getOption(icqPerror, 20, "trustlevel");
				if (temp != null)
					DB.setFlag(peer, 15, Util.intValue(temp));
				DB.setOption(peer, 20, "verify", "verified");
				peer[15] = icqPerror[15];
			}
			if (peer[4].equals(this.icqUp.username)) {
				this.firstName = name;
				this.lastName = lastname;
				this.nickname = nickname;
				this.email = email;
				this.authRequired = reqAth;
				this.setDbValue(14, nickname, this.protocolName);
				this.setDbValue(15, this.firstName, this.protocolName);
				this.setDbValue(16, this.lastName, this.protocolName);
				this.setDbValue(17, this.email, this.protocolName);
				this.setDbValue(18, new Boolean(this.authRequired), this.protocolName);
			} else {
				((SSI) (AimLib.findHandler(SSI.family))).gotPeer(con, peer);
				fixMember(peer, nickname);
				AimLib.setPeerOnline(peer, (status != 0) ? 1 : 0);
				return;
			}
		}
		Main.protocol.gotQueryResponse(con, con.qno, peer, peer);
	}

	/**
	 * With reload set, the record is deleted from table 2, but the array is still returned to the
	 * caller.
	 */
	public Object[] getPeer(String name, boolean reload) {
		Object[] peer = Main.db.getPeer(icqSubprotocolNo, null, name, false, false, false);
		if (peer != null) {
			if (reload) {
				Main.db.deleteRecord(2, peer);
			}
		} else
			return null;
		return peer;
	}

	/**
	 * Writes only when the nickname differs. Holding the Main.db lock keeps startUpdate, the
	 * change and saveUpdate from interleaving with other database users.
	 */
	public void fixMember(Object[] peer, String nickname) {
		if (nickname != null && (peer[3] == null || !peer[3].equals(nickname))) {
			synchronized (Main.db) {
				Main.db.startUpdate(2, peer);
				peer[3] = nickname;
				Main.db.saveUpdate(2, peer);
			}
		}
	}

	/**
	 * Acknowledges the end of offline messages. reqicqServe recognises offlineMsgAckCode and uses
	 * serve type 8 for it.
	 */
	public void gotOfflineMsgEnd(pexit.aim.AimConnection con) {
		sendOut(con, (short) 0x0002, AimLib.verse(AimLib.getBytes(ICQ.offlineMsgAckCode, 16)));
	}

	/**
	 * For the ICQ provider, credentials are reread from storage and the link is cleaned and
	 * reopened, so a new account number or password takes effect at once.
	 */
	public void setUp(String provider, String user, String pass) {
		super.setUp(provider, user, pass);
		if (provider.equals(this.protocolName)) {
			this.icqUp = GroupManager.getUp(ICQ.protocolName, 5);
			this.icqClean();
			this.setIcqConnect(1);
		}
	}

	/**
	 * A fixed 14-byte prefix holds the sender's number, a year word, single bytes for month, day,
	 * hour and minute, and two type words. The remainder is the text. An unknown sender gets a new
	 * peer record named by its number. The text is prefixed with "(offline <time>) " and passed to
	 * the chat manager, and it is shown only if the manager returns non-null.
	 */
	public void gotOfflineMsg(pexit.aim.AimConnection con, int srcUin, byte[] data) {
		if (data == null || data.length < 14)
			return;
		int offset = 0;
		// uin of the message sender
		int uin = AimLib.getInt(data, offset);
		offset += 4;
		// year
		short year = (short) AimLib.getShort(AimLib.verse(AimLib.getBytes(data, offset, 2)), 0);
		offset += 2;
		// month
		byte month = data[offset++];
		// day
		byte day = data[offset++];
		// hour
		byte hour = data[offset++];
		// minute
		byte minute = data[offset++];
		// subtype
		short subtype = (short) AimLib.getShort((data), offset);
		offset += 2;
		// subsubtype
		short subsubtype = (short) AimLib.getShort((data), offset);
		offset += 2;
		// rest data
		String message = new String(data, offset, data.length - offset);
		String time = convertTimeZone(year, month, day, hour, minute);
		String msg = "(offline " + time + ") " + message.trim();
		Object[] peer = getICQPeer(Integer.toString(uin));
		if (peer == null) {
			peer = Main.db.getPeer(icqSubprotocolNo, null, Integer.toString(uin));
			peer[4] = "" + uin + "";
		}
		String name = DefaultDB.toUser(peer);
		if (msg != null && Main.chatManager != null)
			msg = Main.chatManager.received(System.currentTimeMillis(), null, ICQ.protocolName, DefaultDB.toUser(peer),
					null, ((Client) (AimLib.getMain())).myUserName(icqSubprotocolNo), "text/plain", msg, null, -1, false);
		if (msg != null)
			Main.ui.showChat(1, null, name, Integer.toString(srcUin), ((Client) (AimLib.getMain()))
					.myUserName(icqSubprotocolNo), null, msg, null, 32, 0, false, -1L, true, false, true);
	}

	// convert time zone
	public String convertTimeZone(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute);
		Date date = calendar.getTime();
		DateFormat formatter = new SimpleDateFormat("yyyyy MMM dd hh:mm aa");
		formatter.setTimeZone(TimeZone.getDefault());
		return formatter.format(date);
	}

	public void getRights(pexit.aim.AimConnection con) {
	}

	/**
	 * Verifying the account's own number makes gotQueryResponse fill in the shared profile fields.
	 */
	public void initFamily(pexit.aim.AimConnection con) {
		this.verify(con, this.icqUp.username);
	}

	/**
	 * Peers whose number AimLib.isICQ rejects are skipped. Verified peers get online state -1. The
	 * rest are sent a verify request, marked new, unverified, with a trust level of "3".
	 */
	public void initContact(pexit.aim.AimConnection con) {
		Vector peers = Main.db.getPeers(icqSubprotocolNo, 4, 7, false);
		Object[] peer = null;
		for (int i = 0, end = peers.size(); i < end; i++) {
			peer = (Object[]) peers.elementAt(i);
			if (peer[4] == null || !(AimLib.isICQ((String) peer[4])))
				continue;
			// checking the verify status of the peer
			String exver = DB.getOption(peer, 20, "verify");
			if (exver != null && exver.equals("verified"))
				AimLib.setPeerOnline(peer, -1);
			else {
				verify(con, (String) peer[4]);
				DB.setFlag(peer, 15, 0x0002);// new
				DB.setOption(peer, 20, "verify", "no");
				DB.setOption(peer, 20, "trustlevel", "3");
				Main.status(4, " verifing icq peer... ");
			}
		}
	}

	/**
	 * Only name 0x0002 is handled. Other names are ignored.
	 */
	public void sendOut(pexit.aim.AimConnection con, short name, byte[] data) {
		switch (name) {
		case 0x0002:
			reqicqServe(con, data);
			break;
		}
	}

	/**
	 * Builds a 10-byte body: a length word of 8, the 4-byte account number, the caller's 2 command
	 * bytes copied verbatim, and a serve type word. The serve type is 2, or 8 when the command is
	 * offlineMsgAckCode. The connection's screenname is also set to the account number.
	 */
	public void reqicqServe(pexit.aim.AimConnection con, byte[] command) {
		int length = 10;
		byte[] cmdOut = new byte[length];
		int srvType = 8;
		int ServeType = ICQ.defaultServeType;
		int command1 = AimLib.getShort(AimLib.verse(command), 0);
		if (command1 == ICQ.offlineMsgAckCode)
			ServeType = 8;
		// preparing data
		int at = 0;
		con.screenname = this.icqUp.username;
		int uin = Integer.parseInt(this.icqUp.username);
		// creating of data
		System.arraycopy(AimLib.verse(AimLib.getBytes(srvType, 16)), 0, cmdOut, at, 2);
		at += +2;// length of packet
		System.arraycopy(AimLib.verse(AimLib.getBytes(uin, 32)), 0, cmdOut, at, 4);
		at += 4;// icq uin
		System.arraycopy(command, 0, cmdOut, at, 2);// sub command
		at += 2;
		System.arraycopy(AimLib.verse(AimLib.getBytes(ServeType, 16)), 0, cmdOut, at, 2);// command
		// creating a TLV from data
		TLV t = new TLV((short) 1, cmdOut);
		// preparing SNAC
		SNAC queryOut = new SNAC(ICQ.family, (short) 0x2, (byte) 0x0, (byte) 0x0, new TLV[] { t });
		((Connection) con).send(new FlapOut(new Header(queryOut, ++con.sequence), queryOut), false);
	}

	/**
	 * Code 0x0018 selects the "reconnect too soon" text, and every other code the
	 * authentication-failed text. While the dialog is open, loginErrorPending blocks icqinited. A
	 * negative answer drops the credentials, disables autoStart and blanks the stored profile
	 * records.
	 */
	protected void handleLoginError(int code) {
		this.icqClean();
		this.loginErrorPending = true;
		String msg = code == 0x0018 ? ("You tried to reconnect too soon.\nPlease try later.\n")
				: ("Authentication failed, \nThe unique number you entered does not exist or password is incorrect\n");
		int opt = GroupManager.gotLoginError(this.protocolName, msg);
		this.loginErrorPending = false;
		this.icqClean();
		if (opt < 0) {
			GroupManager.cleanUp(ICQ.protocolName, false, 5);
			// cleaning credential fields
			this.icqUp = null;
			this.autoStart = false;
			this.clearCredentials();
		} else {
			// Otherwise the account number is kept and the stored credentials are removed. The
			// number is then fed back through setParameter with configuring set, which takes its
			// password-prompt path and reconnects with the new password.
			String s = this.icqUp.username;
			GroupManager.cleanUp(ICQ.protocolName, false, 5);
			// asking for the password again
			configuring = true;
			this.setParameter(new Integer(5), s);
		}
	}

	/**
	 * A missing host or cookie is reported as login error 0. Otherwise a peer for the host is
	 * flagged 0x0008 and a connection opens carrying the cookie, the server families and flag bits
	 * 0x81, along with any postponed queryOut. It becomes icqConnection and a registered service
	 * connection. Only then are the redirect connection and its peer record removed, and the query
	 * counter restarts at 0.
	 */
	public void initService(ServiceRedirect redirect) {
		if ((redirect.ip == null) || (redirect.cookie == null)) {
			handleLoginError(0);
			return;
		}
		Object[] peer = Main.db.getPeer(subprotocolNo, "aim" + family, redirect.ip);
		peer[4] = redirect.ip;
		DB.setFlag(peer, 15, 0x0008);
		AimConnection con;
		con = (AimConnection) Main.protocol.addConnection(redirect.ip, this, -1, this.queryOut, 0);
		peer[18] = con;
		con.family = family;
		con.cookie = redirect.cookie;
		con.families = AimLib.serverfamilies;
		((Connection) con).flags |= 0x81;
		this.icqConnection = con;
		peer[18] = this.icqConnection;
		AimLib.addServiceConnection(con);
		// closing connection to redirect srv
		DefaultProtocol.close(ICQ.icqRdServerConnection);
		// removing redirect peer data
		Main.db.deleteRecord(2, redirectPeer);
		this.queryCounter = 0;
	}

	public boolean isReady() {
		return false;
	}

	/**
	 * The AIM group defers to the superclass. For ICQ, && binds tighter than ||, so the result is
	 * true while configuring, and otherwise only when the account number and password are both
	 * stored.
	 */
	public boolean isConfigured(int group) {
		if (group == subprotocolNo)
			return super.isConfigured(group);
		else
			return (this.configuring || (this.icqUp != null && (this.icqUp.username != null)) && (this.icqUp.password != null));
	}

	public void readyInit(pexit.aim.AimConnection con) {
	}

	public void icqsaveOption(Object[] groupZone) {
	}

	public void icqcancelOption(Object[] groupZone) {
	}

	public boolean icqisChanged(Object[] groupZone) {
		return true;
	}

	/**
	 * Only refreshes the cached member list of the group named by index 3 and leaves the panel
	 * untouched.
	 */
	public void icqshowOption(Object[] groupZone, Container panel, boolean changed) {
		this.members = Main.db.getMembers((String) groupZone[3], 0, false);
	}

	public void icqactivated(Object[] groupZone, int option) {

	}

	// enable adds the peer to the gate, otherwise removes it from the gate
	public boolean addMoveBuddy(Object[] gate, Object[] peer, boolean enable) {
		// Gates outside /Chat return false without contacting the SSI handler. Otherwise
		// icqConnection is used for the add or remove.
		if (!((String) gate[3]).startsWith("/Chat"))
			return false;
		if (enable)
			((SSI) (AimLib.findHandler(SSI.family))).addRemoveBuddy(icqConnection, peer, (String) gate[3], null, true);
		else
			((SSI) (AimLib.findHandler(SSI.family))).addRemoveBuddy(icqConnection, peer, (String) gate[3], null, false);
		return true;
	}

	/**
	 * Nothing is queued when there is no connection. The number is recorded before the search is
	 * sent so that gotQueryResponse can recognise the reply.
	 */
	public void verify(pexit.aim.AimConnection con, String peer) {
		if (con == null)
			return;
		pendingVerifies.addElement(peer);
		this.getPeerInfo(con, peer);
	}

	public void verifyContacts(pexit.aim.AimConnection con) {
		// Unlike initContact, this requests verification for every peer the query returns, without
		// an AimLib.isICQ check.
		Vector peers = Main.db.getPeers(icqSubprotocolNo, 0, 7, false);
		Object[] peer = null;
		for (int i = 0, end = peers.size(); i < end; i++) {
			peer = (Object[]) peers.elementAt(i);
			verify(con, (String) peer[4]);
		}
	}

	/**
	 * Each encoded password byte is XORed with the map byte at the same index, so the result has
	 * the encoded password's length. The map holds 16 bytes, which limits the encoded password to
	 * 16 bytes before the index runs past it.
	 */
	private static byte[] xorPassword(String password) {
		// 16-byte password roasting key (placeholder)
		byte[] xorMap = new byte[16];
		byte[] bytes = password.getBytes();
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			result[i] = (byte) (bytes[i] ^ xorMap[i]);
		return result;
	}

	public void sendOther(pexit.aim.AimConnection o, SNAC mu) {
		((Connection) o).send(new FlapOut(new Header(mu, ++o.sequence), mu), false);
	}

	/**
	 * The disconnect message is shown only while showDisconnectError is set and clears it, so
	 * repeated failures do not repeat it. The link state is always cleaned, and true is returned.
	 */
	public boolean aimfailure(pexit.aim.AimConnection con, Exception ex)

	{
		if (this.icqGroupManager.showDisconnectError) {
			Main.status(1, "Aim server is down, try later");
			this.icqGroupManager.showDisconnectError = false;
		}
		this.icqClean();
		return true;
	}

	public void startConfiguration(Container panel) {
		this.startConfiguration(panel, -1);
	}

	/**
	 * Service -1 builds one combined form with both AIM and ICQ fields and a single Configurator.
	 * The AIM number selects AIM fields only, and any other value ICQ fields only. In those single
	 * modes the field builders create their own Configurator.
	 */
	public void startConfiguration(Container panel, int service) {
		if (service == -1) {
			Vector v = new Vector();
			this.addAimFields(panel, v, true);
			this.addIcqFields(panel, v, true);
			configurator = new Configurator(panel, v, this);
		} else if (service == subprotocolNo)
			this.addAimFields(panel, new Vector(), false);
		else
			this.addIcqFields(panel, new Vector(), false);
	}

	/**
	 * Sets retryLogin until endConfiguration. In tab mode every AIM record is listed, followed by
	 * connect and password buttons. Otherwise only the type-1 record is listed. Both modes end
	 * with an account-creation button row, type 30, and a notice label row, type 31.
	 */
	private Vector addAimFields(Container panel, Vector v, boolean tab) {
		this.retryLogin = true;
		// device group
		Object[] zone = null;
		// query
		QueryField[] q = null;
		if (tab)
			q = new QueryField[] { new QueryField(3, 24, Client.protocolName) };
		else
			q = new QueryField[] { new QueryField(3, 24, Client.protocolName),
					new QueryField(4, 25, new Byte((byte) 1)) };
		Vector vr = Main.db.query(0, q, -1, 0);
		zone = null;
		for (int i = 0, end = vr.size(); i < end; i++) {
			zone = (Object[]) vr.elementAt(i);
			v.addElement(zone);
		}
		// data
		if (tab) {
			zone = Main.db.newRecord(Integer.MIN_VALUE);
			zone[3] = Client.protocolName;
			zone[6] = "Aim connect/disconnect";
			zone[4] = new Byte((byte) 26);
			zone[8] = ((Client) (AimLib.getMain())).groupManager.newConnectButton((serverConnection == null) ? 1 : 0);
			v.addElement(zone);
			// changing password
			zone = Main.db.newRecord(Integer.MIN_VALUE);
			zone[3] = Client.protocolName;
			zone[6] = "Aim password";
			zone[4] = new Byte((byte) 4);
			zone[8] = new ChangePasswordButton("Change Aim Password", Client.protocolName);
			v.addElement(zone);
		}
		String aIMURL = "http://my.screenname.aol.com/_cqr/login/login.psp?siteId=aimregistrationPROD&authLev=1&mcState=initialized&createSn=1&triedAimAuth=y";
		zone = Main.db.newRecord(Integer.MIN_VALUE);
		zone[3] = Client.protocolName;
		zone[4] = new Byte((byte) 30);
		zone[6] = "Create an AIM account";
		zone[8] = this.groupManager.newAccountButton(aIMURL);
		v.addElement(zone);
		zone = Main.db.newRecord(Integer.MIN_VALUE);
		zone[3] = Client.protocolName;
		zone[4] = new Byte((byte) 31);
		zone[8] = this.groupManager.newCoypRightLable("AIM is Copyright 1998-2001 America Online, Inc. All Rights Reserved");
		v.addElement(zone);
		if (!tab)
			configurator = new Configurator(panel, v, this);
		return v;
	}

	/**
	 * Sets configuring, which makes isConfigured true and enables the password prompt in
	 * setParameter. In tab mode a password button and a status button follow the matched records.
	 * The status button gets 0 when connected and -1 otherwise. The profile snapshot is taken
	 * once.
	 */
	private Vector addIcqFields(Container panel, Vector v, boolean tab) {
		this.configuring = true;
		Object[] zone = null;
		// query
		QueryField[] q = null;
		if (tab)
			q = new QueryField[] { new QueryField(3, 24, ICQ.protocolName),
					new QueryField(6, 56, "user name") };
		else
			q = new QueryField[] { new QueryField(3, 24, ICQ.protocolName),
					new QueryField(4, 25, new Byte((byte) 5)) };
		Vector vr = Main.db.query(0, q, -1, 0);
		zone = null;
		for (int i = 0, end = vr.size(); i < end; i++) {
			zone = (Object[]) vr.elementAt(i);
			v.addElement(zone);
		}
		// data
		if (tab) {
			// icq password
			zone = Main.db.newRecord(Integer.MIN_VALUE);
			zone[3] = ICQ.protocolName;
			zone[6] = "Icq password";
			zone[4] = new Byte((byte) 14);
			zone[8] = new ChangePasswordButton("Change Icq Password", this.protocolName);
			v.addElement(zone);
			// icq status
			zone = Main.db.newRecord(Integer.MIN_VALUE);
			zone[3] = ICQ.protocolName;
			zone[6] = "Icq status";
			zone[4] = new Byte((byte) 25);
			zone[8] = this.icqGroupManager.newSetStatusButton("Icq status", ICQ.statusNames, this.protocolName, (this.icqConnection != null) ? 0
					: (-1));
			v.addElement(zone);
		}
		String ICQURL = "http://go.icq.com/register/";
		zone = Main.db.newRecord(Integer.MIN_VALUE);
		zone[3] = this.protocolName;
		zone[4] = new Byte((byte) 32);
		zone[6] = "Create an ICQ account";
		zone[8] = this.icqGroupManager.newAccountButton(ICQURL);
		v.addElement(zone);
		zone = Main.db.newRecord(Integer.MIN_VALUE);
		zone[3] = Client.protocolName;
		zone[4] = new Byte((byte) 33);
		zone[8] = this.icqGroupManager.newCoypRightLable("ICQ is Copyright 1998-2001 ICQ Inc. All Rights Reserved");
		v.addElement(zone);
		if (!this.saveStarted)
			this.startSave();
		if (!tab)
			configurator = new Configurator(panel, v, this);
		return v;
	}

	/**
	 * Seeds the saved profile fields from the stored records, so changeGok compares against real
	 * values even when the user edits only some of them.
	 */
	public void startSave() {
		this.saveStarted = true;
		this.savedNickname = this.getValue(14);
		this.savedFirstname = this.getValue(15);
		this.savedLastname = this.getValue(16);
		this.savedEmail = this.getValue(17);
	}

	/**
	 * Returns the value of the first matching record cast to String, or null when none exists. It
	 * is only used with the string-valued types 14 to 17.
	 */
	public String getValue(int group) {
		QueryField[] q = new QueryField[] { new QueryField(3, 24, this.protocolName),
				new QueryField(4, 25, new Byte((byte) group)) };
		Vector vr = Main.db.query(0, q, 1, 0);
		if (vr.size() > 0)
			return (String) ((Object[]) vr.elementAt(0))[5];
		return null;
	}

	/**
	 * Clearing configuring makes isConfigured depend on stored credentials again.
	 */
	public boolean endConfiguration() {
		this.configuring = false;
		this.retryLogin = false;
		return true;
	}

	/**
	 * Packet is a 12-byte header, the 0x042e subcommand, a length word and the zero-terminated
	 * password, which is 14 + length + 1 bytes. For "abc" that is 18 bytes, with a length word of
	 * 16 and a field length of 4. The password is held in changedPassword until the server
	 * confirms.
	 */
	public void icqchangePassword(String password) {
		if (this.icqUp == null || this.icqUp.password == null)
			return;
		this.changedPassword = password;
		int length = password.length();
		int offset = 0;
		byte[] cmdOut = new byte[14 + length + 1];
		System.arraycopy(AimLib.verse(AimLib.getBytes(cmdOut.length - 2, 16)), 0, cmdOut, offset, 2);
		offset += (2);// packet length
		System.arraycopy(AimLib.verse(AimLib.getBytes(Integer.parseInt(this.icqUp.username), 32)), 0, cmdOut, offset, 4);
		offset += 4;// uin
		System.arraycopy(AimLib.verse(AimLib.getBytes(ICQ.clientVersionId, 16)), 0, cmdOut, offset, 2);
		offset += 2;// full version of icq
		System.arraycopy(AimLib.getBytes(++ICQ.queryCounter, 16), 0, cmdOut, offset, 2);
		// query counter
		offset += 2;
		System.arraycopy(AimLib.verse(AimLib.getBytes(0x042e, 16)), 0, cmdOut, offset, 2);
		offset += 2;
		// command change password
		System.arraycopy(AimLib.verse(AimLib.getBytes(length + 1, 16)), 0, cmdOut, offset, 2);
		offset += 2;
		// new password field length
		System.arraycopy(password.getBytes(), 0, cmdOut, offset, length);
		cmdOut[offset + length] = (byte) 0x00;
		// adding tlv to SNAC
		TLV t = new TLV((short) 0x0001, cmdOut);
		SNAC queryOut = new SNAC(ICQ.family, (short) 0x2, (byte) 0x0, (byte) 0x0, new TLV[] { t });
		this.icqredirectSend(queryOut);
	}

	/**
	 * Uses a 16-byte buffer with a fixed length word of 14. The header, subcommand 0x0424 and the
	 * one flag byte fill 13 bytes, and the last 3 stay zero.
	 */
	private void sendAuthRequired(boolean flag) {
		if (this.icqUp == null || (this.icqUp.username == null))
			return;
		String username = this.icqUp.username;
		byte[] cmdOut = new byte[16];
		byte type = flag ? ((byte) 0x01) : ((byte) 0x00);
		int at = 0;
		System.arraycopy(AimLib.verse(AimLib.getBytes(14, 16)), 0, cmdOut, at, 2);
		at += (2);// packet length
		System.arraycopy(AimLib.verse(AimLib.getBytes(Util.intValue(username), 32)), 0, cmdOut, at, 4);
		at += 4;// uin
		System.arraycopy(AimLib.verse(AimLib.getBytes(ICQ.clientVersionId, 16)), 0, cmdOut, at,
				2);
		at += 2;// full version of icq
		System.arraycopy(AimLib.getBytes(++ICQ.queryCounter, 16), 0, cmdOut, at,
				2);
		// query counter
		at += 2;
		System.arraycopy(AimLib.verse(AimLib.getBytes(0x0424, 16)), 0, cmdOut, at,
				2);
		at += 2;
		cmdOut[at] = type;
		// adding tlv to SNAC
		TLV t = new TLV((short) 0x0001, cmdOut);
		SNAC queryOut = new SNAC(ICQ.family, (short) 0x2, (byte) 0x0, (byte) 0x0, new TLV[] { t });
		this.icqredirectSend(queryOut);
	}

	/**
	 * Stores the confirmed password under the current account number, replacing the stored
	 * credentials for setting type 5.
	 */
	public void changePassOk() {
		GroupManager.addUp(this.protocolName, "Icq number", new UserPassword(this.icqUp.username, this.changedPassword, false), 5);
		this.changedPassword = null;
	}

	/**
	 * Each saved value replaces the live field and its record only when it is non-null and
	 * differs. Values left null in the configuration keep the current ones.
	 */
	public void changeGok() {
		// saving settings
		if (this.savedFirstname != null && (this.firstName == null || !this.savedFirstname.equals(this.firstName))) {
			this.firstName = this.savedFirstname;
			this.setDbValue(15, this.firstName, this.protocolName);
		}
		if (this.savedLastname != null && (this.lastName == null || !this.savedLastname.equals(this.lastName))) {
			this.lastName = this.savedLastname;
			this.setDbValue(16, this.lastName, this.protocolName);
		}
		if (this.savedEmail != null && (this.email == null || !this.savedEmail.equals(this.email))) {
			this.email = this.savedEmail;
			this.setDbValue(17, this.email, this.protocolName);
		}
		if (this.savedNickname != null && (this.nickname == null || !this.savedNickname.equals(this.nickname))) {
			this.nickname = this.savedNickname;
			this.setDbValue(14, this.nickname, this.protocolName);
		}
	}

	/**
	 * Writes into index 5 of the first matching record. A missing record is a silent no-op.
	 */
	private void setDbValue(int group, Object cgFlags, String providerName) {
		QueryField[] q = new QueryField[] { new QueryField(3, 24, providerName),
				new QueryField(4, 25, new Byte((byte) group)) };
		Vector vr = Main.db.query(0, q, 1, 0);
		if (vr.size() == 0)
			return;
		else
			((Object[]) vr.elementAt(0))[5] = cgFlags;
	}

	/**
	 * Blanks the value of every ICQ record the query matches, so stale profile text is not shown
	 * after the credentials are dropped.
	 */
	private void clearCredentials() {
		QueryField[] q = { new QueryField(3, 24, ICQ.protocolName),
				new QueryField(4, 9, new Byte((byte) 14)),
				new QueryField(4, 17, new Byte((byte) 17)) };
		Vector vr = Main.db.query(0, q, -1, 0);
		for (int i = 0; i < vr.size(); i++)
			((Object[]) vr.elementAt(i))[5] = "";
	}

	/**
	 * Returns "" instead of null so getMyUser always has a nickname part.
	 */
	private String getDbNickname() {
		Object value = Main.db.getParameter(this.protocolName, new Byte((byte) 14));
		return value == null ? "" : (String) value;
	}

	/**
	 * The superclass sees every call first. The low 8 bits of a numeric type pick the setting, and
	 * a non-numeric type or a null value stops here. Profile types 14 to 17 are sent to the server
	 * through icqsetUser and returned from before the final store. Other handled types end with
	 * Main.db.setParameter, and password values are stored under a path with "password" appended.
	 * The return value is always null.
	 */
	public String setParameter(Object type, Object value) {
		super.setParameter(type, value);
		int flag;
		try {
			flag = ((Number) type).intValue() & 0xff;
		} catch (Exception e) {
			return null;
		}
		if (value == null)
			return null;
		boolean versionChecked = false;
		boolean revrify = false;
		String path = this.protocolName;
		switch (flag) {

		default:
			return null;
		case 5:
			String username = (String) value;
			// An empty number removes the stored credentials, clears the in-memory ones and
			// disconnects. A non-numeric number is reported and ignored.
			if (username.length() <= 0) {
				// removing field from database
				GroupManager.cleanUp(this.protocolName, false, 5);
				if (this.icqUp != null) {
					this.icqUp.username = null;
					this.icqUp.password = null;
				}
				this.icqClean();
				return null;
			}
			this.icqusername = (String) value;
			try {
				Integer.parseInt(icqusername);
			} catch (Exception e) {
				Main.status(1, "Invalid icq number");
				return null;
			}
			versionChecked = true;
			break;

		case 6:
			path += "password";
			this.icqpassword = (String) value;
			break;

		case 14:
			revrify = true;
			this.savedNickname = (String) value;
			// An empty nickname is accepted, but empty first name, last name or email values are
			// ignored.
			if (this.nickname == null)
				this.nickname = this.savedNickname;
			break;

		case 15:
			revrify = true;
			if (((String) value).length() <= 0)
				return null;
			this.savedFirstname = (String) value;
			break;

		case 16:
			revrify = true;
			if (((String) value).length() <= 0)
				return null;
			this.savedLastname = (String) value;
			break;

		case 17:
			revrify = true;
			if (((String) value).length() <= 0)
				return null;
			this.savedEmail = (String) value;
			break;

		case 18:
			// A server request goes out only when the flag actually changes.
			if (this.authRequired != Util.booleanValue(value)) {
				this.authRequired = Util.booleanValue(value);
				// need to send set auth msg
				this.sendAuthRequired(this.authRequired);
			}
			break;

		case 21:
			// this is the flag for autostart up.
			this.autoStart = Util.booleanValue(value);
			break;
		}
		boolean updating = false;
		String message = "";
		// Runs only for a number set during configuration. If the stored number matches, its
		// password is reused. Otherwise the user is asked for one. Cancelling clears everything
		// and turns off autoStart. Accepting stores the new credentials and connects at once.
		if (versionChecked && this.configuring)
		{
			// if username has been changed we need to get new password
			UserPassword up = GroupManager.getUp(this.protocolName, 5);
			if (up != null) {
				if (up.username.equals(icqusername)) {
					icqpassword = up.password;
					// setting up
					this.icqUp = new UserPassword(this.icqusername, this.icqpassword, false);
				} else {
					updating = true;
					message = "User name changed, \nPlease enter your password";
				}
			} else {
				updating = true;
				message = "Please enter your password";
			}
			if (updating) {
				String password = null;
				this.passwordPrompting = true;
				this.icqClean();
				password = MessageBox.passwordOnce(Main.getBestFrame(), "Set Icq Password ", "Current user name: " + this.icqusername
						+ "\n" + message, null);
				if (password == null) {
					GroupManager.cleanUp(this.protocolName, false, 5);
					this.icqUp = null;
					this.autoStart = false;
					this.passwordPrompting = false;
					this.clearCredentials();
					return null;
				}
				this.passwordPrompting = false;
				icqpassword = password;
				// setting up
				this.icqUp = new UserPassword(this.icqusername, this.icqpassword, false);
				GroupManager.addUp(this.protocolName, "Icq number", this.icqUp, 5);
				this.setIcqConnect(1);
			}
		}
		if (revrify) {
			this.icqsetUser(this.icqConnection, null, this.savedFirstname, this.savedLastname, this.savedNickname, this.savedEmail, versionChecked);
			return null;
		}
		Main.db.setParameter(path, new Byte((byte) flag), value);
		return null;
	}

	/**
	 * Sends twelve length-prefixed, zero-terminated fields, of which only the first four are
	 * given, under subcommand 0x03ea. A null field becomes length 1 and a single zero. With only
	 * the nickname "bob", the field bytes add up to 39, the buffer to 43 with its 4 empty trailing
	 * bytes, and cmdOut to 55 with a length word of 53. Nothing is sent without a connection or
	 * credentials.
	 */
	public void icqsetUser(pexit.aim.AimConnection con, Object[] peer, String name, String secondName, String nickname,
			String email, boolean setuin) {
		if (con == null || (this.icqUp == null))
			return;
		String countryNum = null, cityName = null, stateName = null, unichr = null, number1 = null, number2 = null, number3 = null, adress = null;
		this.authRequired = setuin;
		String[] flags = { nickname, name, secondName, email, countryNum, cityName, stateName, unichr, number1, number2, number3,
				adress };
		int length = 0;
		String temp;
		for (int i = 0; i < flags.length; i++) {
			temp = flags[i];
			if (temp != null)
				length += temp.length();
			// terminating zero of each field
			length++;
		}
		byte[] fioBuff = new byte[length + 4 + (2 * flags.length)];
		int off = 0;
		for (int i = 0; i < flags.length; i++) {
			temp = flags[i];
			if (temp != null) {
				// length of the field including the terminating zero
				System.arraycopy(AimLib.verse(AimLib.getBytes(temp.length() + 1, 16)), 0, fioBuff, off, 2);
				off += 2;
				System.arraycopy(temp.getBytes(), 0, fioBuff, off, temp.length());
				off += temp.length();
			} else {
				System.arraycopy(AimLib.verse(AimLib.getBytes(1, 16)), 0, fioBuff, off, 2);
				off += 2;
			}
			fioBuff[off] = 0;
			off++;
		}
		// the last four bytes stay empty
		int at = 0;
		byte[] cmdOut = new byte[fioBuff.length + 2 + 4 + 2 + 2 + 2];
		System.arraycopy(AimLib.verse(AimLib.getBytes(cmdOut.length - 2, 16)), 0, cmdOut, at, 2);
		at += 2;// packet length
		System.arraycopy(AimLib.verse(AimLib.getBytes(Integer.parseInt(this.icqUp.username), 32)), 0, cmdOut, at, 4);
		at += 4;// uin
		System.arraycopy(AimLib.verse(AimLib.getBytes(ICQ.clientVersionId, 16)), 0, cmdOut, at, 2);
		at += 2;// full version of icq
		System.arraycopy(AimLib.getBytes(++ICQ.queryCounter, 16), 0, cmdOut, at, 2);
		// query counter
		at += 2;
		System.arraycopy(AimLib.verse(AimLib.getBytes(0x03ea, 16)), 0, cmdOut, at, 2);
		at += 2;
		System.arraycopy(fioBuff, 0, cmdOut, at, fioBuff.length);
		TLV t = new TLV((short) 0x0001, cmdOut);
		queryOut = new SNAC(ICQ.family, (short) 0x2, (byte) 0x0, (byte) 0x0, new TLV[] { t });
		this.icqredirectSend(queryOut);
	}

	/**
	 * Runs the setting query with final argument 1 for the ICQ records this filter matches. loaded
	 * calls it before any login.
	 */
	public void cleanStatus() {
		QueryField[] qfs = new QueryField[] { new QueryField(3, 24, ICQ.protocolName),
				new QueryField(4, 17, new Byte((byte) 0x0d)),
				new QueryField(4, 9, new Byte((byte) 0x07)) };
		Main.db.query(0, qfs, -1, 1);
	}

	/**
	 * Sends the 32-bit status word through the general service handler with code 0x001E.
	 */
	public void setStatus(pexit.aim.AimConnection con, int status) {
		byte[] out = AimLib.getBytes(status, 32);
		AimLib.getGService().sendOut(con, (short) 0x001E, out);
	}

	/**
	 * Indices follow statusNames. Index 0 with no connection starts a connection instead of
	 * sending. Each other index replaces the current status. Index 7
	 * disconnects.
	 */
	public void setStatus(int status) {

		// For example, index 4 gives 0x00020011 and index 6 gives 0x00000100 without flagBit17. An
		// index outside 0 to 7 leaves the status unchanged but still sends it again when
		// connected.
		switch (status) {
		case 0:
			if (icqConnection == null) {
				setIcqConnect(1);
				return;
			}
			ICQ.status = (ICQ.flagNone | ICQ.flagBit17);
			break;
		case 1:
			ICQ.status = (ICQ.codeFreeForChat | ICQ.flagBit17);
			break;
		case 2:
			ICQ.status = (ICQ.codeAway | ICQ.flagBit17);
			break;
		case 3:
			ICQ.status = (ICQ.NA | ICQ.flagBit17);
			break;
		case 4:
			ICQ.status = (ICQ.codeOccupied | ICQ.flagBit17);
			break;
		case 5:
			ICQ.status = (ICQ.codeDnd | ICQ.flagBit17);
			break;
		case 6:
			ICQ.status = ICQ.flagInvisible;
			break;
		case 7:
			this.icqClean();
			return;
		}

		if (this.icqConnection != null)
			setStatus(this.icqConnection, ICQ.status);
	}

	/**
	 * A non-null superclass value always wins. Only when it is null do the ICQ fields answer. Type
	 * 5 gives the string form of the credentials and 21 the autoStart flag, and unhandled types
	 * give null.
	 */
	public Object getParameter(Object type) {
		int flag;
		Object value = null;
		value = super.getParameter(type);
		if (value != null)
			return value;
		flag = ((Number) type).intValue() & 0xff;

		switch (flag) {
		default:
			break;

		case 5:
			value = this.icqUp == null ? null : ((Object) this.icqUp).toString();
			break;

		case 6:
			value = this.icqpassword;
			break;

		case 14:
			value = this.nickname;
			break;

		case 15:
			value = this.firstName;
			break;

		case 16:
			value = this.lastName;
			break;

		case 17:
			value = this.email;
			break;

		case 21:// auto connect
			value = new Boolean(this.autoStart);
			break;
		}
		return value;
	}

	/**
	 * Cleans the link before the superclass shuts down. The final peer cleanup runs on the calling
	 * thread, unlike the background cleanup started by icqClean.
	 */
	public void shutdown() {
		this.icqClean();
		super.shutdown();
		// cleaning ICQ peers on exit
		GroupManager.cleanPeers(icqSubprotocolNo, 0, 8);
	}

	/**
	 * Closes the service connection, clears group and member state, marks the protocol offline and
	 * allows icqinited to run again. The peer cleanup runs on a new thread, so it may still be
	 * going when a following reconnect starts.
	 */
	public void icqClean() {
		pendingState = 0;
		this.icqGroupManager.logon = false;
		if (this.icqConnection != null) {
			DefaultProtocol.close(this.icqConnection);
			this.icqConnection = null;
		}
		this.icqinited = false;// allows re-initialization
		GroupManager.cleanGroupAndMember(icqSubprotocolNo);
		SSI.cleanGroup(icqSubprotocolNo);
		Main.setOnline(this.protocolName, false);
		new Thread() {
			public void run() {
				GroupManager.cleanPeers(icqSubprotocolNo, 0, 7);
			}
		}.start();
	}

	/**
	 * Peers that AimLib.isICQ accepts chat in the /Chat zone, and others in the client's default
	 * chat zone.
	 */
	public String getChatZone(Object[] peer) {
		if (AimLib.isICQ(peer))
			return "/Chat";
		else
			return Client.chatZonePath;
	}

	/**
	 * Thirty minutes, which is 1800 seconds.
	 */
	public int getInactiveSecs() {
		return 30 * 60;
	}

	public boolean isDirectChatZone(String s) {
		return true;
	}

	/**
	 * Only the four named buttons are enabled. A null name or any other name returns false.
	 */
	public boolean isButtonEnabled(String name) {
		if (name == null)
			return false;
		if (name.equals("Private Chat with Peer") || name.equals("Send Peer a File") || name.equals("Block") || name.equals("Unblock"))
			return true;
		return false;
	}

	/**
	 * True when a token is given, or when the zone exists and lacks the -c option in field 18.
	 */
	public boolean startChat(String zone, String tk) {
		Object[] z = Main.db.getZone(zone);
		return tk != null || (z != null && (DB.getOption(z, 18, "-c")) == null);
	}

	public boolean isReadOnly(String zone, String peer) {
		return false;
	}

	/**
	 * Maps list index 0 to online, 1 to occupied, 2 or 3 to away and 4 to offline, and ignores
	 * other values. Nothing happens when that status is already current. Away and offline set
	 * parameter 3 to true whenever it differs from userInfoFlag. For example, index 3 turns it on
	 * before the status is sent.
	 */
	public void setDisplayedStatus(int active_user_list) {
		int icqStatus = -1;
		switch (active_user_list) {
		case 0:
			icqStatus = AimLib.STATUS_ONLINE;
			break;
		case 1:
			icqStatus = AimLib.STATUS_OCCUPIED;
			break;
		case 2:
		case 3:
			icqStatus = AimLib.STATUS_AWAY;
			break;
		case 4:
			icqStatus = AimLib.STATUS_OFFLINE;
			break;
		default:
			return;
		}
		if (AimLib.curent_status == icqStatus) {
			// status is already set
			return;
		}
		boolean big_m2m_win = (icqStatus == AimLib.STATUS_AWAY || icqStatus == AimLib.STATUS_OFFLINE);
		if (big_m2m_win != userInfoFlag)
			setParameter(new Integer(3), new Boolean(big_m2m_win));
		AimLib.getGService().setClientStatus(icqConnection, icqStatus);
		AimLib.curent_status = icqStatus;
	}

	/**
	 * ICQ zones get 2 query fields and every other zone type gets 1.
	 */
	public int peerQueryFields(int zoneType) {
		return zoneType == icqSubprotocolNo ? 2 : 1;
	}

	public int getChatZoneTypes() {
		return 0;
	}
	/**
	 * Profiles are not supported: the three profile hooks return false, and loadCustomEmoticon
	 * below does nothing.
	 */
	public boolean isProfileSupport(boolean group) {
		return false;
	}

	public boolean loadZoneProfile(Object[] g, int lev) {
		return false;
	}

	public boolean loadPeerProfile(Object[] p, int lev) {
		return false;
	}
	public void loadCustomEmoticon(Object [] peer,String name)
	{
	}
}
