/*
 * Zones that also point at a target zone, made from a parent id or from a "zone!target" name;
 * equality matches the link or its target.
 */
package pexit;

public class ZoneLink extends Zone {

	public ZoneLink() { }
	
	ZoneLink(int index, int builtinParent, String subZones, Zone target) {
		this.index = index;
		this.builtinParent = builtinParent;
		this.subZones = subZones;
		this.target = target;
	}

	public static ZoneLink newZoneLink(int parentId, int otherId, String subZones, Zone zone) {
		// The parent id with bit 0x20000000 set keys the link, and an existing record under that
		// key is reused.
		int index0 = parentId | 0x20000000;
		Object[] links = Main.db.getZone(index0);
		if (links != null) return (ZoneLink)(links[1]);
		return new ZoneLink(index0, otherId, subZones, zone);
	}

	// a name of the form "zone!target" links zone to target
	public static Zone newZoneLink(String id2) {
		int i = id2.indexOf('!');
		if (i < 0) return newZone(id2);
		// An unchanged counter after newZone means no new zone was made.
		int count = userZoneCounter;
		Zone zone = newZone(id2.substring(0, i));
		// the zone already existed
		if (count == userZoneCounter) return zone;
		ZoneLink link = new ZoneLink();
		link.index = zone.index;
		link.builtinParent = zone.builtinParent;
		link.subZones = zone.subZones;
		link.target = newZone(id2.substring(i + 1));
		return link;
	}

	public boolean equals(Object obj) {
		return super.equals(obj) || target.equals(obj);
	}

    Zone target;

}
