/*
 * Protocol helpers for the messenger client: a table from command names to state codes, a shared
 * list of groups, splitting command lines into tokens, percent escaping and unescaping,
 * integer-to-byte conversions in both byte orders, Base64 encoding and decoding, hex-text-to-byte
 * conversion, and building X-MMS-IM-Format header pieces. The commands and groups Vectors are
 * static, so all instances share them. Only the constructor fills commands, so findState returns
 * -1 for every name until an MsnLib has been constructed. Each later construction appends another
 * full copy of the table, and the first matching entry still wins.
 */
package pexit.msn;

import java.awt.Color;
import java.awt.Font;
import java.util.Random;
import java.util.Vector;

import pexit.BackColor;
import pexit.Bytes;
import pexit.Connection;
import pexit.GroupManager;
import pexit.Main;
import pexit.MessageDataOutput;
import pexit.ScanStruct;
import pexit.UserInterface;
import pexit.ZoneMappings;
import pexit.util.Str;

public class MsnLib {
	/**
	 * Shared across all instances and filled by the constructor with one ComState per command.
	 * findState walks it in insertion order.
	 */
	protected static Vector commands = new Vector();//命令
	/**
	 * The codes run from 1 to 31 with no 28. They are compared against findState results, which
	 * return -1 for an unknown name, the same value unknownState holds.
	 */
	protected static final int VER_STATE = 1;
	protected static final int INF_STATE = 2;
	protected static final int USR_STATE = 3;
	protected static final int XFR_STATE = 4;
	protected static final int CHG_STATE = 5;
	protected static final int CHL_STATE = 6;
	protected static final int ILN_STATE = 7;
	protected static final int LST_STATE = 8;
	protected static final int NLN_STATE = 9;
	protected static final int FLN_STATE = 10;
	protected static final int PRP_STATE = 11;
	protected static final int RNG_STATE = 12;
	protected static final int MSG_STATE = 13;
	protected static final int CAL_STATE = 14;
	protected static final int JOI_STATE = 15;
	protected static final int FIL_STATE = 16;
	protected static final int BYE_STATE = 17;
	protected static final int TFR_STATE = 18;
	protected static final int ADC_STATE = 19;
	protected static final int REM_STATE = 20;
	protected static final int REG_STATE = 21;
	protected static final int ADG_STATE = 22;
	protected static final int RMG_STATE = 23;
	protected static final int URL_STATE = 24;
	protected static final int LSG_STATE = 25;
	protected static final int OUT_STATE = 26;
	protected static final int CVR_STATE = 27;
	protected static final int SYN_STATE = 29;
	protected static final int ACK_STATE = 30;
	protected static final int IRO_STATE = 31;
	protected static int unknownState = -1;
	
	protected static String timestampA = "T07:16:56.8100000-07:00";//时间
	protected static String timestampB = "T08:27:40.0900000-07:00";//时间
	public static ZoneMappings zmps = new ZoneMappings();
	protected static String FILETYPE = "text/x-msn";

