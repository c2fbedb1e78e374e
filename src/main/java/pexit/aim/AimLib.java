/*
 * Shared helper layer for the AIM/ICQ client. It holds the registry of family handlers, the
 * byte-order helpers, TLV parsing and peer status updates. The constructor fills clientfamilies in
 * a fixed order, ending with the ICQ instance. findHandler searches that vector one entry at a
 * time by family number, and send, initFamilies, initUser, clientReady and initService all route
 * through it. Incoming buffers are split into TLVs by parseTLVs, then read into UserInfo and
 * Profile objects by getUserInfo and parseAuth, while static vectors track open service
 * connections by family and chat rooms by name. The constructor must run before any lookup: until
 * then clientfamilies is empty and ServiceConnects is null.
 */
package pexit.aim;

import java.awt.Color;
import java.awt.Font;
import java.security.MessageDigest;
import java.util.Random;
import java.util.Vector;

import pexit.Bytes;
import pexit.Connection;
import pexit.DB;
import pexit.DefaultDB;
import pexit.GroupManager;
import pexit.Layout;
import pexit.Main;
import pexit.MessageDataOutput;
import pexit.ScanStruct;
import pexit.UserInterface;
import pexit.ZoneMappings;
import pexit.plugins.PeerHandler;

/**
 * All state is static, so every caller shares one registry; constructing a second instance appends
 * a second set of handlers, and findHandler keeps returning the first set.
 */
public class AimLib {

    /** Aim Version Login **/
    public static int snacid = 0;

    public static byte channel1 = 0x01;
    public static byte channel2 = 0x02;
    public static byte channel3 = 0x03;
    public static byte channel4 = 0x04;

    /**
     * Set only by parseTLVs in KRAB mode, from the length-prefixed string at the start of the
     * buffer; stays null until that runs.
     */
    public static String key;
    public static String authPort = "5190";
    /**
     * Hashed after the screen name and password in encode_password_md5, so changing it changes
     * every digest produced there.
     */
    public static String AIM_MD5_STRING = "AOL Instant Messenger (SM)";

    /**
     * Bits OR-ed into UserInfo.present by getUserInfo, one per recognised TLV type, so a caller
     * can tell which fields were actually filled rather than left at their defaults.
     */
    public static int AIM_USERINFO_PRESENT_FLAGS = 0x0001;
    public static int AIM_USERINFO_PRESENT_MEMBERSINCE = 0x0002;
    public static int AIM_USERINFO_PRESENT_ONLINESINCE = 0x0004;
    public static int AIM_USERINFO_PRESENT_IDLE = 0x0008;
    public static int AIM_USERINFO_PRESENT_ICQEXTSTATUS = 0x0010;
    public static int AIM_USERINFO_PRESENT_ICQIPADDR = 0x0020;
    public static int AIM_USERINFO_PRESENT_ICQDATA = 0x0040;
    public static int AIM_USERINFO_PRESENT_CAPABILITIES = 0x0080;
    public static int AIM_USERINFO_PRESENT_SESSIONLEN = 0x0100;

    /**
     * Tested against the status word in setPeerStatus for peers that isICQ does not treat as ICQ.
     */
    public static int AIM_FLAG_AWAY = 0x0020;
    public static int AIM_MODULENAME_MAXLEN = 16;

    public static int STATUS_OFFLINE = -1;
    public static int STATUS_ONLINE = 0;
    public static int STATUS_INVISIBLE = 0x100;
    public static int STATUS_DND = 0x13;
    public static int STATUS_OCCUPIED = 0x11;
    public static int STATUS_NA = 0x05;
    public static int STATUS_AWAY = 0x01;
    public static int STATUS_FFC = 0x20;

    public static int curent_status;

    public static String chatInviteMsg = "join me in this chat";

    public static String FILETYPE = "text/x-*";
    public static short exchange = 0x0004;

    /** End Aim Version Login Section **/

    public static Vector clientfamilies = new Vector();
    public static Vector hostFamilyVersion = new Vector();

    public static Vector RateClass = new Vector();
    public static Vector ServiceR = new Vector();

    /**
     * Created in the constructor, not at class load, so findServiceConnection,
     * removeServiceConnection and addServiceConnection throw NullPointerException if called before
     * an AimLib exists.
     */
    public static Vector ServiceConnects;

