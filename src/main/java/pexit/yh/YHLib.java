/*
 * Shared helpers and constants for the messaging protocol. Pairs are encoded and decoded around a
 * two-byte separator, and bytes are turned into a base64 variant. URLs are split into host, port
 * and path, and integers are written as little-endian bytes. A peer's status code is turned into a
 * status name for the user interface and the alert manager. current_status and zmps are static and
 * so shared by every caller.
 */
package pexit.yh;

import java.util.Vector;

import pexit.GroupManager;
import pexit.Main;
import pexit.UserInterface;
import pexit.ZoneMappings;
import pexit.util.Str;
import pexit.util.Util;

public class YHLib {
	
	/**
	 * Written after every key and every value; parsePairs finds boundaries only where both bytes
	 * occur in a row.
	 */
	public static final byte[] sep = new byte[] { (byte) 0xC0, (byte) 0x80 };
	public static final int version =  0xB0000;
	
	public static final short YAHOO_SERVICE_LOGON           = 0x01;
	public static final short YAHOO_SERVICE_LOGOFF          = 0x02;
	public static final short YAHOO_SERVICE_ISAWAY          = 0x03;
	public static final short YAHOO_SERVICE_ISBACK          = 0x04;
	public static final short YAHOO_SERVICE_IDLE            = 0x05;	// You sent me an IDLE packet or I sent you an IDLE packet.
	public static final short YAHOO_SERVICE_MESSAGE         = 0x06;
	public static final short YAHOO_SERVICE_IDACT           = 0x07;
	public static final short YAHOO_SERVICE_IDDEACT         = 0x08;
	public static final short YAHOO_SERVICE_MAILSTAT        = 0x09;
	public static final short YAHOO_SERVICE_USERSTAT        = 0x0a;
	public static final short YAHOO_SERVICE_NEWMAIL         = 0x0b;
	public static final short YAHOO_SERVICE_CHATINVITE      = 0x0c;
	public static final short YAHOO_SERVICE_CALENDAR        = 0x0d;
	public static final short YAHOO_SERVICE_NEWPERSONALMAIL = 0x0e;
	public static final short YAHOO_SERVICE_NEWCONTACT      = 0x0f;
	public static final short YAHOO_SERVICE_ADDIDENT        = 0x10;
	public static final short YAHOO_SERVICE_ADDIGNORE       = 0x11;
	public static final short YAHOO_SERVICE_PING            = 0x12;
	public static final short YAHOO_SERVICE_GROUPRENAME     = 0x13;
	public static final short YAHOO_SERVICE_SYSMESSAGE      = 0x14;
	public static final short YAHOO_SERVICE_PASSTHROUGH2    = 0x16;
	public static final short YAHOO_SERVICE_CONFINVITE      = 0x18;
	public static final short YAHOO_SERVICE_CONFLOGON       = 0x19;
	public static final short YAHOO_SERVICE_CONFDECLINE     = 0x1a;
	public static final short YAHOO_SERVICE_CONFLOGOFF      = 0x1b;
	public static final short YAHOO_SERVICE_CONFADDINVITE   = 0x1c;
	public static final short YAHOO_SERVICE_CONFMSG         = 0x1d;
	public static final short YAHOO_SERVICE_CHATLOGON       = 0x1e;
	public static final short YAHOO_SERVICE_CHATLOGOFF      = 0x1f;
	public static final short YAHOO_SERVICE_CHATMSG         = 0x20;
	public static final short YAHOO_SERVICE_GAMELOGON       = 0x28;
	public static final short YAHOO_SERVICE_GAMELOGOFF      = 0x29;
	public static final short YAHOO_SERVICE_GAMEMSG         = 0x2a;
	public static final short YAHOO_SERVICE_FILETRANSFER    = 0x46;
	public static final short YAHOO_SERVICE_VOICECHAT       = 0x4a;
	public static final short YAHOO_SERVICE_NOTIFY          = 0x4b;
	public static final short YAHOO_SERVICE_ACK             = 0x4c;
	public static final short YAHOO_SERVICE_P2PFILEXFER     = 0x4d;
	public static final short YAHOO_SERVICE_PEERTOPEER      = 0x4f;
	public static final short YAHOO_SERVICE_AUTHRESP        = 0x54;
	public static final short YAHOO_SERVICE_LIST            = 0x55;
	public static final short YAHOO_SERVICE_AUTH            = 0x57;
	public static final short YAHOO_SERVICE_ADDBUDDY        = 0x83;
	public static final short YAHOO_SERVICE_REMBUDDY        = 0x84;
	public static final short YAHOO_SERVICE_IGNORECONTACT   = 0x85;
	public static final short YAHOO_SERVICE_REJECTCONTACT   = 0x86;

