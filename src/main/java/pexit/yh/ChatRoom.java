/*
 * Tracks one chat room: its zone array, its connection and a Vector of member ids, with the room
 * name taken from zone[3].
 */
package pexit.yh;

import java.util.Vector;

public class ChatRoom {
	public Object[] zone;						// room zone
	public Vector members = new Vector();
	public YHConnection yc;
	
	public ChatRoom(Object[] zone, YHConnection yc) {
		this.zone = zone; this.yc = yc;
	}
	
	/**
	 * Scans from the last member down and returns the stored id equal to yahooId, or null when
	 * absent; with remove set, that entry is also dropped.
	 */
	public String getMember(String yahooId, boolean remove) {
		String member = null;
		for (int i = members.size() - 1; i >= 0; --i) {
			member = (String) members.elementAt(i);
			if (member.equals(yahooId)) {
				if (remove) members.removeElementAt(i);
				break;
			}
			else member = null;
		}
		return member;
	}
	
	public void addMember(String yahooId) {
		// Checking first keeps each id at most once in members.
		if (getMember(yahooId, false) == null) members.addElement(yahooId); 
	}
	
	/**
	 * When zone[3] contains the chat room root anywhere, the root's length plus one more character
	 * is cut from the front; otherwise zone[3] is returned whole.
	 */
	public static String getRoomName(Object[] zone) {
		return ((String) zone[3]).
			indexOf(Client.chatRoomRoot) >= 0 ?
			((String) zone[3]).
				substring(Client.chatRoomRoot.length() + 1) :
			(String) zone[3];
	}
	
	public String getRoomName() {
		return getRoomName(zone);
	}
}
