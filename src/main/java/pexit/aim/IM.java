/*
 * Handles the instant-message SNAC family in both directions. Incoming packets enter through
 * snachandler, which passes subtype 0x07 to getIMMessage. That method routes by connection family
 * and message channel to gotIM (plain text), getICQMessage/getMsgType2 (TLV lists, including the
 * 0x2711 payload) or gotInvite/processType5 (chat and file invitations). Outgoing paths build byte
 * arrays by hand, wrap them in a SNAC and a FlapOut whose Header takes the connection's
 * pre-incremented sequence, and send them. Received text passes through Main.chatManager, when
 * present, before Main.ui.showChat displays it.
 */
package pexit.aim;

import java.awt.Component;
import java.util.Vector;

import pexit.ChatTab;
import pexit.Connection;
import pexit.DB;
import pexit.DBFile;
import pexit.DefaultDB;
import pexit.Main;
import pexit.MessageDataOutput;
import pexit.QueryField;
import pexit.Util;
import pexit.Zone;
import pexit.util.MessageBox;

/**
 * Stateful handler: the static counter and the blockA/blockB arrays are rewritten by each
 * sendMsgAck call, so acknowledgements share and change them.
 */
public class IM implements Family {
	/**
	 * SNAC family number used for every packet this class builds.
	 */
	public static short family		= 0x04;
	private static short version	= 0x0001;
	private static short toolId		= 0x0110;
	private static short toolVersion= 0x047b;
	/**
	 * Decremented after each use in sendMsgAck; being static, it is shared by all IM instances.
	 */
	private static int counter		= 0xffff;
	
	/**
	 * The last two bytes are overwritten by sendMsgAck with the current counter value before each
	 * acknowledgement is built.
	 */
	private byte[] blockA = {0x00,0x03,0x1b,0x00,0x08,0,0,0,0,
							0,0,0,0,0,0,0,0,0,0,0,
							0,0,0,0,0x03,0,0,0,0,0,0};

