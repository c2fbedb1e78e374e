package pexit.irc;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import pexit.ChatTab;
import pexit.Configurable;
import pexit.Configurator;
import pexit.Connection;
import pexit.Copier;
import pexit.DB;
import pexit.DefaultDB;
import pexit.DefaultPlugin;
import pexit.DefaultProtocol;
import pexit.Main;
import pexit.QueryField;
import pexit.ScanStruct;
import pexit.SimpleParameters;
import pexit.StreamConnection;
import pexit.StringMod;
import pexit.SubChat;
import pexit.TableEvent;
import pexit.Util;
import pexit.Zone;
import pexit.ZoneMappings;
import pexit.util.MessageBox;
import pexit.util.Str;

public class PeerChat extends DefaultPlugin implements SubChat, SimpleParameters, Configurable, ActionListener {
  public static final String COPYRIGHT = "Copyright (C) 2000-2002 Acme Corp. All rights reserved.";

  public static final int LOGON = 1;
  public static final int DEFAULT = 2;

  static boolean loading;
  static PeerChat current;
  String TITLE = "irc";
  static int subprotocolNo;
  Vector pendingChats = new Vector();
  Vector pendingJoins = new Vector(); // {network, channel, zone name} waiting for a server connection
  int baseTokens;

  Object[] ircZone;
  String zonePrefix;

  int listMinUsers; // Irc Options
  int listMaxUsers;
  boolean listOnConnect;
  boolean ignoreNickErrors;
  int defaultLevel = DEFAULT; int maxLevel;
  boolean randomNames = true;
  int nickRetries = 5;

  String joinOption = "ircjoin";
  String dataOption = "data";
  String pingOption = "lping";
  String nickOption = "ircnc";
  String chatingOption = "chating";
  String servGroupOption = "servgroup";
  String chatOption = "chat";
  String channelsOption = "ircmprot";

  int onlineCount = 0;
  boolean awaitingNick = false;
  Vector servers;
  boolean shuttingDown = false;
  int channelCount = 0;
  boolean listing = false;
  boolean relist; // a LIST was refused before registration

  Configurator configurator;

  static final String[] colours = new String[] {
    "!fg="+Color.white.getRGB()+"!",
    "!fg="+Color.black.getRGB()+"!",
    "!fg="+Color.blue.getRGB()+"!",
    "!fg="+Color.green.getRGB()+"!",
    "!fg="+Color.red.getRGB()+"!",
    "!fg=-10824234!",
    "!fg=-10494192!",
    "!fg="+Color.orange.getRGB()+"!",
    "!fg="+Color.yellow.getRGB()+"!",
    "!fg=-9498256!",
    "!fg=-4251856!",
    "!fg="+Color.cyan.getRGB()+"!",
    "!fg=-3289855!",
    "!fg="+Color.magenta.getRGB()+"!",
    "!fg="+Color.darkGray.getRGB()+"!",
    "!fg="+Color.gray.getRGB()+"!"
  };

  ZoneMappings mappings = new ZoneMappings(); // Channel/zone mappings for multiparty chats

  public boolean load() {
    if (loading)
      return false;
    current = this;
    return doLoad();
  }

  boolean doLoad() {
    return DefaultPlugin.load(this);
  }

  public void loaded() {
    init();
  }

  protected void init() {
    subprotocolNo = DefaultProtocol.getSubprotocolNo(this);
    String name = "/Chat/Chatrooms/Irc";
    baseTokens = Str.getTokens(name,"/").length;
    Object[] zone = Main.db.getZone(name);

    if (zone != null)
      ircZone = zone;
    else {
      ircZone = Main.db.newChildZone(Main.db.getZone("/Chat/Chatrooms"),true);
      ircZone[3] = name;
      ircZone[9] = new Byte((byte)subprotocolNo);
      ircZone[8] = new Byte((byte)3);
      ircZone[5] = "Irc Protocol Chat Zone";
      DB.setOption(ircZone,18,"-o","");
      DB.setOption(ircZone,18,"-c","");
      DB.setOption(ircZone,18,"-d","");
      Main.db.addRecord(6, ircZone);
    }
    zonePrefix = (String)ircZone[3]+'/';
    ircZone[9] = new Byte((byte)subprotocolNo);
    loadServers();
    loadPendingJoins();
    Main.ui.addTableListener(2, null, this);
  }

  public void shutdown() {
    shuttingDown = true;
    try {
      Main.ui.removeTableListener(2,null, this);

      for (int i = 0; i < servers.size(); i++)
        closeServer((Object[])servers.elementAt(i), false);

      QueryField[] fields = new QueryField[] { new QueryField(1,20,(Zone)ircZone[1]), new QueryField(1,60,(Zone)ircZone[1]) };
      Vector list =  Main.db.query(6,fields,-1,0);
      int size = list.size();
      for (int i = 0; i < size; i++) {
        Object[] zone = (Object[])list.elementAt(i);
        if (DB.getOption(zone,18,servGroupOption) == null)
          Main.db.deleteRecord(6,zone);
      }
      clearProtocolFlags();
    } catch (Exception e) {}
  }

  void closeServer(Object[] peer, boolean disconnect) {
   try {
    if (peer[18] != null && peer[18] instanceof StreamConnection) {
      ((StreamConnection)peer[18]).os.write(new String("QUIT\n").getBytes());
      DefaultProtocol.close((Connection)peer[18]);
    }
    peer[18] = null;

    Object[] serverZone = getZone(peer);
    QueryField[] fields = new QueryField[] { new QueryField(1,20,(Zone)serverZone[1]), new QueryField(1,60,(Zone)serverZone[1]) };
    Vector list =  Main.db.query(6,fields);
    for (int i = 0; i < list.size(); i++) {
      Object[] zone = (Object[])list.elementAt(i);
      if (DB.getFlag(zone,8) > 0 && disconnect && DB.getOption(serverZone,18,dataOption) == null) {
        String msg = "Closing "+zone[3]+"; IRC server ("+peer[4]+") has dropped the connection";
        if (Main.ui.getZone(1).equals(zone))
          Main.status(1, msg );
        else
          Main.status(2, msg );
        Main.ui.leaveZone((String)zone[3],false);
      }
      zone[8] = new Byte((byte)0);
      QueryField[] fields1 = new QueryField[] { new QueryField(4,20,(Zone)zone[1]) };
      Main.db.query(7,fields1,-1,1);
    }
    Main.db.query(6,fields,-1,1);
   } catch (Exception e) { }
  }

  public boolean gotMessage(Connection connection, Object objSegment, int status) {
   try {
    connection.wantBytes = 1;
    String segment = (String)objSegment;
    String message = "";
    String from = "";

    Object[] peer = getPeer(connection);
    if (peer == null || DefaultDB.getProtocolNo(peer) != subprotocolNo) return false;
    if (shuttingDown) { closeServer(peer,false); return true; }
    Object[] serverZone = getZone(peer);

    if (segment.charAt(0) == ':') // Remote Prefixed Message
      { handlePrefixed((StreamConnection)connection,segment,serverZone); return true; }

    String messageCode;
    try {
      int space = segment.indexOf(" :");
      if (space == -1)
        space = segment.indexOf(": ");
      messageCode = segment.substring(0,space);
      message = segment.substring(space+2);
    } catch (Exception e) { return true; }

    boolean other = true;
    switch (messageCode.charAt(0)) {
      case 'N': if (messageCode.equals("NOTICE AUTH"))
                  { showMessage((String)serverZone[3],DefaultDB.toUser(peer),null,connection.getHost()+"-> "+message,(StreamConnection)connection,true); other = false; } break;
      case 'P': if (messageCode.equals("PING"))
                  { ping((StreamConnection)connection,message,serverZone); other = false; } break;
      case 'E': if (messageCode.equals("ERROR")) {  // Server closing
                    synchronized (this) {
                    DefaultProtocol.close(connection);
                    peer[18] = null;
                    serverZone[5] = null;
                    goOffline();
                    }
                    if (DB.getOption(serverZone,18,dataOption)==null) {
                      Main.status(DEFAULT,message);
                      showMessage((String)serverZone[3],DefaultDB.toUser(peer),null,connection.getHost()+"-> "+message,(StreamConnection)connection,true);
                      Main.ui.leaveZone((String)serverZone[3],false);
                      serverZone[8] = new Byte((byte)0);
                    } else DB.setOption(serverZone,18,dataOption,null);
                    other = false;
                  } break;
    }
    if (other) showMessage((String)serverZone[3],DefaultDB.toUser(peer),null,connection.getHost()+"?? "+segment,(StreamConnection)connection,true); }
   catch (Exception e) {}
   return true;
  }