    /**
     * Searched case-insensitively by room name; setChatRoomConnection updates the first match
     * instead of adding a second entry.
     */
    public static Vector chatRooms = new Vector(3); // will hold chatRoom objects. see chatRoom

    public static short [] serverfamilies;
    public static ZoneMappings zmps = new ZoneMappings();
    /**
     * classCache is assigned here, before its own declaration; that declaration has no
     * initializer, so the cached class is kept. classForName turns a missing class into
     * NoClassDefFoundError during static initialisation.
     */
    public static Class clTlv = (AimLib.classCache == null) ? (AimLib.classCache = classForName("pexit.aim.TLV")) : AimLib.classCache;

    public static int INPUT_READ = 1;
    public static int INPUT_WRITE = 0;

    /**
     * Set by the constructor; getMain, setLoggedon and getHtmlMsg read it, so they need the
     * constructor to have run.
     */
    public static ICQ main = null;

    static Class classCache;

    /** AimLib constructor to be called when getting initialized.
      * It creates an instance of each known family.
      * Call this to initialize AimLib **/

    public AimLib(ICQ main){
        // ServiceConnects is replaced on each construction, while clientfamilies is only appended
        // to.
        ServiceConnects = new Vector();
        // Order matters only when two handlers report the same family number, because findHandler
        // returns the earlier one.
        clientfamilies.addElement(new Auth());
        clientfamilies.addElement(new Service());
        clientfamilies.addElement(new SSI());
        clientfamilies.addElement(new Info());
        clientfamilies.addElement(new BuddyList());
        clientfamilies.addElement(new IM());
        clientfamilies.addElement(new Invite());
        clientfamilies.addElement(new Popup());
        clientfamilies.addElement(new Admin());
        clientfamilies.addElement(new BOS());
        clientfamilies.addElement(new Chat());
        clientfamilies.addElement(new ChatNav());
        clientfamilies.addElement(new Search());
        clientfamilies.addElement(new Stats());
        clientfamilies.addElement(new Translate());
        clientfamilies.addElement(new Adverts());
        clientfamilies.addElement(new UnknowF());
        clientfamilies.addElement(new Mail());
        // The ICQ instance is itself a family handler, so findHandler(ICQ.family) returns it;
        // setLoggedon casts that result to ICQ.
        clientfamilies.addElement(main);


        // Writes the static field through this; inside the constructor the parameter shadows it,
        // so a bare main here would mean the argument.
        this.main = main;
    }
    
    public static ICQ getMain(){
        return main;
    }
    
    public static void initFamilies(AimConnection conn, byte [] flags){
        // Family 0 marks the main connection, which initialises families 1, 0x13, 2, 3, 4 and 9 in
        // that order. Any other connection initialises only its own family, and only when that
        // handler is a Client.
        if(conn.family == 0x00){
            // findHandler returns null for an unregistered family, so each number used here must
            // be present in clientfamilies.
            findHandler((short)0x01).initFamily(conn);
            findHandler((short)0x13).initFamily(conn);
            findHandler((short)0x02).initFamily(conn);
            findHandler((short)0x03).initFamily(conn);
            findHandler((short)0x04).initFamily(conn);
            findHandler((short)0x09).initFamily(conn);
        } else {
            Family f = findHandler(conn.family);
            if(f instanceof Client){
                Client c = (Client)f;
                c.init(conn);
            }
        }
    }
    
    /**
     * Treats a name as ICQ when the part before the first colon is all digits: "12345:x" gives
     * true and "ab12" gives false. A colon at index 0 is not cut, so ":12" gives false, and null
     * or empty gives false.
     */
    public static boolean isICQ(String friendly){
        if(friendly == null || friendly.length() == 0)
            return false;
        int id = friendly.indexOf((int)':');
        if(id > 0)
            friendly = friendly.substring(0, id);
        boolean icq = true;
        for(int i=0, sz=friendly.length(); i < sz; i++)
        	if( !icq || !Character.isDigit(friendly.charAt(i)))
        		return false;
        return icq;
    }    
    
    /**
     * Decides by the peer's flag 14 matching Client.icqSubprotocolNo, not by the shape of the
     * name.
     */
    public static boolean isICQ(Object [] peer){
        if(DB.getFlag(peer, 14) == Client.icqSubprotocolNo){
            return true;
        }
        return false;
    }

    
    public static void setLoggedon(int type, boolean val){
        // Type 0 targets the main client's group manager and ICQ.family the ICQ one; other values
        // change nothing.
        if(type == 0)
            ((Client)getMain()).groupManager.logon = val;
        if(type == ICQ.family)
            ((ICQ)findHandler(ICQ.family)).icqGroupManager.logon = val;
    }


