package soulseek;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Deflater;

/**
 * Stand-in for a Soulseek server and one answering peer, not the real ones: it speaks the 2002
 * protocol as pexit.slsk.Client does. The server takes logons (refusing the names given with
 * -refuse), SetWaitPort, FileSearch and GetPeerAddress. Each search is answered by the peer
 * "standin", which connects to the searcher's wait port and sends the files of its folder whose
 * names hold every word of the query (or, when it can't connect, has the server send the searcher
 * ConnectToPeer and sends them on the PierceFW connection the searcher opens). It answers a
 * TransferRequest on that connection, and then streams the file to the "F" connection the
 * searcher opens to its port. With -queue every transfer is queued instead and PlaceInQueueRequest
 * is answered with the file's place.
 *
 * Usage: StandInServer serverPort peerPort folder [-refuse name]... [-queue]
 * Frames are little-endian: server u32 length, u32 code, payload; peer u32 length, u8 code,
 * 3 zero bytes for codes 2 and up, payload; str is u32 length then the bytes.
 */
public class StandInServer {
    static final String PEER = "standin";

    final File folder;
    public final int peerPort;
    public final Vector refused = new Vector(); // names whose logon is refused
    final Vector queue = new Vector(); // queued file names; a file's place is its index plus one
    final Hashtable transfers = new Hashtable(); // token of an accepted transfer -> its file
    final Hashtable pierced = new Hashtable(); // token of a search sent by ConnectToPeer -> its results
    public boolean queued;