  void logon(StreamConnection connection, String nick, String userHost, String host, String realName) {
    try {
      String user = "";
      String actualHost = "";
      int atPos = userHost.indexOf("@");
      if (atPos == -1) user = userHost;
      else { user = userHost.substring(0,atPos); actualHost = userHost.substring(atPos+1); }
      String nickPart = "NICK "+nick+"\n";
      String userPart = "USER "+user+" \""+actualHost+"\" \""+host+"\" :"+realName+"\n";
      ((Connection)connection).send(new String(nickPart+userPart),false);

      Object[] serverZone = getZone(getPeer(connection));
      if (DB.getOption(serverZone,18,dataOption)==null)
        Main.ui.joinZone(this,(String)serverZone[3],null,false,true);
    } catch (Exception e) {}
  }

  public String getMyUser(int protocol) { return null; }

  void ping(StreamConnection connection, String txt, Object[] serverZone) {
    showMessage((String)serverZone[3],DefaultDB.toUser(getPeer(connection)),null,"PING? PONG!",connection,true);
    DB.setOption(serverZone,18,pingOption,new Long(System.currentTimeMillis()).toString());
    ((Connection)connection).send(new String("PONG :"+txt+"\n"),false);
    if (listOnConnect && ((Connection)connection).state == 1) {
      if (DB.getOption(serverZone,18,dataOption)==null) {
        Main.ui.joinZone(this,(String)serverZone[3],null,false,true); }
      ((Connection)connection).state = 2;
      if (!listing) ((Connection)connection).send("LIST >"+listMinUsers+",<"+listMaxUsers+"\n",false);
    }
  }

  void handlePrefixed(StreamConnection connection, String segment, Object[] serverZone) {
    Str str = new Str(segment," ");
    String prefix = str.getToken().substring(1);
    String arg1 = str.getToken();
    String arg2 = str.getToken();
    String rest = str.getRemainder();
    if (awaitingNick && (myNick(serverZone)).startsWith(arg2))
      { DB.setOption(serverZone,18,TITLE+"name",arg2); awaitingNick = false; }
    try {
    if (rest != null && rest.length() > 0 && rest.charAt(0) == ':') rest = rest.substring(1);
    int iCode;
    try { iCode = new Integer(arg1).intValue(); } catch (Exception e) {

        if (arg1.equals("JOIN")) { String join = nickOf(prefix);
          String channelName = (arg2.charAt(0) == ':') ? arg2.substring(1) : arg2;
          Object[] zone = findChannelZone(connection,channelName);
          if (zone == null)
            zone = createZone(serverZone,(String)serverZone[3]+"/"+channelKey(channelName),false);
          String name = (String)zone[3];
          String myNick = myNick(serverZone);
          if (join.equals(myNick))
            { onSelfJoin( connection, segment, Main.db.getZone(name) );
              if (DB.getOption(Main.db.getZone(name),18,dataOption)==null)
                { final Object[] channel = Main.db.getZone(name);
                  if (DB.getFlag(channel,9) == subprotocolNo) { // a channel joined from the server window shows as well
                    if (DB.getFlag(channel,8) <= 0) DB.setFlag(channel,8,3);
                    javax.swing.SwingUtilities.invokeLater(new Runnable() { public void run() { Main.ui.newChatWindow(channel,null); } }); }
                  Main.ui.joinZone(this,name,null,false,true);
                  // Move own membership from the local user to the irc user
                  Object[] member = Main.db.getMember(name,DefaultDB.toUser("pex",myNick,(String)Main.getMyself(4)),false);
                  if (member != null) member[3] = DefaultDB.toUser(TITLE,myNick,(String)Main.getMyself(4));
                }
            }
          else {
            addMemberLevel(connection,Main.db.getZone(name),join,3);
            String nickUser = DefaultDB.toUser(TITLE,join,connection.getHost()+":"+connection.getPort());
            if (DB.getOption(Main.db.getZone(name),18,dataOption)==null)
              Main.ui.setJoined(name,nickUser,3);
            else Main.db.addZoneMember(Main.db.getZone(name),1);
            Main.protocol.forward(3,null,null,name,null,nickUser,3,null,0,1); }
        } else if (arg1.equals("PART")) {
          String nick = nickOf(prefix);
          if (nick.equals(myNick(serverZone)))
            { onSelfPart(connection,segment,serverZone); return; }
          String user; String name;
          user = DefaultDB.toUser(TITLE,nick,connection.getHost()+":"+connection.getPort());
          String channelName = (arg2.charAt(0) == ':') ? arg2.substring(1) : arg2;
          name = (String)findChannelZone(connection,channelName)[3];
          if (DB.getOption(Main.db.getZone(name),18,dataOption)==null)
            Main.ui.setJoined(name,user,0);
          else Main.db.addZoneMember(Main.db.getZone(name),-1);
          Object[] left = Main.db.getMember(name,user,false);
          if (left != null) Main.db.deleteRecord(7,left); // no longer in the channel's member list
          QueryField[] fields = new QueryField[] { new QueryField(3,24,user) };
          if (Main.db.query(7,fields,-1,0).size() == 0) {
            Object[] peer = Main.db.getPeer(user);
            if (DB.getFlag(peer,15)==0) Main.db.deleteRecord(2,peer,false); }
        } else if (arg1.equals("QUIT")) {
          String nick = nickOf(prefix);
          if (nick.equals(myNick(serverZone)))
            return;
          Object[] peer = getPeer(connection);
          String user = DefaultDB.toUser(TITLE,nick,(String)peer[4]);
          QueryField[] fields = new QueryField[] { new QueryField(3,24,user) };
          Vector v = Main.db.query(7,fields,-1,1);
          for (int i = 0; i < v.size(); i++) {
            Object[] oldMember = (Object[])v.elementAt(i);
            Object[] olderZone = Main.db.getZone(((Zone)oldMember[4]).intValue());
            if (DB.getOption(olderZone,18,dataOption)==null)
              Main.ui.setJoined((String)olderZone[3],user,0); }
          peer = Main.db.getPeer(user);
          if (DB.getFlag(peer,15)==0) Main.db.deleteRecord(2,peer,false); else DB.setFlag(peer,17,1);
        } else if (arg1.equals("PRIVMSG")) { String source = null;
          String name = null; String user = null;
          String nick = nickOf(prefix);
          if (rest.startsWith("\u0001ACTION")) { String restIv = rest.substring(8,rest.length()-(rest.endsWith("\u0001") ? 1 : 0));
            rest = "/me "+restIv; }
          if (arg2.charAt(0) == '#') // Channel message
            name = (String)findChannelZone(connection,arg2)[3];
          else // Private message
            { if (handleQuery(connection,nick,rest)) return;
            user = Main.getMyUser(); }
          source = DefaultDB.toUser(getPeer(nick,connection.getAddress(),true,true,true));
          if (Main.chatManager != null)
            rest = Main.chatManager.received(System.currentTimeMillis(),Main.db.getZone(name),TITLE,source,null,user,null,rest,null,0,false);
          if (rest != null) showMessage(name,source,user,rest,connection); }
        else if (arg1.equals("NICK")) { String oldNick = nickOf(prefix);
          String newNick = arg2.substring(1);
          String myNick = myNick(serverZone); boolean self = false;
          if (oldNick.equals(myNick))
            { DB.setOption(serverZone,18,TITLE+"name",newNick); myNick = newNick; self = true; }
          else self = newNick.equals(myNick);
          if (self) { showMessage((String)serverZone[3],myUser(serverZone),null,"Your nickname has been changed to "+myNick,connection,true);
            QueryField[] fields = new QueryField[] { new QueryField(1,20,(Zone)ircZone[1]), new QueryField(1,60,(Zone)ircZone[1]), new QueryField(8,9,new Byte((byte)3)) };
            Vector v =  Main.db.query(6,fields);
            for (int i = 0; i < v.size(); i++) {
              Object[] serverZone2 = (Object[])v.elementAt(i);
              if ((serverZone2 != serverZone) && DB.getOption(serverZone2,18,dataOption)==null)
                showMessage((String)serverZone2[3],myUser(serverZone),null,"Your nickname has been changed to "+myNick,connection,true); }
            return; }
          Object[] peer = getPeer(connection);
          String oldUser = DefaultDB.toUser(TITLE,oldNick,(String)peer[4]);
          String newUser = DefaultDB.toUser(TITLE,newNick,(String)peer[4]);
          QueryField[] fields = new QueryField[] { new QueryField(3,24,oldUser) };
          Vector v = Main.db.query(7,fields);
          for (int i = 0; i < v.size(); i++) {
            Main.db.getPeer(subprotocolNo,oldNick,connection.getAddress())[3] = newNick;
            Object[] existingMember = (Object[])v.elementAt(i);
            existingMember[3] = newUser;
            showMessage((String)Main.db.getZone(((Zone)existingMember[4]).intValue())[3],newUser,null,oldNick+" is now known as "+newNick,connection,true); }
        } else if (arg1.equals("MODE")) { String modeNick = nickOf(prefix);
          String myNick = myNick(serverZone);
          Object[] peer = getPeer(connection);
          String name = "";
          if (!arg2.equals(myNick))
            name = zonePrefix+((String)peer[3]).replace('.','/')+"/"+channelKey(arg2);
          else name = zonePrefix+((String)peer[3]).replace('.','/');
          showMessage(name,DefaultDB.toUser(getPeer(modeNick)),null,modeNick+" sets mode "+rest,connection,true);
          String target = rest.substring(rest.startsWith(":",3) ? 4 : 3); Object[] member = null;
          if (target.equals(myNick))
            member = Main.db.getMember(name,DefaultDB.toUser(TITLE,target,(String)Main.getMyself(4)),false);
          else
            member = Main.db.getMember(name,DefaultDB.toUser(Main.db.getPeer(subprotocolNo,target,null)),false);
          if (member != null || target.equals(myNick)) { Object[] parent = Main.db.getZone(name); // own level: the zone's flag 8
            int level = 0;
            if (rest.startsWith("+v")) level = 6;
            else if (rest.startsWith("-v")) level = (DB.getFlag(member != null ? member : parent,member != null ? 5 : 8) == 7 ? 7 : 3);
            else if (rest.startsWith("+o")) level = 7;
            else if (rest.startsWith("-o")) level = 3;
            if (member != null) DB.setFlag(member,5,level); if (target.equals(myNick)) DB.setFlag(parent,8,level); }
        } else if (arg1.equals("KICK")) { String modeNick = nickOf(prefix);
          Str kickStr = new Str(rest," ");
          Object[] peer = getPeer(connection);
          String name = (String)findChannelZone(connection,arg2)[3];
          String kicked = kickStr.getToken();
          if (kicked.equals(myNick(serverZone)))
            { String reason = kickStr.getRemainder().substring(1);
            if (reason.equals(modeNick)) reason = "No reason given";
            if (DB.getOption(Main.db.getZone(name),18,dataOption)==null)
              { Main.status(DEFAULT,"You were kicked from "+name+" by "+modeNick+" for the following reason: "+reason);
              Main.ui.leaveZone(name,false); }
            else DB.setOption(Main.db.getZone(name),18,dataOption,null); }
          else { String kickedUser = DefaultDB.toUser(TITLE,kicked,(String)peer[4]);
            showMessage(name,kickedUser,null,kicked+" kicked by "+modeNick+" - "+kickStr.getRemainder(),connection,true);
            Main.ui.setJoined(name,kickedUser,0);
            Object[] left = Main.db.getMember(name,kickedUser,false);
            if (left != null) Main.db.deleteRecord(7,left); } }
        else showMessage((String)serverZone[3],null,null,rest,connection);
        return;
    }
    switch (iCode) {
        case 353: handleNames(connection,serverZone,rest); break;

        case 321: case 322: case 323: handleList(connection,iCode,rest); break;
        case 366: break;
        case 332: case 333: handleTopic(connection,iCode,rest); break;

        case 319: handleWhoisChannels(connection,rest); break;
        case 433: nickInUse(connection,serverZone,rest); break; // Nick already in use
        // Error codes
        case 404: moderated(connection,zoneForChannel(connection,rest)); break;
        case 405: cannotJoin(zoneForChannel(connection,rest),"You are already in the maximum amount of channels allowed by this server."); break;
        case 451: relist = true; break; // not registered yet: the LIST goes again once registered (001)
        case 471: cannotJoin(zoneForChannel(connection,rest),"Channel is full."); break;
        case 473: cannotJoin(zoneForChannel(connection,rest),"This channel is invite only."); break;
        case 474: cannotJoin(zoneForChannel(connection,rest),"You are banned from that channel."); break;
        case 475: cannotJoin(zoneForChannel(connection,rest),"Bad channel key."); break;
        case 481: cannotJoin(zoneForChannel(connection,rest),"You are not an IRCop."); break;
        case 442: notOnChannel(zoneForChannel(connection,rest)); break;
        case 1: if (relist) { relist = false; ((Connection)connection).send("LIST >"+listMinUsers+",<"+listMaxUsers+"\n",false); }
        default:  String user = null;
          int bang = prefix.indexOf("!");
          if (bang != -1) user = prefix.substring(0,bang);
          showMessage((String)serverZone[3],user,null,rest,connection,true);
      }
    } catch (Exception e) {}
  }