     public static void setPeerOnline(Object [] peer, int status){
        // Only status 1 counts as online. For any other status except -1, a peer whose flag 17 is
        // 5 or more is set to 1 and announced offline. With -1, p is false just as g is, so
        // nothing changes. Example: flag 17 = 1 and status 1 set it to 5, raise alert type 1 and
        // show " available".
        boolean g = (status == 1) ?  true: false;
        // flag 17 holds the peer status: 5 and up is available, 1 is offline
        boolean p = (status != -1 && DB.getFlag(peer, 17) >= 5) ? true: false;
        // Acts only when the state really changes, so repeated reports of the same state raise no
        // alert and add no chat line.
        if(p != g){
            DB.setFlag(peer, 17, (g) ? 5 : 1);
            Main.getAlertManager().alert(null, peer, (g) ? 1 : 0);
            String text = (g) ? " available" : " offline";
            Main.ui.showChat(1, null, DefaultDB.toUser(peer), null, null, null, text, null, 2, 0, false, 0, true, false, false);
        }
    }

    /** Updates the shown status of a peer from its status flags
      * and raises an alert when the status text changes **/
    public static void setPeerStatus(Object [] peer, int status){
        // Decides ICQ from the name in peer[4], not from flag 14 as the array overload of isICQ
        // does.
        boolean icq = isICQ((String)peer[4]);

        // The old text is kept so parseStatus can compare it with the new one and decide whether
        // an alert is due.
        String old = UserInterface.getPeerDoing(peer, "doing");
        String das = null;

        if(icq){
            // The checks run in this order, so a status with several bits set takes the first
            // matching name: DND and Away bits together give the DND name.
            if((status & ICQ.codeDnd) != 0)
                das = ICQ.statusNames[ICQ.statusDnd];
            else if((status & ICQ.codeOccupied) != 0)
                das = ICQ.statusNames[ICQ.statusOccupied];
            else if((status & ICQ.NA) != 0)
                das = ICQ.statusNames[ICQ.statusNotAvailable];
            else if((status & ICQ.codeAway) != 0)
                das = ICQ.statusNames[ICQ.statusAway];
            else if((status & ICQ.codeFreeForChat) != 0)
                das = ICQ.statusNames[ICQ.statusFreeForChat];
            else if((status & ICQ.flagInvisible) != 0)
                das = ICQ.statusNames[ICQ.INVISIBLE];
            else
            	das = ICQ.statusNames[ICQ.statusAvailable];
            UserInterface.setPeerDoing(peer, "doing", das);                
        } else {
            // For AIM peers only the away bit is read; without it das stays null and is stored as
            // is.
            if((status & AIM_FLAG_AWAY) != 0) 
                das = "Away";
            UserInterface.setPeerDoing(peer, "doing", das);
        }
        GroupManager.showStatus(peer);
        int type = Main.getAlertManager().parseStatus(old, das);
        // A negative type from parseStatus means this change needs no alert.
        if(type < 0)
            return;
        Main.getAlertManager().alert(null, peer, type);
    }
    
    public static Object [] fixPeer(Object [] peer){
        // Cuts peer[4] in place at the first colon, so "123:abc" becomes "123"; a colon at index 0
        // or a null array or name leaves the peer untouched, and the same array is returned.
        if(peer == null || peer[4] == null)
            return peer;
        String fid = (String)peer[4];
        int id = fid.indexOf(":");
        if(id > 0)
            peer[4] = fid.substring(0, id);
        return peer;
    }

    /** Creates the Object refered to, scans
      * through the buffer and returns **/

    public static Object scan(Bytes buf, Class o, AimConnection conn){
        Object data = null;
        try{
                // Reads wantBytes, eos and flags from the connection. Any exception while building
                // the structure yields null, so callers must check the result.
                data = ScanStruct.getStruct(buf, o, (int)((Connection)conn).wantBytes, ((Connection)conn).eos, ((Connection)conn).flags, null);
        } catch (Exception e) {
                return null;
        }
        return data;
    }

    public static void send(AimConnection conn, int family, int snac, byte [] data){
        Family f = findHandler((short)family);
        // A family with no registered handler is dropped silently and nothing is sent.
        if(f != null)
            f.sendOut(conn, (short)snac, data);
    }