	/**
	 * Order matters: setPeerStatus uses a code's index here as the index into Client.statusNames.
	 * Only indexes 0 to 6 (NLN through PHN) are mapped, so LUN gets no display text.
	 */
	protected static String[] status = new String[]{ "NLN", "FLN", "HDN", "IDL", "AWY", "BSY", "BRB", "PHN", "LUN"};
	protected static String P2P_CONTENT_TYPE = "application/x-msnmsgrp2p";
	protected static String P2P_DEST = "P2P-Dest:";
	protected static int code = 1343;
	protected static String sessionid = "SessionID:";
	protected static String EUF_GUID = "EUF-GUID:";
	protected static String FILE_TRANSFER_GUID = "{5D3E02AB-6190-11D3-BBBB-00C04F795683}";
	protected static String APP_ID = "AppID:";
	protected static String context = "Context:";
	protected static String BRIDGES = "Bridges:";
	protected static String NET_ID = "NetID:";
	protected static String CONN_TYPE = "Conn-Type:";
	protected static String UPNP_NAT = "UPnPNat:";
	protected static String ICF  = "ICF:";
	protected static String APP_GUID = "{A4268EEC-FEC5-49E5-95C3-F126696BDBF6}";
	protected static String to = "To:";
	protected static String FROM = "From:";
	protected static String VIA = "Via:";
	protected static String CSEQ = "CSeq:";
	protected static String callid = "Call-ID:";
	protected static String MAX_FORWARDS = "Max-forwards:";
	protected static String CONTENT_TYPE = "Content-Type:";
	protected static String CONTENT_LENGTH = "Content-Length:";
	protected static String PROFILE_TYPE = "text/x-msmsgsprofile";
	protected static String INITIAL_EMAIL_TYPE = "text/x-msmsgsinitialemailnotification";
	protected static String SESSION_REQ_TYPE = "application/x-msnmsgr-sessionreqbody";
	protected static String SESSION_CLOSE_TYPE = "application/x-msnmsgr-sessionclosebody";
	protected static String TRANS_REQ_TYPE = "application/x-msnmsgr-transreqbody";
	protected static String TRANS_RESP_TYPE = "application/x-msnmsgr-transrespbody";
	protected static String CLIENT_IP = "ClientIP:";
	protected static String CLIENT_PORT = "ClientPort:";
	protected static String BRIDGE = "Bridge:";
	protected static String LISTENING = "Listening:";
	protected static String NONCE = "Nonce:";
	protected static String IPV4_INTERNAL_ADDRS = "IPv4Internal-Addrs:";
	protected static String IPV4_INTERNAL_PORT = "IPv4Internal-Port:";
	protected static String MSMSGS_USER = "msmsgs@msnmsgr.com 32";
	protected static String magic="Q1P7W2E4J9R8U3S5";

	protected static String MIME_VERSION= "MIME-Version: 1.0";
	protected static String PLAIN_TEXT_HEADER = "Content-Type: text/plain; charset=UTF-8";
	protected static String TEXT_PLAIN = "text/plain";
	protected static String EMOTICON_HEADER = "Content-Type: text/x-mms-emoticon";
	protected static String IM_FORMAT_HEADER = "X-MMS-IM-Format: FN=Microsoft%20Sans%20Serif; EF=I; CO=000000; CS=0; PF=22";
	
	/**
	 * Each element is a String[] used by index: findGroup compares slots 0 and 1,
	 * findGroup(String) compares slot 0, and findgroupId matches slot 1 and returns slot 0. The
	 * initial capacity of 5 only presizes the Vector.
	 */
	protected static Vector groups = new Vector(5);

	/**
	 * Registration order decides which entry findState matches first, because a suffix match also
	 * counts there.
	 */
	public MsnLib() {
		commands.addElement(new ComState(this, "VER",VER_STATE));
		commands.addElement(new ComState(this, "INF", INF_STATE));
		commands.addElement(new ComState(this, "USR", USR_STATE));
		commands.addElement(new ComState(this, "XFR", XFR_STATE));
		commands.addElement(new ComState(this, "CHG", CHG_STATE));
		commands.addElement(new ComState(this, "CHL", CHL_STATE));
		commands.addElement(new ComState(this, "ILN", ILN_STATE));
		commands.addElement(new ComState(this, "LST", LST_STATE));
		commands.addElement(new ComState(this, "NLN", NLN_STATE));
		commands.addElement(new ComState(this, "FLN", FLN_STATE));
		commands.addElement(new ComState(this, "PRP", PRP_STATE));
		commands.addElement(new ComState(this, "RNG", RNG_STATE));
		commands.addElement(new ComState(this, "MSG", MSG_STATE));
		commands.addElement(new ComState(this, "CAL", CAL_STATE));
		commands.addElement(new ComState(this, "JOI", JOI_STATE));
		commands.addElement(new ComState(this, "FIL", FIL_STATE));
		commands.addElement(new ComState(this, "BYE", BYE_STATE));
		commands.addElement(new ComState(this, "TFR", TFR_STATE));
		commands.addElement(new ComState(this, "ADC", ADC_STATE));
		commands.addElement(new ComState(this, "REM", REM_STATE));
		commands.addElement(new ComState(this, "REG", REG_STATE));
		commands.addElement(new ComState(this, "ADG", ADG_STATE));
		commands.addElement(new ComState(this, "RMG", RMG_STATE));
		commands.addElement(new ComState(this, "URL", URL_STATE));
		commands.addElement(new ComState(this, "LSG", LSG_STATE));
		commands.addElement(new ComState(this, "OUT", OUT_STATE));
		commands.addElement(new ComState(this, "CVR", CVR_STATE));
		commands.addElement(new ComState(this, "SYN", SYN_STATE));
		commands.addElement(new ComState(this, "ACK", ACK_STATE));
		commands.addElement(new ComState(this, "IRO", IRO_STATE));
	}

