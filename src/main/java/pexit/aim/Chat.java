/*
 * Handles SNAC family 0x000e, the chat rooms. sendMsg resolves a room from a destination and sends
 * the message as subtype 0x5 on that room's own connection. Incoming subtype 0x2 binds a
 * connection to its ChatRoom and invites zone members who are not yet present. Subtypes 0x3 and
 * 0x4 record members entering and leaving, and 0x6 shows a received message through
 * Main.ui.showChat. initService opens the connection for a redirected service. The static wantZone
 * tracks a room whose join is pending: rejoinWantZone sets it, handleRoomInfo clears it when that
 * room's info arrives, and aimfailure cleans up its zone when no room was bound.
 */
package pexit.aim;

import java.io.IOException;
import java.util.Vector;

import pexit.Connection;
import pexit.DB;
import pexit.DefaultDB;
import pexit.Main;

public class Chat implements Family{

    public static short family = 0x000e;
    private static short version   = 0x0001;
    private static short toolId;
    private static short toolVersion;

    /**
     * Shared by all instances. It names the room a join was requested for until that room's info
     * arrives.
     */
    public  static ChatRoom wantZone;

    private SNAC    out = null;

    public Chat(){
	family = 0x000e;
	version = 0x1;
	toolId = 0x0004;
	toolVersion = 0x0001;
    }

    public short getFamily(){
	return family;
    }

    public short getFVersion(){
	return version;
    }

    public boolean load(){
	return false;
    }

    public boolean sendMsg(Object[] source, String protocol, String destination, 
			   String zonename, String message, Object[] msgattrs, int flags)
    {
	// Client.chatZone[3] is a name prefix. A destination that starts with it names the room after
	// the prefix plus one separator character, so prefix "chat" and destination "chat/lobby" give
	// "lobby". Other destinations are resolved through zmps.
	String memo = (String)Client.chatZone[3];
	ChatRoom room;
	
	if(destination.startsWith(memo))
	    room = AimLib.findChatRoom(destination.substring(memo.length()+1));
	else{
	    room = (ChatRoom)AimLib.zmps.getChannelOrZone(destination,null);
	}
	// Returns false without sending when no room matches, or when handleRoomInfo has not yet bound
	// a connection to the room.
	if(room==null || room.chat == null)
	    return false;
	
	ChatMessage cm = new ChatMessage(message,msgattrs);
	AimConnection ac = room.chat;
	SNAC snac = new SNAC(Chat.family,(short)0x0005,(byte)0,(byte)0,cm.getData());
	((Connection)ac).send(new FlapOut(new Header(snac, ++ac.sequence), snac),true);
	return true;
    }

    public short getToolId(){
	return toolId;
    }

    public short getToolVersion(){
	return toolVersion;
    }

    public void snachandler(AimConnection acon, SNAC snac){
	
        int st = snac.st & 0xff;
	
        switch(st){
	case 0x2:
	    handleRoomInfo(acon,snac);
	    break;
	case 0x3:
	    handleUserInfo(acon,snac,true);
	    break;
        case 0x4:
	    handleUserInfo(acon,snac,false);
	    break;
	case 0x6:
            handleRoomUser(acon,snac);
            break;
        }
    }

