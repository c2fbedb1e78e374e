/*
 * Handles SNAC family 2 on an AIM connection. It sends rate, user-info, user-info-request and
 * screen-name SNACs, and it reacts to incoming subtypes 0x0003, 0x0006 and 0x000a. Every outgoing
 * message follows one pattern: fill a byte or TLV payload, wrap it in a SNAC, and send a FlapOut
 * whose Header takes the next value of aim.sequence. The static cap tables serve two paths.
 * setUserInfo concatenates chosen 16-byte entries into TLV 0x0005, and decodeCaps maps received
 * 16-byte blocks back to names through capName.
 */
package pexit.aim;

import java.util.Vector;

import pexit.Connection;
import pexit.Main;

public class Info implements Family {
	String contentType="text/aolrtf; charset=\"us-ascii\"";
	/**
	 * Sent as TLV 0x0004 by setUserInfo when Client.userInfoFlag is set.
	 */
	public static String offs="I am currentlly away from my computer";
	String profileName="My profile";
	public static String charset="us-ascii";
	public static String lang="en";
	/**
	 * These four fields are static, so each Info constructor rewrites the values that every
	 * instance and the static senders read.
	 */
	public static short family=2;
	private static short version=1;
	private static short toolId;
	private static short toolVersion;

	protected static byte[] capChat={116, -113, 36, 32, 98, -121, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	private static byte[] capVoice={9, 70, 19, 65, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	protected static byte[] capSendFile={9, 70, 19, 67, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	private static byte[] capIcq={9, 70, 19, 68, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	private static byte[] capImImage={9, 70, 19, 69, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	private static byte[] capBuddyIcon={9, 70, 19, 70, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	private static byte[] capSaveStocks={9, 70, 19, 71, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	private static byte[] capGetFile={9, 70, 19, 72, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	private static byte[] capIcqServerRelay={9, 70, 19, 73, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	private static byte[] capGames={9, 70, 19, 74, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	private static byte[] capGames2={9, 70, 19, 74, 76, 127, 17, -47, 34, -126, 68, 69, 83, 84, 0, 0};
	private static byte[] capSendBuddyList={9, 70, 19, 75, 76, 127, 17, -47, -126, 34, 68, 69, 83, 84, 0, 0};
	private static byte[] capUnlisted={-105, -79, 39, 81, 36, 60, 67, 52, -83, 34, -42, -85, -9, 63, 20, -110};
	private static byte[] capIcqUnknown={46, 122, 100, 117, -6, -33, 77, -56, -120, 111, -22, 53, -107, -3, -74, -33};
	private static byte[] capEmpty={0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	private static byte[] capTrillianCrypt={-14, -25, -57, -12, -2, -83, 77, -5, -78, 53, 54, 121, -117, -33, 0, 0};
	private static byte[] capApInfo={-86, 74, 50, -75, -8, -124, 72, -58, -93, -41, -116, 80, -105, 25, -3, 91};

	/**
	 * Position matters here: an entry's index is the case number capName returns its name for, so
	 * any insertion or reorder must be repeated in capName.
	 */
	private static Object[] cap={capChat, capVoice, capSendFile, capIcq, capImImage, capBuddyIcon, capSaveStocks, capGetFile, capIcqServerRelay, capGames, capGames2, capSendBuddyList, capIcqUnknown, capEmpty, capTrillianCrypt, capApInfo};

	public Info() {
		family=0x0002;
		version=0x0001;
		toolId=0x0110;
		toolVersion=0x047b;
	}

	public short getFamily() {return family;}
    public short getFVersion() {return version;}
    public short getToolId() {return toolId;}
    public short getToolVersion() {return toolVersion;}

	/**
	 * Walks f1 in 16-byte blocks and compares each block with every cap entry using
	 * AimLib.arrayComp, then concatenates the names of the matches. Blocks that match nothing add
	 * nothing. Null input gives an empty string, and the length must be a multiple of 16 because a
	 * shorter last block makes arraycopy throw. For example, 32 bytes holding capChat and then
	 * capIcq give " CHAT  ICQ ", with two spaces in the middle.
	 */
	protected static String decodeCaps(byte[] f1) {
		if(f1==null) return "";
		Vector v=new Vector();
		byte[] f2=new byte[16];
		int m=0;
		int cnt=0;

		while(m<f1.length) {
			System.arraycopy(f1, m, f2, 0, 16);
			m+=16;

			for(int i=0;i<cap.length;i++) {
				if(AimLib.arrayComp(f2, (byte[])cap[i])) {
					String txt=capName(i);
					if (txt != null) v.addElement(txt);
				}
			}
			cnt++;
		}
		String buff="";
		int f=v.size();
		for(int i=0;i<f;i++) {buff+=(String)v.elementAt(i);}
		return buff;
	}

	/**
	 * The case number must equal the entry's position in cap; an index outside 0 to 15 gives null,
	 * which decodeCaps skips.
	 */
	private static String capName(int f1) {
		switch(f1) {
			case 0: return " CHAT ";
			case 1: return " VOICE ";
			case 2: return " SENDFILE ";
			case 3: return " ICQ ";
			case 4: return " IM_IMAGE ";
			case 5: return " BUDDY_ICON ";
			case 6: return " SAVE_STOCKS ";
			case 7: return " GET_FILE ";
			case 8: return " ICQ_SERVER_RELAY ";
			case 9: return " GAMES ";
			case 10: return " GAMES2 ";
			case 11: return " SEND_BUDDY_LIST ";
			case 12: return " ICQ_UNKNOWN ";
			case 13: return " EMPTY ";
			case 14: return " TRILLIANCRYPT ";
			case 15: return " APINFO ";
		}
		return null;
	}

	public void snachandler(AimConnection aim, SNAC snac) {
		// Only the low byte of the subtype is matched, and subtypes not listed are ignored.
		switch(snac.st&0xff) {
			case 0x0003:
				// Connections of family 0x0015 advertise the ICQ capability set.
				setUserInfo(aim, aim.family==0x0015);
			break;
			case 0x0006:
				getUserInfo(aim, snac);
			break;
			case 0x000a:
				// Answers subtype 0x000a with an empty subtype 0x000f. The header is built from
				// the reply SNAC.
				SNAC sn=new SNAC(Info.family, (short)0x000f, (byte)0x00, (byte)0x00, new byte[0]);
				((Connection)aim).send(new FlapOut(new Header(sn, ++aim.sequence), sn), false);
			break;
		}
	}

	public void initFamily(AimConnection aim) {
		byte[] data=null;
		// Sends family 2 subtype 2 with a null payload, while sendRateRequest sends the same pair
		// with a zero-length array.
		SNAC snac=new SNAC((short)0x0002, (short)0x0002, (byte)0x00, (byte)0x00, data);
		((Connection)aim).send(new FlapOut(new Header(snac, ++aim.sequence), snac), false);
	}

	public void sendOut(AimConnection aim, short family, byte[] data) {
		// Dispatches on the family argument, which hides the static field of the same name; other
		// values send nothing, and data is never read.
		switch(family) {
			case 0x0002: sendRateRequest(aim); break;
			case 0x0004: setUserInfo(aim, aim.family==0x0015); break;
			case 0xb: sendScreenName(aim); break;
		}
	}

	/**
	 * The payload is the first two bytes of AimLib.getBytes(1, 16), then a one-byte name length,
	 * then the name bytes. For "bob" that is 2+1+3 = 6 bytes. The length byte keeps only the low 8
	 * bits of username.length().
	 */
	public static void requsetUserInfo(AimConnection aim, String username) {
		byte[] data=new byte[3+username.length()];

		int i=0;
		System.arraycopy(AimLib.getBytes(1, 16), 0, data, i, 2); // unknow
		i+=2;
		data[i]=(byte)username.length();
		i++;
		System.arraycopy(username.getBytes(), 0, data, i, username.length());

		SNAC snac=new SNAC(Info.family, (short)0x0005, (byte)0x00, (byte)0x00, data);
		((Connection)aim).send(new FlapOut(new Header(snac, ++aim.sequence), snac), false);
	}

	private void sendRateRequest(AimConnection aim) {
		byte[] data=new byte[0];
		SNAC snac=new SNAC((short)0x0002, (short)0x0002, (byte)0x00, (byte)0x00, data);
		((Connection)aim).send(new FlapOut(new Header(snac, ++aim.sequence), snac), false);
	}

	/**
	 * Parses snac.data into a UserInfo and finds the peer by lower-cased screen name under
	 * Client.subprotocolNo. It then passes the parsed user to AimLib.setPeerDoing and -1 to
	 * AimLib.setPeerOnline.
	 */
	public void getUserInfo(AimConnection aim, SNAC snac) {
		pexit.aim.UserInfo user=AimLib.getUserInfo(aim, snac.data, true);
		Object[] oo=Main.db.getPeer(Client.subprotocolNo, user.screenname.toLowerCase(), null);
		AimLib.setPeerDoing(oo, user);
		AimLib.setPeerOnline(oo, -1);
	}

	public void setUserInfo(AimConnection aim, boolean imICQ) {
		byte[] dat;
		pexit.aim.TLV[] data=null;

		// ICQ connections send only TLV 0x0005 with four entries, 4*16 = 64 bytes, and no content
		// type or profile TLVs.
		if(imICQ) {
			byte[] dat2=new byte[
				capIcqServerRelay.length+
				capIcq.length+
				capIcqUnknown.length+
				capTrillianCrypt.length
			];
			int i=0;

			System.arraycopy(capIcqServerRelay, 0, dat2, i, capIcqServerRelay.length);
			i+=capIcqServerRelay.length;
			System.arraycopy(capIcq, 0, dat2, i, capIcq.length);
			i+=capIcq.length;
			System.arraycopy(capIcqUnknown, 0, dat2, i, capIcqUnknown.length);
			i+=capIcqUnknown.length;
			System.arraycopy(capTrillianCrypt, 0, dat2, i, capTrillianCrypt.length);
			data=new pexit.aim.TLV[]{
				new pexit.aim.TLV((short)0x0005, dat2)
			};
		} else {
			// Eight 16-byte entries make 128 bytes, laid out in exactly the order of the copies
			// below.
			byte[] dat2=new byte[
				capGetFile.length+
				capGames2.length+
				capChat.length+
				capVoice.length+
				capSendFile.length+
				capImImage.length+
				capBuddyIcon.length+
				capSaveStocks.length
			];
			int i=0;

			System.arraycopy(capGetFile, 0, dat2, i, capGetFile.length);
			i+=capGetFile.length;
			System.arraycopy(capGames2, 0, dat2, i, capGames2.length);
			i+=capGames2.length;
			System.arraycopy(capChat, 0, dat2, i, capChat.length);
			i+=capChat.length;
			System.arraycopy(capVoice, 0, dat2, i, capVoice.length);
			i+=capVoice.length;
			System.arraycopy(capSendFile, 0, dat2, i, capSendFile.length);
			i+=capSendFile.length;
			System.arraycopy(capImImage, 0, dat2, i, capImImage.length);
			i+=capImImage.length;
			System.arraycopy(capBuddyIcon, 0, dat2, i, capBuddyIcon.length);
			i+=capBuddyIcon.length;
			System.arraycopy(capSaveStocks, 0, dat2, i, capSaveStocks.length);

			dat=new byte[0];

			// When Client.userInfoFlag is unset, the content type goes in TLV 0x0001, followed by an empty
			// TLV 0x0004 and the profile name. When it is set, the content type moves to TLV
			// 0x0003 and offs fills TLV 0x0004.
			if(!Client.userInfoFlag) {
				data=new pexit.aim.TLV[]{
					new pexit.aim.TLV((short)0x0001, contentType.getBytes()),
					new pexit.aim.TLV((short)0x0004, dat),
					new pexit.aim.TLV((short)0x0002, profileName.getBytes()),
					new pexit.aim.TLV((short)0x0005, dat2)
				};
			} else {
				data=new pexit.aim.TLV[]{
					new pexit.aim.TLV((short)0x0003, contentType.getBytes()),
					new pexit.aim.TLV((short)0x0004, offs.getBytes()),
					new pexit.aim.TLV((short)0x0005, dat2)
				};
			}
		}

		// Both branches send the same family 2 subtype 4 SNAC; only the TLV list differs.
		SNAC snac=new SNAC((short)0x0002, (short)0x0004, (byte)0x00, (byte)0x00, data);
		((Connection)aim).send(new FlapOut(new Header(snac, ++aim.sequence), snac), false);
	}

	private void sendScreenName(AimConnection aim) {
		// Connections of family 0x0015 use Client.icqUp's username, and others use
		// Client.getMyName(true). The name is sent with a one-byte length prefix.
		String username=(aim.family==0x0015) ? Client.icqUp.username : Client.getMyName(true);
		byte[] data=new byte[1+username.length()];

		data[0]=(byte)username.length();
		System.arraycopy(username.getBytes(), 0, data, 1, username.length());

		SNAC sn=new SNAC((short)0x0002, (short)0x000b, (byte)0x00, (byte)0x00, data);
		((Connection)aim).send(new FlapOut(new Header(sn, ++aim.sequence), sn), false);
	}

	/**
	 * Info has no readiness step, so isReady is always true; the other callbacks do nothing, and
	 * aimfailure always returns false.
	 */
	public boolean isReady() {return true;}
	public void readyInit(AimConnection aim) {}
	public void sendOther(AimConnection aim,SNAC snac) {}
	public void initService(ServiceRedirect snac){}
	public boolean aimfailure(AimConnection aim,Exception f1){return false;}
}