    public StandInServer(File folder, int peerPort) {
        this.folder = folder;
        this.peerPort = peerPort;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args[2]), Integer.parseInt(args[1]));
        for (int i = 3; i < args.length; i++) {
            if (args[i].equals("-refuse")) server.refused.addElement(args[++i]);
            else if (args[i].equals("-queue")) server.queued = true;
        }
        server.start(new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1")),
                new ServerSocket(server.peerPort, 50, InetAddress.getByName("127.0.0.1")));
    }

    /** Serves clients on the first socket and the peer's file connections on the second. */
    public void start(final ServerSocket serverSocket, final ServerSocket peerSocket) {
        new Thread("slsk stand-in peer") {
            public void run() {
                try {
                    for (;;) {
                        final Socket s = peerSocket.accept();
                        new Thread() { public void run() { sendFile(s); } }.start();
                    }
                } catch (IOException e) {}
            }
        }.start();
        new Thread("slsk stand-in server") {
            public void run() {
                try {
                    for (;;) {
                        final Socket s = serverSocket.accept();
                        new Thread() { public void run() { serve(s); } }.start();
                    }
                } catch (IOException e) {}
            }
        }.start();
    }

    //------------------------------------------------------------------ server

    void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            int waitPort = 0;
            for (;;) {
                byte[] frame = new byte[readInt(in)];
                in.readFully(frame);
                Reader r = new Reader(frame);
                int code = r.u32();
                if (code == 1) { // Login
                    String user = r.str();
                    Writer w = new Writer();
                    if (refused.contains(user)) {
                        w.u8(0).str("INVALIDUSERNAME");
                        out.write(w.serverFrame(1));
                        out.flush();
                        // the client's frames still unread would reset the answer away: let it close first
                        s.shutdownOutput();
                        while (in.read() >= 0);
                        s.close();
                        return;
                    }
                    w.u8(1).str("Welcome to the stand-in server");
                    out.write(w.serverFrame(1));
                } else if (code == 2) { // SetWaitPort
                    waitPort = r.u32();
                } else if (code == 3) { // GetPeerAddress
                    String user = r.str();
                    boolean known = user.equals(PEER);
                    out.write(new Writer().str(user).u32(known ? 0x7f000001 : 0).u32(known ? peerPort : 0).serverFrame(3));
                } else if (code == 26) { // FileSearch
                    int token = r.u32();
                    String query = r.str();
                    answerSearch(out, s.getInetAddress(), waitPort, token, query);
                }
                out.flush();
            }
        } catch (IOException e) {
        }
    }

    //------------------------------------------------------------------ peer

    /**
     * Connects to the searcher and sends the matching files; then answers transfer requests. A
     * searcher it can't reach is asked by the server (ConnectToPeer) to connect to the peer.
     */
    void answerSearch(OutputStream server, InetAddress host, int port, int token, String query) throws IOException {
        File[] files = matches(query);
        if (files.length == 0) return;
        Writer result = new Writer().str(PEER).u32(token).u32(files.length);
        for (int i = 0; i < files.length; i++) {
            String name = files[i].getName();
            result.u8(1).str(name).u64(files[i].length()).str(name.substring(name.lastIndexOf('.') + 1)).u32(0);
        }
        result.u8(queued ? 0 : 1).u32(100).u32(queue.size());
        byte[] results = new Writer().u8(0).u8(0).u8(0).bytes(deflate(result.toByteArray())).peerFrame(9, false);
        try {
            Socket s = new Socket(host, port);
            s.getOutputStream().write(new Writer().u32(0x12c).str(PEER).str("P").u32(token).u32(0).u32(0).peerFrame(1));
            answer(s, results);
        } catch (IOException e) {
            pierced.put(new Integer(token), results);
            server.write(new Writer().str(PEER).str("P").u32(0x7f000001).u32(peerPort).u32(token).serverFrame(18));
        }
    }

    void answer(final Socket s, byte[] results) throws IOException {
        s.getOutputStream().write(results);
        s.getOutputStream().flush();
        new Thread() { public void run() { answerRequests(s); } }.start();
    }

    void answerRequests(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (;;) {
                byte[] frame = new byte[readInt(in)];
                in.readFully(frame);
                Reader r = new Reader(frame);
                int code = r.u8();
                r.u8(); r.u8(); r.u8();
                if (code == 40) { // TransferRequest
                    r.u32(); // direction
                    int token = r.u32();
                    String name = r.str();
                    File file = new File(folder, name);
                    Writer w = new Writer().u32(token);
                    if (!file.isFile()) w.u8(0).str("File not shared.");
                    else if (queued) {
                        if (!queue.contains(name)) queue.addElement(name);
                        w.u8(0).str("Queued");
                    } else {
                        transfers.put(new Integer(token), file);
                        w.u8(1).u64(file.length());
                    }
                    out.write(w.peerFrame(41));
                } else if (code == 51) { // PlaceInQueueRequest
                    String name = r.str();
                    int place = queue.indexOf(name) + 1;
                    if (place > 0) out.write(new Writer().str(name).u32(place).peerFrame(44));
                }
                out.flush();
            }
        } catch (IOException e) {
        }
    }

    /** A file connection: PeerInit of type "F", then the file's bytes. */
    void sendFile(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] frame = new byte[readInt(in)];
            in.readFully(frame);
            Reader r = new Reader(frame);
            if (r.u8() == 0) { // PierceFW from a searcher asked to connect
                answer(s, (byte[]) pierced.remove(new Integer(r.u32())));
                return;
            }
            r.u32();
            r.str();
            if (!r.str().equals("F")) { s.close(); return; }
            File file = (File) transfers.remove(new Integer(r.u32()));
            OutputStream out = s.getOutputStream();
            if (file != null) {
                InputStream fin = new FileInputStream(file);
                byte[] buf = new byte[8192];
                for (int n; (n = fin.read(buf)) > 0; ) out.write(buf, 0, n);
                fin.close();
                out.flush();
            }
            // the client closes once it has the whole file
            while (in.read() >= 0);
            s.close();
        } catch (IOException e) {
        }
    }

    File[] matches(String query) {
        String[] words = query.toLowerCase().trim().split("\\s+");
        Vector found = new Vector();
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            String name = files[i].getName().toLowerCase();
            boolean all = files[i].isFile();
            for (int j = 0; all && j < words.length; j++) all = name.indexOf(words[j]) >= 0;
            if (all) found.addElement(files[i]);
        }
        return (File[]) found.toArray(new File[found.size()]);
    }

    static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) out.write(buf, 0, d.deflate(buf));
        return out.toByteArray();
    }

    static int readInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    //------------------------------------------------------------------ little-endian frames

    static class Reader {
        final byte[] b;
        int at;
        Reader(byte[] b) { this.b = b; }
        int u8() { return b[at++] & 0xff; }
        int u32() { int v = u8() | u8() << 8 | u8() << 16 | u8() << 24; return v; }
        String str() { int n = u32(); String s = new String(b, at, n); at += n; return s; }
    }

    static class Writer extends ByteArrayOutputStream {
        Writer u8(int v) { write(v); return this; }
        Writer u32(int v) { return u8(v).u8(v >> 8).u8(v >> 16).u8(v >> 24); }
        Writer u64(long v) { return u32((int) v).u32((int) (v >> 32)); }
        Writer str(String s) { byte[] b = s.getBytes(); u32(b.length); return bytes(b); }
        Writer bytes(byte[] b) { write(b, 0, b.length); return this; }
        byte[] serverFrame(int code) { return new Writer().u32(size() + 4).u32(code).bytes(toByteArray()).toByteArray(); }
        byte[] peerFrame(int code) { return peerFrame(code, code >= 2); }
        byte[] peerFrame(int code, boolean pad) {
            Writer w = new Writer().u32(size() + 1 + (pad ? 3 : 0)).u8(code);
            if (pad) w.u8(0).u8(0).u8(0);
            return w.bytes(toByteArray()).toByteArray();
        }
    }
}
