/*
 * Tracks one transfer with a contact, keyed by session id, call id and guid, which getField
 * exposes by selector so UserSession.findPTS can search on any of them. getNextId hands out ids
 * from baseId, which starts random and is advanced in place, so every call changes later results.
 */
package pexit.msn;

import pexit.DefaultCopier;

public class PeerTransferSession
{
    public static final int SID = 0;
    public static final int CID = 1;
    public static final int GID = 2;
    public int type = 0;
    public String user;
    public String sessionid;
    public String guid;
    public String callid;
    public MsnSlpHeader msh;
    public MsnObject mo;
    public boolean start;
    public MsnConnection connection;
    public DefaultCopier copier;
    public boolean display;
    public int baseId = MsnLib.getRandomInt(10000000);
    protected int next = 0;//next session id
    public PeerTransferSession(String user, String sessionid, String callId, String guid)
    {
        this.user = user;
        this.sessionid = sessionid;
        this.callid = callId;
        this.guid = guid;
    }

    /**
     * Selector values are SID, CID and GID; any other value returns null.
     */
    public String getField(int f)
    {
        switch(f)
        {
            case SID:
                return sessionid;
            case CID:
                return callid;
            case GID:
                return guid;
            default:
                return null;
        }
    }

    //Incremental id; for a display picture session the first three calls
    //return baseId-3, baseId-2 and baseId-1 before incrementing
    public int getNextId()
    {
		int val = baseId;
    	
        // With display true and type MSN_OBJECT_USERTILE and baseId 500, successive calls return
        // 497, 498, 499, 501, 502; in any other case the first call returns 501. The display flag
        // and type must be set before the first call, since next only advances on this branch.
        if(display && type==MsnObject.MSN_OBJECT_USERTILE)
        {
            switch (next)
            {
                case 0:
                    val = baseId - 3;
                    break;
                case 1:
                    val = baseId - 2;
                    break;
                case 2:
                    val = baseId - 1;
                    break;
                default:
                    ++baseId;
                    val = baseId;
                    break;
            }
            next++;
        }
        else
        {
            ++baseId;
            val = baseId;
        }
        return val;
    }
}