    /** Parses the TLVs in buf. A numTLVs of 0 reads until the end
      * of the buffer. With KRAB set only the key string is read. **/

    public static Vector parseTLVs(byte [] buf, int numTLVs, boolean KRAB){
        byte [] data = null;
        int type = 0, length = 0;
        Vector response = new Vector();
        int pos = 0;

        /** for the KRAB, the key is a length-prefixed string
          * at the start of the buffer **/

        if(KRAB){
            // Needs the two length bytes, and tlen must fit in the bytes that follow, or the key
            // is left unchanged. Null comes back in every KRAB case, so the key is reachable only
            // through the static field.
            if(buf.length - pos < 2)
                return null;
            int tlen = getShort(buf, pos);
            if(tlen > buf.length - pos - 2)
                return null;
            byte [] tdata = new byte[tlen];
            System.arraycopy(buf, pos+2, tdata, 0, tlen);
            // Decodes with the platform default charset.
            key = new String(tdata);
            return null;
        }

        // Each record is a 2-byte type, a 2-byte length, then the data. The loop stops at a short
        // header, at a length running past the buffer, or after numTLVs records. Example: 00 01 00
        // 02 AA BB yields one TLV of type 1 and length 2 holding AA BB, and pos advances by
        // TLV.LENGTH plus 2.
        while(buf.length - pos >= 4 && (numTLVs == 0 || response.size() < numTLVs)){
            type = getShort(buf, pos);
            length = getShort(buf, pos + 2);
            // A truncated record ends parsing quietly, and the TLVs read before it are still
            // returned.
            if(length > buf.length - pos - 4)
                break;
            data = new byte[length];
            System.arraycopy(buf, pos + 4, data, 0, length);
            pos += TLV.LENGTH + length;
            response.addElement(new TLV((short)type, (short)length, data));
        }
        return response;
    }

    /** Finds the handler of the given family **/

    public static Family findHandler(short family){
        Family f;
        // The search is linear and the first registered handler with a matching number wins; null
        // means no handler.
        for(int i=0, sz=clientfamilies.size(); i < sz; i++){
                f = (Family)clientfamilies.elementAt(i);
                if(f.getFamily() == family)
                        return f;
        }
        return null;
    }

    /** Big-endian bytes of value; bytes is the width in bits,
      * 16 or 32, anything else gives null **/

    public static byte [] getBytes(int value, int bytes){
        byte [] buf = null;
        // Example: getBytes(0x0d, 16) gives 00 0D, and with 32 it gives 00 00 00 0D.
        switch(bytes){
	    case 32: buf = new byte[4];
                     buf[0] = (byte) (value >> 24);
                     buf[1] = (byte) (value >> 16);
                     buf[2] = (byte) (value >> 8);
                     buf[3] = (byte) value;
                     break;
	    case 16: buf = new byte[2];
                     buf[0] = (byte) (value >> 8);
                     buf[1] = (byte) value;
                     break;
	    default: break;
        }
        return buf;
    }

    /** Returns a reversed copy of the array **/

    public static byte[] verse(byte [] orig){
        byte [] buf = new byte[orig.length];
        for(int i=0, sz=orig.length; i < sz; i++) // flip the array
                buf[sz-i-1] = orig[i];
        return buf;
    }

    public static boolean arrayComp(byte [] one, byte [] two){
        // Arrays of different length are unequal without comparing contents, and a null argument
        // throws NullPointerException.
        if(one.length != two.length)
            return false;
        boolean truth = true;

        for(int i=0; i < one.length; i++){
            if(one[i] != two[i]){
                    truth = false;
                    break;
            }
        }
        return truth;
    }



    public static TLV getTLV(Vector tlvs, int type){
        TLV tlv = null;
        int itlv;
        int sz = tlvs.size();
        // Returns the first TLV of that type, so later duplicates are ignored; null means the type
        // is absent.
        for(itlv=0; itlv < sz; itlv++){
            tlv = (TLV)tlvs.elementAt(itlv);
            if(tlv.type == type)
                    return tlv;
        }
        return null;
    }



    public static int getTLVsLen(TLV [] tlvs){
        int count = 0;
        // Adds each TLV's own getLength, so the total counts whatever that method counts; an empty
        // array gives 0.
        for(int i=0; i < tlvs.length; i++)
            count += tlvs[i].getLength();

        return count;
    }

