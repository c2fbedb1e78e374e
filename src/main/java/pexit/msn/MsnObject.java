/*
 * Holds the fields of an msnobj descriptor and converts between them and its text form.
 * isMsnObject and parseObject both split the text on spaces and pull each Key="value" pair out
 * through findValue. parseObject also keeps the raw text in context, which getBase64 later
 * encodes, so getBase64 needs a prior parseObject call. objectToString rebuilds either the
 * attribute form or a bare key-value concatenation from the current fields.
 */
package pexit.msn;

import pexit.util.Str;

/**
 * Represents an object shared out of band of the messaging.
 * Normally an avatar or background image.
 */
public class MsnObject
{
    public static final int MSN_OBJECT_UNKNOWN 		=-1;
    public static final int MSN_OBJECT_RESERVED1 	= 1;
    public static final int MSN_OBJECT_EMOTICON	 	= 2;
    public static final int MSN_OBJECT_USERTILE		= 3;
    public static final int MSN_OBJECT_RESERVED2	= 4;
    public static final int MSN_OBJECT_BACKGROUND	= 5;

    /**
     * Raw text last passed to parseObject; it stays null until then and is the only input to
     * getBase64.
     */
    public String context;
    
    public String iconname;
    public String path;
    // structure info
    /** Creator of the object */
    public String creator;
    /** Size of this object, in bytes */
    public int size=0;

    /** Type of object */
    public int type=MSN_OBJECT_UNKNOWN;
    /** Location, normally a unique ID  */
    public String location;
    /** Friendly */
    public String friendly="AAA=";
    /** The SHA1D value for this data */
    public String sha1d;
    /** The SHA1C value */
    public String sha1c;

    /**
     * Attribute names that findValue matches by prefix against each space-separated token, and
     * that objectToString writes back out.
     */
    private static String creatorKey = "Creator";
    private static String sizeKey = "Size";
    private static String typeKey = "Type";
    private static String locationKey = "Location";
    private static String friendlyKey = "Friendly";
    private static String sha1dKey = "SHA1D";
    private static String sha1cKey = "SHA1C";

    public MsnObject()
    {
        type=MSN_OBJECT_UNKNOWN;
       	friendly="AAA=";
    }

    /**
     * Builds an MsnObject from the given field values.
     */
    public MsnObject(String creator,int size,int type,String location,String friendly ,String sha1d,String sha1c)
    {
        this.creator = creator;
        this.size = size;
        this.type = type;
        this.location = location;
        this.friendly = friendly;
        this.sha1d = sha1d;
        this.sha1c = sha1c;
    }
    
    public static boolean isMsnObject(String content)
    {
        // Each of the seven keys must occur in some token, but values are not checked, so a
        // non-numeric Size still passes here and then makes parseObject throw.
        String []tokens = new Str(content, " ").getTokens();
        if(findValue(tokens,creatorKey)!=null && findValue(tokens, sizeKey)!=null &&
        		findValue(tokens,typeKey)!=null && findValue(tokens, locationKey)!=null &&
        		findValue(tokens,friendlyKey)!=null && findValue(tokens, sha1dKey)!=null &&
        		findValue(tokens,sha1cKey)!=null)
        	return true;
        else 
        	return false;
    }
    
    public void parseObject(String content)
    {
    	this.context = content;
        String []tokens = new Str(content, " ").getTokens();
        String tok = null;
        creator = findValue(tokens,creatorKey);
        
        // An absent Size or Type gives 0, not MSN_OBJECT_UNKNOWN; a present but non-numeric value
        // makes Integer.parseInt throw NumberFormatException.
        tok = findValue(tokens, sizeKey);
        size = (tok==null)?0:Integer.parseInt(tok);

        tok = findValue(tokens,typeKey);
        type = (tok==null)?0:Integer.parseInt(tok);

        location = findValue(tokens, locationKey);
        friendly = findValue(tokens,friendlyKey);
        sha1d = findValue(tokens, sha1dKey);
        sha1c = findValue(tokens,sha1cKey);
    }
    
    private static String findValue(String []arr, String token)
    {
        int i, len = arr.length;
        for(i=0; i<len; i++)
        {
            // The first token that starts with the key wins, so a key that is a prefix of another
            // attribute's name would also match that attribute.
            if(arr[i].startsWith(token))
            {
                int tokenlen = token.length();
                // Skips the key, the '=' and the opening quote, and drops the last character: for
                // Size="1234" the key length is 4, giving substring(6, 10), which is 1234. A
                // matching token too short for these offsets throws
                // StringIndexOutOfBoundsException.
                String t = arr[i].substring(tokenlen+2, arr[i].length()-1).trim();
                // SHA1C is followed by /> in the same token, so for SHA1C="xyz="/> the cut leaves
                // xyz="/ and keeping up to the first '=' yields xyz=. With no '=' at all the
                // result is empty.
                if(token.equals(sha1cKey)) // special - cut after the first '='
                    return t.substring(0, t.indexOf("=")+1);
                return t;
            }
        }
        return null;
    }

    public String objectToString(boolean encode, boolean full)
    {
        String ext = "";
        // Only the full form emits SHA1C and the closing />, so with encode true and full false
        // the returned <msnobj text has no closing />.
        if(full)
            ext = " "+formatField(sha1cKey, sha1c, encode)+"/>";
        String str = "";
        if(encode)
            str = "<msnobj "+formatField(creatorKey, creator, encode)+" "+
                    formatField(sizeKey, ""+size, encode)+" "+
                    formatField(typeKey, ""+type, encode)+" "+
                    formatField(locationKey, location, encode)+" "+
                    formatField(friendlyKey, friendly, encode)+" "+
                    formatField(sha1dKey, sha1d, encode)+ext;
        else
            str = formatField(creatorKey, creator, encode)+
                    formatField(sizeKey, ""+size, encode)+
                    formatField(typeKey, ""+type, encode)+
                    formatField(locationKey, location, encode)+
                    formatField(friendlyKey, friendly, encode)+
                    formatField(sha1dKey, sha1d, encode)+ext;

        return str;
    }

    private String formatField(String tok, String val, boolean encode)
    {
        String ret = "";
        if(encode)
            ret = tok+"="+"\""+val+"\"";
        else
        {
            ret = tok+val;
        }
        return ret;
    }

	/**
	 * Encodes the bytes of the text kept by parseObject, passing its character count as the
	 * length; throws NullPointerException if parseObject was never called.
	 */
	public String getBase64()
	{
		return new String(MsnLib.to_64(context.getBytes(),context.length()));
	}
}