	//自动解码
	public static Object scan(Bytes bytes,final Class c,final MsnConnection d){
		Object object=null;
		try {
			// Casts the connection to Connection and passes its wantBytes (narrowed to int), eos
			// and flags to ScanStruct.getStruct. Any exception is swallowed, so a null result
			// covers both a failed parse and a null struct.
			object=ScanStruct.getStruct(bytes, c, (int)((Connection)d).wantBytes, ((Connection)d).eos, ((Connection)d).flags, null);			
		}
		catch (Exception e) {
			return null;
		}
		return object;	
	}

	//获取P2P
	public static String getP2PCommand(String a,String b)	{
		// Joins the two parts with one space. A null part appears as the text "null".
		return a+" "+b;
	}

	//拆解命令参数
	public static ComMsg parseMsg(String s)	{
		// The first token becomes the command and the rest become args. For "USR 5 OK", cmd is
		// "USR" and args is {"5","OK"}. A line with only a command leaves args null rather than an
		// empty array, and a line with no tokens leaves cmd null too.
		String[] ts=new Str(s).getTokens();
		String cmd = null;
		String[] args = null;
		if (ts.length >= 1) {
			cmd = ts[0];
		}	
		int ll = ts.length - 1;
		if (ll > 0)	{
			args = new String[ll];
			System.arraycopy(ts, 1, args, 0, ll);
		}
		return new ComMsg(cmd, args);
    }

	public static void gotGroup(String[] group){
		// Adds the group only when no stored entry matches it in both slot 0 and slot 1, so
		// repeated announcements do not create duplicates.
		if (findGroup(group)==null)	{
			groups.addElement(group);
		}
	}
	public static String[] findGroup(String[] group){
		String[] g = null;
		int ll = groups.size();
		for (int i=0; i<ll; i++){
			g = (String[]) groups.elementAt(i);
			// Both slots must match. The stored array is returned, not the argument.
			if (g[0].equals(group[0]) && g[1].equals(group[1])){
				return g;
			}
		}
		return null;
	}
	public static String[] findGroup(String id){
		String[] g = null;
		int ll = groups.size();
		for (int i=0; i<ll; i++) {
			g = (String[]) groups.elementAt(i);
			// Only slot 0 is compared, and the first match is returned.
			if (g[0].equals(id)){
				return g;
			}
		}
		return null;
    }
	public static String findgroupId(String id){
		String groupName = null;
		String[] g = null;
		for (int i=0; i<groups.size(); i++){
			g = (String[])groups.elementAt(i);
			// Matches on slot 1 and returns that entry's slot 0, or null when nothing matches.
			if (g[1].equals(id)){
				groupName = g[0];
				break;
			}
		}
		return groupName;
	}
	
	public static int findState(String name){
		ComState cs = null;
		int ll = commands.size();
		for(int i=0; i<ll; i++)	{
			cs = (ComState) commands.elementAt(i);
			// Accepts an exact match or any name that ends with a command. For example, "XNLN"
			// ends with "NLN" and yields 9. Because table order decides the result, an entry
			// earlier in the table can win over a later one when several suffixes fit.
			if (cs.command.equals(name) || name.endsWith(cs.command)) {
				return cs.state;
			}
		}
		return -1;
	}

	
	//处理字符间隔
	public static String parseString(String s)	{
		// Only these escapes are decoded, in both hex cases where letters occur. Other sequences,
		// such as the %25 that getConvertString produces, stay as they are before
		// GroupManager.ParseString runs.
		s = Str.replaceAll(s, "%20", " ");
		s = Str.replaceAll(s, "%3C", "<");
		s = Str.replaceAll(s, "%3c", "<");
		s = Str.replaceAll(s, "%3D", "=");
		s = Str.replaceAll(s, "%3d", "=");
		s = Str.replaceAll(s, "%2F", "/");
		s = Str.replaceAll(s, "%2f", "/");
		s = Str.replaceAll(s, "%3E", ">");
		s = Str.replaceAll(s, "%3e", ">");
		return GroupManager.ParseString(s);//替换特殊符号
	}
	
