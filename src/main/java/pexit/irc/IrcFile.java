package pexit.irc;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Vector;

import pexit.Address;
import pexit.Connection;
import pexit.Copier;
import pexit.DB;
import pexit.DefaultDB;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.QueryField;
import pexit.StreamConnection;
import pexit.SubFile;
import pexit.util.Str;

/**
 * The file side of irc: a user's file list ("@nick") and files ("!nick file") are asked for in a
 * channel both are in, and come back as DCC offers, which are received here.
 */
public class IrcFile extends PeerChat implements SubFile {

  Vector requests = new Vector(); // {nick, trigger or null once said in a channel, copier} waiting for a DCC offer

  public boolean load() {
    loading = true; // PeerChat is not loaded beside its file subclass
    current = this;
    return doLoad();
  }

  //----------------------------------- PeerChat hooks

  // CTCP "DCC SEND name ip port size" and "DCC CHAT chat ip port"; the ip is a decimal u32
  boolean handleQuery(StreamConnection connection, String nick, String message) {
    if (!message.startsWith("\u0001DCC ")) return false;
    String[] parts = Str.getTokens(message.replace("\u0001","").trim()," ");
    boolean send = parts[1].equals("SEND");
    if (!send && !parts[1].equals("CHAT")) return false;
    try {
      int last = parts.length - (send ? 2 : 1); // the port
      String address = Address.toString((int)Long.parseLong(parts[last-1]),Integer.parseInt(parts[last]));
      DCCCopier copier = takeRequest(nick,send);
      if (!send) {
        if (copier == null) return true;
        copier.setFile((String)copier.getRecord()[8]); // the file server is asked for its own path
        copier.makeConnection(address,this,DCCCopier.DCC_CHAT);
        return true;
      }
      String user = DefaultDB.toUser(getPeer(nick,connection.getAddress(),true,true,true));
      if (copier == null) copier = (DCCCopier)getCopier(0,"",user,0,0,0,null,null,Copier.VERBOSE,false);
      initCopier(copier,user,parts[2],Long.parseLong(parts[parts.length-1]));
      copier.makeConnection(address,this,DCCCopier.DCC_SEND);
    } catch (Exception e) { Main.log(3,"irc: bad DCC offer from "+nick+": "+message); }
    return true;
  }

  boolean handleWhoisChannels(StreamConnection connection, String rest) {
    Str str = new Str(rest," ");
    String nick = str.getToken();
    String[] channels = Str.getTokens(str.getRemainder()," ");
    if (channels.length == 0) return false;
    String channel = channels[0].substring(channels[0].indexOf('#'));
    synchronized (requests) {
      for (int i = 0; i < requests.size(); i++) {
        Object[] request = (Object[])requests.elementAt(i);
        if (nick.equalsIgnoreCase((String)request[0]) && request[1] != null) {
          ((Connection)connection).send("PRIVMSG "+channel+" :"+request[1]+"\n",false);
          request[1] = null;
        }
      }
    }
    return true;
  }

  boolean shouldSkipConnect(StreamConnection connection) {
    if (!(((Connection)connection).other instanceof DCCCopier)) return false;
    DCCCopier copier = (DCCCopier)((Connection)connection).other;
    try {
      if (copier.state == DCCCopier.DCC_SEND)
        copier.setOutputStream(new FileOutputStream(copier.getFile(),copier.getStart() > 0));
    } catch (Exception e) { copier.failed("Cannot write "+copier.getFile()); DefaultProtocol.close(connection); return true; }
    copier.newConnection(connection);
    return true;
  }

  // Asks nick for the trigger's answer in a channel both are in, found by WHOIS
  void request(Object[] peer, String trigger, DCCCopier copier) {
    requests.addElement(new Object[] { peer[3], trigger, copier });
    StreamConnection server = peerConnection(serverFor(peer));
    if (server != null) ((Connection)server).send("WHOIS "+peer[3]+"\n",false);
  }