  void notOnChannel(Object[] zone) {
    if (DB.getFlag(zone,8) > 0) {
      Main.status( DEFAULT,
        "Cannot send to "+zone[3]+". You're no longer in that channel.");
      Main.ui.leaveZone((String)zone[3],false);
    }
  }

  void moderated(StreamConnection connection, Object[] zone) {
    if (DB.getFlag(zone,8) > 0)
      Main.status( DEFAULT,
        "Cannot send to "+zone[3]+". The channel is moderated, and you don't have voice access.");
  }
  void cannotJoin(Object[] zone, String why) {
    if (DB.getFlag(zone,8) > 0) {
      Main.status( DEFAULT,"Cannot join "+zone[3]+". "+why);
      Main.ui.leaveZone((String)zone[3],false);
    }
  }

  void showMessage(String name, String from, String to, String message, StreamConnection connection) {
    showMessage(name,from,to,message,connection,null,null,false);
  }
  void showMessage(String name, String from, String to, String message, StreamConnection connection, boolean system) {
    showMessage(name,from,to,message,connection,null,null,system);
  }
  void showMessage(String name, String from, String to, String message, StreamConnection connection, String channel, Object[] userObj, boolean system) {
    Object[] zone = name != null ? Main.db.getZone(name) : null;
    boolean show = true; String baseUser = to == null ? null : from;
    if (to == null)
      { if (DB.getOption(zone,18,dataOption)!=null) show = false;
      else if (DB.getOption(zone,18,joinOption)!=null) show = false; }
    else if (to != null) { Object[] peer = Main.db.getPeer(from); Object[] server = serverFor(peer);
      baseUser = null; name = (String)getZone(server)[3]; show = false;
      if (zone != null && DB.getOption(zone,18,dataOption)!=null) show = false;
      else { // Private messages show only if the sender is in a shown channel
        QueryField[] fields = new QueryField[] { new QueryField(3,24,from) };
        Vector list = Main.db.query(7,fields);
        int size = list.size();
        for (int i = 0; i < size; i++) {
          Object[] member = (Object[])list.elementAt(i);
          Object[] zone1 = Main.db.getZone((Zone)member[4]);
          if (Str.getTokens((String)zone1[3],"/").length == baseTokens+3) // a channel
            if (DB.getOption(zone1,18,dataOption)==null)
              { baseUser = from; name = null; show = true; break; } } } }
    if (show) {
      int attr = 160;
      if (system) attr |= 2;
      else attr |= 1;
      message = stripISO(stripColour(message,true));
      Main.ui.showChat(baseUser != null ? 1 : 0,name,from,null,to,channel,message,userObj,attr,0,true,-1L,ChatTab.isForMe(from,to),ChatTab.isFromMe(from,to),true);
    }
  }

  void onSelfJoin( StreamConnection connection, String segment, Object[] zone ) {}
  void onSelfPart( StreamConnection connection, String segment, Object[] zone ) {}

  void goOnline() {
    if (onlineCount == 0)
      Main.setOnline(TITLE,true);
    onlineCount++;
  }

  void goOffline() {
    onlineCount--;
    if (onlineCount == 0)
      Main.setOnline(TITLE,false);
  }

  boolean handleQuery(StreamConnection connection, String nick, String message) { return false; }
  boolean handleWhoisChannels(StreamConnection connection, String rest) { return false; }
  boolean shouldSkipConnect(StreamConnection connection) { return false; }
  void applyAutoJoin(StreamConnection connection, Object[] zone, Object[] peer) {}

  final void nickInUse(StreamConnection connection, Object[] zone, String rest) {
    try {
      String newNick = chooseNick(connection,zone,rest);
      awaitingNick = true;
      if (newNick == null) return;
      ((Connection)connection).send(new String("NICK "+newNick+"\n"),false);
    } catch (Exception e) {}
  }

  // -1: not set, -2: chosen by the user, otherwise the number of random names tried
  private int nickState(Object[] serverZone) {
    String value = DB.getOption(serverZone,18,nickOption);
    return (value == null) ? -1 : (value.equals("udid") ? -2 : Util.intValue(value));
  }

