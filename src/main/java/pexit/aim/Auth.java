/*
 * Registers family 0x17 with version 0x01 and fixed tool id and tool version values. Every handler
 * method is empty, and isReady and aimfailure always return false, so this family only answers
 * lookups.
 */
package pexit.aim;

public class Auth implements Family
{
        /**
         * Read through getFamily, which findHandler compares against.
         */
        public static short family = 0x17;
        private static short version = 0x01;
        private static short toolId = 0x110;
        private static short toolVersion = 0x47B;

	public short getFamily() { 		return family; }
	public short getFVersion() {		return version; }
        public short getToolId() { 		return toolId; } 
	public short getToolVersion() { 	return toolVersion; }

        public boolean aimfailure(AimConnection conn, Exception e) { return false; }

        public void snachandler(AimConnection conn, SNAC snac) { }
        public void initFamily(AimConnection conn) {}
        public void sendOut(AimConnection conn, short subType, byte [] cdata) {}
        public void initService(ServiceRedirect sr){}
        public boolean isReady(){ return false; }
        public void readyInit(AimConnection conn){ }
        public void sendOther(AimConnection conn, SNAC snac){ }

}
