/*
 * Manages chat groups, their member records in Main.db, and stored logon credentials. An instance
 * works on one group zone and can split it into Online and Offline child groups, moving each
 * peer's member record between them by the peer's online flag. The create, delete, change and add
 * on/off methods return at once while init is true, and changeOnOffMember and addOnOffMember need
 * createOnOffGroups to have run first. Static helpers save and read back username and password
 * parameter records, remove expired chat members and groups, find or create groups under /Chat,
 * and percent-encode strings, while factory methods build controls that call back into the
 * manager's sc.
 */
package pexit;

import java.util.Vector;

import pexit.util.MessageBox;
import pexit.util.Str;

public class GroupManager {
    public static final String COPYRIGHT = "Copyright (C) 2000-2002 " +
				    "Acme" + " Software. All rights reserved.";

    /**
     * The group record this manager works on; createOnOffGroups reads its path at index 3.
     */
    public Object[] zone;
    public SubChat sc;
    public boolean hasOnOff;
    /**
     * ConnectButton and SetStatusButton set showLogonError to true.
     */
    public boolean showMsgError, showLogonError, showDisconnectError;
    public int noLogon;
    public boolean logon;
    /**
     * Child group records set by createOnOffGroups; index 3 holds the path and index 1 the id that
     * member records store at index 4.
     */
    public Object[] onlinezone, offlinezone;
    /**
     * Starts true, and while it stays true the on/off group methods do nothing; no method of this
     * class clears it.
     */
    public boolean init = true;


    public GroupManager() {
    }

    public GroupManager(SubChat sc, Object[] zone) {
        this.sc = sc;
	this.zone = zone;
    }

    public GroupManager(SubChat sc) {
        this.sc = sc;
    }

    /**
     * Compares case-insensitively with the paths at index 3 of both on/off records, so both must
     * exist for any non-null name; a null name gives false.
     */
    public boolean isOnLineOffLineGroup(String name) {
	if (name == null) {
	    return false;
        }
	return name.equalsIgnoreCase((String) onlinezone[3])
	    || name.equalsIgnoreCase((String) offlinezone[3]);
    }

    /**
     * Builds two child records of zone, both owned by the own user, given the same flags and
     * option, and stored in table 6: for a zone path /Chat/Work they are /Chat/Work/Online and
     * /Chat/Work/Offline.
     */
    public void createOnOffGroups() {
	if (init)
	    return;

	hasOnOff = true;

	String name = ((String) zone[3]) + "/"
	    + "Online";
	String name2 = ((String) zone[3]) + "/"
	    + "Offline";
	onlinezone = Main.db.newChildZone(zone, true);
	onlinezone[3] = name;
	onlinezone[4] = Main.getMyUser();
	DB.setFlag(onlinezone, 16, 7);
	DB.setFlag(onlinezone, 8, 7);
	DB.setOption(onlinezone, 18, "-s", "");
	Main.db.addRecord(6, onlinezone);

	offlinezone = Main.db.newChildZone(zone, true);
	offlinezone[3] = name2;
	offlinezone[4] = Main.getMyUser();
	DB.setFlag(offlinezone, 16, 7);
	DB.setFlag(offlinezone, 8, 7);
	DB.setOption(offlinezone, 18, "-s", "");
	Main.db.addRecord(6, offlinezone);
    }

    /**
     * hasOnOff is cleared and the members are handled before the two group records are deleted;
     * when either record was never created, only the flag changes.
     */
    public void deleteOnOffGroups() {
	if (init)
	    return;

	hasOnOff = false;
	deleteOnOffMembers();
        if (onlinezone == null || offlinezone == null)
            return;

	Main.db.deleteRecord(6, onlinezone);
	Main.db.deleteRecord(6, offlinezone);
    }

    public void deleteOnOffMembers() {
	if (init)
	    return;
        if (onlinezone == null || offlinezone == null)
            return;

	Main.db.getMembers((String) onlinezone[3], 0, true);
	Main.db.getMembers((String) offlinezone[3], 0, true);
    }

