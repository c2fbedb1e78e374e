/*
 * Extends a stream connection with a list of pending user sessions and per-connection fields for
 * chat room, type, user and byte counts. Sessions are queued with addSession and found or removed
 * either by sequence number or by user email; each remove method reuses the matching lookup, then
 * drops that entry.
 */
package pexit.msn;

import java.util.Vector;

import pexit.LinkedObject;
import pexit.StreamConnection;

public class MsnConnection extends StreamConnection{
    public MsnObject mo;
    public static String TRANSFER = "transfer";
    public static String CHAT = "chat";
    public static String INBOX = "inbox";
    public String type;
    public ChatRoom cr;
    public Vector waitSessions = new Vector(5);
    public String user;
    public long time;
    public int leftBytes;
    public StringBuffer commands;
    public LinkedObject lo;
    /**
     * Returns the earliest queued session, the head of the list, or null when none wait.
     */
    public UserSession getSession(){
        if (waitSessions.size() > 0) return (UserSession)waitSessions.elementAt(0);
        return null;
    }
    /**
     * Searches newest first, so with duplicate sequence numbers the most recently added session
     * wins.
     */
    public UserSession getSession(int seq){
        for (int i=waitSessions.size()-1; i>=0; i--){
            UserSession sm = (UserSession)waitSessions.elementAt(i);
            if (sm.seq == seq){
                return sm;
            }
        }
        return null;
    }
    public void addSession(UserSession sm){
        waitSessions.addElement(sm);
    }
    public UserSession removeSession(String userid){
        UserSession sm = getSession(userid);
        if (sm != null){
            waitSessions.removeElement(sm);
        }
        return sm;
    }
    public UserSession removeSession(int seq){
        UserSession sm = getSession(seq);
        if (sm != null){
            waitSessions.removeElement(sm);
        }
        return sm;
    }
    public UserSession getSession(String userid){
        for (int i=waitSessions.size()-1; i>=0; i--){
            UserSession sm = (UserSession)waitSessions.elementAt(i);
            if (sm.userEmail.equals(userid)){
                return sm;
            }
        }
        return null;
    }
    public static short sequence = 0;
}