  String chooseNick(StreamConnection connection, Object[] zone, String rest) {
    String newNick = null; int state = nickState(zone);
    if (randomNames && state >= -1 && state < 10)
      { if (Main.myself[3]==null || ((String)Main.myself[3]).length()==0) newNick = Util.randomString(4,'a','z')+Util.randomString(4,'0','9');
      else newNick = ((String)Main.myself[3])+Util.randomString(4,'0','9');
      DB.setOption(zone,18,nickOption,Integer.toString(state+1)); }
    else { boolean ok = false;
      if (DB.getOption(zone,18,chatingOption)==null)
      { Object[] peer = getPeer(connection);
      try { connection.os.write(new String("QUIT\n").getBytes()); } catch (Exception e) {}
      DefaultProtocol.close(connection);
        peer[18] = null;
      Main.ui.leaveZone((String)zone[3],false);
      zone[8] = new Byte((byte)0);
      return null; }
    while (!ok) { newNick = MessageBox.ask(Main.ui.getBestWindow(null),rest,"Name unavailable on this IRC server. Please choose a new one.",""); ok = true;
      if (newNick == null) return null;
      else if (newNick.length() == 0) { ok = false; }
      else if (newNick.indexOf(',') != -1 || newNick.indexOf(' ') != -1 ) { MessageBox.error(Main.ui.getBestWindow(null),"IRC does not support names with commas or spaces, please enter a new name"); ok = false; }
      DB.setOption(zone,18,nickOption,"udid"); } }
    DB.setOption(zone,18,TITLE+"name",newNick);
    return newNick;
  }

  void handleTopic(StreamConnection connection, int iCode, String rest) {
   try {
    Str str = new Str(rest," ");
    Object[] peer = getPeer(connection);
    String name = zonePrefix+((String)peer[3]).replace('.','/')+"/"+channelKey(str.getToken());
    String topic = "";
    if (iCode == 332)
      { topic = str.getRemainder().substring(1);
        Main.db.getZone(name)[5] = stripColour(topic,false);
        showMessage(name,null,null,"Topic is: "+topic,connection,true); }
   } catch (Exception e) {}
  }

  void handleNames(StreamConnection connection, Object[] serverZone, String rest) {
   try {
    Str str = new Str(rest," ");
    str.getToken();
    String channelName = str.getToken();
    Object[] zone = findChannelZone(connection,channelName);
    String[] nicks = Str.getTokens(str.getRemainder()," "); nicks[0] = nicks[0].substring(1);
    String myNick = myNick(serverZone);
    boolean isIrcZone = Main.db.getZoneProtocolNo((String)zone[3]) == subprotocolNo;
    for (int i=0; i < nicks.length; i++) {
      // '@' marks operators, '+' voiced users
      int type = 3;
      if (nicks[i].charAt(0) == '@') { nicks[i] = nicks[i].substring(1); type = 7; }
      else if (nicks[i].charAt(0) == '+') { nicks[i] = nicks[i].substring(1); type = 6; }
      if (nicks[i].equals(myNick)) {
        if (relayChannel(connection,zone,channelName,type == 7)) return;
        if (DB.getOption(zone,18,dataOption)==null)
          { showMessage((String)zone[3],myUser(serverZone),null,"Your level has been changed to "+DB.getJoinLevel(type),connection,true);
            zone[8] = new Byte((byte)type); }
      }
      else if (isIrcZone) addMemberLevel(connection,zone,nicks[i],type); }
   } catch (Exception e) {}
  }

  void addMemberLevel(StreamConnection connection, Object[] zone, String nick, int level) {
   try {
    String user = DefaultDB.toUser(TITLE,nick,connection.getAddress());
    Object[] member = Main.db.getMember((String)zone[3],user,false);
    if (member != null) { DB.setFlag(member,5,level); return; }

    DB.setFlag(Main.db.getPeer(subprotocolNo,nick,connection.getAddress()),17,5);
    member = Main.db.newRecord(-2147483641);
    member[4] = zone[1];
    member[3] = user;
    DB.setFlag(member,5,level);
    Main.db.addUniqueRecord(7,member);
   } catch (Exception e) {}
  }

  synchronized void handleList(StreamConnection connection, int iCode, String rest) {
  try {
    Object[] peer = getPeer(connection);
    Object[] zone = getZone(peer);

    if (iCode == 322) {
      channelCount++;
      Str str = new Str(rest," ");
      String channel = channelKey(str.getToken());
      Integer users = new Integer(str.getToken());
      if (users.intValue() < listMinUsers || users.intValue() > listMaxUsers)
        return;
      String topic = str.getRemainder().substring(1);
      String name = zone[3]+"/"+channel;
      if (Main.db.getZone(name) == null) {
        zone = Main.db.newChildZone(zone,true);
        zone[3] = name;
        zone[9] = new Byte((byte)subprotocolNo);
        zone[6] = users == null ? (Object)new Integer(0) : (Object)users;
        zone[18] = null;
        zone[4] = null;
        zone[8] = new Byte((byte)0);
        zone[15] = null;
        zone[12] = null;
        DB.setOption(zone,18,"-s","");
        if (topic != null && topic != "" && topic != ":")
          zone[5] = stripColour(topic,false);
        Main.protocol.gotQueryResponse(connection,-1,zone);
      }
    } else if (iCode == 321) {
      channelCount = 0;
      listing = true;
      ((Connection)connection).state = 2;
      QueryField[] fields = new QueryField[] { new QueryField(1,20,(Zone)zone[1]), new QueryField(1,60,(Zone)zone[1]) };
      Vector list =  Main.db.query(6,fields);
      for (int i = 0; i < list.size(); i++) {
        Object[] zone1 = (Object[])list.elementAt(i);
        if (DB.getFlag(zone1,8) > 0 || DB.getOption(zone1,18,dataOption)!=null || DB.getOption(zone1,18,joinOption)!=null) {
          fields = (QueryField[])pexit.util.Util.setLength(fields,fields.length+1);
          fields[fields.length-1] = new QueryField(1,60,(Zone)zone1[1]);
        }
      }
      Main.db.query(6,fields,-1,1);
      DefaultProtocol.initQuery(70,null,-1);
      ((Connection)connection).flags |= 6;
    } else if (iCode == 323) {
      if (DB.getOption(zone,18,"optjoin")!=null)
        applyAutoJoin(connection,zone,peer);
      listing = false;
      ((Connection)connection).flags &= ~6;
    }
  } catch (Exception e) {}
  }

  private String stripMods(String msg, Object[] modes)
    { for (int i = modes.length-1; i>= 0; i--) if (modes[i] instanceof StringMod) {
        StringMod mod = (StringMod)modes[i]; msg = msg.substring(0,mod.start)+msg.substring(mod.start+mod.length); }
      return msg; }

  private String prefixLines(String prefix, String text) {
    String[] lines = Str.getTokens(text,"\n");
    StringBuffer buf = new StringBuffer();
    for (int j = 0; j < lines.length; j++) { if (j > 0) buf.append('\n'); buf.append(prefix).append(lines[j]); }
    return buf.toString(); }

  public boolean send( int to, Vector members, Vector membersI, String user, String name, String alias, String comment, int type, Object[] modes, int param, int format, long time) {
  try {
    if (to == 3 && (comment == null || comment.length() == 0 || Main.db.getZoneProtocolNo(name) == subprotocolNo)) return true;

    comment = stripMods(comment,modes);
    boolean isPrivate = to == 1;

    if (members != null || membersI != null) { // Send only once per server network
      Vector hits = new Vector();
      Object[] peer = user == null ? null : Main.db.getPeer(user);
      if (peer != null && DefaultDB.getProtocolNo(peer) == subprotocolNo) hits.addElement(networkName(serverFor(peer)));

      boolean internal = membersI != null;
      Vector list = internal ? membersI : members;
      for (int i=0; i < list.size(); i++) try {
        peer = internal ? Main.db.getPeer((String)((Object[])list.elementAt(i))[3]) : (Object[])list.elementAt(i);
        Object[] server = serverFor(peer); String network = networkName(server);
        if (hits.indexOf(network) >= 0) continue;
        String actualName = null; String actualComment = comment;

        if (!isPrivate) { if (Main.db.getZoneProtocolNo(name) == subprotocolNo) actualName = channelName(Str.getTokens(name,"/")[baseTokens+2]);
        else { actualName = mappings.getChannelOrZone(name,network).toString(); actualComment = (String)Main.ui.parseOptions(comment)[0];
            if (to == 3) actualComment = "*** "+Str.getTokens(comment,"\t")[0]+" "+(type == 0 ? " left" : " joined");
            else if (user != null && !user.equals(Main.getMyUser()))
              actualComment = prefixLines(DefaultDB.splitUser(user)[1]+": ",actualComment); } }
        else actualName = (String)peer[3];

        sendText(server,actualName,actualComment); hits.addElement(network);
      } catch (Exception e) {}

    return true; }

    if (isPrivate) return true;
    String[] names = Str.getTokens(name,"/");
    Object[] peer = getPeer(names[baseTokens]+"."+names[baseTokens+1]);
    String remoteName = null;
    if (baseTokens+2 < names.length) remoteName = channelName(names[baseTokens+2]);
    sendText(peer,remoteName,comment);
  } catch (Exception e) { e.printStackTrace(); } return true; }

  void sendText(Object[] server, String remoteName, String comment) {
    String[] lines = Str.getTokens(comment,"\n");
    String line;
    for (int j = 0; j < lines.length; j++) {
      if (remoteName != null && (line = lines[j]).charAt(0) != '/')
        line = "PRIVMSG "+remoteName+" :"+line+"\n";
      else if (remoteName != null && (line = lines[j]).startsWith("/me "))
        line = "PRIVMSG "+remoteName+" :\u0001ACTION "+line.substring(4)+"\u0001\n";
      else line = lines[j].substring(lines[j].charAt(0) == '/' ? 1 : 0)+"\n"; // typed text goes to the server whole
      ((StreamConnection)server[18]).send(line,false);
    }
  }