    /**
     * Places the peer in Online when its flag 17 is 5 or more, otherwise in Offline. If the peer
     * is already a member of that target, the method stops. Otherwise its record in the opposite
     * group is fetched and, unless preserve is set, reused by pointing index 4 at the target's id.
     * When there is no such record, a new member record with flag 5 set to 3 is made instead, and
     * either record is added to table 7. Example: flag 17 of 6 with an existing Offline record
     * moves that record to Online.
     */
    public synchronized void changeOnOffMember(Object[] peer, boolean preserve) {
	if (init)
	    return;

	String user = DefaultDB.toUser(peer);
	boolean online = DB.getFlag(peer, 17) >= 5;

	Object[] nonmember, member;
	// The method holds the instance lock, so concurrent calls cannot both pass this check and add
	// the peer twice.
	Object[] rec = Main.db.getMember(online ? (String) onlinezone[3]
	    : (String) offlinezone[3], user, preserve);
	if (rec != null) {
	    return;
	}

	nonmember = Main.db.getMember(
	    online ? (String) offlinezone[3]
		: (String) onlinezone[3], user, true);
	member = online ? onlinezone : offlinezone;
	// With preserve set, only the two lookups run and nothing is added.
	if (preserve) {
	    return;
        }

	if (nonmember != null) {
	    nonmember[4] = member[1];
	    nonmember[3] = user;
	    Main.db.addRecord(7, nonmember);
	} else {
	    nonmember = Main.db.newRecord(-2147483641);
	    DB.setFlag(nonmember, 5, 3);
	    nonmember[4] = member[1];
	    nonmember[3] = user;
	    Main.db.addRecord(7, nonmember);
	}
    }

    /**
     * toGroup must equal one of the two paths exactly, including case, unlike
     * isOnLineOffLineGroup; any other value returns false. After the lookups, changeOnOffMember
     * chooses the group from the peer's own online flag, so the peer can end up in the group other
     * than toGroup.
     */
    public boolean addOnOffMember(String toGroup, Object[] sourcePeer,
        boolean move)
    {
	if (init)
	    return false;

	boolean online = toGroup.equals(onlinezone[3]);
	if (!toGroup.equals(onlinezone[3])
	    && !toGroup.equals(offlinezone[3]))
        {
	    return false;
        }
	Main.db.getMember(
	    online ? (String) offlinezone[3]
		: (String) onlinezone[3],
	    DefaultDB.toUser(sourcePeer), true);
	if (move) {
	    Main.db.getMember(toGroup,
		DefaultDB.toUser(sourcePeer), true);
        }
	changeOnOffMember(sourcePeer, false);
	return true;
    }

    /**
     * Builds a member record that links user to zone's id at index 4, with flag 5 set to auth. It
     * is stored in table 7 only when add is true, but it is returned either way.
     */
    public static Object[] addMember(Object[] zone, String user, int auth,
        boolean add)
    {
	Object[] member = Main.db.newRecord(-2147483641);
	member[4] = zone[1];
	member[3] = user;
	DB.setFlag(member, 5, auth);
	if (add) {
	    Main.db.addRecord(7, member);
        }
	return member;
    }

    /**
     * Returns the confirmError result for a message made of the server, the words logon error, the
     * error text and a retry question.
     */
    public static int gotLoginError(String server, String e) {
        return MessageBox.confirmError(Main.getBestFrame(), server
             + ": " + "logon error:\n" + e + "Do you want to retry?");
    }

    /**
     * Each factory passes this manager to its component; ConnectButton and SetStatusButton use it
     * to reach sc and showLogonError.
     */
    public ConnectButton newConnectButton(int state) {
        return new ConnectButton(this, state);
    }

    public NewAccountButton newAccountButton(String url) {
        return new NewAccountButton(this, url);
    }

    public CopyRightLabel newCoypRightLable(String label) {
        return new CopyRightLabel(this, label);
    }

    public static void cleanConfig(String group) {
        QueryField[] fields = {
	    new QueryField(3, 24, group),
	};
        Main.db.query(0, fields, -1, 1);
    }

    /**
     * Returns null for a null or empty peer and for the own user of the given lsid as reported by
     * the protocol; any other peer gets the protocol's display form.
     */
    public static String getUserDisplay(int lsid, String peer) {
        if (peer == null || peer.length() == 0)
            return null;

        Main.db.getPeer(peer, true, true, false);
        String me = Main.protocol.getMyUser(lsid);
        if (peer.equals(me))
            return null;
        return DefaultProtocol.userToDisplay(peer);
    }

    public SetStatusButton newSetStatusButton(String label, String[] statuses,
        String title, int status)
    {
        return new SetStatusButton(this, label, statuses, title, status);
    }

    /**
     * Parameter records are created with Integer.MIN_VALUE and keyed by the id at index 3, which
     * addUp, cleanUp and getUp match on.
     */
    public static Object[] newParameter(String id) {
        Object[] record = Main.db.newRecord(Integer.MIN_VALUE);
        record[3] = id;
        return record;
    }