	//得到一个随机数
	public static int getRandomInt(int i){
		// A new Random is built on every call. The result lies in [0, i), and i must be positive
		// or nextInt throws IllegalArgumentException.
		Random r=new Random();
		return r.nextInt(i);
	}

	//判断是否为邮件地址
	public static boolean isEmail(String s){
		// Only checks that both '.' and '@' occur somewhere after the first character. Their order
		// is not checked, so "a.b@c" passes while "@x.y" fails.
		if (s.indexOf('.')>0 &&s.indexOf('@')>0){
			return true;
		}
		return false;
	}

	//设置联系人状态
	public static void setPeerStatus(Object[] contact, String status){
		String s=null;
		// The previous doing text is read before the update, so the alert manager can compare the
		// old and new states.
		String old = UserInterface.getPeerDoing(contact, "doing");
		int pos = -1;
		// The position of status in MsnLib.status selects the display text. Only positions 0 to 6 map
		// to Client.statusNames; any other status, including one not found, stores null as the doing text.
		for (int i=0, ll=MsnLib.status.length; i<ll; i++){
			if (status.equals(MsnLib.status[i])){
				pos = i;
				break;
			}
		}
		switch (pos){
			case 0: case 1: case 2: case 3: case 4: case 5: case 6:
			s = Client.statusNames[pos];
			break;
			default:
				break;
		}
		UserInterface.setPeerDoing(contact, "doing", s);
		GroupManager.showStatus(contact);
		// A negative code from parseStatus means no alert is raised for this change.
		int iccId = Main.alertManager.parseStatus(old, s);
		if (iccId < 0) return;
		Main.alertManager.alert(null, contact, iccId);
	}

	//把一个数据类型转换byte
	public static byte[] getBytes(final int i, final int length){
		// Defaults to big-endian order.
		return getBytes(i,length,false);
	}
	//把一个数据类型转换byte
	public static byte[] getBytes(final int value, final int length,final boolean le){
		byte[] bs = null;
		if (le){
			switch (length){
				case 16:
					bs = new byte[2];
					bs[1] = (byte)(value >> 8);
					bs[0] = (byte)(value >> 0);
				break;
				case 32:
					bs = new byte[4];
					bs[3] = (byte)(value >> 24);
					bs[2] = (byte)(value >> 16);
					bs[1] = (byte)(value >> 8);
					bs[0] = (byte)(value >> 0);
					break;
			}

		}
		else{
			switch (length){
				case 16:
					bs = new byte[2];
					bs[0] = (byte)(value >> 8);
					bs[1] = (byte)value;
					break;
				case 32:
					bs = new byte[4];
					bs[0] = (byte)(value >> 24);
					bs[1] = (byte)(value >> 16);
					bs[2] = (byte)(value >> 8);
					bs[3] = (byte)value;
					break;
			}

		}
		return bs;
	}

	//把一个byte转成long格式
	public static long toLong(final byte[] bs, final int i){
		// Reads eight bytes little-endian starting at i, so bs needs at least i+8 elements. For
		// example, {1,0,0,0,0,0,0,0} at i=0 gives 1.
		return ((long)(bs[i] & 0xff))
		+ ((long)(bs[i+1] & 0xff) << 8)
    	+ ((long)(bs[i+2] & 0xff) << 16)
        + ((long)(bs[i+3] & 0xff) << 24)
        + ((long)(bs[i+4] & 0xff) << 32)
        + ((long)(bs[i+5] & 0xff) << 40)
        + ((long)(bs[i+6] & 0xff) << 48)
        + ((long)(bs[i+7] & 0xff) << 56);
	}
	
	//把一个byte转成int格式
	public static int toInt(final byte[] bs, int i){
		// Little-endian four-byte read. The top byte is shifted into the sign bit, so
		// {0xFF,0xFF,0xFF,0xFF} gives -1.
		return (bs[i] & 0xFF)
		+ ((bs[i+1] & 0xFF) << 8)
    	+ ((bs[i+2] & 0xFF) << 16)
        + ((bs[i+3] & 0xFF) << 24);
	}
	