  void loadServers() {
    servers = Main.db.getPeers(subprotocolNo,8,false);
    for (int i=0; i < servers.size(); i++) ensureZones((Object[])servers.elementAt(i));
  }

  private void ensureZones(Object[] peer) {
    if (getZone(peer) == null) {
      // Server names directly under the irc zone are split into group and server at the first non-letter
      String name = zoneName(peer);
      String parent = name.substring(0,name.lastIndexOf("/"));
      if (parent.equals((String)ircZone[3])) { parent = name;
        String groupName2 = parent.substring(name.lastIndexOf("/")+1,parent.length());
        int spot2 = -1;
        if ((spot2 = firstNonLetter(groupName2)) != -1) {
          peer[3] = groupName2.substring(0,spot2)+"."+groupName2.substring(spot2,groupName2.length());
          parent = parent.substring(0,parent.lastIndexOf("/")) + "/" + groupName2.substring(0,spot2);
          name = parent +"/"+ groupName2.substring(spot2,groupName2.length());
        } else name = parent +"/"+ groupName2;
      }
      Object[] parentZone = Main.db.getZone(parent);
      if (parentZone == null) {
        parentZone = createZone(ircZone,parent,true);
        DB.setOption(parentZone,18,servGroupOption,"");
        DB.setOption(parentZone,18,chatOption,"");
        DB.setOption(parentZone,18,"-o","");
        DB.setOption(parentZone,18,"-c","");
      }
      Object[] serverZone = createZone(parentZone,name,true);
      DB.setOption(serverZone,18,servGroupOption,null);
      DB.setOption(serverZone,18,"-c",null);
      if (DB.getOption(peer,20,chatOption)==null) {
        DB.setOption(parentZone,18,chatOption,null);
        DB.setOption(serverZone,18,chatOption,null);
      }
    }
  }

  Object[] createZone(Object[] parent, String name, boolean persistent) {
    Object[] zone = Main.db.newChildZone(parent,true);
    zone[3] = name;
    zone[9] = new Byte((byte)subprotocolNo);
    zone[8] = new Byte((byte)0);
    zone[15] = null;
    zone[12] = null;
    if (persistent) DB.setOption(zone,18,"-s",null);
    else DB.setOption(zone,18,"-d",null); // a channel, unlike its server, may be deleted (left), as one from the list
    Main.db.addUniqueRecord(6,zone);
    return zone;
  }

  int firstNonLetter(String str) {
    char[] list = str.toCharArray();
    int size = list.length;
    for (int i=0; i < size; i++)
      if (!Character.isLetter(list[i]))
        return i;
    return -1;
  }

  public boolean list(Object[] zone, int access) {
    if (zone[9] == null || ((Byte)zone[9]).intValue() != subprotocolNo) return false;
    String[] parts = Str.getTokens((String)zone[3],"/");
    if (parts.length == baseTokens+2) {
      Connection connection = connectionFor((String)zone[3]);
      if (connection != null) { if (!listing) connection.send("LIST >"+listMinUsers+",<"+listMaxUsers+"\n",false); }
      else {
        Object[] peer = getPeer(parts[baseTokens]+"."+parts[baseTokens+1]);
        if (peer == null) peer = getPeer(parts[baseTokens+1]);
        Main.protocol.addConnection((String)peer[4],this,-1,null,0);
        zone[8] = new Byte((byte)3);
        peer[18] = "LIST >"+listMinUsers+",<"+listMaxUsers+"\n"; // Sent once connected
      }
    }
    return true;
  }

  public boolean join(String zone, int code) {
  try {
    Object[] clientZone = Main.db.getZone(zone);
    String[] names = Str.getTokens(zone,"/");
    StreamConnection connection = peerConnection(names[baseTokens]+"."+names[baseTokens+1]);
    if (names.length == baseTokens + 2) { // Server zone
      if (code <= 0) {
        if (connection == null)
          return true;
        try { connection.os.write(new String("QUIT\n").getBytes()); } catch (Exception e) {}
        synchronized (this) {
        DefaultProtocol.close(connection);
          Object[] peer = getPeer(connection);
          if (peer != null) peer[18] = null;
          clientZone[5] = null;
          goOffline();
        }
        Main.ui.leaveZone(zone,false);
        QueryField[] fields = new QueryField[] { new QueryField(1,20,(Zone)clientZone[1]), new QueryField(1,60,(Zone)clientZone[1]) };
        Vector list =  Main.db.query(6,fields);
        for (int i = 0; i < list.size(); i++) {
          Object[] zone1 = (Object[])list.elementAt(i);
          if (DB.getFlag(zone1,8) != 0) Main.ui.leaveZone((String)zone1[3],false);
          QueryField[] fields1 = new QueryField[] { new QueryField(4,20,(Zone)zone1[1]) };
          Main.db.query(7,fields1,-1,1);
        }
        Main.db.query(6,fields,-1,1);
        return true;
      }
      else if (code <= 7)
        { DB.setOption(clientZone,18,dataOption,null);
          Object[] peer = getPeer(names[baseTokens]+"."+names[baseTokens+1]);
          if (peer[18]==null) Main.protocol.addConnection((String)peer[4],this,-1,null,0); }
    } else if (names.length == baseTokens + 3) { // Channel zone
      if (connection == null) return false;
      if (code <= 0) {
        ((Connection)connection).send("PART "+channelName(names[baseTokens+2])+"\n",false);
        DB.setOption(clientZone,18,dataOption,null); }
      else if (code <= 4) {
        askNewName(connection);
        if (DB.getOption(clientZone,18,dataOption) != null) {
          ((Connection)connection).send("PART "+channelName(names[baseTokens+2])+"\n",false);
          ((Connection)connection).send("JOIN "+channelName(names[baseTokens+2])+"\n",false);
          Main.ui.joinZone(this,zone,null,false,true);
          showMessage(zone,null,null,"now talking in "+zone,connection,true);
          DB.setOption(clientZone,18,dataOption,null); }
        else
          ((Connection)connection).send("JOIN "+channelName(names[baseTokens+2])+"\n",false); } }
  } catch (Exception e) {} return true; }

  private void applyMemberLevel(Object[] serverZone, Object[] peer, Object[] member, int level) {
    String name = (String)serverZone[3];
    joinRemote(serverZone,peer);
    Main.protocol.forward(3,null,null,name,null,DefaultDB.toUser(peer),level,null,0,1);
    DB.setFlag(member,5,0);
  }

  public void setMemberLevel(String name, Object[] peer, Object[] member, int level, int old) {
    if (DB.getFlag(peer,15) >= 8) {
      Main.status( DEFAULT, "Cannot chat with an irc server peer."); return; }
    boolean join = level > 0 && old <= 0;
    level = mapLevel(member,level,false);
    String remoteName;
    if (DB.getFlag(Main.db.getZone(name),9) != subprotocolNo) {
      if (join) { applyMemberLevel(Main.db.getZone(name),peer,member,level); return; }
      try {
        Object[] server = serverFor(peer);
        remoteName = mappings.getChannelOrZone(name,networkName(server)).toString();
      } catch (Exception e) {return; } }
    else {
      if (join) { invite(peer,channelName(Str.getTokens(name,"/")[baseTokens+2])); DB.setFlag(member,5,0); return; }
      remoteName = channelName(Str.getTokens(name,"/")[baseTokens+2]);
    }

    Object[] server = serverFor(peer);
    switch (level) {
      case -1:
          break;
      case 0:
        kick(peer,remoteName); break;
      case 3:
        if (old == 6) sendMode(peer,server,remoteName,"-v");
        else if (old == 7) sendMode(peer,server,remoteName,"-o");
        break;
      case 6: if (old == 3) sendMode(peer,server,remoteName,"+v");
                               else if (old == 7) { sendMode(peer,server,remoteName,"-o"); sendMode(peer,server,remoteName,"+v"); } break;
      case 7: sendMode(peer,server,remoteName,"+o"); break;
      default: Main.status( DEFAULT, "Add Member to List is invalid in an IRC zone"); Main.db.deleteRecord(7,member); }
  }

  public void setMemberMaxLevel(String name, Object[] peer, Object[] member, int levels, int i) {
    levels = mapLevel(member,levels,true);
    String remoteName;
    StreamConnection connection;
    if (DB.getFlag(Main.db.getZone(name),9) != subprotocolNo) {
      try {
        Object[] server = serverFor(peer);
        remoteName = mappings.getChannelOrZone(name,networkName(server)).toString();
        connection = peerConnection(server);
      } catch (Exception e) { return; } }
    else {
      remoteName = channelName(Str.getTokens(name,"/")[baseTokens+2]);
      connection = connectionFor(name);
    }
    String text = null;
    switch (levels) {
      case -1: if (member!=null) Main.db.deleteRecord(7,member);
                                          text = new String("MODE "+remoteName+" -b "+(String)peer[3]+"!*@*\n"); break;
      case 0: text = new String("MODE "+remoteName+" +b "+(String)peer[3]+"!*@*\n"); break;
      default: }
    if (text != null) connection.send(text,false); }