    /**
     * Each argument is narrowed to a byte, so values above 127 wrap: 200 becomes -56.
     */
    public static void cleanPeers(int lsid, int myself, int used) {
        QueryField[] fields = {
	    new QueryField(14, 25, new Byte((byte) lsid)),
	    new QueryField(15, 9, new Byte((byte) myself)),
	    new QueryField(15, 17, new Byte((byte) used)),
	};
        Main.db.query(2, fields, -1, 5);
    }

    /**
     * Clears older values first, then stores two parameter records. The first is named group and
     * holds the username at 5, service at 6 and sid at 4. The second is named group plus password
     * and holds the encrypted password at 5, the username at 6 and sid plus 1 at 4. For group mail
     * and sid 2 these are mail with 2 and mailpassword with 3; getUp finds the second record
     * through the username it shares with the first.
     */
    public static void addUp(String group, String service, UserPassword up, int sid) {
        cleanUp(group, true, sid);

        Object[] gp = newParameter(group);
        Object[] sp = newParameter(group + "password");

        gp[5] = up.username;
        gp[6] = service;
        gp[4] = new Byte((byte) sid);
        DB.setFlag(gp, 10, 1);
        
        sp[6] = up.username;
        sp[4] = new Byte((byte) (sid + 1));
        sp[5] = up.getEncryptedPassword();
        DB.setFlag(sp, 9, 1);
        DB.setFlag(sp, 10, 1);

        Main.db.addRecord(0, gp);
        Main.db.addRecord(0, sp);
    }

    public static void cleanUp(String group, boolean confirmed, int sid) {
        QueryField[] fields = {
	    new QueryField(3, 0, group),
	    new QueryField(4, 9, new Byte((byte) sid)),
	    new QueryField(4, 17, new Byte((byte) (sid + 1))),
	};
        // Each record the query returns has index 5 set to null, which is the username on a group
        // record and the encrypted password on a password record.
        Vector table = Main.db.query(0, fields, -1, confirmed ? 1 : 0);
        for (int i = 0, size = table.size(); i < size; ++i) {
            ((Object[]) table.elementAt(i))[5] = null;
        }
    }

    /**
     * Each query asks for at most one result. The password record is matched by the username taken
     * from the group record, and null is returned if either record is missing or either index 5
     * value is null, as it is after cleanUp.
     */
    public static UserPassword getUp(String group, int sid) {
        Object[] gp = null, sp = null;
        QueryField[] fields = {
	    new QueryField(3, 24, group),
	    new QueryField(4, 25, new Byte((byte)sid)),
	};
        Vector table = Main.db.query(0, fields, 1, 0);

        if (table.size() == 0)
            return null;
        gp = (Object[]) table.elementAt(0);

        fields = new QueryField[] {
	    new QueryField(3, 24, group + "password"),
	    new QueryField(6, 24, (String)gp[5]),
	};
        table = Main.db.query(0, fields, 1, 0);

        if (table.size() <= 0)
            return null;
        sp = (Object[]) table.elementAt(0);
        if (gp[5] == null || sp[5] == null)
            return null;

        return new UserPassword((String)gp[5],
            (String)sp[5], true);
    }

    private static Vector queryChatGroups() {
        QueryField[] fields = {
	    new QueryField(3, 0, "/Chat/"),
	    new QueryField(3, 32, "/Chat/Chatrooms/"),
	};
        return Main.db.query(6, fields, -1);
    }

    public static void cleanTemps(int min_expiry) {
        QueryField[] fields = {
	    new QueryField(3, 0, "/Chat/Chatrooms/Temporary/"),
	    new QueryField(9, 25, new Byte((byte) min_expiry)),
	};
        Main.db.query(6, fields, -1, 5);
    }

