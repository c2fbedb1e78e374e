/*
 * An identifier of four ints: ip and port from Address, plus other and n. GUID(int) takes the
 * first three from static defaults, and ip comes from the local host when the class loads, staying
 * 0 if that lookup fails. toHexString writes 8 hex digits per field, and hexGUID reads those 32
 * digits back.
 */
package pexit;

import java.net.InetAddress;

public class GUID
    extends Address {
    
    public static final int
	LENGTH = 16;
    
    static private int IP;
    static private int defaultPort;
    static private int defaultOther;
    
    static {
	try {
	    IP=Address.toInt(InetAddress.getLocalHost().getAddress());
	} catch (Exception e) {
	}
    }
    
    public static void setDefaultIP(int ip) {
	IP = ip;
    }
    public static void setDefaultPort(int port) {
	defaultPort=port;
    }
    public static void setDefaultOther(int other) {
	defaultOther=other;
    }
    
    public boolean equals(Object o) {
	try {
	    GUID g = (GUID)o;
	    // All four fields must match. A non-GUID or null argument throws inside the try, which
	    // gives false.
	    return ip==g.ip&&port==g.port&&other==g.other&&n==g.n;
	} catch (Exception e) {
	    return false;
	}
    }

    // Reads the 32 hex digits written by toHexString().
    static public GUID hexGUID(String guid) {
	GUID g = new GUID();
	try {
	    // Parsed as a long so that digits above 7fffffff do not overflow before the cast to int. A
	    // short or bad string leaves the remaining fields 0.
	    g.ip=(int)Long.parseLong(guid.substring(0,8),16);
	    g.port=(int)Long.parseLong(guid.substring(8,16),16);
	    g.other=(int)Long.parseLong(guid.substring(16,24),16);
	    g.n=(int)Long.parseLong(guid.substring(24, 32), 16);
	} catch (Exception e) {}
	return g;
    }
    
    public GUID(int nU) {
	ip=IP;
	port=defaultPort;
	other=defaultOther;
	n=nU;
    }
    
    public GUID(int ipU,int portU,int otherU,int nU) {
	ip=ipU;
	port=portU;
	other=otherU;
	n=nU;
    }
    /**
     * other and n stay 0.
     */
    public GUID(Address a) {
	ip=a.ip;
	port=a.port;
    }
    public GUID(String guid) {
	super(guid);
    }
    public GUID() {}
    
    public String toString() {
	return getAddress()+" "+Integer.toString(other)
	+" "+Integer.toString(n);
    }
    public String toHexString() {
	return hex8(ip) + hex8(port)
	    + hex8(other) + hex8(n);
    }
    /**
     * Pads to 8 digits, so 255 gives 000000ff. Negative ints already give 8 digits.
     */
    private static String hex8(int i) {
	final String prefix = "00000000";
	String t = prefix + Integer.toHexString(i);
	return t . substring(t.length()-prefix.length());
    }
    public int other;
    public int n;
}