	/**
	 * land=true writes little-endian (the low byte first); false writes big-endian.
	 */
	public static byte[] longtoBytes(final long value, final boolean land){
		final byte[] bs = new byte[8];
		if (land){
			bs[7] = (byte) (value >> 56);
			bs[6] = (byte) (value >> 48);
			bs[5] = (byte) (value >> 40);
			bs[4] = (byte) (value >> 32);
			bs[3] = (byte) (value >> 24);
			bs[2] = (byte) (value >> 16);
			bs[1] = (byte) (value >> 8);
			bs[0] = (byte) (value >> 0);
		}
		else{
			bs[0] = (byte) (value >> 56);
			bs[1] = (byte) (value >> 48);
			bs[2] = (byte) (value >> 40);
			bs[3] = (byte) (value >> 32);
			bs[4] = (byte) (value >> 24);
			bs[5] = (byte) (value >> 16);
			bs[6] = (byte) (value >> 8);
			bs[7] = (byte) (value >> 0);
		}
		return bs;
	}
	

    //Base64 解码
    public static byte[] decode(final byte[] encString) {
        // Any byte outside the alphabet and '=' makes the whole decode return null.
        if (! isValidBase64(encString)) return null;

        // This equals length/4, one group per four characters; characters beyond the last full
        // group are ignored. For example, 8 characters give 2 groups.
        int groups = ((6 * encString.length) / 24);

        byte [] out = null;
        byte eq1 = encString[encString.length-2];
        byte eq2 = encString[encString.length-1];

        // A '=' in the second-last position means two padding characters, so two bytes are dropped
        // from the output; a '=' only in the last position drops one. An 8-character input ending
        // "==" gives 2*3-2 = 4 bytes.
        if (eq1=='=' || eq2=='=') {
            if (eq1=='=')
                out = new byte[groups*3-2];
            else if (eq2=='=')
                out = new byte[groups*3-1];
        }
        else
            out = new byte[groups*3];

        for(int i=0; i < groups; i++){
            int o = 3*i;
            int s = 4*i;
            byte c1 = encString[s+0];
            byte c2 = encString[s+1];
            byte c3 = encString[s+2];
            byte c4 = encString[s+3];

            byte p1 = decodeTable[c1];
            byte p2 = decodeTable[c2];
            byte p3 = decodeTable[c3];
            byte p4 = decodeTable[c4];

            // Only c3 and c4 are checked for padding. A padded group writes just one or two bytes,
            // which matches the shortened out array.
            if (c3 == '=' || c4=='=')	{
                if (c3=='=') {
                    byte r1 = (byte)( (p1<<2)|(p2>>>4) );
                    out[o] = r1;
                }
                else if (c4=='=') {
                    byte r1 = (byte)( (p1<<2)|(p2>>>4) );
                    byte r2 = (byte)( (p2<<4)|(p3>>2) );
                    out[o]   = r1;
                    out[o+1] = r2;
                }
            }
            else {
                // For example, with p1=19, p2=22, p3=5 and p4=46: r1=76|1=77, r2=byte of
                // 0x160|1=0x61 (97), and r3=byte of 0x140|46=0x6E (110). The byte casts drop the
                // bits shifted above 8.
                byte r1 = (byte)( (p1<<2)|(p2>>>4) );
                byte r2 = (byte)( (p2<<4)|(p3>>2) );
                byte r3 = (byte)( (p3<<6)|p4 );
                out[o]   = r1;
                out[o+1] = r2;
                out[o+2] = r3;
            }

        }
        return out;
    }

    /**
     * Prints a marker line, then the result of decode(String) for a fixed literal.
     */
    public static void main(String[] s){
		System.out.println(">><<")	;
		System.out.println(MsnLib.decode("QTF21mnK30Nq5W06HstEyd6E5uQ="));
    }
    
    public static String decode(String s){
    	// Uses the platform default charset both to read the input and to build the result.
    	return new String(decode(s.getBytes()));
    }



    static private boolean isValidBase64(byte x) {
        // '=' is accepted at any position here, not only at the end.
        if(x == '=') return true;
        if(decodeTable[x] == -1) return false;
        return true;
    }

    static private boolean isValidBase64(byte[] bytes) {
        int l = bytes.length;
        for(int i=0; i<l; i++)
            if( ! isValidBase64(bytes[i]) ) return false;
        return true;
    }

    /**
     * Maps each byte value to its 6-bit Base64 value, or to -1 when the value is not a Base64
     * character. It is filled by the static block that follows.
     */
    static private byte[] decodeTable = new byte[256];