    public static FlapOut getEmptyFlapOut(AimConnection conn, short family, short subType, byte flags, byte flags2, byte [] cdata){
        SNAC snac = new SNAC(family, subType, flags, flags2, cdata);
        // Increments the connection's sequence before building the header, so every packet built
        // here takes a new number even if it is never sent.
        return new FlapOut(new Header(snac, ++conn.sequence), snac);
    }

    public static byte [] encode_password_md5(String screenname, String password) {
        MessageDigest md5;

        try{
                // The digest covers screen name, password, then the fixed string, each encoded
                // with the platform default charset; a missing MD5 provider or a null argument
                // yields null.
                md5 = MessageDigest.getInstance("MD5");
                md5.update(screenname.getBytes());
                md5.update(password.getBytes());
                md5.update(AIM_MD5_STRING.getBytes());
                byte [] digest = md5.digest();
                return digest;
        } catch (Exception e) {
                return null;
        }
    }
    
	public static String getHtmlMsg(String msg, Object [] sn, boolean me) {
		// Passes the main client as the sender only for the user's own messages, and null
		// otherwise.
		return Main.getChatParser().format(msg, sn, me ? getMain() : null);
	}    

	/** Format the message to put in notifies **/
	public void format(Vector output, String input, int offset, int length, Object msg, boolean flag) {
		// Fonts and colours add nothing. Strings, and the file names of MessageDataOutput values,
		// are added whole. Any other non-null value adds length characters of input starting at
		// offset, but only when length is positive.
		if (msg instanceof Font || msg instanceof Color) {
			// fonts and colours are left out
		} else if (msg instanceof String || msg instanceof MessageDataOutput) {
			if (msg instanceof MessageDataOutput)
				msg = ((MessageDataOutput) msg).getFileName();
			output.addElement(msg);
		} else if (msg != null && length > 0)
			output.addElement(input.substring(offset, offset + length));
	}    
    
    public static void initService(ServiceRedirect sr){
        // Null redirects, family 0 and families with no handler are ignored.
        if(sr == null || sr.family == 0)
            return;
        Family family = findHandler(sr.family);
        if(family == null)
            return;
        family.initService(sr);
    }

    public static AimConnection findServiceConnection(short family){
        AimConnection conn;
        int sz = ServiceConnects.size();
        // The first connection of the given family is returned; addServiceConnection keeps at most
        // one per family.
        for(int i=0; i < sz; i++){
            conn = (AimConnection)ServiceConnects.elementAt(i);
            if(conn.family == family)
                return conn;
        }
        return null;
    }

    public static void removeServiceConnection(short family){
        int sz = ServiceConnects.size();
        for(int i=0; i < sz; i++){
            // Stops after the first removal, so the loop never reads past the shrunken vector.
            if(((AimConnection)ServiceConnects.elementAt(i)).family == family){
                ServiceConnects.removeElementAt(i);
                break;
            }
        }
    }

    public static void addServiceConnection(AimConnection conn){
        AimConnection aconn = findServiceConnection(conn.family);
        // Replaces any existing connection of the same family. With no match aconn is null, and
        // removeElement finds nothing while the vector holds no nulls, so the new connection is
        // simply appended.
        ServiceConnects.removeElement(aconn);
        ServiceConnects.addElement(conn);
    }

    public static void clientReady(AimConnection conn){
        Service gs = getGService();
        // Without the family 1 handler no client-ready message is sent. Otherwise the connection's
        // own family runs readyInit after the message.
        if(gs == null)
            return;
        Service.sendClientReady(conn);
        Family f = findHandler(conn.family);
        f.readyInit(conn);
    }

    public static Service getGService(){
        // Family 1 is the service handler; the cast fails if something else is registered under
        // that number.
        return (Service)findHandler((short)0x01);
    }

    /** Sends the requests that bring a new connection online.
      * Service connections only send the client online request. **/

