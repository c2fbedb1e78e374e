/*
 * Accepts YMSG connections on a loopback port and gives each one a Session thread, which reads
 * packets, handles each one while holding the server's lock, and writes answers stamped with its
 * session number. A client first sends service 0x57 to get a seed-based challenge, then 0x54 with
 * answers that logon recomputes from the account's password; until that succeeds, only services
 * 0x4C, 0x57 and 0x54 are acted on. Accounts, the online table and the conference table are shared
 * by all sessions and reached under that lock. A later logon under the same name takes the online
 * entry and clears the earlier session's account. When a connection ends, signOff removes the user
 * from its conferences and tells buddy watchers it went offline, but only for the session that
 * still holds the name.
 */
package ymsg;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pexit.yh.MD5Sum;
import pexit.yh.SHA1;
import pexit.yh.YhAuth;

/**
 * Stand-in for the Yahoo! Messenger (YMSG v11) server, not the real one. It listens on the
 * loopback address only and serves what pexit.yh.Client sends: the login with its challenge
 * (the answer is checked against the account's password), the buddy and ignore lists (key 87,
 * then 88, 89 and the key 59 cookies), presence of buddies, instant messages between signed-on
 * users, conferences, adding and removing buddies, and ignoring a user. Accounts, buddy lists and
 * ignore lists live in memory for as long as the server runs.
 *
 * Usage: YmsgServer port name:password ...
 */
public class YmsgServer extends Thread {
	static final String alphabet1 = "FBZDWAGHrJTLMNOPpRSKUVEXYChImkwQ";
	static final String alphabet2 = "F0E1D2C3B4A59687abcdefghijklmnop";
	static final String alphabet3 = "qzec2tb3um1olpar8whx4dfgijknsvy5";
	static final String separators1 = "+|&%/*^-";
	static final String separators2 = ",;";
	static final int INVISIBLE = 12;

	static class Account {
		String name, password;
		Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
		Set<String> ignore = new LinkedHashSet<String>();

		boolean hasBuddy(String user) {
			for (List<String> g : groups.values()) if (g.contains(user)) return true;
			return false;
		}
	}

	final ServerSocket server;
	final Map<String, Account> accounts = new HashMap<String, Account>();
	final Map<String, Session> online = new HashMap<String, Session>();
	/** conference name to the names of the members in it */
	final Map<String, Set<String>> conferences = new HashMap<String, Set<String>>();
	final SecureRandom random = new SecureRandom();
	int sessions;

