/*
 * Holds the fields of one user-information block and formats them as a one-line status text.
 */
package pexit.aim;

import java.util.Date;

public class UserInfo {
	
	public  String screenname; 
    public  short warnlevel;
    public  short idletime;
    public  short flags;
    public  int membersince;
    public  int sessionlen; 
    public int onlinesince;
    public  byte[] capabilites;
    public  ICQInfo icqinfo = new ICQInfo();
    public int present;
    public byte[] leftdata;
    
    /**
     * onlinesince is in seconds, so it is multiplied by 1000L for Date. Capabilities are added
     * only when isICQ rejects the screen name.
     */
    public String getDoing()
    {	String res = "";
    	if (AimLib.isICQ(screenname))
    	res = "Warnings: %"+warnlevel+","+
    		   "Status: "+flags +","+
    		   " online since : "+new Date(onlinesince * 1000L).toLocaleString();
    	else
    	res = "Warnings: %"+warnlevel+","+
    		   " status: "+flags +","+
    		   " online since : "+new Date(onlinesince * 1000L).toLocaleString()+","+
    		   " capablites "+Info.decodeCaps(capabilites);
    	return res;	
    }
    
    /**
     * Unlike getDoing, treats onlin directly as milliseconds.
     */
    public String getTime(int onlin)
	{ return (new Date(onlin).toString());
	}	
}