    private void handleRoomInfo(AimConnection acon, SNAC snac){
	// The minimum of 3 bytes covers the 2-byte exchange and the cookie length byte.
	if(snac.data==null || snac.data.length<3)return;
	String roomname = null;
	int count = 0;
	short exchange = (short)AimLib.getShort(snac.data,count);
	count+=2;
	byte length = snac.data[count++];
	// A negative length byte, meaning one above 127, drops the packet. The +3 reserves the 2-byte
	// instance and the following byte. For example, a 20-byte payload with length 10 gives count
	// 3, and 3+10+3=16 fits.
	if(length < 0 || count + length + 3 > snac.data.length)return;
	String cookie = new String(snac.data,count,length);
	count+=length;
	short instance = (short)(AimLib.getShort(snac.data,count));
	count+=2;

	length = snac.data[count++];
	// Only a value of exactly 2 is accepted here. The 2-byte value after it is read into roomid,
	// and everything after that is parsed as a flat TLV list.
	if(length != 0x2) return;
	if(count + 2 > snac.data.length)return;

	short roomid = (short)(AimLib.getShort(snac.data,count));
	count+=2;

	byte[] temptlvs = new byte[snac.data.length - count];
	System.arraycopy(snac.data,count,temptlvs,0,temptlvs.length);

	Vector tlvs = AimLib.parseTLVs(temptlvs,0,false);
	TLV tlv = null;
	//room name
	if((tlv=AimLib.getTLV(tlvs,0x6a))!=null){
	    byte[] data = tlv.data;
	    roomname = new String(data);
	}
	// Without TLV 0x6a the packet is ignored. The room must also already be known to findChatRoom,
	// or the connection stays unbound.
	if(roomname==null)return;

	ChatRoom cr = AimLib.findChatRoom(roomname);
	if(cr==null)return;

	// Binds both ways. The connection's chatroom is used by handleUserInfo, handleRoomUser and
	// aimfailure, and the room's chat is used by sendMsg.
	acon.chatroom = cr;
	cr.roomname = roomname;
	cr.chat = acon;

	cr.ck = cookie;
	// Each numeric TLV is read only when long enough: 2 bytes for the shorts, and 4 for 0xCA's
	// getInt.
	if((tlv=AimLib.getTLV(tlvs,0x6f))!=null && tlv.data.length>=2){
	    cr.usercount = (short)AimLib.getShort(tlv.data,0);
        }

	if((tlv=AimLib.getTLV(tlvs,0x73))!=null){
	    byte[] data = tlv.data;
	}

	if((tlv=AimLib.getTLV(tlvs,0xC9))!=null && tlv.data.length>=2){
	    cr.flags = (short)AimLib.getShort(tlv.data,0);
        }
	if((tlv=AimLib.getTLV(tlvs,0xCA))!=null && tlv.data.length>=4){
	    cr.createtime = AimLib.getInt(tlv.data,0);
	}

	if((tlv=AimLib.getTLV(tlvs,0xD1))!=null && tlv.data.length>=2){
	    cr.maxmsglen = (short)AimLib.getShort(tlv.data,0);
	}

	if((tlv=AimLib.getTLV(tlvs,0xd2))!=null){
	    byte[] data = tlv.data;
	}

        if((tlv=AimLib.getTLV(tlvs,0xD3))!=null){
	    cr.roomdesc = new String(tlv.data);
        }
	if((tlv=AimLib.getTLV(tlvs,0xD4))!=null){
	}
	if((tlv=AimLib.getTLV(tlvs,0xD5))!=null){
	    byte[] data = tlv.data;
	}
	if((tlv=AimLib.getTLV(tlvs,0xD6))!=null){
	}
	if((tlv=AimLib.getTLV(tlvs,0xD7))!=null){
	}
	if((tlv=AimLib.getTLV(tlvs,0xD8))!=null){
	}
	if((tlv=AimLib.getTLV(tlvs,0xd9))!=null){
	}
	if((tlv=AimLib.getTLV(tlvs,0xda))!=null && tlv.data.length>=2){
	    cr.maxvisiblemsglen = (short)AimLib.getShort(tlv.data,0);
	}

	// The pending join is cleared only when this room equals wantZone.
	if(wantZone!=null)
	    if(wantZone.equals(cr))
		wantZone = null;
	//invite the room's aim members that are not yet in
	Client c = (Client) AimLib.main;
	// Takes the zone path from chatRoomPath, and falls back to the zmps mapping when Main.db has
	// no zone under that path.
	String zname = c.chatRoomPath(cr.roomname);
	if(Main.db.getZone(zname)==null)
	    zname = (String)AimLib.zmps.getChannelOrZone(cr,null);
	Vector members = Main.db.getMembers(zname,0,false);
	Object[] nextm = null;
	IM im = (IM)AimLib.findHandler(IM.family);
	// For each member, skips names not starting with Client.protocolName and our own screen name.
	// A record matching Main.getMyUser() is deleted. Members whose flag 5 is 3 or more, which
	// handleUserInfo sets on entry, are skipped. The rest are invited through IM by their peer
	// record's field 3, and flag 5 is reset to 0.
	for(int i = 0,loop=members.size();i<loop;++i){
	    nextm = (Object[])members.elementAt(i);
	    String nextm_3 = (String)nextm[3];
	    if(!nextm_3.startsWith(Client.protocolName))continue;
            if(nextm_3.equals(Client.getMyName(true)))continue;
	    if(nextm_3.equals(Main.getMyUser())){
		Main.db.deleteRecord(7,nextm);
		continue;
	    }
	    if(DB.getFlag(nextm,5) >= 3)continue;
	    String log = (String)Main.db.getPeer(nextm_3.toLowerCase())[3];
	    im.invitePeer(cr.roomname,log,null);
	    DB.setFlag(nextm,5,0);
	}
    }

