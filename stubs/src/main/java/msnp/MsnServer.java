/*
 * run accepts each connection and starts a Session thread for it. The thread reads CRLF lines,
 * plus a payload for MSG and QRY, and passes them to handle while holding the server's lock, so
 * all sessions share the account, online, cookie and board maps one at a time. handle sends
 * switchboard traffic to switchboard. When the socket fails or handle returns false, signOff takes
 * the session out of its board or out of online.
 */
package msnp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the MSN Messenger (MSNP10) notification and switchboard servers, not the real
 * ones. One loopback port serves both: a connection starting with VER is a notification server
 * session, one starting with USR or ANS a switchboard session. It keeps its accounts, their
 * groups and contacts in memory and answers what pexit.msn.Client sends: VER, CVR, USR (the
 * Passport step is replaced by a ticket that is the MD5 of the challenge string and the password),
 * SYN with LSG/LST, CHG with ILN/NLN/FLN to the contacts, CHL/QRY, ADC, REM, ADG, RMG, PNG, XFR to
 * a switchboard, and on the switchboard USR, CAL (RNG to the called user), ANS, IRO, JOI, MSG
 * relay and BYE.
 *
 * Usage: MsnServer port address:password ...
 */
public class MsnServer extends Thread {
	static final String MAGIC = "Q1P7W2E4J9R8U3S5";

	static class Contact {
		String email, guid;
		Set<String> groups = new LinkedHashSet<String>();
	}

	static class Account {
		String email, password, nick;
		Map<String, String> groups = new LinkedHashMap<String, String>();	// id to name
		Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();	// forward list
	}

	/** A conversation (switchboard session) and the users in it. */
	class Board {
		int id;
		List<Session> members = new ArrayList<Session>();
	}

	final ServerSocket server;
	final Map<String, Account> accounts = new HashMap<String, Account>();
	final Map<String, Session> online = new HashMap<String, Session>();
	/** cookies handed out by XFR and RNG: cookie to {address, board or null} */
	final Map<String, Object[]> cookies = new HashMap<String, Object[]>();
	final Map<Integer, Board> boards = new HashMap<Integer, Board>();
	final SecureRandom random = new SecureRandom();
	int ids;