	public YmsgServer(int port) throws IOException {
		super("YmsgServer");
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort() { return server.getLocalPort(); }

	public synchronized void addAccount(String name, String password) {
		Account a = new Account();
		a.name = name; a.password = password;
		accounts.put(name, a);
	}

	public void close() throws IOException { server.close(); }

	public void run() {
		try {
			while (true) new Session(server.accept()).start();
		} catch (IOException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		YmsgServer s = new YmsgServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			int at = args[i].indexOf(':');
			s.addAccount(args[i].substring(0, at), args[i].substring(at + 1));
		}
		System.out.println("YMSG stand-in listening on " + s.server.getLocalSocketAddress());
		s.run();
	}

	/** One packet: the 20-byte header fields and its key/value pairs in order. */
	static class Packet {
		int service, status, session;
		List<String[]> pairs = new ArrayList<String[]>();

		String get(int key) {
			for (String[] p : pairs) if (p[0].equals(key + "")) return p[1];
			return null;
		}

		List<String> all(int key) {
			List<String> v = new ArrayList<String>();
			for (String[] p : pairs) if (p[0].equals(key + "")) v.add(p[1]);
			return v;
		}
	}

	static Packet packet(int service, int status, Object... kv) {
		Packet p = new Packet();
		p.service = service; p.status = status;
		for (int i = 0; i < kv.length; i += 2) p.pairs.add(new String[] { kv[i] + "", kv[i + 1] + "" });
		return p;
	}

	/** Reads "YMSG" version(4) length(2) service(2) status(4) session(4), then the pairs. */
	static Packet read(DataInputStream in) throws IOException {
		byte[] head = new byte[4];
		in.readFully(head);
		if (!new String(head, StandardCharsets.ISO_8859_1).equals("YMSG")) throw new IOException("not YMSG");
		in.readInt();
		int len = in.readUnsignedShort();
		Packet p = new Packet();
		p.service = in.readUnsignedShort();
		p.status = in.readInt();
		p.session = in.readInt();
		byte[] b = new byte[len];
		in.readFully(b);
		int start = 0;
		String key = null;
		for (int i = 0; i + 1 < len; i++) {
			if (b[i] != (byte) 0xC0 || b[i + 1] != (byte) 0x80) continue;
			String s = new String(b, start, i - start, StandardCharsets.UTF_8);
			if (key == null) key = s;
			else { p.pairs.add(new String[] { key, s }); key = null; }
			start = i + 2; i++;
		}
		return p;
	}

	static byte[] bytes(Packet p) {
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		for (String[] kv : p.pairs) for (String s : kv) {
			body.writeBytes(s.getBytes(StandardCharsets.UTF_8));
			body.write(0xC0); body.write(0x80);
		}
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(20 + body.size());
		b.put("YMSG".getBytes(StandardCharsets.ISO_8859_1)).putInt(0xB0000)
			.putShort((short) body.size()).putShort((short) p.service).putInt(p.status).putInt(p.session)
			.put(body.toByteArray());
		return b.array();
	}

	/**
	 * The login challenge: a seed and the MD5 of (seed, work, j), written as ten 16-bit values in
	 * UTF-8 form, each byte chained with the one before (XOR its predecessor times 205) and shown
	 * as a letter of alphabet3 and a separator.
	 */
	static String challenge(byte[] seed, int work, int j) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(seed);
		md5.update(new byte[] { (byte) work, (byte) (work >> 8), (byte) j });
		byte[] rbuf = new byte[20];
		System.arraycopy(seed, 0, rbuf, 0, 4);
		System.arraycopy(md5.digest(), 0, rbuf, 4, 16);
		List<Integer> d = new ArrayList<Integer>();
		d.add(0);
		for (int i = 0; i < 20; i += 2) {
			int v = (rbuf[i] & 0xff) << 8 | rbuf[i + 1] & 0xff;
			if (v < 0x80) d.add(v);
			else if (v < 0x800) { d.add(0xC0 | v >> 6); d.add(0x80 | v & 0x3f); }
			else { d.add(0xE0 | v >> 12); d.add(0x80 | v >> 6 & 0x3f); d.add(0x80 | v & 0x3f); }
		}
		d.add(0);
		StringBuilder s = new StringBuilder();
		int e = 0;
		for (int i = 0; i < d.size(); i++) {
			e = i == 0 ? d.get(0) : (d.get(i) ^ e * 205) & 0xff;
			s.append(alphabet3.charAt(e >> 3)).append(separators1.charAt(e & 7));
		}
		return s.toString();
	}

	/** The two answers (keys 6 and 96) a client with this password gives to the challenge. */
	static String[] answers(String password, byte[] seed, int work, int j) throws Exception {
		int s = (seed[3] & 0xff) << 24 | (seed[2] & 0xff) << 16 | (seed[1] & 0xff) << 8 | seed[0] & 0xff;
		s = YhAuth.shuffle(YhAuth.shuffle(s, 96, j, work), 96, j, work);
		byte[] k0 = { (byte) s, (byte) (s >> 8), (byte) (s >> 16), (byte) (s >> 24) };
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte[] key1 = y64(md5.digest(password.getBytes()));
		byte[] crypted;
		synchronized (MD5Sum.class) { crypted = MD5Sum.crypt(password, "$1$_2S43d5f$"); }
		byte[] key2 = y64(md5.digest(crypted));
		return new String[] { encode(hmac(key1, k0, j)), encode(hmac(key2, k0, j)) };
	}

	/** Base64 with '.', '_' and '-' in place of '+', '/' and '='. */
	static byte[] y64(byte[] b) {
		return Base64.getEncoder().encodeToString(b).replace('+', '.').replace('/', '_').replace('=', '-').getBytes();
	}

