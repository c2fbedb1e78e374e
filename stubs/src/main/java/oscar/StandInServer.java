/*
 * Runs an OSCAR login service and service port on loopback sockets, each accepted connection
 * getting its own daemon Conn thread that sends the FLAP hello and then either handles a logon or
 * serves a signed-on session. A good logon leaves a random cookie in the shared tickets table, and
 * signOn removes it again, so each cookie opens one service connection whose account, family and
 * room it fixes. After that the thread reads FLAPs in a loop and hands every channel 2 SNAC to
 * gotSnac while holding the server's lock, which also guards accounts, rooms and the online list
 * and lets handlers write to other users' connections. A session appears to buddies only after its
 * client-ready SNAC, and close undoes that presence and room membership.
 */
package oscar;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Stand-in for the OSCAR (AIM and ICQ) login, BOS and service servers, not the real ones: it
 * answers only what pexit.aim sends and parses. It listens on 127.0.0.1 only.
 *
 * The login port takes AIM logons (MD5 key, channel 2 family 0x17) and ICQ logons (channel 1
 * TLVs, reply on channel 4), and refuses unknown names (code 1) and wrong passwords (code 5).
 * A good logon gets a cookie for the service port, which serves the BOS connection (stored
 * buddy list, presence, IM relay between signed-on users, ICQ status and meta requests: user
 * info, search, password, details) and, through service redirects, chat navigation (0x0D),
 * chat rooms (0x0E), the password change (0x07) and the AIM user search (0x0F). Nothing is
 * kept after the process ends.
 *
 * Usage: StandInServer loginPort servicePort name:password...
 * The client reaches the login port through its "login server" setting (127.0.0.1:5191 by
 * default) and the services on its service port, 5190. ICQ accounts are the names made of digits.
 * FLAP: '*', channel, sequence(2), length(2); SNAC: family(2), subtype(2), flags(2), id(4);
 * TLV: type(2), length(2), value; all big-endian, ICQ meta data little-endian.
 */
public class StandInServer {
    static final String MD5_STRING = "AOL Instant Messenger (SM)";
    static final int[] BOS_FAMILIES = { 0x01, 0x02, 0x03, 0x04, 0x09, 0x13 };

    public final int servicePort;
    final Hashtable accounts = new Hashtable(); // lower-case name -> Account
    final Hashtable tickets = new Hashtable(); // cookie text -> Ticket
    final Hashtable rooms = new Hashtable(); // lower-case room name -> Room
    final Vector online = new Vector(); // ready BOS connections
    final Random random = new Random();

    static class Account {
        String name, password, nick = "", first = "", last = "", email = "";
        Vector items = new Vector(); // stored buddy list
    }

    static class Item {
        String name;
        int gid, bid, type;
        byte[] tlvs;
    }

    static class Ticket {
        Account account;
        int family; // 0 = BOS
        Room room;
    }

    static class Room {
        String name, cookie;
        Vector members = new Vector(); // Conns
    }

    public StandInServer(int servicePort) {
        this.servicePort = servicePort;
    }

    public void addAccount(String name, String password) {
        Account a = new Account();
        a.name = name;
        a.password = password;
        a.nick = name;
        accounts.put(name.toLowerCase(), a);
    }

    /** How many times the stored buddy list of the user holds the buddy. */
    public synchronized int buddies(String user, String buddy) {
        Account a = (Account) accounts.get(user.toLowerCase());
        int n = 0;
        for (int i = 0; a != null && i < a.items.size(); i++) {
            Item item = (Item) a.items.elementAt(i);
            if (item.type == 0 && item.name.equalsIgnoreCase(buddy))
                n++;
        }
        return n;
    }

