/*
 * Placeholder for SNAC family 0x0006 that only reports its family, version and tool values. Every
 * handler is empty, load returns false, isReady returns true and aimfailure returns false. The
 * four values are static, so each new Invite rewrites them for all instances.
 */
package pexit.aim;

public class Invite implements Family {
	private static short family=0x0006;
	private static short version=0x0001;
	private static short toolId;
	private static short toolVersion;

	public Invite() {
		family=0x0006;
		version=0x0001;
		toolId=0x0110;
		toolVersion=0x047b;
	}

	public boolean load() {return false;}
	public void init(AimConnection aim) {}
	public short getFamily() {return family;}
	public short getFVersion() {return version;}
	public short getToolId() {return toolId;}
	public short getToolVersion() {return toolVersion;}

	public void snachandler(AimConnection aim, SNAC snac) {}

	public void initFamily(AimConnection aim) {}

	public void sendOut(AimConnection aim, short family, byte[] data) {}

	public boolean isReady() {return true;}
	public void readyInit(AimConnection aim) {}
	public void sendOther(AimConnection aim,SNAC snac) {}
	public void initService(ServiceRedirect snac){}
	public boolean aimfailure(AimConnection aim,Exception f1){return false;}
}
