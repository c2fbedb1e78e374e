/*
 * Keeps channel-to-zone and zone-to-channel entries in one Hashtable, so lookups work from either
 * side, keyed by the id's string form with a "userId/" prefix when a user is given.
 */
package pexit;

import java.util.Hashtable;

// Two-way mappings between channels and zones, optionally per user.
public class ZoneMappings {

	public void addChannelZone(Object channelId, Object zoneId, String userId) {
		map.put(key(channelId, userId), zoneId);
		map.put(key(zoneId, userId), channelId);
	}
	
	/**
	 * Only the name-to-channel direction is stored here, so the channel itself maps to nothing.
	 */
	public void addChannel(Object channelId, Object zonIdName, String userId) {
		map.put(key(zonIdName, userId), channelId);
	}
	
	public Object getChannelOrZone(Object channelIdZoneIdName, String userId) {
		return map.get(key(channelIdZoneIdName, userId));
	}
	
	public void removeChannelOrZone(Object channelIdZoneIdName, String userId) {
		map.remove(key(channelIdZoneIdName, userId));
	}
	
	private String key(Object channelIdZoneIdName, String userId) {
		return
			(userId == null ? "" : (userId + "/")) +
			channelIdZoneIdName.toString();
	}
	
	public int getSize() {
		return map.size();
	}
	
	private Hashtable map = new Hashtable();

}