    static {
        int i;
        for(i=0; i<256; i++) decodeTable[i] = (byte) -1;

        i=0;
        int l='A';
        // 'A'-'Z' map to 0-25, 'a'-'z' to 26-51 and '0'-'9' to 52-61.
        while(l<='Z') {decodeTable[l] = (byte) i; l++; i++; }
        l='a'; i=26;
        while(l<='z') {decodeTable[l] = (byte) i; l++; i++; }
        l='0'; i=52;
        while(l<='9') {decodeTable[l] = (byte) i; l++; i++; }

        decodeTable['+'] = (byte) 62;
        decodeTable['/'] = (byte) 63;
    }

    /**
     * The index of each character is its 6-bit value, the inverse of decodeTable.
     */
    public static char[] base64digits="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    
    /**
     * Encodes the first l bytes. Each full 3-byte group becomes 4 characters, and a leftover of 1
     * or 2 bytes is padded with '=' to 4 characters. For the single byte 0x4D: 0x4D>>2=19 gives
     * 'T', (0x4D<<4)&0x30=16 gives 'Q', and the result is "TQ==".
     */
    public static String to_64(final byte[] buf, final int l)	{
		String retValue = "";
		int pos = 0;
		int ll = l;
		while (ll >= 3)	{
			retValue += base64digits[(buf[pos] & 0xFF) >> 2];
			// The low 2 bits of the first byte become the high bits of the second character,
			// joined with the top 4 bits of the next byte.
			retValue += base64digits[((buf[pos] << 4) & 0x30) | (buf[pos+1] & 0xFF) >> 4];
			retValue += base64digits[((buf[pos+1] << 2) & 0x3C) | (buf[pos+2] & 0xFF) >> 6];
			retValue += base64digits[buf[pos+2] & 0x3F];
			pos+=3; ll-=3;
		}
		if (ll > 0)	{
			retValue += base64digits[(buf[pos] & 0xFF) >> 2];
			byte b = (byte)((buf[pos]<<4) & 0x30);
			if (ll > 1){
				b|=(buf[pos+1] & 0xFF) >> 4;
			}
			retValue += base64digits[b];
			// With one leftover byte the third character is '='. With two, it comes from the low 4
			// bits of the second byte, shifted into place.
			retValue += ll < 2 ? '=' : base64digits[((buf[pos+1]&0xFF)<<2) & 0x3C];
			retValue += '=';
		}
		return retValue;
    }