    private void handleUserInfo(AimConnection ac, SNAC snac, boolean enter){
	UserInfo ui = AimLib.getUserInfo(ac,snac.data,true);
	Client c = (Client) AimLib.main;


	// Join and leave notices for our own screen name are ignored.
	if(ui.screenname.equals(Client.getMyName(true))){
	    return;
        }
	String zonename = null;
	// Until room info arrives, ac.chatroom is null, so the pending wantZone supplies the zone
	// path.
	if(ac.chatroom==null){
	    if(wantZone!=null)
		zonename = c.chatRoomPath(wantZone.roomname);
	}else{
	    zonename = c.chatRoomPath(ac.chatroom.roomname);
	}
	if(Main.db.getZone(zonename)==null){
		zonename = (String)AimLib.zmps.getChannelOrZone(ac.chatroom,null);
	}
	Object[] iu = 
	    Main.db.getPeer(Client.subprotocolNo, ui.screenname.toLowerCase(), null);
	AimLib.setPeerDoing(iu,ui);
	Object[] member = Main.db.getMember(zonename,DefaultDB.toUser(iu),false);
	
	// On entry, flag 5 is set to 3 so handleRoomInfo's invite loop skips this member. On leaving,
	// the member record is deleted. In both cases the "verify" option is set to "verified".
	if(member!=null){
	    if(enter)DB.setFlag(member,5, 3);
	    else Main.db.deleteRecord(7,member);
	    DB.setOption(member,7,"verify","verified");
	}
    }

    private void handleRoomUser(AimConnection ac, SNAC snac){
	ChatRoom room = ac.chatroom;
	if(room==null)return;
	String zoname = ((Client) AimLib.main).chatRoomPath(room.roomname);
	Object[] zone = Main.db.getZone(zoname);
	if(zone==null)
	    zone = Main.db.getZone((String)AimLib.zmps.getChannelOrZone(room,null));
	if(zone==null)
	    return;
	int index = 0;
	// Needs at least 10 bytes: 8 bytes read into effect, then a 2-byte value that must equal 3.
	if(snac.data==null || snac.data.length < 10)return;

	byte[] effect = AimLib.getBytes(snac.data,index,8);
	index += 8;
	int exchange = AimLib.getShort(snac.data,index);
	index+=2;
	if(exchange!=3)return;

	byte[] data = new byte[snac.data.length - index];
	System.arraycopy(snac.data,index,data,0,data.length);

	Vector tlvs = AimLib.parseTLVs(data,0,false);
	// TLV 0x3 carries the sender's user info. The sender is marked online and its doing state is
	// updated.
	TLV tlv = AimLib.getTLV(tlvs,0x0003);
	Object[] peer = null;
	if(tlv!=null){
	    UserInfo ui = AimLib.getUserInfo(ac,tlv.data,true);
	    peer = Main.db.getPeer(Client.subprotocolNo,ui.screenname.toLowerCase(),null);
	    AimLib.setPeerDoing(peer,ui);
	    AimLib.setPeerOnline(peer,1);
	}
	tlv = AimLib.getTLV(tlvs,0x0001);

	// TLV 0x5 holds nested TLVs with the text in sub-TLV 0x1. Without that sub-TLV, or without a
	// sender from TLV 0x3, nothing is shown.
	if((tlv = AimLib.getTLV(tlvs,0x0005))!=null)
	{
	    Vector subtlvs = AimLib.parseTLVs(tlv.data,0,false);
	    tlv = AimLib.getTLV(subtlvs,0x0001);
	    if(tlv==null)return;
	    String memo = new String(tlv.data);
	    if(peer==null)return;
	    
	    // A message from our own screen name is shown only in zones under Client.chatZonePath.
	    if(peer[3].equals(Client.up.username))
		if(!((String)zone[3]).startsWith(Client.chatZonePath))return;
	    int flags = 49;
	    Main.ui.showChat(0,(String)zone[3],DefaultDB.toUser(peer), null,
			     Main.protocol.getMyUser(Client.subprotocolNo),
			     null,memo, null, flags, 0, true, -1L, true, false, true);
	}
    }

    public void initFamily(AimConnection acon){}

    public void sendOut(AimConnection acon, short flag, byte[] message){}