    public static void initUser(AimConnection conn){
        // Any family other than 0 and ICQ.family sends a single request, family 1 subtype 2, and
        // returns.
        if(conn.family != 0x00 && conn.family != ICQ.family){
            findHandler((short)0x01).sendOut(conn, (short)0x02, null);
            return;
        }
        // The main connection sends, in order, family/subtype 2/4, 1/0x11, 1/2, 4/2, then 1/4 with
        // the 16-bit value 0x0d, then 2/0x0b.
        findHandler((short)0x02).sendOut(conn, (short)0x04, null);
        findHandler((short)0x01).sendOut(conn, (short)0x11, null);
        findHandler((short)0x01).sendOut(conn, (short)0x02, null);
        findHandler((short)0x04).sendOut(conn, (short)0x02, null);

	Service service = (Service)findHandler((short)0x01);
	// askS is 1 while the family 1 subtype 4 request is sent, and 2 afterwards.
	Service.askS = 0x01;
        findHandler((short)0x01).sendOut(conn, (short)0x04, getBytes(0x0d, 16));
	Service.askS++;

        findHandler((short)0x02).sendOut(conn, (short)0x0b, null);
        // logon is set before the pause, and the calling thread then blocks for two seconds.
        Client.logon = true;
        try {
        	Thread.sleep(2000);
        } catch (Exception e) {}
    }
    
    public static int getShort(byte [] data, int index){
        // Big-endian unsigned 16-bit read: bytes FF FE give 65534. index + 1 must lie inside the
        // array.
        int value = (0 | (data[index++] & 0xFF)) << 8;
        value |= (0 | (data[index++] & 0xFF));
        return value;
    }

    public static int getInt(byte [] data, int index){
        // Little-endian: bytes 01 00 00 00 give 1, unlike getBigInt.
        int value = (0 | (data[index++] & 0xFF));
	value |= (0 | (data[index++] & 0xFF)) << 8;
        value |= (0 | (data[index++] & 0xFF)) << 16;
        value |= (0 | (data[index++] & 0xFF)) << 24;
        return value;
    }

    public static int getBigInt(byte [] data, int index){
        // Big-endian: bytes 00 00 00 01 give 1, and the first byte carries the sign.
        int value = (0 | (data[index++] & 0xFF)) << 24;
        value |= (0 | (data[index++] & 0xFF)) << 16;
        value |= (0 | (data[index++] & 0xFF)) << 8;
        value |= (0 | (data[index++] & 0xFF));
        return value;
    }

    public static byte [] getBytes(byte [] src, int index, int length){
        byte [] data = new byte[length];
        // The range from index for length bytes must fit in src, or arraycopy throws.
        System.arraycopy(src, index, data, 0, length);
        return data;
    }

    /** Parses a user info block: the screen name, optionally the
      * warning level and TLV count, then the TLVs. What follows
      * the TLVs is kept in leftdata. **/