  protected int mapLevel(Object[] member, int level, boolean maxFlag) {
    int real = -1;
    if (level == 1) real = 0;
    else if (level == 4) real = 3;
    else if (level == 5) real = 6;
    if (real == -1) return level;
    DB.setFlag(member,maxFlag ? 6 : 5,real);
    return real; }


  public boolean addMember(Object[] zone, Object[] peer) {
    Object[] serverZone = networkZone(zone);
    if (peer[4]==null) peer[4] = serverPeer((String)zone[3])[4];
    Object[] member = Main.db.addMember((Zone)serverZone[1],DefaultDB.toUser(peer),3,3,false);
    applyMemberLevel(zone,peer,member,3);
    return true; }


  public boolean deleteMember(Object[] zone, Object[] member) {
    if (Main.db.isGroupZone(zone)) return true;
    kick(Main.db.getPeer((String)member[3]),channelName(Str.getTokens((String)zone[3],"/")[baseTokens+2]));
    return true;
  }

  void invite(Object[] member, String channelName) {
    invite(member,serverFor(member),channelName); }
  void invite(Object[] member, Object[] server, String channelName) {
    ((StreamConnection)server[18]).send("INVITE "+(String)member[3]+" "+channelName+"\n",false); }
  void kick(Object[] member, String channelName) {
    kick(member,serverFor(member),channelName); }
  void kick(Object[] member, Object[] server, String channelName) {
    ((StreamConnection)server[18]).send("KICK "+channelName+" "+(String)member[3]+"\n",false); }
  void sendMode(Object[] member, Object[] server, String channelName, String mode) {
    ((StreamConnection)server[18]).send("MODE "+channelName+" "+mode+" "+(String)member[3]+"\n",false); }

  void askNewName(StreamConnection connection) {
    Object[] serverZone = getZone(getPeer(connection));
    DB.setOption(serverZone,18,chatingOption,"");
    String msg = "Your Acme! name was not available on this IRC server. The name \""+myNick(serverZone)+"\" was randomly generated for you. Enter a new name, or Cancel to keep this one.";
    int state = nickState(serverZone);
    if (state >= 0) {
      String newNick = MessageBox.ask(Main.ui.getBestWindow(null),"Your IRC name",msg,myNick(serverZone));
      if (newNick != null && !newNick.equals(myNick(serverZone)))
        { ((Connection)connection).send("NICK "+newNick+"\n",false);
        DB.setOption(serverZone,18,TITLE+"name",newNick); DB.setOption(serverZone,18,nickOption,"udid"); }
      else DB.setOption(serverZone,18,nickOption,null); }
  }

  public Connection newConnection(Connection connection) {
    synchronized (this) {
    goOnline();
    }
    if (connection == null) return new StreamConnection();
    Object[] peer = Main.db.getPeer(subprotocolNo,null,connection.getAddress());
    if (DefaultProtocol.isDisconnectedPeer(peer,false))
      peer[18] = connection;
    return connection; }

  public void connect(Connection connection) {
   try {
    String startString = null;
    StreamConnection connection2 = (StreamConnection)connection;
    if (shouldSkipConnect(connection2)) return;
    ((Connection)connection2).wantClass = ScanStruct.clString;
    ((Connection)connection2).flags &= ~0xF0000000;
    ((Connection)connection2).eos = 10; // Line based
    ((Connection)connection2).state = 1;
    ((Connection)connection2).wantBytes = 1;
    Object[] peer = getPeer(connection2);
    if (peer[18] instanceof String) startString = (String)peer[18];
    peer[18] = connection2;
    Object[] serverZone = getZone(peer);
    DB.setOption(serverZone,18,pingOption,new Long(System.currentTimeMillis()).toString());
    DB.setOption(serverZone,18,"online","");
    String nick = myNick(serverZone);
    if (nick == null || nick.equals("")) { nick = chooseNick(connection2,serverZone,"No user name"); }
    awaitingNick = true;
    if (nick == null) return;
    String userName = (String)Main.getMyself(6);
    if (userName == null || userName.equals("")) userName = "user@domain.com";
    logon(connection2,nick,userName,Main.getMyIP(),nick);
    if (DB.getOption(serverZone,18,dataOption)==null)
      showMessage((String)serverZone[3],null,null,"connecting to "+connection2.getHost()+":"+connection2.getPort(),connection2,true);
    DB.setOption(serverZone,18,nickOption,null);
    if (startString != null) ((Connection)connection2).send(startString,false);
    flushPendingJoins(connection2);
    serverZone[5] = "connected";
   } catch (Exception e) { } }

  public boolean failure(Connection connection, Exception e) {
    synchronized (this) {
    try {
    if (e != null) {
      goOffline();
      Object[] peer = getPeer(connection);
      Object[] serverZone = getZone(peer);
      DB.setOption(serverZone,18,"online",null);
      if (DB.getOption(serverZone,18,dataOption)==null) {
        Main.ui.leaveZone((String)serverZone[3],false);
        if (peer[18] instanceof StreamConnection) { Main.status(DEFAULT,"Connection with irc server: "+connection.getHost()+":"+connection.getPort()+" has been dropped");
        closeServer(peer,true); } else Main.status(DEFAULT,"Could not connect to irc server: "+connection.getHost()+":"+connection.getPort());
        serverZone[8] = new Byte((byte)0); }
      else DB.setOption(serverZone,18,dataOption,null);
      suspendChannels(connection);
      peer[18] = null;
      serverZone[5] = null;
      return true; }
    else return false;
    } catch (Exception e1) { return true; } } }

  public boolean create(Object[] zone) {
  try {
    boolean bChatZone = DB.getFlag(zone,16) == 7;
    if (bChatZone) return true;
    String[] names = Str.getTokens((String)zone[3],"/");
    if (names.length != baseTokens+3) return true;
    String name = (String)zone[3];
    String prefix = name.substring(0,name.lastIndexOf("/"));
    String suffix = name.substring(name.lastIndexOf("/")).toLowerCase();
    zone[3] = prefix+suffix;
    zone[9] = new Byte((byte)subprotocolNo);
    DB.setOption(zone,18,"-s","");
    DB.setOption(zone,18,dataOption,null);
    DB.setOption(zone,18,pingOption,null);
    DB.setOption(zone,18,nickOption,null);
    Main.ui.getChatViewer();
    getPeer(names[baseTokens]+"."+names[baseTokens+1]);
    String channel = names[baseTokens+2].toLowerCase();
    if (channel.charAt(0) != '#' && channel.charAt(0) != '&' && channel.charAt(0) != '+' && channel.charAt(0) != '!')
      { Main.status(1,"Valid IRC channels must begin with '#', '&', '+' or '!'");
      return false; }
    if (channel.indexOf(" ") != -1)
      { Main.status(1,"IRC does not allow spaces in channel names"); return false; }
    if (channel.indexOf(",") != -1)
      { Main.status(1,"IRC does not allow commas in channel names"); return false; }
    StreamConnection connection = connectionFor((String)zone[3]);
    if (connection == null)
      { Main.status(1,"Not connected to this IRC server"); return false; }
    askNewName(connection);
    ((Connection)connection).send("JOIN "+channelName(channel)+"\n",false);
  } catch (Exception e) {}
    return true; }