	public MsnServer(int port) throws IOException {
		super("MsnServer");
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort() { return server.getLocalPort(); }

	public synchronized void addAccount(String email, String password) {
		Account a = new Account();
		a.email = email; a.password = password; a.nick = email;
		accounts.put(email, a);
	}

	public void close() throws IOException { server.close(); }

	public void run() {
		try {
			while (true) new Session(server.accept()).start();
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		MsnServer s = new MsnServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			int at = args[i].indexOf(':');
			s.addAccount(args[i].substring(0, at), args[i].substring(at + 1));
		}
		System.out.println("MSN stand-in listening on " + s.server.getLocalSocketAddress());
		s.run();
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	String address() { return server.getInetAddress().getHostAddress() + ":" + getPort(); }

	String cookie(String email, Board b) {
		String c = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		cookies.put(c, new Object[] { email, b });
		return c;
	}

	class Session extends Thread {
		final Socket socket;
		InputStream in;
		OutputStream out;
		Account account;
		String email, challenge, status = "FLN";
		boolean listed;
		Board board;

		Session(Socket socket) {
			super("MsnSession");
			this.socket = socket;
			setDaemon(true);
		}

		synchronized void send(String line) { send(line, null); }

		synchronized void send(String line, byte[] payload) {
			try {
				out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
				if (payload != null) out.write(payload);
				out.flush();
			} catch (IOException e) {
			}
		}

		String readLine() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != '\n') {
				if (c < 0) throw new IOException("closed");
				if (c != '\r') b.write(c);
			}
			return b.toString(StandardCharsets.UTF_8);
		}

		byte[] read(int n) throws IOException {
			byte[] b = new byte[n];
			for (int at = 0, r; at < n; at += r)
				if ((r = in.read(b, at, n - at)) < 0) throw new IOException("closed");
			return b;
		}

		public void run() {
			try {
				in = new BufferedInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				while (true) {
					String line = readLine();
					String[] a = line.split(" ");
					// MSG and QRY carry a payload of their last argument's length
					byte[] payload = a[0].equals("MSG") || a[0].equals("QRY")
						? read(Integer.parseInt(a[a.length - 1])) : null;
					synchronized (MsnServer.this) {
						if (!handle(a, payload)) break;
					}
				}
			} catch (Exception e) {
			} finally {
				try { socket.close(); } catch (IOException e) { }
				synchronized (MsnServer.this) { signOff(); }
			}
		}

		boolean handle(String[] a, byte[] payload) throws Exception {
			String cmd = a[0], trid = a.length > 1 ? a[1] : "0";
			if (cmd.equals("OUT")) return false;
			if (board != null || cmd.equals("ANS") || (cmd.equals("USR") && a.length == 4 && account == null && email == null))
				return switchboard(a, payload);
			// Always answers MSNP10 with CVR0, whatever versions the client offered; a real server
			// picks from the client's list.
			if (cmd.equals("VER")) send("VER " + trid + " MSNP10 CVR0");
			else if (cmd.equals("CVR")) send("CVR " + trid + " 6.2.0208 6.2.0208 6.2.0208 - -");
			else if (cmd.equals("USR") && a[3].equals("I")) {
				email = a[4];
				challenge = "ct=" + System.currentTimeMillis() / 1000 + ",tpf=" + md5("" + random.nextLong());
				send("USR " + trid + " TWN S " + challenge);
			}
			else if (cmd.equals("USR") && a[3].equals("S")) {
				Account acc = accounts.get(email);
				if (acc == null || challenge == null || !a[4].equals("t=" + md5(challenge + acc.password))) {
					send("911 " + trid);
					return false;
				}
				Session old = online.put(email, this);
				if (old != null) { old.account = null; old.send("OUT OTH"); old.socket.close(); }
				account = acc;
				send("USR " + trid + " OK " + email + " " + acc.nick + " 1 0");
			}
			else if (account == null) return false;
			else if (cmd.equals("SYN")) {
				// Always sends the whole list with versions 1 1, even if the client asks with a
				// current version.
				send("SYN " + trid + " 1 1 " + account.contacts.size() + " " + account.groups.size());
				send("GTC A");
				send("BLP AL");
				for (Map.Entry<String, String> g : account.groups.entrySet())
					send("LSG " + g.getValue() + " " + g.getKey());
				for (Contact c : account.contacts.values()) {
					Account other = accounts.get(c.email);
					int lists = 1 | (other != null && other.contacts.containsKey(email) ? 8 : 0);
					send("LST N=" + c.email + " F=" + nick(c.email) + " C=" + c.guid + " " + lists
						+ (c.groups.isEmpty() ? "" : " " + String.join(",", c.groups)));
				}
			}
			else if (cmd.equals("CHG")) {
				boolean first = !listed;
				status = a[2];
				listed = true;
				send("CHG " + trid + " " + status + " 0");
				if (first) {
					for (Contact c : account.contacts.values()) {
						Session s = online.get(c.email);
						if (s != null && s.listed && !s.status.equals("HDN"))
							send("ILN " + trid + " " + s.status + " " + c.email + " " + s.account.nick);
					}
					challenge = "" + (random.nextLong() & Long.MAX_VALUE);
					send("CHL 0 " + challenge);
				}
				tellWatchers(status.equals("HDN") ? "FLN " + email : "NLN " + status + " " + email + " " + account.nick);
			}
			else if (cmd.equals("QRY")) {
				if (!new String(payload, StandardCharsets.ISO_8859_1).equals(md5(challenge + MAGIC))) {
					send("540 " + trid);
					return false;
				}
				send("QRY " + trid);
			}
			else if (cmd.equals("PNG")) send("QNG 50");
			else if (cmd.equals("XFR") && a[2].equals("SB"))
				send("XFR " + trid + " SB " + address() + " CKI " + cookie(email, null));
			else if (cmd.equals("ADC") && a[3].startsWith("N=")) {
				String who = a[3].substring(2);
				Contact c = account.contacts.get(who);
				if (c == null) {
					c = new Contact();
					c.email = who;
					c.guid = java.util.UUID.randomUUID().toString();
					account.contacts.put(who, c);
				}
				send("ADC " + trid + " FL N=" + who + " F=" + nick(who) + " C=" + c.guid);
				Session s = online.get(who);
				if (s != null && s.listed) {
					s.send("ADC 0 RL N=" + email + " F=" + account.nick);
					if (!s.status.equals("HDN")) send("NLN " + s.status + " " + who + " " + s.account.nick);
				}
			}
			else if (cmd.equals("ADC") && a[3].startsWith("C=")) {
				Contact c = byGuid(a[3].substring(2));
				if (c == null || !account.groups.containsKey(a[4])) { send("224 " + trid); return true; }
				c.groups.add(a[4]);
				send("ADC " + trid + " FL C=" + c.guid + " " + a[4]);
			}
			else if (cmd.equals("REM") && a[2].equals("FL")) {
				Contact c = byGuid(a[3]);
				if (c == null) { send("216 " + trid); return true; }
				if (a.length > 4) c.groups.remove(a[4]);
				else account.contacts.remove(c.email);
				send(String.join(" ", a));
			}
			else if (cmd.equals("ADG")) {
				String id = "" + (++ids);
				account.groups.put(id, a[2]);
				send("ADG " + trid + " " + a[2] + " " + id);
			}
			else if (cmd.equals("RMG")) {
				account.groups.remove(a[2]);
				for (Contact c : account.contacts.values()) c.groups.remove(a[2]);
				send("RMG " + trid + " " + a[2]);
			}
			return true;
		}

		String nick(String who) {
			Account a = accounts.get(who);
			return a == null ? who : a.nick;
		}

		Contact byGuid(String guid) {
			for (Contact c : account.contacts.values()) if (c.guid.equals(guid)) return c;
			return null;
		}

		/** Tells the signed-on users who have this one in their forward list. */
		void tellWatchers(String line) {
			for (Session s : online.values())
				if (s != this && s.account != null && s.listed && s.account.contacts.containsKey(email)) s.send(line);
		}

		boolean switchboard(String[] a, byte[] payload) {
			String cmd = a[0], trid = a[1];
			if (board == null) {
				// USR trid address cookie, or ANS trid address cookie session
				Object[] c = cookies.remove(a[3]);
				if (c == null || !c[0].equals(a[2])) { send("911 " + trid); return false; }
				email = a[2];
				Account acc = accounts.get(email);
				if (cmd.equals("USR")) {
					board = new Board();
					board.id = ++ids;
					boards.put(board.id, board);
					board.members.add(this);
					send("USR " + trid + " OK " + email + " " + acc.nick);
					return true;
				}
				board = (Board) c[1];
				int n = 0;
				for (Session m : board.members)
					send("IRO " + trid + " " + (++n) + " " + board.members.size() + " " + m.email + " " + nick(m.email));
				send("ANS " + trid + " OK");
				for (Session m : board.members) m.send("JOI " + email + " " + acc.nick);
				board.members.add(this);
				return true;
			}
			if (cmd.equals("CAL")) {
				Session s = online.get(a[2]);
				if (s == null || !s.listed || s.status.equals("HDN")) { send("217 " + trid); return true; }
				send("CAL " + trid + " RINGING " + board.id);
				s.send("RNG " + board.id + " " + address() + " CKI " + cookie(a[2], board) + " " + email + " " + nick(email));
			}
			else if (cmd.equals("MSG")) {
				// Each relayed MSG gets an ACK only when its type is A; there is never a NAK, and
				// a D message gets no reply.
				for (Session m : board.members)
					if (m != this) m.send("MSG " + email + " " + nick(email) + " " + payload.length, payload);
				if (a[2].equals("A")) send("ACK " + trid);
			}
			return true;
		}

		void signOff() {
			if (board != null) {
				board.members.remove(this);
				for (Session m : board.members) m.send("BYE " + email);
				if (board.members.isEmpty()) boards.remove(board.id);
				return;
			}
			if (account == null || online.get(email) != this) return;
			if (listed && !status.equals("HDN")) tellWatchers("FLN " + email);
			online.remove(email);
			account = null;
		}
	}
}
