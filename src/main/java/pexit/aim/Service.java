package pexit.aim;

import java.util.Vector;

import pexit.Connection;

/**
 * Family 0x0001, the generic service of every OSCAR connection: the families the server offers,
 * their versions, the rate classes, service redirects and the client ready message that ends a
 * sign on.
 */
public class Service implements Family {
	public static short family=0x0001;
	private static short version=0x0003;
	private static short toolId;
	private static short toolVersion;
	/**
	 * Service requests asked for at logon.
	 */
	public static int askS;

	public Service() {
		family=0x0001;
		version=0x0003;
		toolId=0x0110;
		toolVersion=0x047b;
	}

	public short getFamily() {return family;}
	public short getFVersion() {return version;}
	public short getToolId() {return toolId;}
	public short getToolVersion() {return toolVersion;}

	public void snachandler(AimConnection aim, SNAC snac) {
		// Only the low byte of the subtype is compared, so 0x0103 is handled like 0x0003.
		switch(snac.st&0xff) {
			case 0x0003:
				gotFamilies(aim, snac.data);
			break;
			case 0x0005:
				gotRedirect(snac.data);
			break;
			case 0x0007:
				gotRates(aim, snac.data);
			break;
			case 0x000a:
				((Client)AimLib.getMain()).rateChanged(aim, snac);
			break;
			case 0x0018:
				// The server's list replaces the old one. Each entry is family(2) and version(2);
				// a tail shorter than 4 bytes is ignored.
				AimLib.hostFamilyVersion.removeAllElements();
				for(int i=0; i+4<=snac.data.length; i+=4)
					AimLib.hostFamilyVersion.addElement(new short[] {
						(short)AimLib.getShort(snac.data, i), (short)AimLib.getShort(snac.data, i+2)});
			break;
		}
	}

	/**
	 * The server lists its families. The BOS connection asks for the rights of each of them;
	 * every connection asks for versions and rates.
	 */
	private void gotFamilies(AimConnection aim, byte[] data) {
		// An odd trailing byte is dropped: 7 bytes give 3 families.
		short[] families=new short[data.length/2];
		for(int i=0; i<families.length; i++)
			families[i]=(short)AimLib.getShort(data, 2*i);
		aim.families=families;
		// Family 0 marks the BOS connection. Only it stores the families globally and asks for
		// their rights.
		if(aim.family==0x00) {
			AimLib.serverfamilies=families;
			AimLib.initFamilies(aim, data);
		} else
			initFamily(aim);
	}

	/**
	 * TLV 0x000d family, 0x0005 host and 0x0006 cookie of the connection to open.
	 */
	private void gotRedirect(byte[] data) {
		Vector tlvs=AimLib.parseTLVs(data, 0, false);
		TLV fam=AimLib.getTLV(tlvs, 0x000d), host=AimLib.getTLV(tlvs, 0x0005), cookie=AimLib.getTLV(tlvs, 0x0006);
		// A redirect that lacks any of the three TLVs is dropped.
		if(fam==null || host==null || cookie==null)
			return;
		// The host bytes become a String in the platform's default charset.
		AimLib.initService(new ServiceRedirect((short)AimLib.getShort(fam.data, 0), new String(host.data), cookie.data));
	}

	/**
	 * Reads the rate classes and their members and acknowledges the classes. A service
	 * connection is then set up by its family and told that the client is ready.
	 */
	private void gotRates(AimConnection aim, byte[] data) {
		int count=AimLib.getShort(data, 0);
		int pos=2;
		// The acknowledgement holds 2 bytes per class, each the class id.
		byte[] ack=new byte[2*count];
		aim.rateclass.removeAllElements();
		for(int i=0; i<count; i++) {
			Rate rate=new Rate();
			rate.classid=(short)AimLib.getShort(data, pos);
			rate.windowsize=AimLib.getBigInt(data, pos+2);
			rate.clear=AimLib.getBigInt(data, pos+6);
			rate.alert=AimLib.getBigInt(data, pos+10);
			rate.limit=AimLib.getBigInt(data, pos+14);
			rate.disconnect=AimLib.getBigInt(data, pos+18);
			rate.current=AimLib.getBigInt(data, pos+22);
			rate.max=AimLib.getBigInt(data, pos+26);
			System.arraycopy(data, pos+30, rate.unknow, 0, rate.unknow.length);
			// Each class record takes 35 bytes: id(2), seven 4-byte values at offsets 2 to 29,
			// then the bytes from offset 30.
			pos+=35;
			// Classes are chained through next in arrival order and are also kept in rateclass.
			if(i>0)
				((Rate)aim.rateclass.lastElement()).next=rate;
			aim.rateclass.addElement(rate);
			// Copies the id of the record just read to offset 2*i of the acknowledgement.
			System.arraycopy(data, pos-35, ack, 2*i, 2);
		}
		// The member lists follow the classes: class id(2), pair count(2), then 4 bytes per pair.
		// Reading stops when fewer than 4 bytes remain.
		for(int i=0; i<count && pos+4<=data.length; i++) {
			int classid=AimLib.getShort(data, pos);
			int pairs=AimLib.getShort(data, pos+2);
			pos+=4;
			Rate rate=null;
			// If two classes share an id, the last one wins.
			for(int j=0; j<aim.rateclass.size(); j++)
				if(((Rate)aim.rateclass.elementAt(j)).classid==classid)
					rate=(Rate)aim.rateclass.elementAt(j);
			for(int j=0; j<pairs && pos+4<=data.length; j++, pos+=4) {
				SnacPair pair=new SnacPair();
				pair.family=(short)AimLib.getShort(data, pos);
				pair.subtype=(short)AimLib.getShort(data, pos+2);
				if(rate!=null) {
					// Pairs are pushed on the front, so a class lists its pairs in reverse order.
					// Pairs of an unknown class are read and then dropped.
					pair.next=rate.snacpair;
					rate.snacpair=pair;
				}
			}
		}
		// Only the BOS connection's rates become the global rate classes.
		if(aim.family==0x00)
			AimLib.RateClass=aim.rateclass;
		// Every connection acknowledges its rates. The BOS connection stops here.
		sendOut(aim, (short)0x0008, ack);
		if(aim.family==0x00)
			return;
		// An ICQ connection also sends ICQ's client ready before its family is set up.
		if(aim.family==ICQ.family)
			ICQ.sendClientReady(aim);
		Family f=AimLib.findHandler(aim.family);
		if(f==null)
			return;
		f.initFamily(aim);
		// A SNAC held in aim.other is sent after the family is set up and before client ready.
		if(aim.other instanceof SNAC)
			f.sendOther(aim, (SNAC)aim.other);
		AimLib.clientReady(aim);
	}

