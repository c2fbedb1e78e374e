/*
 * Service-connection handler for SNAC family 0x0018. initService turns a redirect into a new
 * connection that carries this family and the redirect cookie. init sends one SNAC, isReady stays
 * false, and the other callbacks are empty.
 */
package pexit.aim;

import pexit.Connection;
import pexit.DB;
import pexit.Main;

public class Mail implements Family {
	public static short family=0x0018;
	private static short version=0x0001;
	private static short toolId;
	private static short toolVersion;

	public Mail() {
		family=0x0018;
		version=0x0001;
		toolId=0x0010;
		toolVersion=0x047b;
	}

	public boolean load() {return false;}

	public void init(AimConnection aim) {
		byte[] data=null;
		// Subtype 0x0006 goes out with a null payload, and the send flag here is true, unlike the
		// other senders.
		SNAC snac=new SNAC(family, (short)0x0006, (byte)0x00, (byte)0x00, data);
		((Connection)aim).send(new FlapOut(new Header(snac, ++aim.sequence), snac), true);
	}

	public short getFamily() {return family;}
	public short getFVersion() {return version;}
	public short getToolId() {return toolId;}
	public short getToolVersion() {return toolVersion;}

	public void snachandler(AimConnection aim, SNAC snac) {}

	public void initFamily(AimConnection aim) {}

	public void sendOut(AimConnection aim, short family, byte[] data) {}

	public void initService(ServiceRedirect snac) {
		// "aim"+family prints the short in decimal, so the peer key is "aim24". The new connection
		// targets the redirect IP on AimLib.authPort and is kept in AimLib.ServiceConnects.
		DB.setFlag(Main.db.getPeer(Client.subprotocolNo, "aim"+family, snac.ip+":"+AimLib.authPort), 15, 8);

		AimConnection newaim=(AimConnection)Main.protocol.addConnection(snac.ip+":"+AimLib.authPort, AimLib.main, -1, null, 0);

		newaim.family=family;
		newaim.cookie=snac.cookie;
		AimLib.ServiceConnects.addElement(newaim);
	}

	public boolean isReady() {return false;}
	public void readyInit(AimConnection aim) {}
	public void sendOther(AimConnection aim,SNAC snac) {}
	public boolean aimfailure(AimConnection aim,Exception f1){return false;}
}