	/**
	 * Bytes 2 and 3 receive the same counter bytes as the end of blockA.
	 */
	private byte[] blockB = {0x0e,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
	
	private byte[] blockC = {0x01,0,0x04,0,0,0};
	
	private byte[] blockD = {0,0,0,0,0,0,-1,-1,-1,0};

	private byte[] blockE = {0,0,0,0,0,-1,-1,-1,0};
	
	public boolean load () {
		return false;
	}
	
	public short getFamily () {
		return family;
	}
	
	public short getFVersion () {
		return version;
	}
	
	public short getToolId () {
		return toolId;
	}
	
	public short getToolVersion () {
		return toolVersion;
	}
	
	/**
	 * Only the low byte of the subtype is compared, so 0x0107 and 0x0007 both reach getIMMessage;
	 * every other subtype is ignored.
	 */
	public void snachandler (AimConnection ac, SNAC s) {
		int type		= s.st & 0xff;
		
		switch (type) {
			case 0x07:
				getIMMessage(ac, s);
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Returns false when peer is null or a non-ICQ peer is offline. Returns true once the packet
	 * is sent or handed to the ICQ redirect.
	 */
	public boolean sendMsg (Object[] peer, String zone, String userId, String subject, String msg, Object[] attachment, int flags) {
		
		if (peer == null) {
			MessageBox.confirmError(Main.getBestFrame(), "Private message only in Aim zone");
			return false;
		}
		
		// A null message becomes empty so that appended attachment file names do not follow the
		// text "null".
		String body = msg == null ? "" : msg;
		
		DBFile[] files = null;

		// File names of MessageDataOutput attachments are appended to the body with no separator.
		// If several DBFile[] entries are present, the last one is kept in files.
		for (int i = 0; attachment != null && i < attachment.length; i++) {
			
			if (attachment [i] instanceof MessageDataOutput)
				body += ((MessageDataOutput) attachment[i]).getFileName();
			else if (attachment [i] instanceof DBFile[])
				files = (DBFile []) attachment[i];
		}
		
		int priority		= 0;
		Object threadId		= null;
		int format			= 0x06;
		
		// From here, peer[3] is treated as the screen name and peer[4] as the uin.
		peer	= AimLib.fixPeer(peer);
		
		boolean isICQ	= AimLib.isICQ((String) peer[4]);
		
		// A non-ICQ peer may carry "uin/name" in peer[3]. For "12345/bob", idx is 5 and uin is
		// "12345". If AimLib.isICQ accepts the whole string, peer[4] becomes "12345" and peer[3]
		// becomes "bob".
		if (!isICQ && peer[3] != null) {
			String user		= (String) peer[3];
			int idx			= user.indexOf("/");
			String uin		= null;
			
			if (idx > 0)
				uin			= user.substring(0, idx);
			
			isICQ			= AimLib.isICQ(user);
			
			if (isICQ) {
				peer[4]		= uin;
				peer[3]		= user.substring(idx + 1);
			}
		}
		
		AimConnection ac= Client.serverConnection;
		// Status flag 0x11 counts as online from 5 upward. It is consulted only for non-ICQ peers.
		int sts			= DB.getFlag(peer, 0x11);
		boolean online	= sts >= 5 ? true : false;
		// The recipient is the uin for ICQ peers and the screen name otherwise; the packet goes
		// out as subtype 0x06.
		byte[] data		= new IMMessage(isICQ ? (String) peer[4] : (String) peer[3], body, attachment).getData();
		SNAC snac		= new SNAC (family, (short) 0x06, (byte) 0x00, (byte) 0x00, data);
		
		String myUser	= peer[3] != null ? (String) peer[3] : "";
		String targetUin= isICQ ? myUser + "/" + (String) peer[4] : (String) peer[3];
		
		// ICQ messages need a service connection of ICQ.family. Without one, the SNAC goes to the
		// ICQ handler's icqredirectSend and the method returns true with no online check.
		if (isICQ) {
			ac			= AimLib.findServiceConnection(ICQ.family);
			
			if (ac == null) {
				ICQ icq	= (ICQ) AimLib.findHandler(ICQ.family);
				icq.icqredirectSend(snac);
				
				// The local echo is shown only when no zone was given; the first argument is then
				// always 1.
				if (zone == null)
				Main.ui.showChat(zone == null ? 1 : 0, zone, ((Client) AimLib.getMain()).myUserName(Client.icqSubprotocolNo), null, 
						DefaultDB.toUser(peer), subject, body, null, 0x21, 0, false, -1, true, true, true);
				
				return true;
			}
		}
		
		// An offline non-ICQ peer gets an error line in its chat view and nothing is sent.
		if (!online && !isICQ) {
			String txt	= "Error, " + peer[3] + " is offline, cannot send this msg";
			
			Main.ui.showChat(1, zone, ((Client) AimLib.getMain()).myUserName(Client.subprotocolNo), null, 
					DefaultDB.toUser(peer), null, txt, null, 0, 0, false, -1, true, true, true);
			
			return false;
		}
		
		// The AimConnection is assumed to also be a Connection; any other implementation makes
		// this cast throw.
		Connection conn = (Connection) ac;

		// The sequence is incremented before the Header is built, so each FLAP on this connection
		// carries the next number.
		conn.send(new FlapOut(new Header (snac, ++ac.sequence), snac), false);	
		
		// The echo uses the original msg and attachments, not the body with the file names
		// appended.
		if (zone == null)
			Main.ui.showChat(zone == null ? 1 : 0, zone, ((Client) AimLib.getMain()).myUserName(isICQ ? Client.icqSubprotocolNo : Client.subprotocolNo), null, 
					DefaultDB.toUser(peer), subject, msg, attachment, 0x21, 0, false, -1, true, true, true);
		
		// When files is null or empty, files[0] throws and the catch ignores it, so a message
		// without a DBFile[] attachment still returns true.
		try {
			if (zone == null)
				((Client) AimLib.getMain()).sendPeerAFile(zone, peer, files[0].rec);
		} catch (Exception e) {
		}
		
		return true;
	}
	
	/**
	 * The first 8 bytes of the SNAC data are passed as the header (bids) to getMsgType2, and the
	 * rest is parsed as the message. A returned uin whose peer option "verify" equals "verified"
	 * stops here. Otherwise the peer is marked online and verify is called with the lowercased
	 * uin.
	 */
	public void getICQMessage (AimConnection ac, SNAC s) {
		byte[] header	= new byte[8];
		System.arraycopy(s.data, 0, header, 0, header.length);
		byte[] data		= new byte[s.data.length - 8];
		System.arraycopy(s.data, 8, data, 0, data.length);
		int i			= 0;
		int channel		= AimLib.getShort(data, i);
		i				+= 2;
		String uin		= getMsgType2(ac, data, header);
		ICQ icq			= (ICQ) AimLib.findHandler(ICQ.family);
		
		if (uin != null) {
			Object[] peer	= icq.getPeer(uin, false);
			
			if (peer != null) {
				String verify	= DB.getOption (peer, 0x14, "verify");	
				
				if (verify != null && verify.equals("verified"))
					return;
			} else {
				// When the handler has no peer for this uin, a database peer under the ICQ
				// subprotocol is used instead.
				peer			= icq.getPeer(uin, false);
				
				if (peer == null) {
					peer		= Main.db.getPeer(Client.icqSubprotocolNo, null, uin);
				}
			}
			
			AimLib.setPeerOnline(peer, 1);
			
			((ICQ) AimLib.findHandler(ac.family)).verify (ac, uin.toLowerCase());
		}
	}

	/**
	 * Builds a subtype 0x0b packet laid out as: cookie (8 bytes of bids), ack type 0x0002, one
	 * length byte, uin, blockA, blockB, blockC, a two-byte Info.offs length, Info.offs, blockE.
	 * The fixed 13 is 8 + 2 + 1 + 2. Byte counts come from String.length(), so uin and Info.offs
	 * must encode one byte per char.
	 */
	public void sendMsgAck (AimConnection ac, String uin, byte[] bids) {
		int ack			= 0x0002;
		
		// counter-- hands over the current value, then lowers it. The two bytes are stored as
		// temp[1] then temp[0], the reverse of their order in temp.
		byte[] temp		= AimLib.getBytes(counter--, 16);
		blockA[blockA.length-2]				= temp[1];
		blockA[blockA.length-1]				= temp[0];
		blockB[2]		= temp[1];
		blockB[3]		= temp[0];
		// The length bytes pass through AimLib.verse before being copied after blockC.
		byte[] offs		= AimLib.verse(AimLib.getBytes(Info.offs.getBytes().length, 16));
		
		byte[] data		= new byte[13 + uin.length() + 
		                  		blockA.length +
		                		blockB.length +
		                		blockC.length +
		                		blockE.length + 
		                		Info.offs.length()];
		
		int i			= 0;
		System.arraycopy(bids, 0, data, i, 0x08);
		i				+= 8;
		System.arraycopy(AimLib.getBytes(ack, 16), 0, data, i, 0x02);
		i				+= 2;
		data[i]			= (byte) uin.length();
		i++;
		System.arraycopy(uin.getBytes(), 0, data, i, uin.length());
		i				+= uin.length();
		System.arraycopy(blockA, 0, data, i, blockA.length);
		i				+= blockA.length;
		System.arraycopy(blockB, 0, data, i, blockB.length);
		i				+= blockB.length;
		System.arraycopy(blockC, 0, data, i, blockC.length);
		i				+= blockC.length;
		System.arraycopy(offs, 0, data, i, 0x02);
		i				+= 2;
		System.arraycopy(Info.offs.getBytes(), 0, data, i, Info.offs.length());
		i				+= Info.offs.length();
		System.arraycopy(blockE, 0, data, i, blockE.length);
		
		SNAC snac		= new SNAC(IM.family, (short) 0x0b, (byte) 0x00, (byte) 0x00, data);
		Connection conn = (Connection) ac;
		conn.send(new FlapOut (new Header(snac, ++ac.sequence), snac), false);
	}

	/**
	 * Layout: feature id (2), feature length (2), features, message id (2), message length (2),
	 * charset (4), text. With featLen 1, msgLen sits at offset 7, charset at 9 to 12, and text
	 * starts at 13. The text is decoded with the platform default charset.
	 */
	public String getMsgType1 (AimConnection ac, byte[] data) {
		int i				= 0;
		int featId			= AimLib.getShort(data, i);
		i					+= 2;
		int featLen			= AimLib.getShort(data, i);
		i					+= 2;
		byte[] features		= AimLib.getBytes(data, i, featLen);
		i					+= featLen;
		int msgId			= AimLib.getShort(data, i);
		i					+= 2;
		int msgLen			= AimLib.getShort(data, i);
		i					+= 2;
		byte[] charset		= AimLib.getBytes(data, i, 4);
		i					+= 4;
		
		//the message length includes the 4 charset bytes
		return new String(AimLib.getBytes(data, i, msgLen - 4));
	}
	
	/**
	 * Layout: channel (2), name length (1), name, two shorts, then a TLV list. The sender name is
	 * returned on every path that does not throw, whether or not anything is displayed.
	 */
	public String getMsgType2 (AimConnection ac, byte[] data, byte[] bids) {
		boolean isNew		= AimLib.getShort(data, 0) == 0x02 ? true : false;
		int i				= 0;
		int channel			= AimLib.getShort(data, i);
		i					+= 2;
		int nlen			= (int) data[i++];
		String uin			= new String(data, i, nlen);
		i					+= nlen;
		int unk				= AimLib.getShort(data, i);
		i					+= 2;
		int warn			= AimLib.getShort(data, i);
		i					+= 2;
		byte[] temp			= new byte[data.length-i];
		System.arraycopy(data, i, temp, 0, temp.length);
		Vector tlvs			= AimLib.parseTLVs(temp, 0, false);
		TLV tlv2			= null;
		TLV [] tlvs2		= null;
		int sendIdType		= ICQ.noFlags;
		int multiparts		= 0;
		int part			= 0;
		byte[] cookie		= null;
		int nickinfo		= 0;
		Type5 recv			= null;
		int size			= tlvs.size();
		
		// For repeated TLV types, later entries overwrite earlier ones. Only 0x02 and 0x05 affect
		// what is shown.
		for (int j = 0; j < size; j++) {
			TLV tlv			= (TLV) tlvs.elementAt(j);
			
			switch (tlv.type) {
				case 0x02:
					tlv2	= tlv;
					break;
				case 0x03:
					int lt	= AimLib.getInt(tlv.data, 0);
					break;
				case 0x05:
					recv	= gotType5(ac, channel, tlv.data);
					break;
				case 0x06:
					int status = AimLib.getInt(tlv.data, 0);
					break;
				case 0x0f:
						nickinfo = AimLib.getInt(tlv.data, 0);
					break;
				default:
					break;
			}
		}
		
		String[] msg_details	= null;
		
		// A type 0x02 TLV takes precedence over any Type5 payload.
		if (tlv2 != null || (recv !=null && recv.objects != null)) {
			if (tlv2 != null) {
				msg_details			= new String [3];
				msg_details [0]		= getMsgType1 (ac, tlv2.data);
			} else {
				// A Type5 TLV list without a 0x2711 entry ends processing with nothing displayed.
				if (recv.objects instanceof Vector) {
					TLV tlv = AimLib.getTLV((Vector) recv.objects, 0x2711);
					
					if (tlv == null)
						return uin;
	
					msg_details 	= getTLV2711(tlv.data);
					isNew 			= isNew && msg_details != null && (msg_details[1] != null && msg_details[2] != null);
				}
				
				// A string payload with subtype 0x06 opens an accept/refuse dialog. Any answer
				// other than "Accept" is sent to SSI.sendAuthReply as a refusal, and nothing is
				// shown in chat.
				if (recv.objects instanceof String && recv.subtype == 0x06) {
					//received authorization message
					String[] buttons	= new String [] {"Accept", "Refuse"};
					
					String response	= MessageBox.ask(Main.getBestFrame(), "Incoming Authorizatin Request", 
							uin + " has requested your authorization\n" + "to add you on him/her contact list", 
							buttons, 0);
					
					boolean ok		= response.equals("Accept") ? true : false;
					
					((SSI) AimLib.findHandler(SSI.family)).sendAuthReply(ac, uin, ok);
					
					return uin;
				}
				
				if (recv.objects instanceof String) {
					msg_details		= new String[3];
					msg_details[0]	= (String) recv.objects;
				}
			}
		}
			
		// Reached with null details when no text was found, or when getTLV2711 rejected the data.
		if (msg_details == null)
			return uin;
		
		Object[] senderPeer		= ICQ.getICQPeer(uin);
		Object[] zone			= null;
		
		if (senderPeer == null)
			senderPeer			= Main.db.getPeer(Client.icqSubprotocolNo, null, uin);
		
		String user				= DefaultDB.toUser(senderPeer);
		
		// Zone choice: with no chat viewer, the zone comes from AimLib.zmps; with a hidden viewer,
		// from the last active tab; with a visible viewer, zoneName stays null.
		Component ch			= Main.ui.getChatViewer(null, user);
		
		String zoneName			= null;
		
		if (ch == null)
			zoneName			= (String) AimLib.zmps.getChannelOrZone(user, null);
		else if (!ch.isVisible()) {
			ChatTab tab			= Main.ui.getLastActiveChatTab(DefaultDB.toUser(senderPeer));
			zoneName			= tab != null ? tab.getZoneName() : null;
		}
		
		String txt			= msg_details[0].trim();
		
		// The chat manager may rewrite the text or return null to suppress it. Only a non-null
		// result is displayed.
		if (Main.chatManager != null)
			txt 		= Main.chatManager.received (System.currentTimeMillis(), null, 
						Client.protocolName, DefaultDB.toUser(senderPeer), null, 
						((Client) AimLib.getMain()).myUserName(Client.icqSubprotocolNo), "text/plain", 
						msg_details[0].trim(), null, -1, false);
		
		if (txt != null)
			Main.ui.showChat(2, zoneName, user, null, 
				((Client) AimLib.getMain()).myUserName(Client.icqSubprotocolNo), null, txt, 
				null, 0x21, 0, false, -1, true, false, true);
		
		
		return uin;
	}
	
	/**
	 * Returns null unless the first byte is 0x1b. Fixed fields bring the message type to offset
	 * 45, so branching starts at offset 47. Only the rtf branch fills details[1] and details[2];
	 * the other branch leaves them null.
	 */
	public String[] getTLV2711(byte[] data) {
		String[] details	= new String[3];
		int i				= 0;
		int cmd				= 0;
		
		if (data[i++] != 0x1b)
			return null;
		
		short seq_num		= (short) AimLib.getShort(data, i);
		i					+= 2;
		byte uinlen			= data[i++];
		byte[] bid			= AimLib.getBytes(data, i, 16);
		i					+= 0x10;
		// The 16-byte block above is read at a fixed size; uinlen does not change the offsets.
		cmd					= (int) data[i++];
		short ack			= (short) AimLib.getShort(data, i);
		i					+= 2;
		byte[] unk			= AimLib.getBytes(data, i, 0x04);
		i					+= 0x04;
		short msg_len		= (short) AimLib.getShort(data, i);
		i					+= 2;
		short unk2			= (short) AimLib.getShort(data, i);
		i					+= 2;
		short unk3			= (short) AimLib.getShort(data, i);
		i					+= 0x02;
		byte[] status_id	= AimLib.getBytes(data, i, 0x0c);
		i					+= 0x0c;
		int msg_type		= AimLib.getShort(data, i);
		i					+= 0x02;
		int flags			= 0;
		long statusVector	= 0;
		
		if ((msg_type & 0x1a00) == 0x1a00) {	//rtf msg
			// Each length in this branch passes through AimLib.verse before getShort. After the
			// text, msgTxtLen + 0x15 bytes are skipped to reach the second length-prefixed string,
			// and the final 4-byte int becomes details[2] in decimal.
			i				+= 0x04;
			
			short msgTxtLen	= (short) AimLib.getShort(AimLib.verse(AimLib.getBytes(data, i, 2)), 0);
			
			i				+= 2;
			
			byte[] temp		= AimLib.getBytes(data, i, msgTxtLen);
			details[0]		= new String(temp).trim();
			
			i				+= msgTxtLen + 0x15;
			
			short strLen	= (short) AimLib.getShort(AimLib.verse(AimLib.getBytes(data, i, 2)), 0);
			
			i				+= 2;
			temp			= AimLib.getBytes(data, i, strLen);
			details[1]		= new String(temp).trim();
			i				+= strLen;
			details[2]		= "" + AimLib.getInt(data, i);
			
			return details;
		}
		
		// The two field lengths are read only to advance past them. The packed text starts at
		// offset 53.
		short field01_len	= (short) AimLib.getShort(data, i);
		i					+= 2;
		short field02_len	= (short) AimLib.getShort(data, i);
		i					+= 2;
		
		short packed_len	= (short) AimLib.getShort(AimLib.verse(AimLib.getBytes(data, i, 2)), 0);
		i					+= 2;
		byte[] packed		= AimLib.getBytes(data, i, packed_len);
		i					+= packed_len;
		
		details[0]			= new String(packed, 0, packed_len);
		
		return details;
	}
	
	/**
	 * ICQ-family connections go to getICQMessage. Otherwise: 8 header bytes, channel at offset 8,
	 * and the rest from offset 10 replaces s.data, so the SNAC passed in is changed for later
	 * handlers. Presence is updated before dispatch, so channels other than 1 and 2 only refresh
	 * the peer's status.
	 */
	public void getIMMessage (AimConnection ac, SNAC s) {
		if (ac.family == ICQ.family) {
			getICQMessage (ac, s);
			return;
		}
		
		byte[] header		= new byte[8];
		System.arraycopy(s.data, 0, header, 0, header.length);
		int msgChan			= AimLib.getShort(s.data, 0x08);
		byte[] data			= new byte[s.data.length - 0x0a];
		System.arraycopy(s.data, 0x0a, data, 0, data.length);
		s.data				= data;
		UserInfo ui			= AimLib.getUserInfo(ac, s.data, true);
		Object[] peer		= Main.db.getPeer(Client.subprotocolNo, ui.screenname.toLowerCase(), null);
		AimLib.setPeerDoing (peer, ui);
		AimLib.setPeerOnline(peer, 1);
		
		switch (msgChan) {
			case 0x0001:
				gotIM (ac, s, ui);
				break;
			
			case 0x0002:
				gotInvite(ac, s, ui, header, msgChan);
				break;
			
			default:
				break;
		}
	}
	
	/**
	 * Only the first TLV of ui.leftdata is examined, and only type 2 is handled. With a one-byte
	 * capability block, the body starts at offset 13. The body runs to the end of the TLV data;
	 * msgTLVLen2 does not bound it.
	 */
	public void gotIM (AimConnection ac, SNAC s, UserInfo ui) {
		Vector tlvs			= AimLib.parseTLVs(ui.leftdata, 0, false);
		
		if (tlvs != null && tlvs.size() > 0) {
			TLV tlv			= (TLV) tlvs.elementAt(0);
			byte[] data		= tlv.data;
			
			switch (tlv.type) {
				case 2:
					int i			= 0;
					byte msgFragId	= data[i++];
					byte msgFragVer	= data[i++];
					short msgFragLen= (short) AimLib.getShort(data, i);
					i				+= 2;
					byte[] caps	= AimLib.getBytes(data, i, msgFragLen);
					i				+= msgFragLen;
					byte TLVType2	= data[i++];
					byte TLVLength2	= data[i++];
					short msgTLVLen2= (short) AimLib.getShort(data, i);
					i				+= 2;
					byte[] xData	= new byte[4];
					System.arraycopy(data, i, xData, 0, xData.length);
					i				+= 4;
					
					String body		= new String(data, i, data.length - i);
					String zone		= null;
					Object[] peer	= Main.db.getPeer(Client.subprotocolNo, ui.screenname.toLowerCase(), null);

					if (body != null && Main.chatManager != null) {
						body = Main.chatManager.received(System.currentTimeMillis(), null, 
								Client.protocolName, DefaultDB.toUser(peer), null, 
								((Client) AimLib.getMain()).myUserName(Client.subprotocolNo), 
								"text/plain", body, null, -1, false);
					}

					if (body != null) {
						Main.ui.showChat(2, zone, DefaultDB.toUser(peer), null, 
							((Client) AimLib.getMain()).myUserName(Client.subprotocolNo), null, body, 
							null, 0x39, 0, false, -1, true, false, true);
					}

					break;

			}
		}
	}
	
	/**
	 * Returns the zone of the first record in table 7 matching the peer's user string, or null
	 * when none match. processChatInvite adds records to table 7 with the user in field 3 and the
	 * zone in field 4.
	 */
	public Object[] getZone(String screenname) {
		Object[] peer		= Main.db.getPeer(Client.subprotocolNo, screenname.toLowerCase(), null);
		QueryField[] q		= {
			new QueryField(0x03, 0x18, DefaultDB.toUser(peer))
		};
		
		Vector v			= Main.db.query(7, q, 0x01, 0);
		
		if (v.size() == 0)
			return null;
		
		Object[] a	= (Object[]) v.elementAt(0);
		Object[] zone		= Main.db.getZone((Number) a[4]);
		
		return zone;
	}

	/**
	 * Only a first TLV of type 5 is handled. The 8 header bytes serve as the invitation cookie
	 * (bid) in processType5.
	 */
	public void gotInvite(AimConnection ac, SNAC s, UserInfo ui, byte[] bids, int channel) {
		Vector tlvs		= AimLib.parseTLVs(ui.leftdata, 0, false);
		
		if (tlvs != null && tlvs.size() > 0) {
			TLV tlv		= (TLV) tlvs.elementAt(0);
			byte[] data	= tlv.data;
			
			switch (tlv.type) {
				case 5:
					processType5(ac, ui, gotType5(ac, channel, data), bids);
					break;
				default:
					break;				
			}
		}		
	}

	/**
	 * Any exception ends processing silently. For example, the Vector cast throws for a channel-4
	 * Type5, whose objects is a String. A matching upload is registered as pending before the
	 * 0x2711 TLV is checked, so registration happens even when the TLV is missing.
	 */
	public void processType5(AimConnection ac, UserInfo ui, Type5 info, byte[] bid) {
		try {
			Vector tlvs			= (Vector) info.objects;
			TLV tlv				= AimLib.getTLV(tlvs, 0x2711);
			Object[] send		= ((Client) AimLib.getMain()).findUploadFile(bid, false);
			
			if (send != null)
				((Client) AimLib.getMain()).insertPendingTransfer(ui.screenname, send, bid);
			
			if (tlv == null)
				return;
			
			Object[] details	= parse2711(tlv);
			
			if (details == null)
				return;
			
			switch (((Number) details[0]).intValue()) {
				case 0:	//chat
					processChatInvite(ac, ui, tlvs, details, tlv);
					break;
				case 1:
					((Client) AimLib.getMain()).processFileGet(ac, ui, tlvs, details, tlv, bid);
					break;
			}
		} catch (Exception e) { }
	}

	/**
	 * A negative confirm result declines the invite with no reply. Acceptance creates a child zone
	 * under /Chat, copies field 10 from the /Chat zone, and adds two member records: the local
	 * user, and the inviter with level "owner". Only then is the join request sent.
	 */
	public void processChatInvite(AimConnection ac, UserInfo ui, Vector tlvs, Object[] details, TLV tlv) {
		//chat inviting
		if (MessageBox.confirm(Main.getBestFrame(), "AIM: Invited by another peer",
				"Will you accept " + ui.screenname + "'s inviting?") < 0)
			return;

		String name			= (String) details[1];
		Object[] peer		= Main.db.getPeer(Client.subprotocolNo, ui.screenname.toLowerCase(), null);
		ChatRoom cr			= AimLib.addChatRoom(name, null, AimLib.findServiceConnection((short) 0x0d));
		Object[]zone		= Main.db.getZone("/Chat");
		Object[] child		= Main.db.newChildZone (Client.chatZone, true);
		child[3]			= Client.chatZonePath + "/" + name;
		child[10]			= zone[10];
		child[8]			= new Byte ((byte) 3);
		child[4]			= Main.getMyUser();
		child[9]			= new Byte ((byte) Client.subprotocolNo);
		
		Main.db.addRecord(6, child);
		AimLib.zmps.addChannelZone(cr, child[3], null);				
		Object[]cuser		= Main.db.newRecord(0x80000007);
		cuser[4]			= child[1];
		cuser[3]			= DefaultDB.toUser(Client.protocolName, Client.getMyName(true), null);
		
		DB.setFlag(Main.db.getPeer((String) cuser[3]), 0x0f, 0x06);
		
		DB.setFlag(cuser, 0x05, 3);
		
		Main.db.addRecord(7, cuser);
		Main.ui.setJoined((String) child[3], (String) cuser[3], 0x03);
		
		cuser				= Main.db.newRecord(0x80000007);
		cuser[4]			= child[1];
		cuser[3]			= DefaultDB.toUser(Client.protocolName, ui.screenname.toLowerCase(), null);
		
		DB.setFlag(Main.db.getPeer((String) cuser[3]), 0x0f, 0x06);
		
		DB.setFlag(cuser, 0x05, 0x03);
		DB.setOption(cuser, 0x07, "level", "owner");
		
		Main.db.addRecord(7, cuser);
		Main.ui.refreshChatters((Zone) cuser[1]);		
		aimChatJoin (ac, tlv.data);
	}

	/**
	 * If a family 0x0d service connection exists, the join is sent on it; the SNAC is kept in
	 * con.other and a Session (family 1, type 4) is stored in ss.next. Otherwise a family 0x01
	 * subtype 0x04 request naming family 0x0d goes out on ac, and the join SNAC is given to
	 * ChatNav.setOut.
	 */
	public void aimChatJoin (AimConnection ac, byte[] tlvData) {
		Session s			= new Session();
		int cFamily			= 0x0d;
		AimConnection cs	= null;
		AimConnection ss	= AimLib.findServiceConnection((short) 0x0d);
		SNAC snac			= new SNAC((short) 0x0d, (short) 0x04, (byte) 0, (byte) 0, tlvData);
		
		if (ss != null) {
			Connection con = (Connection) ss;
			
			con.send (AimLib.genericreqs(ss, (short) 0x0d, (short) 0x04, (byte) 0, (byte) 0, tlvData), false);
			con.other = snac;
			s.family = 1;
			s.type = 4;
			s.data = tlvData;
			ss.next = s;
			
			return;
		}
		Connection con = (Connection) ac;
		con.send (AimLib.genericreqs(ac, (short) 0x01, (short) 0x04, (byte) 0, (byte) 0, AimLib.getBytes(cFamily, 16)), false);
		ChatNav cnav = (ChatNav) AimLib.findHandler (ChatNav.family);
		cnav.setOut (snac);
	}

	public Type5 gotType5(AimConnection ac, int channel, byte[] data) {
		return new Type5(this, data, channel);
	}
	
	/**
	 * The first two bytes select the kind: 0x04 gives [0, chat name], 0x01 gives [1, number at
	 * offset 4, name from offset 8]. Empty data, other kinds or any exception return null.
	 */
	public Object[] parse2711(TLV tlv) {
		if (tlv.data == null || tlv.data.length <= 0)
			return null;

		byte[] data		= tlv.data;
		Object[] details= new Object[3];
		int type		= AimLib.getShort(data, 0);
		
		try {
			switch (type) {
				case 0x04:
					details[0]	= new Integer(0);
					String obs	= new String(tlv.data);
					// The name runs from after the last '-' to two characters before the end. Only
					// the first "%20" becomes a space: "abc-my%20room!!" yields "my room". A dash
					// missing or at index 0 returns null.
					int idx		= obs.lastIndexOf("-");
				
					if (idx <= 0)
						return null;
				
					String cName= obs.substring(idx + 1, obs.length() - 2);
					String n1	= "";
					int idx2	= cName.indexOf("%20");
				
					if (idx2 > 0) {
						String t1	= cName.substring(0, idx2);
						String t2	= cName.substring(idx2+3, cName.length());
						cName = t1 + " " + t2;
					}
					details[1]	= cName;
				
					break;
				case 0x01:
					details[0]	= new Integer(1);
					details[1]	= new Integer(AimLib.getBigInt(data, 4));
					// The name takes data.length - 10 bytes from offset 8, so the last two bytes
					// are dropped before trimming.
					details[2]	= new String(data, 8, data.length - 4 - 4 - 2).trim();
					break;
				default:
					return null;
			}
		} catch (Exception e) {
			return null;
		}
		
		return details;
	}
	
	/**
	 * Sends subtype 0x04 with null data. sendFamilyInit sends the same subtype with an empty
	 * array.
	 */
	public void initFamily (AimConnection ac) {
		SNAC snac = new SNAC(IM.family, (short) 0x04, (byte) 0, (byte) 0, null);
		Connection conn = (Connection) ac;
		conn.send(new FlapOut(new Header(snac, ++ac.sequence), snac), false);
	}

	/**
	 * Subtype 0x02 sends the fixed 16-byte block and 0x04 delegates to sendFamilyInit; any other
	 * subtype sends nothing.
	 */
	public void sendOut (AimConnection ac, short subtype, byte[] out) {
		SNAC snac;
		
		switch (subtype) {
			case 0x02:
				byte[] data = {
					0x00, 0x00, 0x00, 0x00,
					0x00, 0x03, 0x1f, 0x40,
					0x03, (byte) 0xe7, 0x03, (byte) 0xe7,
					0x00, 0x00, 0x00, 0x00
				};
				snac = new SNAC(IM.family, (short) 0x02, (byte) 0x00, (byte) 0x00, data);
				
				Connection conn = (Connection) ac;
				
				conn.send(new FlapOut(new Header(snac, ++ac.sequence), snac), false);				
				break;
			case 0x04: sendFamilyInit (ac); break;
			default: break;
		}		
	}

	private void sendFamilyInit (AimConnection ac) {
		SNAC snac = new SNAC(IM.family, (short) 0x04, (byte) 0, (byte) 0, new byte[0]);
		Connection conn = (Connection) ac;
		conn.send(new FlapOut(new Header(snac, ++ac.sequence), snac), false);
	}
	
	public boolean aimfailure (AimConnection ac, Exception e) {
		return false;
	}
	
	public void initService(ServiceRedirect sr) {}
	
	public boolean isReady () {
		return true;
	}
	
	public void readyInit(AimConnection ac) {
	
	}
	
	/**
	 * A non-null zone means a chat invite and requires a known ChatRoom; an unknown zone returns
	 * without sending. A null zone sends a file offer described by bin.
	 */
	public void invitePeer(String zone, String userId, Object[] bin) {
		
		boolean chat			= false;
		ChatRoom cr				= null;
		
		if (zone != null) {
			chat				= true;
			cr				= AimLib.findChatRoom(zone);
			
			if (cr == null) {
				return;
			}
		}
		
		// Eight random letters from 'A' to 'Z' form the cookie. invId is the same array, so
		// zeroing invId[7] for file offers also changes the cookie that addPendingTransfer
		// records.
		byte[] cookie			= Util.randomString(8, 'A', 'Z').getBytes();
		int channel				= 0x0002;
		byte userIdLen			= (byte) userId.length();
		String rendezvousMsg	= AimLib.chatInviteMsg;
		
		byte[] rendLen			= new byte[] {0, 0};
		byte[] invId			= cookie;
		byte[] capability		= chat ? Info.capChat : Info.capSendFile;
		
		TLV info10				= new TLV((short) 0x000a, new byte[] {0, 1});
		TLV info15				= new TLV((short) 0x000f, new byte[] {});
		TLV info0e				= null;
		TLV info0d				= null;
		TLV info0c				= null;
		
		if (chat) {
			info0e				= new TLV((short) 0x000e, Info.lang.getBytes());
			info0d				= new TLV((short) 0x000d, Info.charset.getBytes());
			info0c				= new TLV((short) 0x000c, rendezvousMsg.getBytes());
		} else {
			invId[7]			= 0x00;
			// For file offers, the TLV fields hold the local IP (0x0003), the transfer port
			// (0x0005) and the nickname from bin[4] (0x000c). Chat invites use language, charset
			// and the invite text instead.
			byte[] ii			= AimLib.verse(AimLib.getBytes(Main.getMyIntIP(), 32));
			info0e				= new TLV((short) 0x0003, ii);
			byte[] mp			= AimLib.getBytes(Client.transferPort, 16);
			info0d				= new TLV((short) 0x0005, mp);
			String nickinfo		= bin[4] == null ? "" : (String) bin[4];
			info0c				= new TLV((short) 0x000c, nickinfo.getBytes());
		}
	
		TLV info2711;
		
		try {
			// If the 0x2711 payload cannot be built, the invite is dropped without sending.
			info2711			= tlv2711(cr, bin);
		} catch (Exception e) {
			return;
		}
		
		byte[] tlv5Data			= new byte[rendLen.length +
		                    			invId.length + 
		                    			capability.length + 
		                    			info10.getLength() + 
		                    			info15.getLength() + 
		                    			info0e.getLength() + 
		                    			info0d.getLength() +
		                    			(info0c == null ? 0 : info0c.getLength()) +
		                    			info2711.getLength()];
		int i					= 0;
		
		System.arraycopy(rendLen, 0, tlv5Data, i, rendLen.length);
		i += rendLen.length;
		System.arraycopy(invId, 0, tlv5Data, i, invId.length);
		i += invId.length;
		System.arraycopy(capability, 0, tlv5Data, i, capability.length);
		i += capability.length;
		System.arraycopy(info10.getData(), 0, tlv5Data, i, info10.getLength());
		i += info10.getLength();
		System.arraycopy(info15.getData(), 0, tlv5Data, i, info15.getLength());
		i += info15.getLength();
		System.arraycopy(info0e.getData(), 0, tlv5Data, i, info0e.getLength());
		i += info0e.getLength();
		System.arraycopy(info0d.getData(), 0, tlv5Data, i, info0d.getLength());
		i += info0d.getLength();

		if (info0c != null) {
			System.arraycopy(info0c.getData(), 0, tlv5Data, i, info0c.getLength());
			i += info0c.getLength();
		}
		
		System.arraycopy(info2711.getData(), 0, tlv5Data, i, info2711.getLength());
		i += info2711.getLength();
		
		TLV tlv5				= new TLV((short) 0x0005, tlv5Data);
		// Message layout: cookie, channel 0x0002, one length byte, userId, TLV 5, and for file
		// offers a trailing 4 bytes. The size uses userId.length(), so each char must encode to
		// one byte.
		byte[] message			= new byte[cookie.length +
		                       		2 +			//[icbm ch]
		                       		1 +			//UIN
		                       		userId.length() +
		                       		tlv5.getLength() + 
		                       		(chat ? 0 : 0x04)];
		
		i						= 0;
		System.arraycopy(cookie, 0, message, i, cookie.length);
		i						+= cookie.length;
		System.arraycopy(AimLib.getBytes(channel, (short) 0x10), 0, message, i, 2);
		i						+= 2;
		message[i]				= userIdLen;
		i++;
		System.arraycopy(userId.getBytes(), 0, message, i, userId.length());
		// i is not advanced past userId; TLV 5 is placed at i + userIdLen instead.
		System.arraycopy(tlv5.getData(), 0, message, i + userIdLen, tlv5.getLength());
		
		if (!chat) {
			byte[] tlv03		= new byte[] {0, 3, 0, 0};
			System.arraycopy(tlv03, 0, message, message.length - 4, 4);
		}
		
		SNAC snac				= new SNAC(IM.family, (short) 0x06, (byte) 0x00, (byte) 0x00, message);
		FlapOut flap			= new FlapOut(new Header (snac, ++Client.serverConnection.sequence), snac);
		Connection conn = (Connection) Client.serverConnection;
		conn.send(flap, false);
		
		if (!chat) {
			((Client) AimLib.getMain()).addPendingTransfer(userId, cookie, bin);
		}
	}
	
	/**
	 * A chat payload is exchange (2), key length (1), key and two zero bytes, so its size is 5 +
	 * key length. A file payload is a fixed 80 bytes: a 4-byte prefix, the 32-bit value of bin[9],
	 * then the file name built from bin[8], with the rest zero. A name over 72 bytes makes
	 * arraycopy throw, which invitePeer treats as a failed invite.
	 */
	public TLV tlv2711(ChatRoom cr, Object[] bin) {
		byte[] temp				= null;
		
		if (cr != null) {
			temp				= new byte[3 + cr.ck.length() + 2];
			int j				= 0;
			System.arraycopy(AimLib.getBytes(cr.exchange, 16), 0, temp, j, 2);
			j					+= 2;
			temp[j]				= (byte) cr.ck.length();
			j++;
			System.arraycopy(cr.ck.getBytes(), 0, temp, j, cr.ck.length());
			j					+= cr.ck.length();
			System.arraycopy(new byte[] {0, 0}, 0, temp, j, 2);
			j					+= 2;
		} else {
			int j				= 0;
			temp				= new byte[80];
			System.arraycopy(new byte[] {0, 1, 0, 1}, 0, temp, j, 4);
			j					+= 4;
			System.arraycopy(AimLib.getBytes(((Number) bin[9]).intValue(), 32), 0, temp, j, 4);
			j					+= 4;
			String fName		= (String) bin[8];
			int idx				= ((String)bin[8]).lastIndexOf("\\");
			byte[] tmpfName		= (DefaultDB.getFilePart((String)bin[8]) + DefaultDB.getSuffix((String)bin[8])).getBytes();
			System.arraycopy(tmpfName, 0, temp, j, tmpfName.length);
		}
		
		return new TLV((short) 0x2711, temp);
	}
	
	/**
	 * peer[3] is the recipient for the file offer; a null peer sends nothing.
	 */
	public void sendAimUserFile (Object[] peer, Object[] bin) {
		
		if (peer == null) {
			return;
		}

		invitePeer(null, (String) peer[3], bin);
		
	}
	
	public void sendOther(AimConnection ac, SNAC out) {
		switch (out.st) {
			default:
				break;
		}
	}
}