	/**
	 * Asks for the versions of the families the connection serves and for its rates.
	 */
	public void initFamily(AimConnection aim) {
		sendOut(aim, (short)0x0017, null);
		sendOut(aim, (short)0x0006, null);
	}

	/**
	 * Sends family, version, tool id and tool version of each family the server offers on the
	 * connection.
	 */
	static void sendClientReady(AimConnection aim) {
		// A connection without a family list sends an empty client ready.
		short[] families=aim.families==null ? new short[0] : aim.families;
		byte[] data=new byte[8*families.length];
		int count=0;
		for(int i=0; i<families.length; i++) {
			Family f=AimLib.findHandler(families[i]);
			// Families with no handler are left out, and count trims the unused tail. Two handled
			// families of three give 16 bytes.
			if(f==null)
				continue;
			System.arraycopy(AimLib.getBytes(f.getFamily(), 16), 0, data, count, 2);
			System.arraycopy(AimLib.getBytes(f.getFVersion(), 16), 0, data, count+2, 2);
			System.arraycopy(AimLib.getBytes(f.getToolId(), 16), 0, data, count+4, 2);
			System.arraycopy(AimLib.getBytes(f.getToolVersion(), 16), 0, data, count+6, 2);
			count+=8;
		}
		send(aim, (short)0x0002, AimLib.getBytes(data, 0, count));
	}

	/**
	 * The ICQ status goes to the server on its connection, marked as shown to the contacts only.
	 */
	public void setClientStatus(AimConnection aim, int status) {
		// Nothing is sent without a connection, or for the offline status.
		if(aim==null || status==AimLib.STATUS_OFFLINE)
			return;
		// The status is ORed with ICQ.flagBit17 and sent as 4 bytes.
		sendOut(aim, (short)0x001e, AimLib.getBytes(ICQ.flagBit17|status, 32));
	}

	public void sendOut(AimConnection aim, short type, byte[] data) {
		if(aim==null)
			return;
		switch(type) {
			// data is ignored here; the message is built from aim.families.
			case 0x0002: sendClientReady(aim); break;
			case 0x0004: // service request: family(2) and, for a chat room, TLV 0x0001
			case 0x0008: // rate classes acknowledged
				send(aim, type, data);
			break;
			case 0x0006: // rate request
			case 0x000e: // own user info request
				// These requests always go out without data, whatever is passed.
				send(aim, type, null);
			break;
			case 0x0011: // idle time
				// The idle time sent is always 0.
				send(aim, type, AimLib.getBytes(0, 32));
			break;
			case 0x0017: // versions of the families offered
				short[] families=aim.families==null ? new short[0] : aim.families;
				byte[] versions=new byte[4*families.length];
				int count=0;
				for(int i=0; i<families.length; i++) {
					Family f=AimLib.findHandler(families[i]);
					if(f==null)
						continue;
					System.arraycopy(AimLib.getBytes(f.getFamily(), 16), 0, versions, count, 2);
					System.arraycopy(AimLib.getBytes(f.getFVersion(), 16), 0, versions, count+2, 2);
					count+=4;
				}
				send(aim, type, AimLib.getBytes(versions, 0, count));
			break;
			case 0x001e: // ICQ status, TLV 0x0006
				// data must not be null here, because the TLV constructor reads its length.
				send(aim, type, new TLV((short)0x0006, data).getData());
			break;
		}
	}

	private static void send(AimConnection aim, short type, byte[] data) {
		// Every message goes out under family 0x0001 with the next request id, and the
		// connection's FLAP sequence is pre-incremented.
		SNAC snac=new SNAC(family, type, (byte)0x00, (byte)0x00, data);
		((Connection)aim).send(new FlapOut(new Header(snac, ++aim.sequence), snac), false);
	}

	public boolean isReady() {return true;}
	public void readyInit(AimConnection aim) {}
	public void sendOther(AimConnection aim,SNAC snac) {}
	public void initService(ServiceRedirect sr) {}
	public boolean aimfailure(AimConnection aim,Exception f1) {return false;}
}
