/*
 * Keeps the member ids of one chat, plus its zone array and owning connection; addMember checks
 * getMember first so ids are never added twice.
 */
package pexit.msn;

import java.util.Vector;

public class ChatRoom {
    public Vector members = new Vector();
    public Vector waittings = new Vector();
    public Object[] zone;
    public long uid;
    public MsnConnection mc;
        
    public ChatRoom(Object[] zone,MsnConnection mc){
        this.zone = zone;
        this.mc = mc;
    }
    /**
     * Scans from the end, returns the matching id or null, and when remove is true deletes only
     * that one match.
     */
    public String getMember(Vector v,String id,boolean remove){
        String result = null;
        for (int i=v.size()-1; i>=0; i--){
            String m = (String)v.elementAt(i);
            if (m != null && m.equals(id)){
                result = m;
                if (remove) v.removeElementAt(i);
                break;
            }
        }
        return result;
    }
    
    public void addMember(String id){
        if (getMember(members,id,false) == null){
            members.addElement(id);
        }
    }
    /**
     * True for zero or one member.
     */
    public boolean isPrivate(){
        return members.size() <= 1;
    }
    
}
