/*
 * Handles SNAC family 0x3. Incoming subtypes 0x0b and 0x0c set a peer's online flag and status,
 * and addMoveBuddy builds or sends requests that add or remove a buddy by screen name.
 * getBuddyOnlineStatus parses user info from the SNAC payload and then branches on whether the
 * screen name is ICQ. AIM peers are looked up through Main.db.getPeer and take the presence value
 * as their status. ICQ peers come from ICQ.getICQPeer and take the status from the ICQ part of the
 * user info. Every send bumps the connection's shared sequence counter before building the Header.
 */
package pexit.aim;

import pexit.Connection;
import pexit.Main;

public class BuddyList implements Family{
    public static short family = 0x3;
    private static short version   = 0x1;
    private static short toolId;
    private static short toolVersion;

    public BuddyList(){
        family = 0x3;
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
        // Keeps only the low eight bits of the subtype as an unsigned value from 0 to 255.
        int st = snac.st & 0xff;

        switch(st){
	case 0x0b:
	    // Subtype 0x0b marks the buddy online and 0x0c marks it offline. Both go through one
	    // method that takes the flag.
	    getBuddyOnlineStatus(acon,snac,true);
	    break;
	case 0x0c:
	    getBuddyOnlineStatus(acon,snac,false);
	    break;
        }
    }

    //merged online status
    public synchronized void getBuddyOnlineStatus(AimConnection acon, SNAC snac, boolean online){
        // The method is synchronized, so status updates from concurrent callers on this handler
        // are applied one at a time.
        UserInfo ui = AimLib.getUserInfo(acon,snac.data,true);
	Object[] peerrecord = null;
      if(!AimLib.isICQ(ui.screenname)){
            // The screen name is lowercased before the lookup, so "Bob" and "bob" reach the same
            // peer record.
            peerrecord = Main.db.getPeer(Client.subprotocolNo,ui.screenname.toLowerCase(),null);
            AimLib.setPeerOnline(peerrecord,(online)?1:0);
        //status for aim is the presence in UserInfo
            AimLib.setPeerStatus(peerrecord,ui.present);
        }else{
	    peerrecord = ICQ.getICQPeer(ui.screenname);
	    // An ICQ number with no known peer record is dropped without any update.
	    if(peerrecord==null)return;
	    AimLib.setPeerOnline(peerrecord,(online)?1:0);
	//status for icq is part of UserInfo, lets grab it
	    if(ui.icqinfo!=null && online){ // an offline notice's status is not a status to show
		AimLib.setPeerStatus(peerrecord,ui.icqinfo.status);
	    }
	}
    }
    public void initFamily(AimConnection acon){
	SNAC snac = new SNAC(family, (short)0x2, (byte)0, (byte)0, null);
        Header header = new Header(snac,++acon.sequence);
        FlapOut fo = new FlapOut(header, snac);
	((Connection)acon).send(fo, false);
	}

    public void readyInit(AimConnection acon){
	
    }

    /**
     * Flag 2 sends the ready SNAC and flag 4 hands the data to addBuddy. Other flags do nothing.
     */
    public void sendOut(AimConnection acon, short flag, byte[] data){
	switch(flag){
	  
	case 2:
	    sendReady(acon);
	    break;	
	case 4:
	    addBuddy(acon,data);
	    break;
	}
    }
    public void addBuddy(AimConnection acon, byte[] data){
    }
    /**
     * Builds a payload of one length byte followed by the name's bytes, so "bob" gives
     * {3,'b','o','b'}. Subtype 0x4 adds the buddy and 0x5 removes it.
     */
    public static SNAC addMoveBuddy(AimConnection acon, String peer, boolean add){
	byte[] b = new byte[1+peer.length()];
	b[0] = (byte) (peer.length());
	System.arraycopy(peer.getBytes(),0,b,1,peer.length());
	SNAC snac = null;
	if(add)
	    snac = new SNAC(BuddyList.family,(short)0x4,(byte)0,(byte)0,b);
	else
	    snac = new SNAC(BuddyList.family,(short)0x5,(byte)0,(byte)0,b);
	// With no connection, the SNAC is returned for the caller to send. Otherwise it is sent here
	// and null is returned.
	if(acon==null)return snac;
	FlapOut flapo = new FlapOut(new Header(snac, ++acon.sequence),snac);
	((Connection)acon).send(flapo, false);
	return null;
    }
    private void sendReady(AimConnection acon){
	SNAC snac;
	// Sends the same subtype 2 as initFamily, but with an empty payload array rather than null.
	snac = new SNAC(BuddyList.family,(short)2,(byte)0,(byte)0,new byte[0]);
	FlapOut flapo = new FlapOut(new Header(snac, ++acon.sequence),snac);
	((Connection)acon).send(flapo, false);
    }
    public void sendOther(AimConnection acon, SNAC snac){
   
    }
    public void initService(ServiceRedirect sr){}
    public boolean isReady(){ return true;}
    public boolean aimfailure(AimConnection acon, Exception cause){ return false; }

}