    public static UserInfo getUserInfo(AimConnection conn, byte [] buf, boolean iterate){
        int offset = 0;
        // The first byte is the screen name length. Example: 03 'b' 'o' 'b' gives screenname "bob"
        // and leaves offset at 4.
        byte sncount = buf[offset];
        offset++;
        String screenname = new String(buf, offset, sncount);
        offset += sncount;
        UserInfo ui = new UserInfo();
        ui.screenname = screenname;
        byte [] data = new byte[buf.length-offset];
        System.arraycopy(buf, offset, data, 0, data.length);
        Vector tlvs = null;
        // Counts the two 16-bit header words that are read only in iterate mode.
        int offshit = 0;
        if(!iterate)
            tlvs = AimLib.parseTLVs(data, 0, false);
        else {
            // The warning level is read only to step past it; it is not stored.
            int warn = getShort(data, offshit);
            offshit += 2;
            int tlvcount = getShort(data, offshit);
            offshit += 2;
            byte [] tdata = new byte[data.length-offshit];
            System.arraycopy(data, offshit, tdata, 0, tdata.length);
            // tlvcount limits parsing so later bytes stay for leftdata. Example: a header of 00 00
            // 00 02 parses two TLVs.
            tlvs = AimLib.parseTLVs(tdata, tlvcount, false);
            // offset now points at the first TLV inside buf, past the name and the header words.
            offset += offshit;
        }
        // begin the loop here
        for(int itlv=0, s=tlvs.size(); itlv < s; itlv++){
            TLV tlv = (TLV)tlvs.elementAt(itlv);
            short type = tlv.type, l = tlv.l;
            byte [] tlvdata = tlv.data;
            // Each known type fills one field and sets its present bit; unknown types are skipped
            // but still counted in offset.
            switch(type){
                case 0x0001:
                    ui.flags = (short)getShort(tlvdata, 0);
                    ui.present |= AIM_USERINFO_PRESENT_FLAGS;
                    break;

                case 0x0002:
                    ui.membersince = getInt(tlvdata, 0);
                    ui.present |= AIM_USERINFO_PRESENT_MEMBERSINCE;
                    break;

                case 0x0003:
                    ui.onlinesince = getInt(tlvdata, 0);
                    ui.present |= AIM_USERINFO_PRESENT_ONLINESINCE;
                    break;

                case 0x0004:
                    ui.idletime = (short)getShort(tlvdata, 0);
                    ui.present |= AIM_USERINFO_PRESENT_IDLE;
                    break;

                case 0x0006:
                    // The status is the second 16-bit word of this TLV; the first word is skipped.
                    ui.icqinfo.status = (short)getShort(tlvdata, 2);
                    ui.present |= AIM_USERINFO_PRESENT_ICQEXTSTATUS;
                    break;

                case 0x000A:
                    ui.icqinfo.ipaddr = getInt(tlvdata, 0);
                    ui.present |= AIM_USERINFO_PRESENT_ICQIPADDR;
                    break;

                case 0x000c:
                    ui.icqinfo.cap = tlvdata;
                    ui.present |= AIM_USERINFO_PRESENT_ICQDATA;
                    break;

                case 0x000d:
                    ui.capabilites = tlvdata;
                    ui.present |= AIM_USERINFO_PRESENT_CAPABILITIES;
                    break;

                case 0x000f:
                // Both 0x0f and 0x10 fill sessionlen, so if both appear the later one wins.
                case 0x0010:
                    ui.sessionlen = getInt(tlvdata, 0);
                    ui.present |= AIM_USERINFO_PRESENT_SESSIONLEN;
                    break;
                default:
            }
            // offset must move by the full encoded size of each TLV for leftdata to start right
            // after the last one parsed.
            offset += tlv.getLength();
        }
        // outside of loop here
        data = new byte[buf.length-offset];
        System.arraycopy(buf, offset, data, 0, data.length);
        // leftdata holds whatever follows the parsed TLVs, and is empty when they fill the buffer.
        ui.leftdata = data;
        return ui;
    }

    /** Reads the login reply TLVs into a Profile that is attached
      * to the peer of the screen name **/

    public static Object [] parseAuth(Vector tlvs){
        Profile p = new Profile();
        Object [] peer = null;
        TLV tlv = null;
        short type = 0, l = 0;
        byte [] data = null;
        // Each TLV fills one Profile field. Types 0x40 to 0x43 and 0x44 to 0x47 write the same
        // latestbeta fields, so whichever comes later in the list wins.
        for(int itlv=0, sz=tlvs.size(); itlv < sz; itlv++){
            tlv = (TLV)tlvs.elementAt(itlv);
            type = tlv.type;
            l = tlv.l;
            data = tlv.data;
            switch(type){
                case 0x0001:
                    p.screenname = new String(data);
                    // Only type 1 looks up the peer, by lowercased screen name, and stores the
                    // Profile at index 18; without that TLV the method returns null and the
                    // Profile is not attached.
                    peer = Main.db.getPeer(Client.subprotocolNo, p.screenname.toLowerCase(), null);
                    peer[18] = p;
                    break;

                case 0x0005:
                    p.bosAddress = new String(data);
                    break;

                case 0x0008:
                    p.errorcode = (short)getShort(data, 0);
                    break;

                case 0x0004:
                    p.errorurl = new String(data);
                    break;

                case 0x0006:
                    p.cookie = data;
                    break;

                case 0x0011:
                    p.email = new String(data);
                    break;

                case 0x0013:
                    p.regstatus = (short)getShort(data, 0);
                    break;

                case 0x0040:
                    p.latestbeta.build = getInt(data, 0);
                    break;

                case 0x0041:
                    p.latestbeta.version = new String(data);
                    break;

                case 0x0042:
                    p.latestbeta.url = new String(data);
                    break;

                case 0x0043:
                    p.latestbeta.name = new String(data);
                    break;

                case 0x0044:
                    p.latestbeta.build = getInt(data, 0);
                    break;

                case 0x0045:
                    p.latestbeta.version = new String(data);
                    break;

                case 0x0046:
                    p.latestbeta.url = new String(data);
                    break;

                case 0x0047:
                    p.latestbeta.name = new String(data);
                    break;

                default:
            }
        }
        return peer;
    }

    /** Returns a random int from 0 up to cutoff, exclusive **/