	public static final int YAHOO_STATUS_AVAILABLE    =  0;
	public static final int YAHOO_STATUS_BRB          =  1;
	public static final int YAHOO_STATUS_BUSY         =  2;
	public static final int YAHOO_STATUS_NOTATHOME    =  3;
	public static final int YAHOO_STATUS_NOTATDESK    =  4;
	public static final int YAHOO_STATUS_NOTINOFFICE  =  5;
	public static final int YAHOO_STATUS_ONPHONE      =  6;
	public static final int YAHOO_STATUS_ONVACATION   =  7;
	public static final int YAHOO_STATUS_OUTTOLUNCH   =  8;
	public static final int YAHOO_STATUS_STEPPEDOUT   =  9;
	public static final int YAHOO_STATUS_INVISIBLE    = 12;
	public static final int YAHOO_STATUS_CUSTOM       = 99;
	public static final int YAHOO_STATUS_IDLE         = 999;
	public static final int YAHOO_STATUS_OFFLINE      = 0x5a55aa56;
	public static final int YAHOO_STATUS_TYPING       = 0x16;
	
	// search type
	public static final int YAHOO_SEARCH_KEYWORD = 0;
	public static final int YAHOO_SEARCH_YID = 1;
	public static final int YAHOO_SEARCH_NAME = 2;
	
	public static final int YAHOO_SEARCHTYPE = 6;
	
	public static int current_status = YAHOO_STATUS_OFFLINE;
	public static String FILETYPE = "text/x-yh";
	public static ZoneMappings zmps = new ZoneMappings();
	protected static String joinConferenceText = "Join my Conference...";
	
	/**
	 * Two passes: each pair's getLength is summed to size the buffer exactly, then each pair's
	 * getData is copied in end to end. An empty pairs array gives an empty buffer.
	 */
	public static byte[] getPairData(Pair[] pairs) {
		int realidx = 0;
		for (int i = 0; i < pairs.length; i++) realidx += pairs[i].getLength();
		byte[] data = new byte[realidx];
		realidx = 0; byte[] tmpByte = null;
		for (int i = 0; i < pairs.length; i++) {
			tmpByte = pairs[i].getData();
			System.arraycopy(tmpByte, 0, data, realidx, tmpByte.length);
			realidx += tmpByte.length;
		}
		return data;
	}
	
	/**
	 * Fields alternate key then value at each separator. The text before one separator is parsed
	 * as a decimal key, the text before the next becomes its value, and the pair is stored. E.g.
	 * "1 SEP ab SEP" gives key 1 and value "ab".
	 */
	public static Pair[] parsePairs(byte[] b) {
		int startp = 0, key = -1;
		String value = null;
		Vector v = new Vector();
		for (int i = 0; i < b.length; i++) {
			if (b[i] == sep[0] && b[i + 1] == sep[1]) {
				if (key == -1) {
					// An empty key field leaves key at -1, so the following field is read as the
					// key instead. Non-numeric key text throws NumberFormatException.
					key = i > startp ? Integer.parseInt(new String(b,
						startp, i - startp)) : key;
					// Stepping i past the second separator byte keeps it from being scanned again.
					startp = i + 2; ++i;
				}
				else if (value == null) {
					value = new String(b, startp, i - startp);
					startp = i + 2;
					v.addElement(new Pair(key, value));
					++i; key = -1; value = null;
				}
			}
		}
		// Trailing bytes that do not complete a pair are dropped. With no pairs found, an empty
		// Pair array is returned.
		if (v.size() <= 0) return new Pair[0];
		else return (Pair[]) Util.vectorToArray(v);
	}
	
