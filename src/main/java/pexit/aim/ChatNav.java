/*
 * Runs the chat-navigation service family. create builds a room-creation SNAC and sends it on this
 * family's service connection if one exists. If none exists, navredirectSend parks the SNAC in out
 * and asks the general service (type 4) for this family; initService then opens the connection
 * with out attached. Replies reach snachandler, where subtype 0x09 fills the matching ChatRoom and
 * sends its chat request. aimfailure drops the broken connection and replays its last request.
 */
package pexit.aim;

import java.io.IOException;
import java.util.Vector;

import pexit.DB;
import pexit.Main;

public class ChatNav implements Family {
    public static short family=0x000d;
    private static short toolId=0x10;
    private static short toolVersion=0x047b;
    private static short version = 1;
    private boolean ready;
    private String create = "create";
    private String lang = "en";
    private String charset = "us-ascii";
    private SNAC out = null;
    private boolean inited = false;

    public ChatNav() {
	toolId=0x10;
	toolVersion=0x047b;
    }

    public short getFamily() {
	return family;
    }

    public boolean load() {
	return false;
    }

    public short getFVersion() {
	return version;
    }

    public short getToolId() {
	return toolId;
    }

    public short getToolVersion() {
	return toolVersion;
    }

    public void setOut(SNAC out) {
	this.out = out;
    }

    /**
     * Returns false without sending when zmps already holds six or more entries. Otherwise it
     * registers the room and returns true, even when the request is only queued until a service
     * connection exists.
     */
    public boolean create(String zone) {
	if (AimLib.zmps.getSize() >= 6) {
	    Main.status(2, "You have too many AIM chat rooms");
	    Vector clists = Main.db.getMembers(zone);
	    // Walks backwards so that removeElement never shifts an entry still to be visited. It
	    // drops rows whose fourth column starts with this client's protocol name.
	    for (int j=clists.size()-1; j >= 0; j--) {
		Object[] o = (Object[])clists.elementAt(j);
		if (((String)o[3]).startsWith(Client.protocolName))
		    clists.removeElement(o);
	    }
	    return false;
	}
	AimConnection ca = AimLib.findServiceConnection(family);
	int last = zone.lastIndexOf("/");
	String exchange = zone;
	// The text after the last slash becomes the room name, so zone "a/b/room" gives "room". With
	// no slash, lastIndexOf returns -1 and the whole zone is used.
	String exchangename = zone.substring(last+1);
	ChatRoom zn = null;
	// The room is registered before the request goes out because parseinfo_create finds it by this
	// name. TLV 211 below is 0xd3, the same name TLV the reply carries.
	zn = AimLib.addChatRoom(exchangename, null, ca);
	AimLib.zmps.addChannelZone(exchange, zn, null);

	byte[] a = new byte[5];
	a[0] = (byte)0xff;
	a[1] = (byte)0xff;
	a[2] = (byte)0x01;
	a[3] = (byte)0x00;
	a[4] = (byte)0x03;

	TLV dat = new TLV((short)215,lang.getBytes());
	TLV dat2 = new TLV((short)214,charset.getBytes());
	TLV dat3 = new TLV((short)211,exchangename.getBytes());
	// The layout is two leading bytes, a length byte, the word create, five fixed bytes, then
	// three TLVs. With create's six letters the part before the TLVs is 2+1+6+5=14 bytes.
	byte[] c = new byte[3+create.length()+a.length+dat.getLength()+dat2.getLength()+dat3.getLength()];
	int pos=0;
	System.arraycopy(AimLib.getBytes(4,16),0,c,pos,2);
	pos+=2;
	System.arraycopy(new byte[] {(byte)create.length()},0,c,pos,1);
	pos++;
	System.arraycopy(create.getBytes(),0,c,pos,create.length());
	pos+=create.length();
	System.arraycopy(a,0,c,pos,a.length);
	pos+=a.length;
	System.arraycopy(dat.getData(),0,c,pos,dat.getLength());
	pos+=dat.getLength();
	System.arraycopy(dat2.getData(),0,c,pos,dat2.getLength());
	pos+=dat2.getLength();
	System.arraycopy(dat3.getData(),0,c,pos,dat3.getLength());

	SNAC f = new SNAC(family,(short)0x0008,(byte)0,(byte)0,c);
	if (ca == null) {
	    navredirectSend(f);
	} else {
	    ca.other = f;
	    ca.send(new FlapOut(new Header(f,++ca.sequence),f),false);
	}
	return true;
    }

    public void init(AimConnection ca) {
    }

    /**
     * Points this family's peer record at the redirect IP on the auth port and opens a connection
     * there, passing the parked out SNAC. The connection is tagged with the family and redirect
     * cookie and then registered as a service connection.
     */
    public void initService(ServiceRedirect sr) {
	Object[] peer = Main.db.getPeer
	    (Client.subprotocolNo, "aim"+getFamily(), null);
	peer[4] = sr.ip + ":" + AimLib.authPort;
	DB.setFlag(peer, 15, 8);
	AimConnection s = (AimConnection)
	    Main.protocol.addConnection
	    (sr.ip+":"+AimLib.authPort, AimLib.main, -1, out, 0);
	s.family = family;
	s.cookie = sr.cookie;
	AimLib.ServiceConnects.addElement(s);
    }


    public void snachandler(AimConnection ca, SNAC sn) {
	int st = sn.st & 0xff;
	switch(st) {
	case 0x09:
	    getNavInfo(ca,sn);
	    break;
	}
    }

    public void sendOut(AimConnection ca, short type, byte[] b) {
	switch(type) {
	default:
	    return;
	}
    }