    public static int getRandomInt(int cutoff){
        // A new Random is made on each call, and cutoff must be positive or nextInt throws
        // IllegalArgumentException.
        Random rand = new Random();
        return rand.nextInt(cutoff);
    }

    /** Wraps a SNAC in a FlapOut with the next
      * sequence number of the connection **/

    public static FlapOut genericreqs(AimConnection conn, short family, short subType, byte flags, byte flags2, byte [] cdata){
        SNAC snac = new SNAC(family, subType, flags, flags2, cdata);
        // Pre-increments sequence, so the first packet on a fresh connection uses sequence plus 1.
        return new FlapOut(new Header(snac, ++conn.sequence), snac);
    }

    public static FlapOut handleSession(AimConnection conn, Session s){
        // Sends the Session's family, type and data with both SNAC flag bytes zero.
        return genericreqs(conn, s.family, s.type, (byte)0, (byte)0, s.data);
    }

    public static ChatRoom addChatRoom(String roomname, AimConnection chat, AimConnection chatNav){
        // Always appends; setChatRoomConnection avoids a second entry for the same name.
        ChatRoom room = new ChatRoom(roomname, chat, chatNav);
        chatRooms.addElement(room);
        return room;
    }

    public static ChatRoom findChatRoom(String roomname){
        ChatRoom room;
        for(int i=0, sz=chatRooms.size(); i < sz; i++){
            room = (ChatRoom)chatRooms.elementAt(i);
            // Names are compared ignoring case, and the first match is returned.
            if(room.roomname.equalsIgnoreCase(roomname))
                return room;
        }
        return null;
    }

    public static void setPeerDoing(Object [] peer, UserInfo ui){
        if(peer == null || ui == null)
            return;
        // peer[19] is filled from ui when it is empty; otherwise it is replaced only when
        // capabilities were sent.
        if(peer[19] == null)
            peer[19] = ui.getDoing();
        else if(ui.capabilites == null) // keep the old value when no capabilities were sent
            return;
        else
            peer[19] = ui.getDoing();
    }

    public static void setChatRoomConnection(String roomname, AimConnection chat, AimConnection chatNav){
        ChatRoom room = findChatRoom(roomname);
        // Reuses an existing room of that name and repoints both connections, so one entry per
        // name is kept.
        if(room == null)
            room = addChatRoom(roomname, chat, chatNav);
        else {
            room.chat = chat;
            room.chatNav = chatNav;
        }
    }

    public static void removeChatRoom(String roomname){
        // When no room matches, findChatRoom gives null and removeElement removes nothing unless a
        // null is stored.
        chatRooms.removeElement(findChatRoom(roomname));
    }


    /** Any new peers added through this, will be autoadded their
      * PeerHandler plugin if there is one **/

    public static void addPeerHandler(Object [] peer){
        // Only peers whose layout in peer[10] the database reports as peer-oriented get a handler
        // record.
        if(peer[10] == null || !Main.db.isPeerOriented((Layout)peer[10]))
            return;

        Vector vec = Main.db.getPlugins(16384L);
        Object [] phandle;
        PeerHandler ph = null;
        // Takes the first plugin whose slot 10 is a PeerHandler; a null entry ends the search
        // early.
        for(int i=0, sz=vec.size(); i < sz; i++){
            phandle = (Object [])vec.elementAt(i);
            if(phandle == null)
                break;
            if(phandle[10] instanceof PeerHandler){
                ph = (PeerHandler)phandle[10];
                break;
            }
        }
        if(ph == null)
            return;
        // Builds a record holding the plugin kind 16384L, the lowercased name from peer[3] and the
        // handler, then adds it under table 12.
        phandle = Main.db.newRecord(-2147483636);
        phandle[4] = new Long(16384L);
        phandle[5] = ((String)peer[3]).toLowerCase();
        phandle[10] = ph;
        Main.db.addRecord(12, phandle);
    }

    private static String twoDigitHex(int n) {
    		String s = Integer.toHexString(n);
    		if (s.length() < 2)
    		    return "0"+s;
    		return s;
    }
    
    static Class classForName(String name) {
    		// Wraps the checked ClassNotFoundException in an error so the call can sit in a static
    		// field initializer.
    		try {
    			return Class.forName(name);
    		} catch(ClassNotFoundException e) {
    			throw new NoClassDefFoundError(e.getMessage());
    		}
    }
}