	/**
	 * Letters, then numerals, then '.' and '_', where standard base64 has '+' and '/'.
	 */
	public static char[] base64digits = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
		"abcdefghijklmnopqrstuvwxyz" + "0123456789._").toCharArray();

	/**
	 * Encodes the first len bytes, three at a time, into four digits. A tail of one or two bytes
	 * gives two or three digits, padded with '-' to four. E.g. the single byte 0xFF: 0xFF >> 2 =
	 * 63 gives '_' and (0xFF << 4) & 0x30 = 48 gives 'w', so the result is "_w--".
	 */
	public static String to_y64(byte[] in, int len) {
		String out = ""; int offset = 0;
		for (; len >= 3; len -= 3) {
			// The & 0xFF masks stop Java's signed bytes from sign-extending on right shifts; left
			// shifts are masked afterwards instead.
			out += base64digits[(in[offset] & 0xFF) >> 2];
			out += base64digits[((in[offset] << 4) & 0x30) |
				((in[offset + 1] & 0xFF) >> 4)];
			out += base64digits[((in[offset + 1] << 2) & 0x3c) |
				((in[offset + 2] & 0xFF) >> 6)];
			out += base64digits[in[offset + 2] & 0x3f];
			offset += 3;
		}
		if (len > 0) {
			out += base64digits[(in[offset] & 0xFF) >> 2];
			byte cbyte = (byte) ((in[offset] << 4) & 0x30);
			if (len > 1) cbyte |= (in[offset + 1] & 0xFF) >> 4;
			out += base64digits[cbyte];
			// With two tail bytes, the third digit takes the second byte's low four bits shifted
			// up by two; with one tail byte, '-' is written.
			out += len < 2 ? '-' : base64digits[((in[offset + 1] & 0xFF) << 2) &
				0x3c];
			out += '-';
		}
		return out;
	}

	public static String[] url_to_host_port_path(String url_in) {
		String host = null, port = null, path = null;
		if (url_in.startsWith("http://")) {
			url_in = url_in.substring(7);
			int index = url_in.indexOf('/'), indexp = url_in.indexOf(':');
			if (index >= 0) {
				path = url_in.substring(index + 1);
				host = url_in.substring(0, index);
			}
			else host = url_in;
			if (indexp >= 0) {
				port = url_in.substring(indexp + 1, index > indexp ? index : url_in.length());
				host = index >= 0 && index < indexp ? host :
					url_in.substring(0, indexp);
			}
			if (indexp == -1 || (index != -1 && index < indexp)) port = "80";
			else {
				try { // the whole port text is read
					// A port that is not a number throws here and so falls back to 80.
					port = Integer.parseInt(port) + "";
				}
				catch (Exception e) { port = "80"; }
			}
			return new String[] { host, port, path };
		}
		else return null;
	}
	
	/**
	 * Writes the low 16 or 32 bits of n, least significant byte first; higher bits are dropped and
	 * any other width returns null. E.g. 0x1234 with width 16 gives {0x34, 0x12}.
	 */
	public static byte[] getBytes(long n, int bit) {
		byte[] bb = null;
		switch (bit) {
		case 16:
			bb = new byte[2];
			bb[1] = (byte) (n >> 8); bb[0] = (byte) n;
			break;
		case 32:
			bb = new byte[4];
			bb[3] = (byte) (n >> 24); bb[2] = (byte) (n >> 16);
			bb[1] = (byte) (n >> 8); bb[0] = (byte) n;
		}
		return bb;
	}
	
	/**
	 * Only "%20" is turned back into a space; other escapes stay as they are.
	 */
	public static String parseString(String s) {
		return Str.replaceAll(s, "%20", " ");
	}
	
	/**
	 * Spaces become '+' before GroupManager's conversion runs, so that conversion never sees a
	 * space.
	 */
	public static String getConvertString(String s) {
		s = Str.replaceAll(s, " ", "+");
		s = GroupManager.getConvertString(s);
		return s;
	}
	
	/**
	 * Finds the code's index in Client.statusCodes and takes the name at the same index in
	 * Client.statusNames. An unknown code changes nothing.
	 */
	public static void setPeerStatus(Object[] zone, int yhStatus) {
		String oldStatus = null, nextStatus = null;
		oldStatus = UserInterface.getPeerDoing(zone, "doing");
		int i_next = -1;
		for (int i = 0; i < Client.statusCodes.length; i++) {
			if (yhStatus == Client.statusCodes[i]) {
				i_next = i; break;
			}
		}
		if (i_next < 0) return;
		nextStatus = Client.statusNames[i_next];
		UserInterface.setPeerDoing(zone, "doing",
			nextStatus);
		GroupManager.showStatus(zone);
		// The old name is read before it is overwritten, so parseStatus can compare old with new.
		// A negative result means no alert; otherwise it is passed on as the alert kind for this
		// zone.
		i_next = Main.getAlertManager().parseStatus(oldStatus, nextStatus);
		if (i_next < 0) return;
		Main.getAlertManager().alert(null, zone, i_next);
	}
}
