/*
 * Holds one chat room's details, which ChatNav.parseinfo_create fills in, and builds the request
 * for that room's chat connection.
 */
package pexit.aim;

public class ChatRoom {
    public String roomname;
    public String fqcn;
    public short flags, exchange=AimLib.exchange;
    public int createtime;
    public short maxmsglen;
    public short maxoccupancy, maxvisiblemsglen;
    public short usercount;
    public String roomdesc;
    public byte createperms;
    public String ck;
    public AimConnection chat;
    public AimConnection chatNav;

    public ChatRoom(String roomname,
    AimConnection chat, AimConnection chatNav) {
	this.roomname = roomname;
	this.chat = chat;
	this.chatNav = chatNav;
    }

    /**
     * Requires ck to be set. Writes two bytes from 4, a cookie length byte, the cookie and the
     * flags, wraps them in TLV 1 and prefixes Chat.family; a 10-character cookie gives 15 inner
     * bytes.
     */
    public byte[] getChatRequest() {
	short fam = Chat.family;
	int pos=0;
	byte[] a = new byte[5+ck.length()];
	System.arraycopy(AimLib.getBytes(4,16),0,a,pos,2);
	pos+=2;
	System.arraycopy(new byte[] {(byte)ck.length()},0,a,pos,1);
	pos+=1;
	System.arraycopy(ck.getBytes(),0,a,pos,ck.length());
	pos+=ck.length();
	System.arraycopy(AimLib.getBytes(flags,16),0,a,pos,2);
	TLV req = new TLV((short)0x0001,a);
	a = req.getData();
	byte[] c = new byte[2+a.length];
	System.arraycopy(AimLib.getBytes(fam,16),0,c,0,2);
	System.arraycopy(a,0,c,2,a.length);
	return c;
    }

}