    public static byte[] toBytes(String secretstring){
    	// Converts up to 32 lowercase hex digits into a fixed 16-byte array, two digits per byte
    	// with the high nibble first. Bytes past the input stay zero, and a character that is not
    	// 0-9 or a-f contributes 0 for its nibble. For example, "0a1f" gives {0x0A,0x1F,0,...}.
    	byte[] Slist = new byte[16];
    	char[] HashSecret = secretstring.toCharArray();

       int secretEnd = HashSecret.length;
       if (HashSecret.length > 32){
       		secretEnd = 32;//得到截止
       	}
        //把字符转成byte
        for (int i = 0; i < secretEnd; i += 2){
            if (HashSecret[i] >= '0' && HashSecret[i] <= '9') {
                Slist[i/2] = (byte)(((HashSecret[i] - '0') << 4) & 0xFF);//把字符转成数据
            } else if (HashSecret[i] >= 'a' && HashSecret[i] <= 'f') {
                Slist[i/2] = (byte)(((10+(HashSecret[i] - 'a')) << 4) & 0xFF);
            }
         
            if (HashSecret[i+1] >= '0' && HashSecret[i+1] <= '9') {
                Slist[i/2] |= (byte)((HashSecret[i+1] - '0') & 0xFF);//把字符转成数据
            } else if (HashSecret[i+1] >= 'a' && HashSecret[i+1] <= 'f') {
                Slist[i/2] |= (byte)((10+(HashSecret[i+1] - 'a')) & 0xFF);//把字符转成数据
            }
       }
    	return Slist;
    }
    
    
    public static String getConvertString(String msg){
		// '%' must be escaped first; otherwise the '%' inserted by the later replacements would be
		// escaped again. For example, "50% off" becomes "50%25%20off".
		msg = Str.replaceAll(msg, "%", "%25");
		msg = Str.replaceAll(msg, " ", "%20");
		msg = Str.replaceAll(msg, "!", "%21");
		msg = Str.replaceAll(msg, "\"", "%22");
		msg = Str.replaceAll(msg, "#", "%23");
		msg = Str.replaceAll(msg, "$", "%24");
		msg = Str.replaceAll(msg, "&", "%26");
		msg = Str.replaceAll(msg, "'", "%27");
		msg = Str.replaceAll(msg, "(", "%28");
		msg = Str.replaceAll(msg, ")", "%29");
		msg = Str.replaceAll(msg, "*", "%2A");
		msg = Str.replaceAll(msg, "+", "%2B");
		msg = Str.replaceAll(msg, ",", "%2C");
		msg = Str.replaceAll(msg, "_", "%2D");
		msg = Str.replaceAll(msg, ".", "%2E");
		msg = Str.replaceAll(msg, "<", "%3C");
		msg = Str.replaceAll(msg, "=", "%3D");
		msg = Str.replaceAll(msg, "/", "%2F");
		msg = Str.replaceAll(msg, ">", "%3E");
		return msg;
    }
    
    
    /**
     * Nothing happens unless b is true. A Font replaces an existing "X-MMS-IM-Format: " element,
     * or starts the header as four elements: font, color, "CS=0; PF=10;", and a blank line. A
     * Color only overwrites an existing "CO=" element. A String or a MessageDataOutput's file name
     * is appended after a default header is ensured. Any other non-null action appends text from
     * offset to offset+length.
     */
    public void format(final Vector out, final String text, final int offset, final int length, Object action, boolean b) {
        final String prefix = "X-MMS-IM-Format: ";
        if (b) {
            if (action instanceof BackColor) {
                return; 
            }
            if (action instanceof Font) {
                final Font ft=(Font)action; 
                int t=this.indexOfPrefix(out, prefix);
                // The family is percent-escaped, and EF becomes "B", "I", "BI" or empty, from the
                // font's style.
                final String fms=prefix+"FN="+getConvertString(ft.getFamily())+"; "+"EF="+(ft.isBold()?"B":"")+(ft.isItalic()?"I":"")+"; ";
                if (t>=0){
                    out.setElementAt(fms, t);
                }
                else{
	                out.addElement(fms);
	                out.addElement("CO=000000; ");
	                out.addElement("CS=0; PF=10;");
	                out.addElement("\r\n\r\n");                    
                }
            }
            else if (action instanceof Color) {
                // If out is not empty but has no "CO=" element yet, the color is dropped.
                if (out.size()==0) return;
                final Color color=(Color)action; 
                int t=this.indexOfPrefix(out, "CO=");
                // Written in blue, green, red order. For example, Color(255,0,16) gives
                // "CO=1000ff; ".
                final String clrs="CO="+toHex2(color.getBlue())+toHex2(color.getGreen())+toHex2(color.getRed())+"; ";
                if(t>=0){
                    out.setElementAt(clrs, t);
                }
            }
            else if (action instanceof String || action instanceof MessageDataOutput) {
	            if (action instanceof MessageDataOutput){
	            	action = ((MessageDataOutput)action).getFileName();
	            }
	            if (out.isEmpty()) {
	                out.addElement(prefix+"FN=Times%20New%20Roman; EF=I; ");
	            }
	            // Adds the color, charset and blank-line pieces only when out holds at most the
	            // header element, so a header built earlier is not repeated.
	            if (out.size()<=1) {
	                out.addElement("CO=000000; ");
	                out.addElement("CS=0; PF=10;");
	                out.addElement("\r\n\r\n");                    
	            }
	            out.addElement(action);
            }
            else if (action==null) {
                return;
            }
            else if (length>0){
	            out.addElement(text.substring(offset,offset+length));
            }
        }
    }
    //查找以指定前缀开头的元素下标
    private int indexOfPrefix(final Vector v, final String prefix) {
        // Returns the index of the first String element starting with prefix, skipping non-String
        // elements, or -1 if there is none.
        final int l=v.size();
        for (int i=0; i<l; i++) {
            final Object o=v.elementAt(i);
            if (o instanceof String) {
                if (((String)o).startsWith(prefix)) {
                    return i; 
                }
            }
        }
        return -1;
    }

    private static String toHex2(final int i) {
        // Pads to at least two lowercase hex digits, for example 5 becomes "05" and 255 becomes
        // "ff". Values above 255 give more digits.
        final String s=Integer.toHexString(i);
        return s.length()<2?"0"+s:s;
    }   
}
