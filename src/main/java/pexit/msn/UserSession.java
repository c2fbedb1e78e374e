/*
 * Holds the state of one conversation with a contact, including its connections and a list of
 * PeerTransferSession objects in ptsv. The two findPTS methods do a linear scan of that list and
 * return the first match or null.
 */
package pexit.msn;

import java.util.Vector;

import pexit.LinkedObject;
import pexit.Util;

public class UserSession
{
    public static String TYPEIM="IM",UPLOAD="UPLOAD",DOWNLOAD="DOWNLOAD";
    public String userEmail;
    public Object []extra;
    public Object []sendObjects;
    public String doing;
    public String displayname;
    public int BaseIndentifier;
    public long id;
    public boolean dirConnTried;
    public long seq;
    public Vector ptsv;
    public LinkedObject lo;
    public MsnConnection sbConnection;
    public MsnConnection directConnection;
	public ChatRoom cr;//for group chat from protocol layer's view
    public UserSession(long seq)
	{
        this.seq = seq;
        this.ptsv = new Vector(5);
        // Random starting identifier; getNewId replaces it with a fresh random value rather than
        // incrementing it.
        BaseIndentifier = MsnLib.getRandomInt(100000000);
	}

    public PeerTransferSession findPTS(int sessionid)
    {
        PeerTransferSession pts;
        int lim = ptsv.size();
        for(int i=0; i<lim; i++)
        {
            pts = (PeerTransferSession)ptsv.elementAt(i);
            // Each stored session id string is converted with Util.longValue and cast to int
            // before it is compared with the numeric id.
            if(sessionid == (int)Util.longValue(pts.sessionid))
                return pts;
        }
        return null;
    }

    // looks up by guid first, then call id, then session id
    public PeerTransferSession findPTS(String sid, String cid, String gid)
    {
        PeerTransferSession pts = null;
        int type = 0;
        String key = gid;
        // Only one field is compared: guid if given, else call id, else session id. A session
        // whose guid matches is never found by call id when a guid was passed.
        if(gid != null)
        {
            key = gid;
            type = PeerTransferSession.GID;
        }
        else if(cid != null)
        {
            key = cid;
            type = PeerTransferSession.CID;
        }
        else
        {
            key = sid;
            type = PeerTransferSession.SID;
        }
        // All three keys null means nothing to search for.
        if(key == null)
            return null;

        int lim = ptsv.size();
        for(int counter=0; counter<lim; counter++)
        {
            pts = (PeerTransferSession)ptsv.elementAt(counter);
            String tmpid = pts.getField(type);
            if(tmpid != null && tmpid.equals(key))
                return pts;
        }
        return null;
    }

    public int getNewId()
    {
        // Each call overwrites BaseIndentifier, so the value from the constructor or an earlier
        // call is lost.
        BaseIndentifier = MsnLib.getRandomInt(100000000);
		return BaseIndentifier;
    }
}
