package pexit.pex;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import pexit.Bytes;
import pexit.GUID;
import pexit.Main;
import pexit.ScanStruct;
import pexit.Util;
import pexit.util.Str;

/**
 * Stand-in for the registrar (the network's sign-in service), not the real one. It runs on its own
 * (main: port, bind address) and answers the client's logon messages with the program's own
 * wire classes: NEWUSER creates an account, LOGON is answered with a LOGONSTAMP and accepted only
 * when the LOGONCONF confirmation matches the stored password, NEWDETAILS changes the password and
 * LOGOFF ends the session. Everything else a client sends is read and dropped. Accounts live in
 * memory for as long as the stand-in runs; it prints its answers to logons, password changes and
 * log offs. Main reaches setKeyRange, upgrade and deleteUser only at trust 8.
 */
public class Server extends Peer {
  static Hashtable passwords = new Hashtable();
  static Hashtable online = new Hashtable();
  /** The registrar's peer name, as the shipped registrar record names it. */
  static final String NAME = "+server0";
  int keyRange;

  public void setKeyRange(int range) {
    keyRange = range;
  }

  public void upgrade(String file, int version, String path, boolean announce) {
    Main.log(3, "registrar stand-in: no upgrades are handed out: " + file);
  }

  public void deleteUser(String user) {
    passwords.remove(user);
  }

  public static void main(String args[]) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8180;
    InetAddress bind = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
    ServerSocket ss = new ServerSocket(port, 50, bind);
    System.out.println("registrar stand-in on " + bind.getHostAddress() + ":" + port);
    while (true) {
      final Socket s = ss.accept();
      new Thread() {
        public void run() {
          try {
            serve(s);
          } catch (Exception e) {
          }
          try {
            s.close();
          } catch (IOException e) {
          }
        }
      }.start();
    }
  }

  static void serve(Socket s) throws Exception {
    DataInputStream in = new DataInputStream(s.getInputStream());
    OutputStream os = s.getOutputStream();
    // the client's greeting line names its version; the answer is the same line with OK
    String hello = readLine(in);
    if (hello == null || hello.indexOf('/') < 0) return;
    os.write((hello.substring(0, hello.indexOf('/') + 1) + "OK\n").getBytes());
    os.flush();
    // then the client's own record (QueryRecord: parent, size, record bytes)
    in.readInt();
    in.readFully(new byte[Integer.reverseBytes(in.readInt())]);
    String user = null, stamp = null;
    while (true) {
      Header h = (Header)ScanStruct.getStruct(new Bytes(read(in, Header.LENGTH)), Header.class, 0, (byte)0, 0, null);
      byte body[] = read(in, h.length);
      String msg = new String(body);
      if (msg.endsWith("\n")) msg = msg.substring(0, msg.length() - 1);
      Str str = new Str(msg, "\t");
      switch (h.state) {
      case LOGON:
        user = str.getToken();
        if (passwords.get(user) == null) {
          answer(os, user, Main.NOUSER);
          return;
        }
        send(os, LOGONSTAMP, stamp = Util.makeStamp());
        break;
      case NEWUSER:
        user = str.getToken();
        String pw = str.getToken();
        synchronized (passwords) {
          if (passwords.get(user) != null) {
            answer(os, user, Main.INUSE);
            return;
          }
          passwords.put(user, pw);
        }
        send(os, LOGONSTAMP, stamp = Util.makeStamp());
        break;
      case LOGONCONF:
        // the client confirms the stamp as its string read hands it on: with the closing newline
        if (stamp == null || !msg.equals(Util.makeConfirmation(stamp + "\n", (String)passwords.get(user), null))) {
          answer(os, user, "Wrong password for " + user);
          return;
        }
        online.put(user, s);
        // the name in the answer is the registrar's own: the client gives it to its registrar record
        answer(os, user, "OK\t" + NAME + "\t" + Util.makeStamp() + "\t" + Util.makeStamp());
        break;
      case NEWDETAILS:
        String name = str.getToken(), newPw = str.getToken(), lastPw = str.getToken();
        if (name != null && newPw != null && lastPw != null && lastPw.equals(passwords.get(name))) {
          passwords.put(name, newPw);
          System.out.println(name + ": new password");
        }
        break;
      case ROUTEDQUERYIN:
        // records handed on (a new room's to the owner of its parent, the user's own after My
        // Properties): they follow the response, outside the header's length, each a QueryRecord
        // (parent, size, record bytes) as the client's first one
        RoutedQueryResponse rqr = (RoutedQueryResponse)ScanStruct.getStruct(new Bytes(body),
            RoutedQueryResponse.class, h.length, (byte)'\n', 0, null);
        for (int i = 0; i < rqr.qr.nrecs; i++) {
          in.readInt();
          read(in, Integer.reverseBytes(in.readInt()));
        }
        break;
      case LOGOFF:
        if (user != null) online.remove(user);
        System.out.println(user + ": logged off");
        return;
      }
    }
  }

  static void answer(OutputStream os, String user, String text) throws Exception {
    System.out.println(user + ": " + text);
    send(os, LOGONOK, text);
  }

  static void send(OutputStream os, int type, String text) throws Exception {
    // the header is filled in here: Header's own constructors read the flags of a local user record
    Header h = new Header();
    h.id = new GUID(0);
    h.state = (byte)type;
    h.TTLRemaining = TTL;
    h.length = text.length() + 1;
    ScanStruct.sendStruct(os, new LogonOut(h, text));
    os.flush();
  }

  static byte[] read(DataInputStream in, int n) throws IOException {
    byte b[] = new byte[n];
    in.readFully(b);
    return b;
  }

  static String readLine(InputStream in) throws IOException {
    StringBuffer sb = new StringBuffer();
    int c;
    while ((c = in.read()) >= 0 && c != '\n') sb.append((char)c);
    return c < 0 ? null : sb.toString();
  }
}