    /**
     * Scans user-zone chat groups and deletes each member whose peer has flag 14 equal to expires,
     * walking from the last member down. The group record is deleted too when its int field 7 is 0
     * and either every member went, or all but one did while the first listed member is the own
     * user. For example, with 3 members, the own user first and 2 expired, 2 equals 3 minus 1, so
     * the group goes. Temporary chatrooms are cleaned afterwards, unless no chat groups were
     * found, in which case the method returns first.
     */
    public static void cleanGroupAndMember(int expires) {
        Vector groups = queryChatGroups();
        if (groups.size() <= 0)
            return;

        Object[] peer = null;
        for (int i = 0, size = groups.size(); i < size; i++) {
            Object[] group = (Object[]) groups.elementAt(i);
            int deleted = 0, members_count = 0;

            if (!((Zone) group[1]).isUserZone())
                continue;

            Vector zone_members = Main.db.getMembers((String) group[3],
                    0, false);

            members_count = zone_members.size();
            for (int m = members_count - 1; m >= 0; m--) {
                Object[] member = (Object[]) zone_members.elementAt(m);
                peer = Main.db.getPeer((String) member[3],
                                       false, false, false);
                if (peer != null
                    && DB.getFlag(peer, 14) == expires)
                {
                    Main.db.deleteRecord(7, member, true);
                    ++deleted;
                }
            }
            if (deleted <= 0)
                continue;

            if (!(deleted == members_count
                  || deleted == members_count - 1
                     && ((Object[]) zone_members.elementAt(0))[3]
                        .equals(Main.getMyUser())))
            {
                continue;
            }
            if (DB.getInt(group, 7) != 0)
                continue;
            Main.db.deleteRecord(6, group);
        }

        cleanTemps(expires);
    }

    /**
     * Appends the peer's doing text to the first chat tab whose viewer's user resolves to this
     * peer, or whose zone lists the peer as a member. With no doing text or no matching tab,
     * nothing is shown.
     */
    public static void showStatus(Object[] peer) {
        String doing = UserInterface.getPeerDoing(peer, "doing");
        if (doing == null) {
            return;
        }
        String user = DefaultDB.toUser(peer);

	Vector byPeerOrZone = Main.ui.getTabs(1);
	ChatViewer cv;
	ChatViewer chatViewer = null;
	boolean match = false;
	for (int i = 0, size = byPeerOrZone.size(); i < size; i++) {
	    chatViewer = ChatTab.getChatViewer(
		(ChatTab) byPeerOrZone.elementAt(i));
	    match = false;
	    String u = chatViewer.getUser();
	    // Object[] equals compares references, so this matches only when getPeer returns the same
	    // record instance as peer.
	    if (u != null
		&& Main.db.getPeer(u).equals(peer)) {
		match = true;
            }
	    if (!match) {
		String zone = chatViewer.getZone();
		if (zone != null) {
		    match = Main.db.getMember(zone, user, false)
			    != null;
                }
	    }
	    if (match) {
		cv = chatViewer;
		cv.append(user, doing, null, 2, 7);
		break;
	    }
	}
    }

    /**
     * Returns the first chat group, in query order, whose path ends with type regardless of case,
     * or null if none does: friends matches /Chat/Friends but also /Chat/BestFriends.
     */
    public static Object[] findGroup(String type) {
        Vector zones = queryChatGroups();
        if (zones.size() <= 0)
            return null;
        Object[] group_zone = null;
        for (int i = 0, size = zones.size(); i < size; ++i) {
            group_zone = (Object[]) zones.elementAt(i);
            if (((String) group_zone[3]).toLowerCase().endsWith(
                type.toLowerCase()))
            {
                return group_zone;
            }
        }
        return null;
    }

    /**
     * An existing group ending with name is returned as is; otherwise the path is built under
     * /Chat, creating each missing level with the same flags and option. For tokens Work and Team
     * it checks /Chat/Work, then /Chat/Work/Team. A level whose parent is missing is not created,
     * so the result can be null.
     */
    public static Object[] getGroup(String name) {
        Object[] group_zone;

        group_zone = findGroup(name);
        if (group_zone != null) {
            return group_zone;
        }

        // Each pass extends the path by one token and creates that level under the previous one
        // when it does not exist yet.
        String[] tokens = new Str(name, "/").getTokens();
        String group_path = "/Chat";
        for (int i = 0, size = tokens.length; i < size; ++i) {
            Object[] parent = Main.db.getZone(group_path);
            group_path = group_path + "/" + tokens[i];
            group_zone = Main.db.getZone(group_path);
            if (group_zone == null && parent != null) {
                group_zone = Main.db.newChildZone(parent, true);
                group_zone[3] = group_path;
                DB.setFlag(group_zone, 8, 7);
                DB.setFlag(group_zone, 14, 0);
                DB.setFlag(group_zone, 15, 3);
                DB.setOption(group_zone, 18,
                    "-s", "");
                Main.db.addRecord(6, group_zone);
            }
        }
        return group_zone;
    }