    /** Listens on the port in a thread of its own; the login port if login is set. */
    public ServerSocket listen(int port, final boolean login) throws IOException {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread("oscar " + port) {
            public void run() {
                try {
                    for (;;)
                        new Conn(server.accept(), login).start();
                } catch (IOException e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInServer loginPort servicePort name:password...");
            System.exit(1);
        }
        StandInServer s = new StandInServer(Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            int at = args[i].indexOf(':');
            s.addAccount(args[i].substring(0, at), args[i].substring(at + 1));
        }
        s.listen(Integer.parseInt(args[0]), true);
        s.listen(s.servicePort, false);
        System.out.println("OSCAR stand-in: login 127.0.0.1:" + args[0] + ", services 127.0.0.1:" + args[1]);
        for (;;)
            Thread.sleep(60000);
    }

    // ---------------------------------------------------------------- bytes

    static byte[] tlv(int type, byte[] value) {
        Out o = new Out();
        o.s(type).s(value.length).b(value);
        return o.bytes();
    }

    static byte[] tlv(int type, String value) {
        return tlv(type, value.getBytes());
    }

    static int u16(byte[] b, int at) {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }

    static int le16(byte[] b, int at) {
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8);
    }

    static int le32(byte[] b, int at) {
        return le16(b, at) | (le16(b, at + 2) << 16);
    }

    /** TLVs by type, the last one of a type wins. */
    static Hashtable tlvs(byte[] b, int at) {
        Hashtable h = new Hashtable();
        while (at + 4 <= b.length) {
            int type = u16(b, at), len = u16(b, at + 2);
            if (at + 4 + len > b.length)
                break;
            byte[] v = new byte[len];
            System.arraycopy(b, at + 4, v, 0, len);
            h.put(Integer.valueOf(type), v);
            at += 4 + len;
        }
        return h;
    }

    static byte[] get(Hashtable tlvs, int type) {
        return (byte[]) tlvs.get(Integer.valueOf(type));
    }

    static class Out {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        Out b(int v) { try { out.writeByte(v); } catch (IOException e) {} return this; }
        Out s(int v) { try { out.writeShort(v); } catch (IOException e) {} return this; }
        Out i(int v) { try { out.writeInt(v); } catch (IOException e) {} return this; }
        Out b(byte[] v) { try { out.write(v); } catch (IOException e) {} return this; }
        Out ls(int v) { return b(v).b(v >> 8); }
        Out li(int v) { return ls(v).ls(v >> 16); }
        Out lnts(String v) { return ls(v.length() + 1).b(v.getBytes()).b(0); }
        byte[] bytes() { return bytes.toByteArray(); }
    }

    static boolean isIcq(String name) {
        for (int i = 0; i < name.length(); i++)
            if (!Character.isDigit(name.charAt(i)))
                return false;
        return name.length() > 0;
    }

    String newCookie(Account a, int family, Room room) {
        Ticket t = new Ticket();
        t.account = a;
        t.family = family;
        t.room = room;
        String cookie = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tickets.put(cookie, t);
        return cookie;
    }

    Conn findOnline(String name) {
        for (int i = 0; i < online.size(); i++) {
            Conn c = (Conn) online.elementAt(i);
            if (c.account.name.equalsIgnoreCase(name))
                return c;
        }
        return null;
    }

    static boolean lists(Account a, String name) {
        for (int i = 0; i < a.items.size(); i++) {
            Item item = (Item) a.items.elementAt(i);
            if (item.type == 0 && item.name.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    // ---------------------------------------------------------------- connections

    class Conn extends Thread {
        final Socket socket;
        final boolean login;
        DataInputStream in;
        OutputStream out;
        int seq, channel;
        Account account;
        int family;
        Room room;
        int status; // ICQ status word
        long since = System.currentTimeMillis() / 1000;

        Conn(Socket socket, boolean login) {
            this.socket = socket;
            this.login = login;
            setDaemon(true);
        }

        synchronized void flap(int ch, byte[] data) throws IOException {
            Out o = new Out();
            o.b('*').b(ch).s(++seq).s(data.length).b(data);
            out.write(o.bytes());
            out.flush();
        }

        void snac(int fam, int sub, int id, byte[] data) {
            Out o = new Out();
            o.s(fam).s(sub).s(0).i(id).b(data);
            try {
                flap(2, o.bytes());
            } catch (IOException e) {
                close();
            }
        }

        byte[] read() throws IOException {
            byte[] h = new byte[6];
            in.readFully(h);
            if (h[0] != '*')
                throw new IOException("not a FLAP");
            channel = h[1];
            byte[] data = new byte[u16(h, 4)];
            in.readFully(data);
            return data;
        }

        public void run() {
            try {
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
                flap(1, new byte[] { 0, 0, 0, 1 });
                byte[] hello = read();
                if (login)
                    login(hello);
                else if (signOn(hello))
                    for (;;) {
                        byte[] data = read();
                        if (channel == 4)
                            break;
                        if (channel == 2 && data.length >= 10)
                            synchronized (StandInServer.this) {
                                gotSnac(u16(data, 0), u16(data, 2), u32(data, 6), copy(data, 10));
                            }
                    }
            } catch (IOException e) {
            } finally {
                close();
            }
        }

        void close() {
            synchronized (StandInServer.this) {
                if (online.removeElement(this))
                    tellWatchers(0x0c);
                if (room != null && room.members.removeElement(this))
                    for (int i = 0; i < room.members.size(); i++)
                        ((Conn) room.members.elementAt(i)).snac(0x0e, 0x04, 0, userInfo());
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        // ------------------------------------------------------------ login port

        void login(byte[] hello) throws IOException {
            if (hello.length > 4) { // ICQ: uin and password in channel 1
                Hashtable t = tlvs(hello, 4);
                String uin = new String(get(t, 1));
                // the client's roasting table is all zeros, so the password arrives as it is
                String password = get(t, 2) == null ? "" : new String(get(t, 2));
                Account a = (Account) accounts.get(uin);
                Out o = new Out();
                o.b(tlv(1, uin));
                synchronized (StandInServer.this) {
                    if (a == null || !a.password.equals(password))
                        o.b(tlv(4, "login refused")).b(tlv(8, new Out().s(a == null ? 1 : 5).bytes()));
                    else
                        o.b(tlv(5, "127.0.0.1:" + servicePort)).b(tlv(6, newCookie(a, 0x15, null)));
                }
                flap(4, o.bytes());
                return;
            }
            String key = null;
            for (;;) {
                byte[] data = read();
                if (channel == 4)
                    return;
                if (channel != 2 || data.length < 10 || u16(data, 0) != 0x17)
                    continue;
                int sub = u16(data, 2), id = u32(data, 6);
                Hashtable t = tlvs(data, 10);
                if (sub == 0x06) {
                    key = Integer.toString(100000000 + random.nextInt(900000000));
                    snac(0x17, 0x07, id, new Out().s(key.length()).b(key.getBytes()).bytes());
                } else if (sub == 0x02 && key != null) {
                    String name = new String(get(t, 1));
                    Account a = (Account) accounts.get(name.toLowerCase());
                    Out o = new Out();
                    o.b(tlv(1, name));
                    synchronized (StandInServer.this) {
                        if (a == null || !MessageDigest.isEqual(md5(key, a.password), get(t, 0x25)))
                            o.b(tlv(4, "login refused")).b(tlv(8, new Out().s(a == null ? 1 : 5).bytes()));
                        else
                            o.b(tlv(5, "127.0.0.1:" + servicePort)).b(tlv(6, newCookie(a, 0, null)));
                    }
                    snac(0x17, 0x03, id, o.bytes());
                }
            }
        }

        // ------------------------------------------------------------ service port

        boolean signOn(byte[] hello) throws IOException {
            byte[] cookie = get(tlvs(hello, 4), 6);
            Ticket t;
            synchronized (StandInServer.this) {
                t = cookie == null ? null : (Ticket) tickets.remove(new String(cookie));
            }
            if (t == null)
                return false;
            account = t.account;
            family = t.family;
            room = t.room;
            int[] families = family == 0 ? BOS_FAMILIES : family == 0x15 ? null : new int[] { 0x01, family };
            Out o = new Out();
            for (int i = 0; families != null && i < families.length; i++)
                o.s(families[i]);
            if (families == null) { // ICQ BOS
                for (int i = 0; i < BOS_FAMILIES.length; i++)
                    o.s(BOS_FAMILIES[i]);
                o.s(0x15);
            }
            snac(0x01, 0x03, 0, o.bytes());
            return true;
        }

        byte[] userInfo() {
            Out o = new Out();
            boolean icq = isIcq(account.name);
            o.b(account.name.length()).b(account.name.getBytes()).s(0).s(icq ? 3 : 2);
            o.b(tlv(1, new Out().s(icq ? 0x0050 : 0x0010).bytes()));
            o.b(tlv(3, new Out().i((int) since).bytes()));
            if (icq)
                o.b(tlv(6, new Out().i(status).bytes()));
            return o.bytes();
        }

        /** Sends presence (0x0b online, 0x0c offline) to everyone who lists this user. */
        void tellWatchers(int sub) {
            for (int i = 0; i < online.size(); i++) {
                Conn c = (Conn) online.elementAt(i);
                if (c != this && lists(c.account, account.name))
                    c.snac(0x03, sub, 0, userInfo());
            }
        }

        void gotSnac(int fam, int sub, int id, byte[] data) {
            switch (fam << 16 | sub) {
            case 0x010017: // versions
                snac(0x01, 0x18, id, data);
                break;
            case 0x010006: // rate request: one class holding everything
                Out rates = new Out();
                rates.s(1).s(1).i(80).i(2500).i(2000).i(1500).i(800).i(6000).i(6000).i(0).b(0);
                rates.s(1).s(0);
                snac(0x01, 0x07, id, rates.bytes());
                break;
            case 0x010002: // client ready
                clientReady();
                break;
            case 0x010004: // service request
                serviceRequest(id, data);
                break;
            case 0x01001e: // ICQ status
                byte[] st = get(tlvs(data, 0), 6);
                if (st != null && st.length == 4) {
                    status = (u16(st, 0) << 16) | u16(st, 2);
                    if (online.contains(this))
                        tellWatchers(0x0b);
                }
                break;
            case 0x020002:
                snac(0x02, 0x03, id, new byte[0]);
                break;
            case 0x040006:
                relayIm(data);
                break;
            case 0x130002:
                snac(0x13, 0x03, id, new byte[0]);
                break;
            case 0x130004:
            case 0x130005:
                sendList(id);
                break;
            case 0x130008:
            case 0x130009:
            case 0x13000a:
                editList(sub, id, data);
                break;
            case 0x150002:
                meta(id, get(tlvs(data, 0), 1));
                break;
            case 0x0d0008: // create a room
            case 0x0d0004: // room info
                navInfo(sub, id, data);
                break;
            case 0x0e0005:
                relayChat(data);
                break;
            case 0x070004:
                changePassword(id, tlvs(data, 0));
                break;
            case 0x0f0002:
                search(id, tlvs(data, 0));
                break;
            }
        }

        void clientReady() {
            if (family == 0 || family == 0x15) {
                if (online.contains(this))
                    return;
                Conn old = findOnline(account.name);
                if (old != null)
                    old.close();
                online.addElement(this);
                for (int i = 0; i < account.items.size(); i++) {
                    Item item = (Item) account.items.elementAt(i);
                    Conn c = item.type == 0 ? findOnline(item.name) : null;
                    if (c != null)
                        snac(0x03, 0x0b, 0, c.userInfo());
                }
                tellWatchers(0x0b);
            } else if (family == 0x0e && room != null && !room.members.contains(this)) {
                Out o = new Out();
                o.s(4).b(room.cookie.length()).b(room.cookie.getBytes()).s(0).b(2).s(2);
                o.b(tlv(0x6a, room.name)).b(tlv(0x6f, new Out().s(room.members.size() + 1).bytes()));
                snac(0x0e, 0x02, 0, o.bytes());
                for (int i = 0; i < room.members.size(); i++) {
                    Conn c = (Conn) room.members.elementAt(i);
                    snac(0x0e, 0x03, 0, c.userInfo());
                    c.snac(0x0e, 0x03, 0, userInfo());
                }
                room.members.addElement(this);
            }
        }

        void serviceRequest(int id, byte[] data) {
            int fam = u16(data, 0);
            Room r = null;
            if (fam == 0x0e) { // TLV 1: exchange(2), cookie length(1), cookie, instance(2)
                byte[] t = get(tlvs(data, 2), 1);
                if (t == null || t.length < 3)
                    return;
                String ck = new String(t, 3, t[2] & 0xff);
                for (Enumeration e = rooms.elements(); e.hasMoreElements();) {
                    Room each = (Room) e.nextElement();
                    if (each.cookie.equals(ck))
                        r = each;
                }
                if (r == null)
                    return;
            } else if (fam != 0x07 && fam != 0x0d && fam != 0x0f)
                return;
            Out o = new Out();
            o.b(tlv(0x0d, new Out().s(fam).bytes())).b(tlv(5, "127.0.0.1")).b(tlv(6, newCookie(account, fam, r)));
            snac(0x01, 0x05, id, o.bytes());
        }

        void relayIm(byte[] data) {
            if (data.length < 11)
                return;
            int len = data[10] & 0xff;
            Conn to = findOnline(new String(data, 11, len));
            // A message to a user who is not signed on is dropped silently in this stub, unlike a
            // real OSCAR server, which answers with an error or keeps the message offline.
            if (to == null)
                return;
            Out o = new Out();
            o.b(copy(data, 0, 10)).b(userInfo());
            // TLVs 3 (server ack) and 6 (store offline) are requests to the server
            for (int at = 11 + len; at + 4 <= data.length; at += 4 + u16(data, at + 2)) {
                int type = u16(data, at);
                if (type != 3 && type != 6)
                    o.b(copy(data, at, 4 + u16(data, at + 2)));
            }
            // The sender gets no acknowledgement here, even when it asked for one with TLV 3,
            // unlike a real OSCAR server, which confirms such a message with a family 4 subtype
            // 0x0c reply.
            to.snac(0x04, 0x07, 0, o.bytes());
        }

        void sendList(int id) {
            Out o = new Out();
            o.b(0).s(account.items.size());
            for (int i = 0; i < account.items.size(); i++) { // groups first
                Item item = (Item) account.items.elementAt(i);
                if (item.type == 1)
                    item(o, item);
            }
            for (int i = 0; i < account.items.size(); i++) {
                Item item = (Item) account.items.elementAt(i);
                if (item.type != 1)
                    item(o, item);
            }
            o.i((int) (System.currentTimeMillis() / 1000));
            snac(0x13, 0x06, id, o.bytes());
        }

        void item(Out o, Item item) {
            o.s(item.name.length()).b(item.name.getBytes()).s(item.gid).s(item.bid).s(item.type).s(item.tlvs.length).b(item.tlvs);
        }

        /** 8 add, 9 update, 0x0a delete; each item gets a status, 0 for done, 2 not found, 3 exists. */
        void editList(int sub, int id, byte[] data) {
            Out acks = new Out();
            for (int at = 0; at + 10 <= data.length;) {
                Item item = new Item();
                int len = u16(data, at);
                if (at + 10 + len > data.length)
                    break;
                item.name = new String(data, at + 2, len);
                at += 2 + len;
                item.gid = u16(data, at);
                item.bid = u16(data, at + 2);
                item.type = u16(data, at + 4);
                int tlen = u16(data, at + 6);
                at += 8;
                item.tlvs = copy(data, at, Math.min(tlen, data.length - at));
                at += item.tlvs.length;
                Item old = null;
                for (int i = 0; i < account.items.size(); i++) {
                    Item each = (Item) account.items.elementAt(i);
                    if (each.gid == item.gid && each.bid == item.bid && each.type == item.type
                        && (item.type != 0 || each.name.equalsIgnoreCase(item.name)))
                        old = each;
                }
                if (sub == 0x08 && old != null)
                    acks.s(3);
                else if (sub != 0x08 && old == null)
                    acks.s(2);
                else {
                    acks.s(0);
                    account.items.removeElement(old);
                    if (sub != 0x0a)
                        account.items.addElement(item);
                    Conn c = sub == 0x08 && item.type == 0 ? findOnline(item.name) : null;
                    if (c != null)
                        snac(0x03, 0x0b, 0, c.userInfo());
                }
            }
            snac(0x13, 0x0e, id, acks.bytes());
        }

        /** ICQ meta request: len(2) uin(4) command(2) sequence(2) [subcommand(2) data], little-endian. */
        void meta(int id, byte[] m) {
            if (m == null || m.length < 12 || le16(m, 6) != 0x07d0)
                return;
            int seq = u16(m, 8), subcmd = le16(m, 10);
            switch (subcmd) {
            case 0x0569: // by uin: 0x0136, length 4, uin
                if (m.length >= 20)
                    foundUsers(id, seq, find(Integer.toString(le32(m, 16)), 0));
                break;
            case 0x055f: // white pages: a nick, first or last name
            case 0x0573: // email
                if (m.length >= 18)
                    foundUsers(id, seq, find(new String(m, 18, Math.max(0, Math.min(le16(m, 16) - 1, m.length - 18))),
                        subcmd == 0x0573 ? 2 : 1));
                break;
            case 0x042e: // password
                account.password = new String(m, 14, le16(m, 12) - 1);
                metaReply(id, seq, 0x00aa, new Out().b(0x0a).bytes());
                break;
            case 0x03ea: // details: nick, first, last, email, ...
                String[] v = new String[4];
                for (int i = 0, at = 12; i < v.length && at + 2 <= m.length; i++) {
                    int len = le16(m, at);
                    v[i] = new String(m, at + 2, Math.max(0, len - 1));
                    at += 2 + len;
                }
                account.nick = v[0];
                account.first = v[1];
                account.last = v[2];
                account.email = v[3];
                metaReply(id, seq, 0x0064, new Out().b(0x0a).bytes());
                break;
            }
        }

        /** how: 0 uin, 1 nick or name, 2 email. */
        Vector find(String what, int how) {
            Vector found = new Vector();
            for (Enumeration e = accounts.elements(); e.hasMoreElements();) {
                Account a = (Account) e.nextElement();
                if (isIcq(a.name) && (how == 0 ? a.name.equals(what) : how == 2 ? a.email.equalsIgnoreCase(what)
                    : a.nick.equalsIgnoreCase(what) || a.first.equalsIgnoreCase(what) || a.last.equalsIgnoreCase(what)))
                    found.addElement(a);
            }
            return found;
        }

        void foundUsers(int id, int seq, Vector found) {
            if (found.size() == 0)
                metaReply(id, seq, 0x01ae, new Out().b(0x32).bytes());
            for (int i = 0; i < found.size(); i++) {
                Account a = (Account) found.elementAt(i);
                Out s = new Out();
                s.li(Integer.parseInt(a.name)).lnts(a.nick).lnts(a.first).lnts(a.last).lnts(a.email);
                s.b(1).ls(findOnline(a.name) != null ? 1 : 0).b(0).ls(0);
                byte[] rec = s.bytes();
                metaReply(id, seq, i == found.size() - 1 ? 0x01ae : 0x01a4, new Out().b(0x0a).ls(rec.length).b(rec).bytes());
            }
        }

        void metaReply(int id, int seq, int subcmd, byte[] data) {
            Out m = new Out();
            m.ls(10 + data.length).li(Integer.parseInt(account.name)).ls(0x07da).s(seq).ls(subcmd).b(data);
            snac(0x15, 0x03, id, tlv(1, m.bytes()));
        }

        /** Room info for a create (0x08) or a join by invitation (0x04), as TLV 4. */
        void navInfo(int sub, int id, byte[] data) {
            int len = data[2] & 0xff;
            String ck = new String(data, 3, len);
            Room r = null;
            if (sub == 0x08) {
                byte[] name = get(tlvs(data, 3 + len + 5), 0xd3);
                if (name == null)
                    return;
                r = (Room) rooms.get(new String(name).toLowerCase());
                if (r == null) {
                    r = new Room();
                    r.name = new String(name);
                    r.cookie = "!aol://2719:10-4-" + r.name.replace(" ", "%20");
                    rooms.put(r.name.toLowerCase(), r);
                }
            } else
                for (Enumeration e = rooms.elements(); e.hasMoreElements();) {
                    Room each = (Room) e.nextElement();
                    if (each.cookie.equals(ck))
                        r = each;
                }
            if (r == null)
                return;
            Out o = new Out();
            o.s(4).b(r.cookie.length()).b(r.cookie.getBytes()).s(0).b(2).s(5);
            o.b(tlv(0x6a, r.cookie)).b(tlv(0xc9, new Out().s(0).bytes())).b(tlv(0xd1, new Out().s(1024).bytes()));
            o.b(tlv(0xd2, new Out().s(100).bytes())).b(tlv(0xd3, r.name));
            snac(0x0d, 0x09, id, tlv(4, o.bytes()));
        }

        /** A room message goes to every member with the sender's info in TLV 3. */
        void relayChat(byte[] data) {
            if (room == null || data.length < 10)
                return;
            byte[] msg = get(tlvs(data, 10), 5);
            if (msg == null)
                return;
            Out o = new Out();
            o.b(copy(data, 0, 8)).s(3).b(tlv(3, userInfo())).b(tlv(1, new byte[0])).b(tlv(5, msg));
            for (int i = 0; i < room.members.size(); i++)
                ((Conn) room.members.elementAt(i)).snac(0x0e, 0x06, 0, o.bytes());
        }

        /** TLV 2 new and 0x12 old password; the reply carries the request id. */
        void changePassword(int id, Hashtable t) {
            byte[] now = get(t, 2), old = get(t, 0x12);
            Out o = new Out().s(3);
            if (now == null || old == null || !account.password.equals(new String(old)))
                o.s(2).b(tlv(4, "password not changed")).b(tlv(8, new Out().s(2).bytes()));
            else {
                account.password = new String(now);
                o.s(0);
            }
            snac(0x07, 0x05, id, o.bytes());
        }

        /** AIM search: TLV 1 a screen name or 5 an email (nothing else is stored). */
        void search(int id, Hashtable t) {
            byte[] what = get(t, 1) != null ? get(t, 1) : get(t, 5);
            Vector found = new Vector();
            for (Enumeration e = accounts.elements(); what != null && e.hasMoreElements();) {
                Account a = (Account) e.nextElement();
                if (!isIcq(a.name) && (a.name.equalsIgnoreCase(new String(what)) || a.email.equalsIgnoreCase(new String(what))))
                    found.addElement(a);
            }
            Out o = new Out();
            o.i(0).s(found.size());
            for (int i = 0; i < found.size(); i++) {
                Account a = (Account) found.elementAt(i);
                o.s(2).b(tlv(1, a.name)).b(tlv(9, a.name));
            }
            snac(0x0f, 0x03, id, o.bytes());
        }
    }

    static int u32(byte[] b, int at) {
        return (u16(b, at) << 16) | u16(b, at + 2);
    }

    static byte[] copy(byte[] b, int at) {
        return copy(b, at, b.length - at);
    }

    static byte[] copy(byte[] b, int at, int len) {
        byte[] c = new byte[len];
        System.arraycopy(b, at, c, 0, len);
        return c;
    }

    static byte[] md5(String key, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(key.getBytes());
            md5.update(password.getBytes());
            md5.update(MD5_STRING.getBytes());
            return md5.digest();
        } catch (Exception e) {
            return null;
        }
    }
}