	static byte[] hmac(byte[] key, byte[] data, int j) {
		byte[] ipad = new byte[64], opad = new byte[64];
		for (int i = 0; i < 64; i++) {
			ipad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x36);
			opad[i] = (byte) ((i < key.length ? key[i] : 0) ^ 0x5c);
		}
		SHA1 inner = new SHA1(), outer = new SHA1();
		inner.update(ipad);
		if (j >= 3) inner.setCount(512 - 1);
		inner.update(data);
		inner.finish();
		outer.update(opad);
		outer.update(inner.digestBits);
		outer.finish();
		return outer.digestBits;
	}

	static String encode(byte[] h) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 20; i += 2) {
			int v = (h[i] & 0xff) << 8 | h[i + 1] & 0xff;
			s.append(alphabet1.charAt(v >> 11 & 0x1f)).append('=').append(alphabet2.charAt(v >> 6 & 0x1f))
				.append(alphabet2.charAt(v >> 1 & 0x1f)).append(separators2.charAt(v & 1));
		}
		return s.toString();
	}

	class Session extends Thread {
		final Socket socket;
		OutputStream out;
		final int id;
		String name;
		Account account;
		int status;
		byte[] seed;
		int work, j;

		Session(Socket socket) {
			super("YmsgSession");
			this.socket = socket;
			setDaemon(true);
			synchronized (YmsgServer.this) { id = ++sessions; }
		}

		synchronized void send(Packet p) {
			p.session = id;
			try {
				out.write(bytes(p));
				out.flush();
			} catch (IOException e) {
			}
		}

		public void run() {
			try {
				out = socket.getOutputStream();
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					Packet p = read(in);
					synchronized (YmsgServer.this) { handle(p); }
				}
			} catch (Exception e) {
			} finally {
				try { socket.close(); } catch (IOException e) { }
				synchronized (YmsgServer.this) { signOff(); }
			}
		}

		void handle(Packet p) throws Exception {
			switch (p.service) {
			case 0x4C:	// first contact
				send(packet(0x4C, 1));
				return;
			case 0x57:	// auth: name in, challenge out
				name = p.get(1);
				seed = new byte[4];
				random.nextBytes(seed);
				work = random.nextInt(0xffff);
				j = random.nextInt(5);
				send(packet(0x57, 1, 1, name, 94, challenge(seed, work, j), 13, 1));
				return;
			case 0x54:	// auth response
				logon(p);
				return;
			}
			if (account == null) return;
			switch (p.service) {
			case 0x03:	// away
			case 0x04:	// back
				status = p.service == 0x04 ? 0 : p.status;
				tellWatchers(status == INVISIBLE ? packet(0x02, 1, 7, name, 10, 0)
					: packet(p.service, 1, 7, name, 10, status));
				return;
			case 0x06:	// message
				Session to = online.get(p.get(5));
				if (to != null && !to.account.ignore.contains(name))
					to.send(packet(0x06, 1, 4, name, 5, to.name, 14, p.get(14)));
				return;
			case 0x83:	// add buddy
				String buddy = p.get(7), group = p.get(65);
				List<String> g = account.groups.get(group);
				if (g == null) account.groups.put(group, g = new ArrayList<String>());
				if (!g.contains(buddy)) g.add(buddy);
				send(packet(0x83, 1, 1, name, 7, buddy, 65, group, 66, 0));
				Session b = online.get(buddy);
				if (b != null) {
					if (b.status != INVISIBLE) send(packet(0x01, 1, 7, buddy, 10, b.status));
					b.send(packet(0x0F, 1, 1, buddy, 3, name, 14, p.get(14) == null ? "" : p.get(14)));
				}
				return;
			case 0x84:	// remove buddy
				buddy = p.get(7); group = p.get(65);
				g = account.groups.get(group);
				if (g != null) {
					g.remove(buddy);
					if (g.isEmpty()) account.groups.remove(group);
				}
				send(packet(0x84, 1, 1, name, 7, buddy, 65, group, 66, 0));
				return;
			case 0x86:	// reject or block a user: from now on ignored
				account.ignore.add(p.get(7));
				send(packet(0x85, 1, 0, p.get(7), 13, 1, 66, 0));
				return;
			case 0x18:	// conference invite
				String room = p.get(57);
				Set<String> members = conferences.get(room);
				if (members == null) conferences.put(room, members = new LinkedHashSet<String>());
				members.add(name);
				invite(room, p.all(52), p.get(58));
				return;
			case 0x1C:	// invite one more user to a conference
				invite(p.get(57), p.all(51), p.get(58));
				return;
			case 0x19:	// conference accepted
				members = conferences.get(p.get(57));
				if (members == null) return;
				conference(p.get(57), packet(0x19, 1, 53, name, 57, p.get(57)));
				members.add(name);
				return;
			case 0x1A:	// conference declined
				conference(p.get(57), packet(0x1A, 1, 54, name, 57, p.get(57), 14, "declined"));
				return;
			case 0x1B:	// conference left
				leave(p.get(57));
				return;
			case 0x1D:	// conference message
				members = conferences.get(p.get(57));
				if (members != null && members.contains(name))
					conference(p.get(57), packet(0x1D, 1, 3, name, 57, p.get(57), 14, p.get(14)));
				return;
			}
		}

		void logon(Packet p) throws Exception {
			Account a = accounts.get(name);
			String[] ok = a == null || seed == null ? null : answers(a.password, seed, work, j);
			seed = null;
			if (ok == null || !ok[0].equals(p.get(6)) || !ok[1].equals(p.get(96))) {
				send(packet(0x54, -1, 66, 13));
				return;
			}
			Session old = online.put(name, this);
			if (old != null) old.account = null;
			account = a;
			status = 0;
			StringBuilder list = new StringBuilder();
			for (Map.Entry<String, List<String>> g : a.groups.entrySet())
				list.append(g.getKey()).append(':').append(String.join(",", g.getValue())).append('\n');
			String cookie = Long.toHexString(random.nextLong());
			send(packet(0x55, 1, 87, list, 88, String.join(",", a.ignore), 89, name,
				59, "Y\tv=1&n=" + cookie + "&l=" + name + "; path=/", 59, "T\tz=" + cookie + "&a=" + name + "; path=/"));
			Packet here = packet(0x01, 1);
			for (Session b : online.values())
				if (b != this && b.account != null && a.hasBuddy(b.name) && b.status != INVISIBLE) {
					here.pairs.add(new String[] { "7", b.name });
					here.pairs.add(new String[] { "10", b.status + "" });
				}
			if (here.pairs.size() > 0) send(here);
			tellWatchers(packet(0x01, 1, 7, name, 10, 0));
		}

		void tellWatchers(Packet p) {
			for (Session w : online.values())
				if (w != this && w.account != null && w.account.hasBuddy(name)) w.send(p);
		}

		void invite(String room, List<String> users, String msg) {
			Set<String> members = conferences.get(room);
			if (members == null) return;
			for (String u : users) {
				Session to = online.get(u);
				if (to == null) continue;
				// 52: the members other than the inviter (50), and the invited user
				Packet p = packet(0x18, 1, 1, u, 50, name, 57, room);
				for (String m : members) if (!m.equals(name)) p.pairs.add(new String[] { "52", m });
				p.pairs.add(new String[] { "52", u });
				p.pairs.add(new String[] { "58", msg == null ? "" : msg });
				to.send(p);
			}
		}

		/** Sends p to the members of the conference other than this user. */
		void conference(String room, Packet p) {
			Set<String> members = conferences.get(room);
			if (members == null) return;
			for (String m : members) {
				Session to = online.get(m);
				if (to != null && to != this) to.send(p);
			}
		}

		void leave(String room) {
			Set<String> members = conferences.get(room);
			if (members == null || !members.remove(name)) return;
			if (members.isEmpty()) conferences.remove(room);
			else conference(room, packet(0x1B, 1, 56, name, 57, room));
		}

		void signOff() {
			if (account == null || online.get(name) != this) return;
			for (String room : new ArrayList<String>(conferences.keySet())) leave(room);
			tellWatchers(packet(0x02, 1, 7, name, 10, 0));
			online.remove(name);
			account = null;
		}
	}
}