  public boolean delete(String name) { return join(name,0); } // an owned (operator) channel is left
  final Object[] getPeer(Connection connection) {
    return serverByAddress(connection.getHost()+":"+connection.getPort()); }
  final Object[] getPeer(String user) {
    return getPeer(user,null,false,false,false); }
  final Object[] getPeer(String user, String address, boolean bAddress, boolean bCreate, boolean bcommit) {
    return Main.db.getPeer(subprotocolNo,user,address,bAddress,bCreate,bcommit); }
  final Object[] getZone(Object[] peer) {
    String name = zoneName(peer);
    return Main.db.getZone(name); }
  final String zoneName(Object[] peer) {
    return zonePrefix+((String)peer[3]).replace('.','/'); }
  final StreamConnection connectionFor(String channel) {
    String[] names = Str.getTokens(channel,"/");
    return peerConnection(names[baseTokens]+"."+names[baseTokens+1]); }
  final Object[] serverPeer(String channel) {
    String[] names = Str.getTokens(channel,"/");
    return getPeer(names[baseTokens]+"."+names[baseTokens+1]); }
  final Object[] zoneForChannel(StreamConnection connection, String rest) {
    Object[] peer = getPeer(connection);
    Str str = new Str(rest," ");
    String name = zonePrefix+((String)peer[3]).replace('.','/')+"/"+channelKey(str.getToken());
    return Main.db.getZone(name);
  }
  final StreamConnection peerConnection(String server) { return peerConnection(getPeer(server)); }
  final String channelKey(String name) { return name.replace('/',',').toLowerCase(); }
  final String channelName(String channelKey) { return channelKey.replace(',','/').toLowerCase(); }
  final StreamConnection peerConnection(Object[] server) {
    if (server == null) return null;
    else if (server[18] instanceof StreamConnection) return (StreamConnection)server[18];
    return null; }
  final Object[] serverFor(Object[] peer) { return serverByAddress(peer[4]); }
  final Object[] serverByAddress(Object address) {
    int size = servers.size();
    for (int i=0; i < size; i++) {
      Object[] server = (Object[])servers.elementAt(i);
      if (server[4]!=null&&server[4].equals(address))
        return server;
    } return null;
  }
  final Object[] networkZone(Object[] serverZone) { return ((Zone)((Zone)serverZone[1]).getParentZone()[1]).getParentZone(); }
  final String nickOf(String address) {
    int pos = address.indexOf("!");
    if (pos != -1) return address.substring(0,pos);
    else return ""; }
  final String myNick(Object[] serverZone) {
    String ret = DB.getOption(serverZone,18,TITLE+"name");
    if (ret == null) ret = (String)Main.myself[3];
    return ret;
  }
  final String myUser(Object[] serverZone) {
    String nick = myNick(serverZone);
    Object[] peer = serverPeer((String)serverZone[3]);
    String address = (String)peer[4];
    return DefaultDB.toUser(TITLE,nick,address);
  }
  final Object[] parentOf(Object[] zone) { return ((Zone)zone[1]).getParentZone(); }

  public void startConfiguration(Container ctr) { startConfiguration(ctr,-1); }
  public void startConfiguration(Container ctr, int mode) {
    QueryField[] fields = new QueryField[] { new QueryField(3,24,TITLE) };
    Vector params = Main.db.query(0,fields,8,0);
    configurator = new Configurator(ctr,params,this); }

  public boolean endConfiguration() { return true; }

  public String setParameter(Object param, Object value) {
    switch (((Number)param).intValue() & 0xFF) {
      case 0: listOnConnect = Util.booleanValue(value); break;
      case 1: listMinUsers = Util.intValue(value); break;
      case 2: listMaxUsers = Util.intValue(value); break;
      case 3: randomNames = Util.booleanValue(value); break;
      case 4: nickRetries = Util.intValue(value); break;
      case 5: ignoreNickErrors = Util.booleanValue(value); break;
      case 6: maxLevel = Util.intValue(value); break;
      case 7: defaultLevel = Util.intValue(value); break;
      default: }

    return null;
  }

  public Object getParameter(Object param) {
    Object value = null;
    switch (((Number)param).intValue() & 0xFF) {
      case 0: value = new Boolean(listOnConnect); break;
      case 1: value = new Integer(listMinUsers); break;
      case 2: value = new Integer(listMaxUsers); break;
      case 3: value = new Boolean(randomNames); break;
      case 4: value = new Integer(nickRetries); break;
      case 5: value = new Boolean(ignoreNickErrors); break;
      case 6: value = new Integer(maxLevel); break;
      case 7: value = new Integer(defaultLevel); break;
      default: }
    return value;
  }

  public String[] getChoices(Object param) { return null; }
  public String getChatProtocols() { return TITLE; }
  public String getTitle() { return TITLE; }

  // Removes mIRC colour (^C) and bold (^B) codes; the first colour may be kept as a font mod
  public String stripColour(String str, boolean allowMods) {
    byte[] chr = str.getBytes();
    byte[] chr2 = new byte[chr.length]; int pos2 = 0;
    int state = 0; String digits = ""; boolean colourSeen = false; int colourNo = -1;
    for (int j=0; j < chr.length; j++)
      switch (state) {
        case 0: if (!colourSeen && digits.length()!=0) { colourSeen = true; colourNo = new Integer(digits).intValue(); }
                if (chr[j]==0x3||chr[j]==0x2) state = 1;
                else { chr2[pos2++] = chr[j]; } break;
        case 1: if (isDigitByte(chr[j])) { if (!colourSeen) digits += (char)chr[j];
                state = 2; }
                else { state = 0; j--; } break;
        case 2: if (isDigitByte(chr[j])) { if (!colourSeen) digits += (char)chr[j];
                state = 3; }
                else {
                if (chr[j]==',') state = 4;
                else { state = 0; j--; } } break;
        case 3: if (chr[j]==',') state = 4;
                else { state = 0; j--; } break;
        case 4: state = 5; break;
        case 5: if (!isDigitByte(chr[j])) j--; state = 0; break; }
    String ret = new String(chr2,0,pos2);
    if (colourSeen && allowMods) ret = colours[colourNo%16]+ret;
    return ret;
  }
  final boolean isDigitByte(byte byt) { return Character.isDigit((char)byt); }

  public String stripISO(String string) {
    return string.trim();
  }

  public boolean change(Object[] member) { return true; }
  public boolean close(String name) { return true; }

  public boolean showLocal() { return true; }
  public boolean setJoined(String zoneName, String peerName, int status) { return true; }

  public void actionPerformed(ActionEvent ev) {
    if (ev.getID() == 1) {
      Object[] rec = ((TableEvent)(Object)ev).rec;
      if (DB.getFlag(rec,14) == subprotocolNo && DB.getFlag(rec,15) >= 8)
        ensureZones(rec);
    }

  }

  public boolean changePeer(int action, Object[] peer) {
    switch (action) {
      case 0:
        if (DB.getFlag(peer,15) >= 8) { ensureZones(peer); }
        break;
      default:
        break;
    }
    return true;
  }

  public String getProtocols() { return TITLE; }

  public void close(Connection connection) {
   Object[] peer = getPeer(connection);
   Object[] zone = getZone(peer);
   if (zone == null) return;

   QueryField[] fields = new QueryField[] { new QueryField(1,20,(Zone)zone[1]), new QueryField(1,60,(Zone)zone[1]) };
   Vector v =  Main.db.query(6,fields,-1,0);
   int size = v.size();
   for (int i = 0; i < size; i++) {
    Object[] zone1 = (Object[])v.elementAt(i);
    if (DB.getFlag(zone1,8) > 0)
      Main.db.getMembers((String)zone1[3],0,true);
    try { Main.db.deleteRecord(6,zone1,true); } catch (Exception e) {}
   }

   Vector tabs = Main.ui.getTabs(1);
   size = tabs.size();
   for (int i = 0; i < size; i++) {
    ChatTab tab = (ChatTab)tabs.elementAt(i);
    String zoneName = tab.getZoneName();
    if (zoneName != null && zoneName.startsWith((String)zone[3])) {
      ChatTab.getChatViewer(tab).append("You have been disconnected from "+connection.getAddress()+" and are no longer chatting in this zone");
      tab.setChatEnabled(false); } }

   QueryField[] fields2 = new QueryField[] { new QueryField(14,25,new Byte((byte)subprotocolNo)), new QueryField(15,25,new Byte((byte)0)), new QueryField(4,24,(String)peer[4]) };
   Main.db.query(2,fields2,-1,5);
  }
  public int getVersion() { return 33751040; }
  public String getChatZone(Object[] serverZone) { return zonePrefix.substring(0,(zonePrefix.length()-1)); }
  public boolean isConfigured(int arg) { return true; }

  public boolean isDirectChatZone(String name) { return false; }

  public boolean isButtonEnabled(String cmd) { return true; }
  public void downloadAttachment(Copier attachment) {}