    public void readyInit(AimConnection ca) {
    }

    public void initFamily(AimConnection ca) {
    }

    public void sendOther(AimConnection ca, SNAC f) {
	ca.send(new FlapOut(new Header(
    		       f, ++ca.sequence),f),false);
    }

    /**
     * Returns true only for an IOException. It removes the service connection first and then
     * passes con.other, the SNAC stored by create (possibly null), to navredirectSend.
     */
    public boolean aimfailure(AimConnection con, Exception e) {
	boolean ovr=false;
	if (e instanceof IOException)
	    ovr=true;
	AimLib.removeServiceConnection(family);
	Object plzwork = con.other;
	navredirectSend(plzwork);
	return ovr;
    }

    public boolean isReady() {
	return ready;
    }

    /**
     * If a service connection exists and o is a SNAC, the SNAC is sent directly. Otherwise the
     * SNAC is stored in out (null when o is not a SNAC), and, if the server connection is up, a
     * type 4 request for this family is sent, which leads to initService.
     */
    public void navredirectSend(Object o) {
	SNAC sn=null;
	if (o instanceof SNAC)
	    sn = (SNAC)o;
	AimConnection ca = AimLib.findServiceConnection(ChatNav.family);
	if (ca != null && sn != null) {
	    ca.send(new FlapOut(
	    new Header(sn, ++ca.sequence),sn),false);
	} else {
    	    SNAC haha = null;
	    haha = sn;
	    short fval = family;
	    out = haha;
	    if (Client.serverConnection != null)
		AimLib.getGService().sendOut(Client.serverConnection,
		(short)4,AimLib.getBytes(fval,16));
	}
    }


    public void getNavInfo(AimConnection ca, SNAC sn) {
	Session conn = ca.next;
	ChatRoom zoner = parseinfo_create(ca,sn);
	if (zoner == null || zoner.ck == null)
	    return;
	byte[] chatRequest = zoner.getChatRequest();
	AimLib.getGService().sendOut(Client.serverConnection,
	(short)4,chatRequest);
	Chat.wantZone = zoner;
    }

    /**
     * Reads only the first outer TLV: a two-byte exchange, a length-prefixed cookie, a two-byte
     * instance, a byte that must be 2, a two-byte length, then inner TLVs. Returns null on short
     * data or an unknown name; otherwise it overwrites the room's details, with 0 where a numeric
     * TLV is absent or too short.
     */
    public ChatRoom parseinfo_create(AimConnection con, SNAC sn) {
	Vector outer_tlvs = AimLib.parseTLVs(sn.data, 0,false);
	if (outer_tlvs.size() <= 0)
	    return null;
	int pos=0;
	byte[] d = ((TLV)outer_tlvs.elementAt(0)).data;
	if (d == null || d.length < 3)
	    return null;
	int exchange = AimLib.getShort(d, pos);
	pos+=2;
	int namel = d[pos] & 0xff;
	pos++;
	// After the first three bytes, the cookie, instance, check byte and length need namel+5 bytes.
	// So namel 4 requires 12 bytes in all.
	if (d.length - pos < namel + 5)
	    return null;
	String ckinfo = new String(d, pos, namel);
	pos+=namel;
	int instance = AimLib.getShort(d, pos);
	pos+=2;
	if (d[pos] != 2)//not chat!
	    return null;
	pos++;
	short inst_len = (short) AimLib.getShort(d, pos);
	pos+=2;
	byte[] inst = new byte[d.length - pos];
	System.arraycopy(d, pos, inst, 0, inst.length);
	Vector inner_tlvs = AimLib.parseTLVs(inst, 0, false);
	String fqcn = null;
	short flags = 0;
	int createtime = 0;
	short maxmsglen = 0;
	short maxoccupancy = 0;
	String name = null;
	byte createperms = 0;
	TLV index;
	if ((index = AimLib.getTLV(inner_tlvs, 0x006a)) != null) {
	    byte[] shit = index.data;
	    fqcn = new String(shit);
	}
	if ((index = AimLib.getTLV(inner_tlvs,0x00c9)) != null
	    && index.data != null && index.data.length >= 2)
	    flags = (short) AimLib.getShort(index.data, 0);
	if ((index = AimLib.getTLV(inner_tlvs,0x00ca)) != null
	    && index.data != null && index.data.length >= 4)
	    createtime = AimLib.getInt(index.data, 0);
	if ((index = AimLib.getTLV(inner_tlvs,0x00d1)) != null
	    && index.data != null && index.data.length >= 2)
	    maxmsglen = (short) AimLib.getShort(index.data, 0);
	if ((index = AimLib.getTLV(inner_tlvs,0x00d2)) != null
	    && index.data != null && index.data.length >= 2)
	    maxoccupancy = (short) AimLib.getShort(index.data, 0);
	if ((index = AimLib.getTLV(inner_tlvs,0x00d3)) != null) {
	    byte[] shit = index.data;
	    name = new String(shit);
	}
	if ((index = AimLib.getTLV(inner_tlvs,0x00d5)) != null
	    && index.data != null && index.data.length >= 1)
	    createperms = index.data[0];

	if (name == null)
	    return null;

	ChatRoom zoner = AimLib.findChatRoom(name);
	if (zoner == null)
	    return null;

	zoner.fqcn = fqcn;
	zoner.flags = flags;
	zoner.createtime = createtime;
	zoner.maxmsglen = maxmsglen;
	zoner.maxoccupancy = maxoccupancy;
	zoner.createperms = createperms;
	zoner.ck = ckinfo;
	return zoner;
    }

}