    /**
     * A path starting with /Chat loses that prefix and the next character, so /Chat/Friends gives
     * Friends; other names pass through unchanged.
     */
    public static String getGroupName(String group) {
        if (group.startsWith("/Chat")) {
            return group.substring("/Chat".length()+1);
        }
        return group;
    }

    /**
     * Exact, case-sensitive match on /Chat/Friends; null gives false.
     */
    public static boolean isFriendZone(String name) {
        if (name != null && name.equals("/Chat/Friends")) {
            return true;
        }
        return false;
    }

    /**
     * Queries table 7 for records tied to the group's zone whose index 3 is compared with user
     * followed by :/.
     */
    public static Vector getGroupMembers(String user, String group_zone) {
        QueryField[] fields = {
	    new QueryField(4, 28, Zone.newZone(group_zone)),
	    new QueryField(3, 0,
	        user + ":" + "/"),
	};
        return Main.db.query(7, fields, -1);
    }

    /**
     * Returns the group found by type only when every member name at index 3 starts with prefix. A
     * group with no members qualifies; a missing group, or any member without the prefix, gives
     * null. Nothing is removed.
     */
    public static Object[] cleanGroup(String prefix, String type) {
        Object[] group = findGroup(type);
        if (group == null) {
	    return null;
        }
        Vector entries = Main.db.getMembers((String) group[3],
            0, false);
        Object[] entry = null;
        for (int i = 0, entriesSize = entries.size(); i < entriesSize; ++i) {
            entry = (Object[]) entries.elementAt(i);
            if (!((String)entry[3]).startsWith(prefix)) {
		return null;
            }
        }
        return group;
    }
    
    /**
     * % is replaced first so the % signs added by later replacements are not escaped again: a+b
     * becomes a%2bb, not a%252bb.
     */
    public static String getConvertString(String temp) {
	temp = Str.replaceAll(temp, "%", "%25");
	temp = Str.replaceAll(temp, "!", "%21");
	temp = Str.replaceAll(temp, "\"", "%22");
	temp = Str.replaceAll(temp, "#",  "%23");
	temp = Str.replaceAll(temp, "$", "%24");
	temp = Str.replaceAll(temp, "&", "%26");
	temp = Str.replaceAll(temp, "'", "%27");
	temp = Str.replaceAll(temp, "(", "%28");
	temp = Str.replaceAll(temp, ")", "%29");
	temp = Str.replaceAll(temp, "*", "%2a");
	temp = Str.replaceAll(temp, "+", "%2b");
	temp = Str.replaceAll(temp, ",", "%2c");
	temp = Str.replaceAll(temp, "_", "%2d");
	temp = Str.replaceAll(temp, ".", "%2e");
	temp = Str.replaceAll(temp, "*", "%2A");
	temp = Str.replaceAll(temp, "+", "%2B");
	temp = Str.replaceAll(temp, ",", "%2C");
	temp = Str.replaceAll(temp, "_", "%2D");
	temp = Str.replaceAll(temp, ".", "%2E");
	return temp;
    }

    /**
     * Mostly reverses getConvertString, accepting both lower and upper case hex, and also turns
     * %40 into @.
     */
    public static String ParseString(String temp) {
	temp = Str.replaceAll(temp, "%21", "!");
	temp = Str.replaceAll(temp, "%22", "\"");
	temp = Str.replaceAll(temp, "%23", "#");
	temp = Str.replaceAll(temp, "%24", "$");
	temp = Str.replaceAll(temp, "%25", "%");
	temp = Str.replaceAll(temp, "%26", "&");
	temp = Str.replaceAll(temp, "%27", "'");
	temp = Str.replaceAll(temp, "%28", "(");
	temp = Str.replaceAll(temp, "%29", ")");
	temp = Str.replaceAll(temp, "%2a", "*");
	temp = Str.replaceAll(temp, "%2b", "+");
	temp = Str.replaceAll(temp, "%2c", ",");
	temp = Str.replaceAll(temp, "%2d", "_");
	temp = Str.replaceAll(temp, "%2e", ".");
	temp = Str.replaceAll(temp, "%2A", "*");
	temp = Str.replaceAll(temp, "%2B", "+");
	temp = Str.replaceAll(temp, "%2C", ",");
	temp = Str.replaceAll(temp, "%2D", "_");
	temp = Str.replaceAll(temp, "%2E", ".");
	temp = Str.replaceAll(temp, "%40", "@");
	return temp;
    }

}