  String networkName(Object[] peer) {
    String name = (String)parentOf(getZone(peer))[3];
    return name.substring(name.lastIndexOf('/')+1,name.length());
  }
  Object[] findChannelZone(Connection connection, String channel) {
    Object[] peer = getPeer(connection);
    Object[] serverZone = getZone(peer);
    String network = networkName(peer);
    String channelName = (String)serverZone[3]+"/"+channelKey(channel);
    Object[] zone = Main.db.getZone(channelName);
    if (zone != null) return zone;

    Object dest;
    try { dest = mappings.getChannelOrZone(channel,network); }
    catch (Exception e) { return null; }
    if (dest == null) return null;
    return Main.db.getZone(dest.toString());
  }
  boolean joinRemote(Object[] clientZone, Object[] peer) {
    String zone = (String)clientZone[3];
    if (!zone.startsWith("/Chat/Chatrooms")) return false;
    Object[] server = serverFor(peer);
    String network = networkName(server); Object dest;
    synchronized (mappings) { if ((dest = mappings.getChannelOrZone(clientZone[3],network)) != null) {
      if (dest instanceof String) invite(peer,server,(String)dest);
      else ((MPChannelUsers)dest).users.addElement(peer);
      return true; } }
    String channelName = makeChannelName(zone,network);
    MPChannelUsers users = new MPChannelUsers(this,channelName);
    mappings.addChannelZone(users,zone,network);
    users.users.addElement(peer);
    addChannelOption(clientZone,network);
    ((StreamConnection)server[18]).send("JOIN "+channelName(channelName)+"\n",false);
    return true; }
  boolean relayChannel(Connection connection, Object[] zone, String channelName, boolean forward) {
    Object[] peer = getPeer(connection);
    String network = networkName(peer);
    String dest = (String)zone[3];
    Object serverZone = mappings.getChannelOrZone(dest,network);
    if (serverZone == null) return false;
    if (serverZone instanceof String) return false;

    MPChannelUsers users = (MPChannelUsers)serverZone;
    if (forward) {
      synchronized (mappings) { int size = users.users.size(); for (int i=0; i < size; i++) {
        Object[] peer2 = (Object[])users.users.elementAt(i);
        peer2[4] = connection.getAddress();
        ((StreamConnection)peer[18]).send("INVITE "+(String)peer2[3]+" "+users.name+"\n",false); } }
      mappings.removeChannelOrZone(dest,network);
      mappings.addChannel(channelName,dest,network);
      return true; }
    else {
      mappings.removeChannelOrZone(dest,network);
      mappings.removeChannelOrZone(channelName,network);
      connection.send("PART "+channelName(channelName)+"\n",false);
      String nextName = nextChannelName(channelName);
      MPChannelUsers newUsers = new MPChannelUsers(this,nextName);
      mappings.addChannelZone(newUsers,dest,network);
      newUsers.users = users.users;
      connection.send("JOIN "+channelName(nextName)+"\n",false);
      return true;
    }
  }
  private String makeChannelName(String zone, String network) {
    String name = zone.substring("/Chat/Chatrooms".length()+1);
    if (name.indexOf(" ") != -1) name = name.replace(' ','-');
    name = name.toLowerCase();
    String channelName = "#"+name;
    if (channelName.length() > 32) channelName = channelName.substring(0,32); // Truncate name
    String next = channelName;
    int nextLength = next.length();
    int i=0;
    while (mappings.getChannelOrZone(next,network) != null) {
      next = (nextLength > 28 ? channelName.substring(0,28) : channelName)+"-"+i; i++ ;
    }
    return next; }
  private String nextChannelName(String name) {
    int length = name.length();
    int pos = name.lastIndexOf("-");
    if (pos == -1) return (length > 28 ? name.substring(0,28) : name)+"-"+0;
    String iterate = name.substring(pos+1); int iterInt = -1;
    try { iterInt = new Integer(iterate).intValue(); }
    catch (Exception e) { return (length > 28 ? name.substring(0,28) : name)+"-"+0; }
    return name.substring(0,pos)+"-"+(iterInt+1); }
  void addChannelOption(Object[] zone, String network) {
    String memberChannels = DB.getOption(zone,18,channelsOption);
    if (memberChannels == null)
      { DB.setOption(zone,18,channelsOption,network); return; }

    String[] tokens = Str.getTokens(memberChannels,",");
    for (int i=0; i < tokens.length; i++) if (tokens[i].equals(network)) return;
    DB.setOption(zone,18,channelsOption,memberChannels+","+network); }

  void loadPendingJoins() {
    QueryField[] fields = new QueryField[] { new QueryField(8,25,new Byte((byte)7)) };
    Vector v = Main.db.query(6,fields,-1,0);
    int size = v.size();
    for (int i = 0; i < size; i++) {
      Object[] zone = (Object[])v.elementAt(i);
      String channels = DB.getOption(zone,18,channelsOption);
      if (channels == null) continue;
      String[] tokens = Str.getTokens(channels,",");
      for (int j=0, jlen = tokens.length; j < jlen; j++) {
        String zoneName = (String)zone[3];
        String channel = makeChannelName(zoneName,tokens[j]);
        pendingJoins.addElement(new String[] { tokens[j],channel,zoneName } );
      }
    } }

  void clearProtocolFlags() {
    QueryField[] fields = new QueryField[] { new QueryField(8,25,new Byte((byte)7)) };
    Vector channels = Main.db.query(6,fields,-1,0);
    int size = channels.size();
    for (int i = 0; i < size; i++) {
      Object[] zone = (Object[])channels.elementAt(i);
      String prots = DB.getOption(zone,18,channelsOption);
      if (prots == null) continue;

      fields = new QueryField[] { new QueryField(4,28,(Zone)zone[1]) };
      Vector members = Main.db.query(7,fields,-1,0);
      int msize = members.size();
      for (int j = 0; j < msize; j++) {
        Object[] peer = Main.db.getPeer((String)((Object[])members.elementAt(j))[3]);
        if (DefaultDB.getProtocolNo(peer) == subprotocolNo && DB.getFlag(peer,15)<2)
          DB.setFlag(peer,15,2); }
    } }

  void flushPendingJoins(Connection connection) {
    String network = networkName(getPeer(connection));
    int size = pendingJoins.size();
    for (int i = 0; i < size; i++) {
      String[] data = (String[])pendingJoins.elementAt(i);
      if (data[0].equals(network)) {
        rejoin(connection,data[0],data[1],data[2]);
        pendingJoins.removeElementAt(i);
        i--; size--;
      }
    } }
  void rejoin(Connection connection, String network, String channel, String zone) {
    relinkChannel(network,channel,Main.db.getZone(zone));
    connection.send("JOIN "+channelName(channel)+"\n",false); }

  void relinkChannel(String network, String channel, Object[] zone) {
    String name = (String)zone[3];
    mappings.removeChannelOrZone(channel,network);
    mappings.removeChannelOrZone(name,network);
    MPChannelUsers users = new MPChannelUsers(this,channel);
    mappings.addChannelZone(users,name,network);

    QueryField[] fields = new QueryField[] { new QueryField(4,28,(Zone)zone[1]) };
    Vector v = Main.db.query(7,fields,-1,0);
    int size = v.size();
    for (int i = 0; i < size; i++) {
      Object[] peer = Main.db.getPeer((String)((Object[])v.elementAt(i))[3]);
      if (DefaultDB.getProtocolNo(peer) == subprotocolNo) users.users.addElement(peer);
    } }

  void suspendChannels(Connection connection) {
    String network = networkName(getPeer(connection));
    QueryField[] fields = new QueryField[] { new QueryField(8,25,new Byte((byte)7)) };
    Vector v = Main.db.query(6,fields,-1,0);
    int size = v.size();
    for (int i = 0; i < size; i++) {
      Object[] zone = (Object[])v.elementAt(i);
      String channels = DB.getOption(zone,18,channelsOption);
      if (channels == null) continue;

      boolean found = false;
      String[] tokens = Str.getTokens(channels,",");
      for (int j=0; j < tokens.length; j++) if (tokens[j].equals(network))
        { found = true; break; }
      if (!found) continue;

      String zoneName = (String)zone[3];
      Object mapped = mappings.getChannelOrZone(zoneName,network);
      if (mapped == null) continue; // not linked yet: its join is still pending
      String channel = mapped.toString();
      QueryField[] fields1 = new QueryField[] { new QueryField(4,28,(Zone)zone[1]) };
      Vector members = Main.db.query(7,fields1,-1,0);
      int msize = members.size();
      for (int j = 0; j < msize; j++) { Object[] member = (Object[])members.elementAt(j);
        Object[] peer = Main.db.getPeer((String)member[3]);
        if (DefaultDB.getProtocolNo(peer) == subprotocolNo && peer[4].equals(connection.getAddress())) {
          DB.setFlag(member,5,0);
          Main.protocol.forward(3,null,null,zoneName,null,DefaultDB.toUser(peer),0,null,0,1);
        } }
      mappings.removeChannelOrZone(channel,network);
      mappings.removeChannelOrZone(zoneName,network);
      pendingJoins.addElement(new String[] { network,channel,zoneName } );
    } }

  void removePending(String network) {
    int size = pendingJoins.size();
    for (int i = 0; i < size; i++)
      if (((String[])pendingJoins.elementAt(i))[0].equals(network)) {
        pendingJoins.removeElementAt(i);
        i--; size--; } }


  public boolean startChat(String arg1, String arg2) { return true; }
  public boolean isReadOnly(String user, String privacy) { return false; }
  public String userToDisplay(String user) { int slash = user.lastIndexOf('/'); if (slash < 0) return user; else return user.substring(0,slash); }
  public String displayToUser(String display) { return display+"/"; }

  public void setDisplayedStatus(int status) {}
  public int peerQueryFields(int result) { return -1; }
  public int getChatZoneTypes() { return 3; }
  public boolean isProfileSupport(boolean arg1) { return false; }
  public boolean loadZoneProfile(Object[] arg1, int arg2) { return false; }
  public boolean loadPeerProfile(Object[] arg1, int arg2) { return false; }
  public void loadCustomEmoticon(Object[] arg1, String arg2) {}
}