  // The copier waiting for nick's offer; a file offer ends the wait, a chat offer comes before one
  DCCCopier takeRequest(String nick, boolean remove) {
    synchronized (requests) {
      for (int i = 0; i < requests.size(); i++) {
        Object[] request = (Object[])requests.elementAt(i);
        if (nick.equalsIgnoreCase((String)request[0]) && request[1] == null) {
          if (remove) requests.removeElementAt(i);
          return (DCCCopier)request[2];
        }
      }
    }
    return null;
  }

  //----------------------------------- copiers

  Copier getCopier(int type, String source, String user, int trust, long start, long length, InputStream is, OutputStream os, int max, boolean hotZone) {
    DCCCopier copier = new DCCCopier(type,source,user,trust,start,length,is,os,max,user == null ? null : Main.db.getPeer(user),null);
    copier.setHotZone(hotZone);
    return copier;
  }

  // The copier is in the transfer list from its making; shown there as its verbosity says
  void initCopier(DCCCopier copier, String user, String fileName, long length) {
    copier.setFile(DefaultProtocol.toLocal(fileName,0,subprotocolNo));
    copier.setUser(user);
    copier.setSize(length);
    copier.peer = Main.db.getPeer(user);
    if (copier.getRecord() == null) {
      Object[] rec = Main.db.newRecord("/Search/File");
      rec[7] = user;
      rec[8] = copier.getFile();
      rec[9] = new Long(length);
      copier.setRecord(rec);
    }
  }

  //----------------------------------- SubFile

  public boolean query(Object[] peer, int queryType, Object[] zone, int queryNo, BitSet queryFields, Object[][] record, QueryField[] fields, byte[] queryBytes, byte[] fieldBytes, byte[] query2, int queryLevel, int flags, int max, boolean byName, boolean exact, int window) {
    // Only a user's own list can be asked for; servers hold no files
    if (queryType != 14 || peer == null || DefaultDB.getProtocolNo(peer) != subprotocolNo || DB.getFlag(peer,15) >= 8) return false;
    request(peer,"@"+peer[3],(DCCCopier)getCopier(0,"",DefaultDB.toUser(peer),0,0,0,null,null,Copier.TERSE,true));
    return true;
  }

  public boolean download(Object[] peer, Object[] rec, Copier copier) {
    if (serverFor(peer) == null) { copier.setStatus("Failed - not connected"); return false; }
    copier.setRecord(rec);
    ((DCCCopier)copier).peer = peer;
    request(peer,"!"+peer[3]+" "+rec[8],(DCCCopier)copier);
    copier.setStatus("Connecting - requested");
    return true;
  }

  public Copier getCopier(int type, String file, String user, int trust, long start, long size, InputStream is, OutputStream os) {
    return getCopier(type,file,user,trust,start,size,is,os,Copier.VERBOSE,false);
  }

  public void copyEnd(Copier copier, boolean failure) {
    if (copier.getConnection() != null && ((DCCCopier)copier).state == DCCCopier.DCC_SEND) {
      ((Connection)copier.getConnection()).mode = 4;
      DefaultProtocol.close(copier.getConnection());
    }
  }

  public boolean setHotlist(Object[] zone, boolean add) { return true; }
  public int getPushType() { return NOPUSH; }
  public boolean push(Object[] zone, Object[] user, Copier copier) { return false; }

  public void stopQuery(int type, String reason, int id) {
    if (type != 14) return;
    synchronized (requests) {
      for (int i = requests.size()-1; i >= 0; i--)
        if (((DCCCopier)((Object[])requests.elementAt(i))[2]).hotZone) requests.removeElementAt(i);
    }
  }
  public void clearQuery(int type, String reason, int id, Vector or) {}

  //----------------------------------- DCC connections are not server connections

  public boolean failure(Connection connection, Exception e) {
    if (!(connection.other instanceof DCCCopier)) return super.failure(connection,e);
    DCCCopier copier = (DCCCopier)connection.other;
    if (e == null) return false;
    if (copier.state == DCCCopier.DCC_SEND && !copier.isFinished()) copier.copyEnd(true);
    return true;
  }

  public void close(Connection connection) {
    if (!(connection.other instanceof DCCCopier)) super.close(connection);
  }
}
