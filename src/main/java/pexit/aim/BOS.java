/*
 * Implements the handler for SNAC family 0x9. It reports its family, version and tool numbers, and
 * sends a subtype-2 SNAC wrapped in a Header and FlapOut on the given connection, both from
 * initFamily and from sendOut with flag 2. Incoming subtype 3 is routed to getRights, which has an
 * empty body.
 */
package pexit.aim;

import pexit.Connection;

public class BOS implements Family{
    /**
     * Public and static, and read as BOS.family by sendReady. The constructor writes the same
     * values into these class-wide fields again, so all instances share them.
     */
    public static short family = 0x9;
    private static short version   = 0x1;
    private static short toolId;
    private static short toolVersion;

    public BOS(){
        family = 0x9;
        version = 0x1;
        toolId = 0x0110;
        toolVersion =  0x047b;
    }
    public short getFamily(){
        return family;
    }
    public short getFVersion(){
        return version;
    }
    public short getToolId(){
        return toolId;
    }
    public short getToolVersion(){
        return toolVersion;
    }
    public void snachandler(AimConnection acon, SNAC snac){
        // Keeps only the low eight bits of the subtype as an unsigned value from 0 to 255, so the
        // case labels compare against a non-negative number.
        int st = snac.st & 0xff;
        switch(st){
        case 3:
            getRights(acon);
            break;
        }
    }
    public void getRights(AimConnection acon){
    }
    public void initFamily(AimConnection acon){
        SNAC snac = new SNAC(family, (short)0x2, (byte)0, (byte)0, null);
        // The pre-increment gives this frame the connection's next sequence number, and stores
        // that number back on the connection for the next send.
        Header header = new Header(snac,++acon.sequence);
        FlapOut fo = new FlapOut(header, snac);
        ((Connection)acon).send(fo,false);
    }
    public void readyInit(AimConnection acon){
    }
    /**
     * Only flag 2 sends anything. Any other flag returns without sending.
     */
    public void sendOut(AimConnection acon, short flag, byte[] data){
	switch(flag){
	    
	case 2:
	    sendReady(acon);
	    break;
	}
    }
    private void sendReady(AimConnection acon){
	SNAC snac;

	// Sends the same subtype 2 as initFamily, but with an empty payload array rather than null.
	snac = new SNAC(BOS.family,(short) 2, (byte)0, (byte)0,new byte[0]);
	FlapOut flapo = new FlapOut(new Header(snac, ++acon.sequence),snac);
	((Connection)acon).send(flapo, false);
    }

    public void sendOther(AimConnection acon, SNAC snac){
    }
    public void initService(ServiceRedirect sr){}
    public boolean isReady(){ return true;}
    public boolean aimfailure(AimConnection acon, Exception cause){ return false; }
}