    public void initService(ServiceRedirect sr){
	// The service peer is keyed "aim" plus the family as a decimal number, so 0x000e gives
	// "aim14". Its address is set to ip:authPort before the connection is opened.
	Object[] service = Main.db.getPeer(Client.subprotocolNo, "aim" + Chat.family, null);
	service[4] = sr.ip + ":" + AimLib.authPort;
	DB.setFlag(service,15,8);
        AimConnection servicecon = 
	    (AimConnection)Main.protocol.addConnection(sr.ip + ":" + AimLib.authPort,AimLib.main,-1, out,0);
        // Tags the new connection with this family and the redirect cookie, then registers it in
        // AimLib.ServiceConnects.
        servicecon.family = Chat.family;
        servicecon.cookie = sr.cookie;
        AimLib.ServiceConnects.addElement(servicecon);
    }

    public boolean isReady(){
	return false;
    }

    public void readyInit(AimConnection acon){

    }

    /**
     * Does nothing below 3 or with no member. Only zones under chatZonePath plus "/" may invite,
     * and the room is the rest of the path. For example, if chatZonePath were "aim/chat", zone
     * "aim/chat/lobby" would give "lobby". After the invite, flag 5 is reset to 0 and "verify" is
     * set to "no".
     */
    protected void invitePeer(String zonename, Object[] cu, int percent){
	if(percent < 3 || cu==null)return;
	if(!zonename.startsWith(Client.chatZonePath + "/")){
	    Main.status(1, Client.protocolName + ": " + 
                        zonename + " is not allowed to invite peer");
            return;
	}
        String room = zonename.substring((Client.chatZonePath + "/").length());
	IM im = (IM)AimLib.findHandler(IM.family);
	String peer = DefaultDB.toName((String)cu[3]);
	im.invitePeer(room,peer,null);
	DB.setFlag(cu,5,0);
	DB.setOption(cu,7,"verify", "no");
    }
    
    protected void checkInvite(String zonename, Object[] z, Object[] cu,
			     int percent, int percent2)
    {
        // Both values are clamped to 3. An invite goes out when both are 0, or when percent is 3
        // and percent2 is below it. For example, (5,1) becomes (3,1) and invites, (0,0) invites,
        // and (2,2) does nothing.
        if(percent >= 3)
            percent = 3;
        if(percent2 >= 3)
            percent2 = 3;
	if(percent==percent2)
            if(percent==0)
                invitePeer(zonename,cu,3);
        switch(percent){
        case 3:
            if(percent2 < percent)invitePeer(zonename,cu,3);
            break;
        }
    }
    
    public void sendOther(AimConnection acon, SNAC snac){
    }

    private void rejoinWantZone(AimConnection acon){
	if(acon.chatroom==null)
	    return;
	// Rejoins only while the room's zone still exists in Main.db. Setting wantZone lets the next
	// room info clear it, and the room's chat request goes out with flag 0x4 through the GService
	// handler on the server connection.
	if(Main.db.getZone(((Client)AimLib.getMain()).chatRoomPath(acon.chatroom.roomname))==null)return;
	Chat.wantZone = acon.chatroom;
	AimLib.getGService().sendOut(Client.serverConnection,(short)0x4,acon.chatroom.getChatRequest());
    }
    
    public boolean aimfailure(AimConnection acon, Exception cause){
	boolean willClose = false;
	// Only an IOException makes the return value true. The chat service connection is removed in
	// every case.
	if(cause instanceof IOException)
	    willClose = true;
	AimLib.removeServiceConnection(Chat.family);
	if(acon.chatroom!=null){
	    rejoinWantZone(acon);
	    return willClose;
	}
	if(wantZone!=null){
	    Main.status(2,"aim failed to join " + wantZone.roomname);
	    // The zone name must be read before removeChannelOrZone, because that call drops the
	    // mapping it comes from.
	    String zonename = (String)AimLib.zmps.getChannelOrZone(wantZone,null);
	    AimLib.zmps.removeChannelOrZone(wantZone, null);
	    Object[] zone = Main.db.getZone(zonename);
            // Returns true when no zone exists. Otherwise the zone's members whose names start
            // with Client.protocolName are deleted, and the zone itself is deleted only when it
            // lies under chatZonePath.
            if(zone==null)return true;
                Vector members = Main.db.getMembers(zonename, 0, false);
                Object[] member = null;
                for(int i = 0, loop=members.size(); i  < loop; ++i){
                    member = (Object[])members.elementAt(i);
                    if( ((String)member[3]).startsWith(Client.protocolName))
                        Main.db.deleteRecord(7, member);
                }
                if(zonename.startsWith(Client.chatZonePath))
                    Main.db.deleteRecord(6,zone);
	}
	return willClose;
    }
}
