/*
 * Keeps the local contact groups in step with the server-stored buddy list of family 19 on both
 * the AIM and the ICQ connection. snachandler dispatches incoming packets. The downloaded list is
 * parsed item by item into groups, buddies and block entries, and acks drive the pending edits.
 * Edits go out between startChanging and finishChanging. Each buddy add or remove is recorded as a
 * Session: the connection's next field holds the one awaiting an ack, and the static sessionQueue
 * holds the others in order. The static aimItems and icqItems vectors of group items are shared by
 * all instances and map server group ids to local zone names.
 */
package pexit.aim;

import java.util.Vector;

import pexit.Connection;
import pexit.DB;
import pexit.DefaultDB;
import pexit.GroupManager;
import pexit.Main;
import pexit.QueryField;
import pexit.Util;
import pexit.Zone;
import pexit.util.MessageBox;

public class SSI
	implements Family {

    public static short family = 19;
    private static short version = 1;
    /**
     * toolId and toolVersion have no initializer, so their getters return 0 until the first SSI is
     * constructed.
     */
    private static short toolId;
    private static short toolVersion;
    // zone holding buddies that still wait for an authorization reply
    private static String chatZoneName = "/Chat/Awatting";
    /**
     * Group items received from the AIM list or created by addGroups; getGroup and findItme search
     * them by server group id and by name.
     */
    private static Vector aimItems = new Vector(5);
    /**
     * Same as aimItems for the ICQ connection; the connection family decides which vector a method
     * uses.
     */
    private static Vector icqItems = new Vector(5);
    /**
     * Buddy sessions waiting their turn; finishChanging drops the current one and promotes the
     * head of this queue into the connection's next field.
     */
    private static Vector sessionQueue = new Vector(5);
    /**
     * GroupMember snapshots filled by saveZone and read by loadZone; there is at most one per
     * group id, because saveZone unloads any existing one first.
     */
    Vector groupMembers;
    private boolean init;
    private Vector pendingItems;
    boolean inited;
    /**
     * Starts at 2 and is replaced by the buddy id field of any type-4 list item through initPDset.
     */
    public int perdeny;

    /**
     * Each construction also rewrites the static protocol constants, so they hold these values
     * whether or not initFamily has run.
     */
    public SSI() {
        groupMembers = new Vector(5);
        init = false;
        pendingItems = new Vector();
        perdeny = 2;
        family = 19;
        version = 1;
        toolId = 272;
        toolVersion = 1147;
    }

    public short getFamily() {
        return family;
    }

    public short getFVersion() {
        return version;
    }

    public short getToolId() {
        return toolId;
    }

    public short getToolVersion() {
        return toolVersion;
    }

    /**
     * Dispatches on the low byte of the subtype; subtypes not listed are ignored.
     */
    public void snachandler(AimConnection aimconnection, SNAC snac) {
        int i = snac.st & 0xff;
        switch (i) {
        case 3:
            Vector vector = AimLib.parseTLVs(snac.data, 0, false);
            getRights(aimconnection, vector);
            break;

        // For ICQ the list load ends after sending subtype 7. For AIM, control falls into the next
        // case, so enableSSI and AimLib.initUser also run after the list is parsed.
        case 6:
            getBuddyList(aimconnection, snac);
            sendOut(aimconnection, (short) 7, new byte[0]);
            if (aimconnection.family == ICQ.family)
                break;
            // fall through

        case 15:
            enableSSI(aimconnection);
            if (aimconnection.family != ICQ.family)
                AimLib.initUser(aimconnection);
            break;

        case 9:
            handleBuddyRemoved(aimconnection, snac);
            break;

        case 14:
            getAck(aimconnection, snac);
            break;

        case 25:
            handleAuthRequest(aimconnection, snac);
            break;

        case 27:
            gotAuthReply(aimconnection, snac);
            break;
        }
    }

    /**
     * Asks the user whether to accept an incoming authorization request and answers at once
     * through sendAuthReply; the dialog shows only the requester's name.
     */
    private void handleAuthRequest(AimConnection aimconnection, SNAC snac) {
        byte abyte0[] = snac.data;
        // Reads a one-byte name length at offset 8, then the name, a two-byte reason length and
        // the reason. It returns quietly when any length runs past the data.
        int i = 8;
        if (abyte0 == null || abyte0.length <= i)
            return;
        int nameLength = abyte0[i++] & 0xff;
        // The extra 2 keeps the two-byte reason length after the name inside the data. Example:
        // with 20 bytes and a name length of 5 read at offset 8, 5 + 2 fits in the 11 bytes left.
        if (nameLength + 2 > abyte0.length - i)
            return;
        String s = new String(abyte0, i, nameLength);
        i += nameLength;
        int reasonLength = AimLib.getShort(abyte0, i);
        i += 2;
        if (reasonLength < 0 || reasonLength > abyte0.length - i)
            return;
        String s1 = new String(abyte0, i, reasonLength);
        String as[] = {
            "Accept", "Refuse"
        };
        String s2 = MessageBox.ask(Main.getBestFrame(), "Incoming Authorizatin Request", (new StringBuffer()).append(s).append(" has requested your authorization\nto add you on him/her contact list").toString(),
                                   as, 0);
        boolean flag = false;
        // Any answer other than Accept sends a refusal.
        if(s2.equals("Accept"))
            flag = true;
        sendAuthReply(aimconnection, s, flag);
    }

    /**
     * Sends subtype 26 with the decision; the reason text is fixed by the flag. Lengths come from
     * String.length(), so the name and reason are expected to encode one byte per character, and
     * the name to stay within 255 characters.
     */
    protected void sendAuthReply(AimConnection aimconnection, String s, boolean flag) {
        String s1 = "";
        if(flag)
            s1 = "ok";
        else
            s1 = "Sorry, I don't like you";
        // Layout: one-byte name length, name, one-byte accept flag, two-byte reason length,
        // reason, then two bytes that stay zero. Example: "bob" with "ok" gives 1+3+1+2+2+2 = 11
        // bytes.
        byte abyte0[] = new byte[1 + s.length() + 1 + 2 + s1.length() + 2];
        int i = 0;
        abyte0[i++] = (byte) s.length();
        System.arraycopy(s.getBytes(), 0, abyte0, i, s.length());
        i += s.length();
        abyte0[i++] = flag ? (byte) 1 : 0;
        System.arraycopy(AimLib.getBytes(s1.length(), 16), 0, abyte0, i, 2);
        i += 2;
        System.arraycopy(s1.getBytes(), 0, abyte0, i, s1.length());
        // Every send pre-increments the connection's sequence counter, so each outgoing packet
        // carries a fresh number.
        SNAC snac = new SNAC((short) 19, (short) 26, (byte) 0, (byte) 0, abyte0);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
    }

    public void gotAuthReply(AimConnection aimconnection, SNAC snac) {
        System.out.println();
    }

    /**
     * Handles a removal notice for a buddy parked in the awaiting zone. The matching record there
     * is deleted and, for a buddy item, re-added to its real group.
     */
    private void handleBuddyRemoved(AimConnection aimconnection, SNAC snac) {
        byte abyte0[] = snac.data;
        int i = 0;
        if (abyte0 == null || abyte0.length < 2)
            return;
        // Layout: two-byte name length, name, then four shorts for group id, buddy id, item type
        // and data length; the + 8 check keeps all four inside the data.
        int j = AimLib.getShort(abyte0, i);
        i += 2;
        if (j < 0 || j + 8 > abyte0.length - i)
            return;
        String s = new String(abyte0, i, j);
        i += j;
        int k = AimLib.getShort(abyte0, i);
        i += 2;
        int l = AimLib.getShort(abyte0, i);
        i += 2;
        int i1 = AimLib.getShort(abyte0, i);
        i += 2;
        int j1 = AimLib.getShort(abyte0, i);
        i += 2;
        // A record matches when its name contains s and its buddybid option equals the buddy id;
        // only the first match is deleted.
        Vector vector = Main.db.getMembers(chatZoneName, 0, false);
        Object aobj[] = null;
        for (int k1 = 0; k1 < vector.size(); k1++) {
            aobj = (Object[]) vector.elementAt(k1);
            if (((String) aobj[3]).indexOf(s) >= 0) {
                String s1 = DB.getOption(aobj, 7, "buddybid");
                if (s1 != null && Util.intValue(s1) == l) {
                    Main.db.deleteRecord(7, aobj);
                    break;
                }
            }
            // Reset on every miss, so after the loop aobj is non-null only when the break above
            // was taken.
            aobj = null;
        }

        // Type 0 is the buddy case of initGB. The new member goes into group k, which is created
        // locally if needed, and takes field 7 of the deleted record, the field its buddybid
        // option was read from.
        if (i1 == 0 && aobj != null)
            GroupManager.addMember(getGroup(aimconnection.family, k, true), (String) aobj[3], 3, true)[7] = aobj[7];
    }

    /**
     * Handles the server's ack for an edit. The first two bytes are a result code: 0 advances the
     * current session, and any other value reports a failure for the session's buddy.
     */
    public void getAck(AimConnection aimconnection, SNAC snac) {
        int i = AimLib.getShort(snac.data, 0);
        if (aimconnection.next != null && i != 0) {
            boolean flag = aimconnection.family == ICQ.family;
            // The pending session's peer is found by address for ICQ and by name for AIM; it feeds
            // the failure message and the authorization flow.
            Object aobj[] = Main.db.getPeer(flag ? Client.icqSubprotocolNo : Client.subprotocolNo, flag ? null : aimconnection.next.name, flag ? aimconnection.next.name : null);
            // Codes without a case below keep this text in the status message.
            String s = "Unknown";
            switch (i) {
            // Code 14 closes the transaction before asking the user, so addAuthorizedBuddy runs
            // its edits in a transaction of its own.
            case 14:
                // The first two bytes of the session data hold the group id that addRemoveBuddy
                // stored there.
                int j = AimLib.getShort(aimconnection.next.data, 0);
                finishChanging(aimconnection);
                addAuthorizedBuddy(aimconnection, aobj, j);
                return;

            case 2:
                s = "Item you want to modify not found in list";
                break;

            case 3:
                s = "Item you want to add allready exists";
                break;

            case 10:
                s = "Error adding item (invalid id, allready in list, invalid data)";
                break;

            case 12:
                s = "Can't add item. Limit for this type of items exceeded";
                break;

            case 13:
                s = "Trying to add ICQ contact to an AIM list";
                break;
            }
            Main.status(1, (new StringBuffer()).append("Add/remove Buddy ").append(DefaultDB.toUser(aobj)).append(" failed\n").append(s).toString());
            finishChanging(aimconnection);
        } else if (aimconnection.next != null && (aimconnection.next instanceof Session)) {
            Session session = aimconnection.next;
            // Family -1 marks a buddy session from addRemoveBuddy, which takes two acks. The first
            // triggers updateGroup and sets finished; the second updates the contact vector and
            // finishes the session.
            if (session.family == -1) {
                if (!session.finished) {
                    updateGroup(aimconnection);
                    session.finished = true;
                } else {
                    // Buddy sessions use 0 for add and 1 for remove.
                    updateContact(aimconnection.family, session.name, session.type == 1);
                    finishChanging(aimconnection);
                }
            } else if (session.family == -2) {
                initZone(aimconnection.family, session.data);
                aimconnection.next = null;
            }
        } else {
            // With no pending session, the ack still closes the edit transaction and promotes a
            // queued session, if there is one.
            finishChanging(aimconnection);
        }
    }

    /**
     * Reads group ids two bytes at a time: l steps twice per pass, in step with i, so a four-byte
     * array gives two passes and two ids.
     */
    public void initZone(short word0, byte abyte0[]) {
        int i = 0;
        int k = 0;
        Object aobj[] = null;
        for (int l = 0; l < abyte0.length; l++) {
            int j = AimLib.getShort(abyte0, i);
            l++;
            i += 2;
            aobj = getGroup(word0, j, true);
            // Stops at the first id that has no group item, so later groups in the data get no
            // members pushed.
            if (aobj == null)
                return;
            initMembers(word0, aobj);
        }

    }

    /**
     * Sends one addRemoveBuddy add for each member of a local group that belongs to this network's
     * subprotocol and has no gid option yet. Nothing happens when the group has no item on that
     * network or has no members.
     */
    public void initMembers(short word0, Object aobj[]) {
        boolean flag = word0 == ICQ.family;
        AimConnection aimconnection = flag ? Client.icqConnection : Client.serverConnection;
        Vector vector = flag ? icqItems : aimItems;
        int i = flag ? Client.icqSubprotocolNo : Client.subprotocolNo;
        Item item = findItme(vector, GroupManager.getGroupName((String) aobj[3]), false);
        if (item == null)
            return;
        Vector vector1 = Main.db.getMembers((String) aobj[3], 0, false);
        int j = vector1.size();
        if (j <= 0)
            return;
        Object aobj1[] = null;
        for (int k = 0; k < j; k++) {
            aobj1 = (Object[]) vector1.elementAt(k);
            Object aobj2[] = Main.db.getPeer((String) aobj1[3], true, true, false);
            if (DB.getFlag(aobj2, 14) == i && DB.getOption(aobj1, 7, "gid") == null)
                addRemoveBuddy(aimconnection, aobj1, (String) aobj[3], null, true);
        }

    }

    /**
     * Mirrors a finished buddy session in the client's contact vector: peerVector for ICQ,
     * zoneVector for AIM. A removal drops the first entry whose field 3 equals s; an add appends
     * the peer record. Nothing happens when the peer is not known locally.
     */
    public void updateContact(int i, String s, boolean flag) {
        // AIM buddies are looked up by lowercased name, ICQ buddies by address.
        Object aobj[] = i == ICQ.family ? Main.db.getPeer(Client.icqSubprotocolNo, null, s, false, false, false) : Main.db.getPeer(Client.subprotocolNo, s.toLowerCase(), null, false, false, false);
        if (aobj == null)
            return;
        Object aobj1[] = null;
        Vector vector = i == ICQ.family ? Client.peerVector : Client.zoneVector;
        if (flag) {
            for (int j = 0; j < vector.size(); j++) {
                aobj1 = (Object[]) vector.elementAt(j);
                if (aobj1[3] != null && aobj1[3].equals(s)) {
                    vector.removeElement(aobj1);
                    break;
                }
            }

        } else {
            vector.addElement(aobj);
        }
    }

    /**
     * Keeps a snapshot of a group's member records under its gid option so loadZone can return
     * them later. Groups without the option are skipped, and a gid that is not a number makes
     * parseInt throw.
     */
    public void saveZone(Object aobj[]) {
        String s = DB.getOption(aobj, 18, "gid");
        if (s == null)
            return;
        int i = Integer.parseInt(s);
        unloadZone(i);
        groupMembers.addElement(new GroupMember(this, i, getMembers(aobj)));
    }

    /**
     * Removes the first snapshot with this id; when none has it, nothing changes.
     */
    public void unloadZone(int i) {
        GroupMember groupmember = null;
        for (int j = 0; j < groupMembers.size(); j++) {
            groupmember = (GroupMember) groupMembers.elementAt(j);
            if (groupmember.id != i)
                continue;
            groupMembers.removeElementAt(j);
            break;
        }

    }

    /**
     * Deletes a group on the AIM connection after the user confirms: all members go out in one
     * removal packet, then the group item itself. A negative dialog result instead snapshots the
     * members and returns false; false also comes back when AIM is not connected.
     */
    public boolean groupleaveZone(Object aobj[]) {
        String s = (String) aobj[3];
        if (Client.serverConnection == null)
            return false;
        int i = s.lastIndexOf("/");
        // Only the last path part is shown, so /Chat/Work appears as Work.
        String s1 = s.substring(i + 1);
        int j = MessageBox.confirm(Main.getBestFrame(), "Aim: Delete a group", (new StringBuffer()).append("Are you sure\nYou want delete ").append(s1).append(" from the Buddy List ?").toString());
        if (j < 0) {
            saveZone(aobj);
            return false;
        }
        startChanging(Client.serverConnection);
        Object aobj1[][] = getMembers(aobj);
        operateBuddies(Client.serverConnection, aobj1, aobj, false);
        removeGroup(Client.serverConnection, aobj);
        return true;
    }

    /**
     * Matches the whole name or its last path part, so "Friends" does not match an item named
     * "OldFriends". With flag set, the first match is removed from the vector.
     */
    public Item findItme(Vector vector, String s, boolean flag) {
        Object obj = null;
        Item item = null;
        Item item1 = null;
        int i = vector.size();
        for (int j = 0; j < i; j++) {
            item = (Item) vector.elementAt(j);
            if (item.name.equals(s) || item.name.endsWith("/" + s)) {
                if (flag)
                    vector.removeElement(item);
                return item;
            }
        }

        return null;
    }

    /**
     * Returns the snapshot saved by saveZone for the group's gid, or null when the group has no
     * gid option or no snapshot exists.
     */
    public Object[][] loadZone(Object aobj[]) {
        String s = DB.getOption(aobj, 18, "gid");
        if (s == null)
            return null;
        int i = Integer.parseInt(s);
        for (int j = 0; j < groupMembers.size(); j++) {
            GroupMember groupmember = (GroupMember) groupMembers.elementAt(j);
            if (groupmember.id == i)
                return groupmember.rms;
        }

        return null;
    }

    /**
     * Queries record kind 7, the kind member records are added and deleted under elsewhere, with
     * one condition on the zone object in field 1. Returns null rather than an empty array when
     * nothing matches.
     */
    public Object[][] getMembers(Object aobj[]) {
        QueryField aqueryfield[] = {
            new QueryField(4, 28, (Zone) aobj[1])
        };
        Vector vector = Main.db.query(7, aqueryfield, -1, 0);
        if (vector.size() > 0)
            return (Object[][]) pexit.util.Util.vectorToArray(vector);
        else
            return null;
    }

    public boolean create(Object aobj[]) {
        return true;
    }

    /**
     * Rebuilds local groups from the downloaded list: the old lists are cleared, each item is
     * parsed and handed to initGB, and then the network is marked online.
     */
    public void getBuddyList(AimConnection aimconnection, SNAC snac) {
        clearGroupLists(aimconnection);
        AimLib.setLoggedon(aimconnection.family, true);
        byte abyte0[] = snac.data;
        int i = 0;
        // A leading byte and a two-byte item count are read, but the loop below is driven by the
        // remaining length, not by the count.
        int j = abyte0[i++];
        int k = AimLib.getShort(abyte0, i);
        i += 2;
        String s = "";
        Vector vector = null;
        Object aobj[] = null;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        Object obj = null;
        int k1 = 0;
        do {
            // Parsing stops when four or fewer bytes remain, or when a name or data length would
            // run past the end; items already handled stay applied.
            if (i >= abyte0.length - 4)
                break;
            byte byte1 = 1;
            // Each item holds a two-byte name length, the name, group id, buddy id, item type,
            // data length and that many TLV bytes. Example: group "Friends" with gid 3 is length
            // 7, the 7 name bytes, gid 3, bid 0, type 1 and length 0, and it reaches initGroup.
            int l1 = AimLib.getShort(abyte0, i);
            i += 2;
            if (l1 < 0 || l1 + 8 > abyte0.length - i)
                break;
            String s1 = new String(AimLib.getBytes(abyte0, i, l1));
            i += l1;
            l = AimLib.getShort(abyte0, i);
            i += 2;
            i1 = AimLib.getShort(abyte0, i);
            i += 2;
            j1 = AimLib.getShort(abyte0, i);
            i += 2;
            k1 = AimLib.getShort(abyte0, i);
            i += 2;
            if (k1 < 0 || k1 > abyte0.length - i)
                break;
            Object obj1 = new byte[k1];
            System.arraycopy(abyte0, i, obj1, 0, k1);
            i += k1;
            initGB(aimconnection.family, s1, l, i1, j1, ((byte []) (obj1)));
        } while (true);
        onListLoaded(aimconnection);
        if (aimconnection.family == ICQ.family) {
            ICQ icq = (ICQ) AimLib.findHandler(ICQ.family);
            icq.verifyContacts(aimconnection);
            Main.setOnline(ICQ.protocolName, true);
            // The disconnect error is switched on only at the first logon; noLogon counts every
            // list load.
            if (((Client) icq).icqGroupManager.noLogon == 0)
                ((Client) icq).icqGroupManager.showDisconnectError = true;
            ((Client) icq).icqGroupManager.noLogon++;
        }
        // Family 0 is taken as the AIM connection.
        if (aimconnection.family == 0) {
            Main.setOnline(Client.protocolName, true);
            Client client = AimLib.getMain();
            if (client.groupManager.noLogon == 0)
                client.groupManager.showDisconnectError = true;
            client.groupManager.noLogon++;
        }
    }

    /**
     * Passes the network's subprotocol number to GroupManager.cleanGroupAndMember and empties its
     * item vector, so a repeated download does not append after stale items.
     */
    private void clearGroupLists(AimConnection aimconnection) {
        boolean flag = aimconnection.family == ICQ.family;
        GroupManager.cleanGroupAndMember(flag ? Client.icqSubprotocolNo : Client.subprotocolNo);
        if (flag)
            icqItems.clear();
        else
            aimItems.clear();
    }

    private void onListLoaded(AimConnection aimconnection) {
    }

    public void init(AimConnection aimconnection) {
    }

    /**
     * Routes one list item by its type: 0 buddy, 1 group, 2 permit, 3 deny, and 4 the value kept
     * in perdeny; other types are dropped. Here flag is true for AIM, while initBuddy receives the
     * family itself. atlv stays null when the item carries no TLVs.
     */
    public void initGB(int i, String s, int j, int k, int l, byte abyte0[]) {
        boolean flag = i != ICQ.family;
        Vector vector = AimLib.parseTLVs(abyte0, 0, false);
        TLV atlv[] = null;
        if (vector.size() > 0)
            atlv = (TLV[]) pexit.util.Util.vectorToArray(vector);
        switch (l) {
        case 0:
            initBuddy(i, s, j, k, atlv);
            break;

        case 1:
            initGroup(flag, s, j, k, atlv);
            break;

        case 2:
            initPermit(flag, s, j, k, atlv);
            break;

        case 3:
            initDeny(flag, s, j, k, atlv);
            break;

        case 4:
            initPDset(flag, s, j, k, atlv);
            break;
        }
    }

    /**
     * Records every group item, including one with id 0 and an empty name, so group-id lookups can
     * find it. A local group is made only for a named group with a positive id whose name is not
     * search or chat in any letter case.
     */
    public void initGroup(boolean flag, String s, int i, int j, TLV atlv[]) {
        (flag ? aimItems : icqItems).addElement(new Item(s, (short) i, (short) j, atlv));
        if (s.length() > 0 && i > 0 && !s.toLowerCase().equals("search") && !s.toLowerCase().equals("chat"))
            GroupManager.getGroup(s);
    }

    /**
     * Maps a server group id to the local zone /Chat/ plus the item name; with flag set, a missing
     * zone is created through GroupManager. Returns null when no item has the id, or when the zone
     * is missing and flag is false.
     */
    public Object[] getGroup(short word0, int i, boolean flag) {
        Vector vector = word0 == ICQ.family ? icqItems : aimItems;
        Object obj = null;
        Item item = null;
        Object aobj[] = null;
        for (int k = 0; k < vector.size(); k++) {
            item = (Item) vector.elementAt(k);
            if (item.gid == i) {
                aobj = Main.db.getZone((new StringBuffer()).append("/Chat/").append(item.name).toString());
                if (aobj == null && flag)
                    aobj = GroupManager.getGroup(item.name);
                return aobj;
            }
        }

        return null;
    }

    /**
     * Finds the group item with the server group id i, or null.
     */
    private static Item getItem(Vector vector, int i) {
        for (int k = 0; k < vector.size(); k++)
            if (((Item) vector.elementAt(k)).gid == i)
                return (Item) vector.elementAt(k);
        return null;
    }

    /**
     * Unlike the other methods, this one picks the vector by subprotocol number, not by family;
     * any number other than the ICQ one clears the AIM items.
     */
    public static void cleanGroup(int i) {
        boolean flag = i == Client.icqSubprotocolNo;
        Vector vector = flag ? icqItems : aimItems;
        vector.clear();
    }

    /**
     * Adds one downloaded buddy to the local group for its group id. Buddies whose group zone does
     * not exist yet are skipped, since the zone is not created here.
     */
    public void initBuddy(int i, String s, int j, int k, TLV atlv[]) {
        Object aobj[] = null;
        Object obj = null;
        String s1 = null;
        boolean flag = i == ICQ.family;
        Object aobj1[] = null;
        ICQ icq = (ICQ) AimLib.findHandler(ICQ.family);
        Object aobj2[] = getGroup((short) i, j, false);
        if (aobj2 == null)
            return;
        if (flag) {
            // ICQ items whose name AimLib.isICQ rejects are ignored.
            if (!AimLib.isICQ(s))
                return;
            GroupManager groupmanager = ((Client) icq).icqGroupManager;
            // The first TLV's data is taken as the nickname, whatever its type.
            if (atlv != null)
                s1 = new String(atlv[0].data);
            Object aobj3[] = icq.getPeer(s, false);
            aobj1 = aobj3;
            if (aobj1 == null)
                aobj1 = Main.db.getPeer(Client.icqSubprotocolNo, s1, s);
            // ICQ peers always get flag 15 set to 6 here, so the checks against value 1 below only
            // affect AIM peers.
            DB.setFlag(aobj1, 15, 6);
            DB.setOption(aobj1, 20, "trustlevel", "6");
        } else {
            aobj1 = Main.db.getPeer(Client.subprotocolNo, s.toLowerCase(), null);
            // The user's own name gets setPeerOnline with 1; new members get -1 further down.
            if (s.toLowerCase().equals(Client.up.username.toLowerCase()))
                AimLib.setPeerOnline(aobj1, 1);
            GroupManager groupmanager1 = ((Client) AimLib.main).groupManager;
        }
        Object aobj4[] = ((Client) AimLib.main).getMember(aobj2, aobj1, false);
        // Value 1 is what initDeny and block set, so a blocked peer keeps it.
        if (DB.getFlag(aobj1, 15) != 1)
            DB.setFlag(aobj1, 15, 6);
        // Only buddies not yet in the group get a record. Their group and buddy ids are stored as
        // options so later removals can send the same ids back.
        if (aobj4 == null) {
            aobj4 = GroupManager.addMember(aobj2, DefaultDB.toUser(aobj1), 3, false);
            if (DB.getFlag(aobj1, 15) == 1)
                DB.setFlag(aobj4, 6, 0);
            DB.setOption(aobj4, 7, "buddygid", (new StringBuffer()).append(j).append("").toString());
            DB.setOption(aobj4, 7, "buddybid", (new StringBuffer()).append(k).append("").toString());
            Main.db.addUniqueRecord(7, aobj4);
            AimLib.setPeerOnline(aobj1, -1);
        }
        if (flag && s1 != null)
            icq.fixMember(aobj1, s1);
    }

    public void initPermit(boolean flag, String s, int i, int j, TLV atlv[]) {
    }

    /**
     * Looks the name up as an AIM peer whatever flag says, marks it with flag 15 value 1, and
     * keeps the item's buddy id in the block option, which block reads when unblocking.
     */
    public void initDeny(boolean flag, String s, int i, int j, TLV atlv[]) {
        Object aobj[] = Main.db.getPeer(Client.subprotocolNo, s.toLowerCase(), null);
        DB.setFlag(aobj, 15, 1);
        DB.setOption(aobj, 20, "block", (new StringBuffer()).append(j).append("").toString());
    }

    /**
     * The type-4 item's setting arrives in its buddy id field.
     */
    public void initPDset(boolean flag, String s, int i, int j, TLV atlv[]) {
        perdeny = j;
    }

    /**
     * Answers the rights reply with a subtype 7 packet carrying no data; the TLV values are not
     * stored.
     */
    public void getRights(AimConnection aimconnection, Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            TLV tlv = (TLV) vector.elementAt(i);
            byte abyte0[] = tlv.getData();
        }

        sendOut(aimconnection, (short) 7, null);
    }

    /**
     * Sends subtype 7 with no data through AimLib.getEmptyFlapOut.
     */
    public void enableSSI(AimConnection aimconnection) {
        ((Connection) aimconnection).send(AimLib.getEmptyFlapOut(aimconnection, (short) 19, (short) 7, (byte) 0, (byte) 0, null), false);
    }

    /**
     * Sends subtype 2 with no data and then subtype 4 with empty data, each under its own sequence
     * number.
     */
    public void initFamily(AimConnection aimconnection) {
        family = 19;
        SNAC snac = new SNAC((short) 19, (short) 2, (byte) 0, (byte) 0, null);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
        snac = new SNAC((short) 19, (short) 4, (byte) 0, (byte) 0, new byte[0]);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
    }

    /**
     * Adds (flag true) or removes one buddy of group s on the server. When the group has no item
     * on this network yet, only the group is created, and the buddy follows through initZone and
     * initMembers once that ack arrives. Otherwise an edit transaction is opened and left for
     * getAck to close.
     */
    public void addRemoveBuddy(AimConnection aimconnection, Object aobj[], String s, TLV tlv, boolean flag) {
        if (aimconnection == null || ((Connection) aimconnection).mode == 5)
            return;
        boolean flag1 = aimconnection.family == ICQ.family;
        boolean flag2 = false;
        Vector vector = flag1 ? icqItems : aimItems;
        String s1 = GroupManager.getGroupName(s);
        Item item = findItme(vector, s1, false);
        if (item == null)
            addGroups(aimconnection, new String[] {
                s1
                      });
        else {
            startChanging(aimconnection);
            int i = 0;
            Object obj = null;
            String s3;
            // ICQ buddies are sent by address and AIM buddies by name. An ICQ peer not known
            // locally gets an info request; it, or a peer with flag 16 set, gets the auth option
            // set to wait.
            if (flag1) {
                s3 = DefaultDB.toAddress((String) aobj[3]);
                Object aobj2[] = Main.db.getPeer(s3, false, false, false);
                if (aobj2 == null) {
                    ICQ icq = (ICQ) AimLib.findHandler(ICQ.family);
                    icq.getPeerInfo(aimconnection, s3);
                    DB.setOption(aobj, 7, "auth", "wait");
                } else if (DB.getFlag(aobj2, 16) >= 1)
                    DB.setOption(aobj, 7, "auth", "wait");
            } else {
                s3 = DefaultDB.toName((String) aobj[3]);
            }
            int l = 0;
            byte abyte0[] = {
                0, 0
            };
            if (tlv != null) {
                abyte0 = tlv.getData();
                l = abyte0.length;
            }
            // Layout: name length, name, group id, buddy id, type 0, data length, data. Example:
            // "bob" in gid 3 with bid 42 and no TLV takes 2+3+2+2+2+2 = 13 bytes; the default
            // abyte0 is never copied because l stays 0.
            byte abyte1[] = new byte[2 + s3.length() + 2 + 2 + 2 + 2 + l];
            System.arraycopy(AimLib.getBytes(s3.length(), 16), 0, abyte1, i, 2);
            i += 2;
            System.arraycopy(s3.getBytes(), 0, abyte1, i, s3.length());
            i += s3.length();
            byte abyte2[] = AimLib.getBytes(item.gid, 16);
            Object obj1 = null;
            System.arraycopy(abyte2, 0, abyte1, i, 2);
            i += 2;
            String s2;
            byte abyte3[];
            // An add picks a random buddy id from getRandomInt(100) and stores it. A removal needs
            // the stored id, returns without sending when it is missing, and clears the option
            // before the packet goes out.
            if (flag) {
                int k = AimLib.getRandomInt(100);
                abyte3 = AimLib.getBytes(k, 16);
                DB.setOption(aobj, 7, "buddybid", (new StringBuffer()).append(k).append("").toString());
            } else {
                s2 = DB.getOption(aobj, 7, "buddybid");
                if (s2 == null)
                    return;
                DB.setOption(aobj, 7, "buddybid", null);
                abyte3 = AimLib.getBytes(Integer.parseInt(s2), 16);
            }
            System.arraycopy(abyte3, 0, abyte1, i, 2);
            i += 2;
            System.arraycopy(AimLib.getBytes(0, 16), 0, abyte1, i, 2);
            i += 2;
            System.arraycopy(AimLib.getBytes(l, 16), 0, abyte1, i, 2);
            i += 2;
            if (tlv != null)
                System.arraycopy(abyte0, 0, abyte1, i, l);
            Object obj2 = null;
            SNAC snac = null;
            Session session = new Session();
            // Family -1 is what getAck checks to treat this as a buddy session.
            session.family = -1;
            if (flag) {
                snac = new SNAC((short) 19, (short) 8, (byte) 0, (byte) 0, abyte1);
                session.type = 0;
            } else {
                snac = new SNAC((short) 19, (short) 10, (byte) 0, (byte) 0, abyte1);
                session.type = 1;
            }
            // Stores the two-byte group id as session data.
            session.data = abyte2;
            session.name = s3;
            session.address = s3;
            // The session becomes current only if none is pending. It is always queued, so
            // finishChanging can drop it later.
            if (aimconnection.next == null)
                aimconnection.next = session;
            ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
            sessionQueue.addElement(session);
        }
    }

    /**
     * Runs after an add is answered with code 14. If the user agrees, it grants the buddy, asks
     * the buddy to add the user, resends the add with an empty type-102 TLV inside its own
     * transaction, and parks the buddy in the awaiting zone.
     */
    private void addAuthorizedBuddy(AimConnection aimconnection, Object aobj[], int i) {
        String s = (String) aobj[4];
        int j = MessageBox.confirm(Main.getBestFrame(), "Can not add user on your contactlist", (new StringBuffer()).append("Request authorization from ").append(s).append("?").toString());
        // Only answer 0 goes ahead.
        if (j != 0)
            return;
        Object aobj1[] = getGroup(aimconnection.family, i, true);
        Object aobj2[] = GroupManager.addMember(aobj1, DefaultDB.toUser(aobj), 3, false);
        grant(aimconnection, s);
        sendAddRequest(aimconnection, aobj);
        startChanging(aimconnection);
        addRemoveBuddy(aimconnection, aobj2, (String) aobj1[3], new TLV((short) 102, new byte[0]), true);
        finishChanging(aimconnection);
        // The member record made in the real group is deleted again. Its buddybid, set by
        // addRemoveBuddy, is copied to the awaiting-zone record so handleBuddyRemoved can match it
        // later.
        Main.db.deleteRecord(7, aobj2, true);
        Object aobj3[] = Main.db.getZone(chatZoneName);
        // The awaiting zone is created under /Chat on first use.
        if (aobj3 == null) {
            aobj3 = Main.db.newChildZone(Main.db.getZone("/Chat"), true);
            aobj3[3] = chatZoneName;
            DB.setFlag(aobj3, 8, 3);
            DB.setFlag(aobj3, 14, 0);
            DB.setFlag(aobj3, 15, 0);
            DB.setOption(aobj3, 18, "-s", "");
            Main.db.addRecord(6, aobj3);
        }
        Object aobj4[] = GroupManager.addMember(aobj3, DefaultDB.toUser(aobj), 3, true);
        DB.setOption(aobj4, 7, "buddybid", DB.getOption(aobj2, 7, "buddybid"));
        Main.db.addRecord(7, aobj4);
    }

    /**
     * Sends subtype 24 carrying a one-byte name length, the name, a two-byte message length, the
     * message and three zero bytes. Example: a 5-character name gives 1+5+2+13+3 = 24 bytes.
     */
    private void sendAddRequest(AimConnection aimconnection, Object aobj[]) {
        String s = (String) aobj[4];
        String s1 = "please add me";
        byte abyte0[] = new byte[1 + s.length() + 2 + s1.length() + 3];
        int i = 0;
        abyte0[i++] = (byte) s.length();
        System.arraycopy(s.getBytes(), 0, abyte0, i, s.length());
        i += s.length();
        System.arraycopy(AimLib.getBytes(s1.length(), 16), 0, abyte0, i, 2);
        i += 2;
        System.arraycopy(s1.getBytes(), 0, abyte0, i, s1.length());
        SNAC snac = new SNAC((short) 19, (short) 24, (byte) 0, (byte) 0, abyte0);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
    }

    /**
     * Sends subtype 20 with the same layout as sendAddRequest but an empty message and two
     * trailing zero bytes; a 5-character name gives 10 bytes.
     */
    private void grant(AimConnection aimconnection, String s) {
        String s1 = "";
        byte abyte0[] = new byte[1 + s.length() + 2 + s1.length() + 2];
        int i = 0;
        abyte0[i++] = (byte) s.length();
        System.arraycopy(s.getBytes(), 0, abyte0, i, s.length());
        i += s.length();
        System.arraycopy(AimLib.getBytes(s1.length(), 16), 0, abyte0, i, 2);
        i += 2;
        System.arraycopy(s1.getBytes(), 0, abyte0, i, s1.length());
        SNAC snac = new SNAC((short) 19, (short) 20, (byte) 0, (byte) 0, abyte0);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
    }

    /**
     * Acts only on ICQ connections. It looks up records of kind 7 for the ICQ protocol name and
     * the peer's field 4, then walks their zones.
     */
    public void gotPeer(AimConnection aimconnection, Object aobj[]) {
        if (aimconnection.family != ICQ.family)
            return;
        Object obj = null;
        Object aobj1[] = null;
        QueryField aqueryfield[] = {
            new QueryField(3, 0, ICQ.protocolName), new QueryField(3, 0, aobj[4])
        };
        Vector vector = Main.db.query(7, aqueryfield, -1);
        Object obj1 = null;
        Object aobj2[] = null;
        int i = vector.size();
        for (int j = 0; j < i; j++) {
            aobj2 = (Object[]) vector.elementAt(j);
            Object aobj3[] = Main.db.getZone((Zone) aobj2[4]);
            if (aobj3 == null || ((String) aobj3[3]).startsWith("/Chat"))
                continue;
        }

    }

    /**
     * Adds (flag true) or removes all given members of one group in a single packet. Each entry is
     * a name length, the lowercased name, group id, buddy id, and two zero shorts for type and
     * data length. Example: "Bob" and "Al" need 10*2 + 5 = 25 bytes.
     */
    public boolean operateBuddies(AimConnection aimconnection, Object aobj[][], Object aobj1[], boolean flag) {
        if (aobj == null || aobj.length <= 0)
            return false;
        int i = 0;
        Object obj = null;
        Object obj1 = null;
        String s = null;
        // The group's gid option supplies the group id; without it, false comes back and nothing
        // is sent.
        if ((s = DB.getOption(aobj1, 18, "gid")) == null)
            return false;
        int k1 = Integer.parseInt(s);
        int k = 0;
        for (int l = 0; l < aobj.length; l++)
            k += DefaultDB.toName((String) aobj[l][3]).length();

        byte abyte0[] = new byte[10 * aobj.length + k];
        int j = 0;
        int l1 = 0;
        byte abyte1[] = new byte[aobj.length * 2];
        int i1 = 0;
        byte abyte2[] = new byte[2];
        for (int j1 = 0; j1 < aobj.length; j1++) {
            String s2 = DefaultDB.toName((String) aobj[j1][3]);
            byte abyte3[] = null;
            byte abyte4[] = null;
            int j2 = s2.length();
            System.arraycopy(AimLib.getBytes(j2, 16), 0, abyte0, j, 2);
            j += 2;
            System.arraycopy(s2.toLowerCase().getBytes(), 0, abyte0, j, j2);
            j += j2;
            byte abyte5[] = null;
            if (flag) {
                int k2 = AimLib.getRandomInt(100);
                abyte5 = AimLib.getBytes(k2, 16);
                DB.setOption(aobj[j1], 7, "buddybid", (new StringBuffer()).append(k2).append("").toString());
            } else {
                // On removal, a member without buddybid ends the call with false and nothing sent,
                // while options already cleared for earlier members stay cleared.
                String s1 = DB.getOption(aobj[j1], 7, "buddybid");
                if (s1 == null)
                    return false;
                DB.setOption(aobj[j1], 7, "buddybid", null);
                abyte5 = AimLib.getBytes(Integer.parseInt(s1), 16);
            }
            System.arraycopy(AimLib.getBytes(k1, 16), 0, abyte0, j, 2);
            j += 2;
            System.arraycopy(abyte5, 0, abyte0, j, 2);
            j += 2;
            System.arraycopy(AimLib.getBytes(0, 16), 0, abyte0, j, 2);
            j += 2;
            System.arraycopy(AimLib.getBytes(0, 16), 0, abyte0, j, 2);
            j += 2;
        }

        SNAC snac = new SNAC((short) 19, flag ? (short) 8 : (short) 10, (byte) 0, (byte) 0, abyte0);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
        return true;
    }

    /**
     * Removes the group at path s from each connection that is set and not in mode 5.
     */
    public void removeGroup(String s) {
        if (Client.icqConnection != null && ((Connection) Client.icqConnection).mode != 5)
            removeGroup(Client.icqConnection, Main.db.getZone(s));
        if (Client.serverConnection != null && ((Connection) Client.serverConnection).mode != 5)
            removeGroup(Client.serverConnection, Main.db.getZone(s));
    }

    /**
     * Removes the group item from the local vector before sending, and sends nothing when no item
     * matches the path's last part. The entry carries name, group id, buddy id 0, type 1 (the
     * group type in initGB) and a type-200 TLV built with no bytes.
     */
    public void removeGroup(AimConnection aimconnection, Object aobj[]) {
        Vector vector = aimconnection.family == ICQ.family ? icqItems : aimItems;
        TLV tlv = new TLV((short) 200, new byte[0]);
        String s = (String) aobj[3];
        int i = s.lastIndexOf("/");
        String s1 = s.substring(i + 1);
        Item item = findItme(vector, s1, true);
        if (item == null)
            return;
        int j = s1.length();
        byte abyte0[] = new byte[10 + j + tlv.getLength()];
        int k = 0;
        System.arraycopy(AimLib.getBytes(j, 16), 0, abyte0, k, 2);
        k += 2;
        System.arraycopy(s1.getBytes(), 0, abyte0, k, j);
        k += j;
        System.arraycopy(AimLib.getBytes(item.gid, 16), 0, abyte0, k, 2);
        k += 2;
        System.arraycopy(AimLib.getBytes(0, 16), 0, abyte0, k, 2);
        k += 2;
        System.arraycopy(AimLib.getBytes(1, 16), 0, abyte0, k, 2);
        k += 2;
        System.arraycopy(AimLib.getBytes(tlv.getLength(), 16), 0, abyte0, k, 2);
        k += 2;
        System.arraycopy(tlv.getData(), 0, abyte0, k, tlv.getLength());
        SNAC snac = new SNAC((short) 19, (short) 10, (byte) 0, (byte) 0, abyte0);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
    }

    /**
     * Creates the named groups with random ids in 1..99 that no group in the list holds (0 is the
     * root group). Their ids are kept in the session data so
     * initZone can push the members once the ack arrives. This replaces the current session
     * without queueing it.
     */
    public void addGroups(AimConnection aimconnection, String as[]) {
        // With no names, no transaction is opened, but an empty add packet is still sent and the
        // session is still replaced.
        if (as.length > 0)
            startChanging(aimconnection);
        Vector vector = aimconnection.family == ICQ.family ? icqItems : aimItems;
        int i = 0;
        int j = as.length;
        for (int i2 = 0; i2 < j; i2++)
            i += as[i2].length();

        byte abyte0[] = new byte[10 * j + i];
        int k = 0;
        int l = 0;
        byte abyte1[] = new byte[j * 2];
        int i1 = 0;
        // Each entry is a name length, name, group id, buddy id 0, type 1 and data length 0, so 10
        // bytes plus the name; "Work" takes 14.
        for (i = 0; i < j; i++) {
            int j1 = as[i].length();
            System.arraycopy(AimLib.getBytes(j1, 16), 0, abyte0, k, 2);
            k += 2;
            System.arraycopy(as[i].getBytes(), 0, abyte0, k, j1);
            k += j1;
            int k1;
            // Needs a free id in 1..99 for each name, since the loop stops only on one. Items are
            // appended at once, so names later in the same call avoid ids chosen earlier.
            do
                k1 = AimLib.getRandomInt(100);
            while (k1 == 0 || getItem(vector, k1) != null);
            System.arraycopy(AimLib.getBytes(k1, 16), 0, abyte0, k, 2);
            // The ids are also kept in order in abyte1 for initZone.
            System.arraycopy(AimLib.getBytes(k1, 16), 0, abyte1, i1, 2);
            i1 += 2;
            k += 2;
            System.arraycopy(AimLib.getBytes(0, 16), 0, abyte0, k, 2);
            k += 2;
            System.arraycopy(AimLib.getBytes(1, 16), 0, abyte0, k, 2);
            k += 2;
            System.arraycopy(AimLib.getBytes(0, 16), 0, abyte0, k, 2);
            k += 2;
            vector.addElement(new Item(as[i], (short) k1, (short) 0, null));
        }

        SNAC snac = new SNAC((short) 19, (short) 8, (byte) 0, (byte) 0, abyte0);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
        Session session = new Session();
        session.family = -2;
        session.data = abyte1;
        aimconnection.next = session;
    }

    /**
     * After a buddy add or remove is acked, sends subtype 9 for the session's group with the ids
     * of its members in a type-200 TLV. Nothing is sent when the group has no local zone.
     */
    public void updateGroup(AimConnection aimconnection) {
        Session session = aimconnection.next;
        boolean flag = aimconnection.family == ICQ.family;
        Object aobj[] = null;
        byte abyte0[] = null;
        if (flag)
            aobj = Main.db.getPeer(Client.icqSubprotocolNo, null, session.address);
        else
            aobj = Main.db.getPeer(Client.subprotocolNo, session.name.toLowerCase(), null);
        abyte0 = session.data;
        int i = AimLib.getShort(abyte0, 0);
        Object aobj1[] = getGroup(aimconnection.family, i, false);
        if (aobj1 == null)
            return;
        // On removal, the removed buddy is left out of the id list.
        byte abyte1[] = findBuddies(aobj1, aobj, session.type == 1);
        TLV tlv = new TLV((short) 200, abyte1);
        String s = (String) aobj1[3];
        // Strips the /Chat/ prefix, so /Chat/Friends becomes Friends.
        s = s.substring("/Chat".length() + 1);
        int j = 0;
        int k = 0;
        if (tlv != null)
            k = tlv.getLength();
        // Layout: name length, name, group id copied from the session, buddy id 0, type 1, data
        // length, data. The buffer holds two bytes more than are written, and those stay zero.
        byte abyte2[] = new byte[2 + s.length() + 2 + 2 + 2 + 2 + 2 + k];
        System.arraycopy(AimLib.getBytes(s.length(), 16), 0, abyte2, j, 2);
        j += 2;
        System.arraycopy(s.getBytes(), 0, abyte2, j, s.length());
        j += s.length();
        System.arraycopy(abyte0, 0, abyte2, j, 2);
        j += 2;
        System.arraycopy(AimLib.getBytes(0, 16), 0, abyte2, j, 2);
        j += 2;
        System.arraycopy(AimLib.getBytes(1, 16), 0, abyte2, j, 2);
        j += 2;
        System.arraycopy(AimLib.getBytes(k, 16), 0, abyte2, j, 2);
        j += 2;
        System.arraycopy(tlv.getData(), 0, abyte2, j, k);
        SNAC snac = new SNAC((short) 19, (short) 9, (byte) 0, (byte) 0, abyte2);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
    }

    /**
     * Joins the two-byte id of each member's buddybid; members without one are skipped. An
     * empty array comes back when there are none.
     */
    public byte[] findBuddies(Object aobj[], Object aobj1[], boolean flag) {
        Object aobj2[][] = getMembers(aobj);
        Object obj = null;
        String s = DefaultDB.toUser(aobj1);
        String s1 = null;
        Vector vector = new Vector();
        int i = 0;
        if (aobj2 != null)
            for (int j = 0; j < aobj2.length; j++) {
                Object aobj3[] = aobj2[j];
                s1 = DB.getOption(aobj3, 7, "buddybid");
                byte abyte0[] = null;
                // With flag set, the member whose field 3 equals the peer's user string is
                // skipped. Example: buddybids 4 and 42 give a four-byte result.
                if ((!flag || !s.equals(aobj3[3])) && s1 != null) {
                    abyte0 = AimLib.getBytes(Integer.parseInt(s1), 16);
                    vector.addElement(abyte0);
                    i += abyte0.length;
                }
            }

        byte abyte1[] = new byte[i];
        s1 = null;
        int k = 0;
        int i1 = vector.size();
        for (int l = 0; l < i1; l++) {
            byte abyte2[] = (byte[]) vector.elementAt(l);
            System.arraycopy(abyte2, 0, abyte1, k, abyte2.length);
            k += abyte2.length;
        }

        return abyte1;
    }

    /**
     * Blocks (flag true) or unblocks a name with a type-3 item, the type initGB sends to initDeny.
     * Returns false for a null name, when not logged on, or for the user's own name. It also
     * returns false when blocking a name that already has a block option, or when unblocking one
     * that has none.
     */
    public boolean block(AimConnection aimconnection, Object aobj[], boolean flag) {
        String s = (String) aobj[3];
        if (s == null || !Client.logon || s.equals(Client.up.username))
            return false;
        startChanging(aimconnection);
        int i = 0;
        // Layout: name length, name, group id 0, buddy id, type 3, data length 0, which is the
        // name length plus 10 bytes.
        byte abyte0[] = new byte[2 + s.length() + 6 + 2];
        System.arraycopy(AimLib.getBytes(s.length(), 16), 0, abyte0, i, 2);
        i += 2;
        System.arraycopy(s.getBytes(), 0, abyte0, i, s.length());
        i += s.length();
        System.arraycopy(new byte[] {
            0, 0
        }, 0, abyte0, i, 2);
        i += 2;
        String s1 = DB.getOption(aobj, 20, "block");
        byte abyte1[] = null;
        if (flag) {
            int j = AimLib.getRandomInt(100);
            if (s1 != null)
                return false;
            abyte1 = AimLib.getBytes(j, 16);
            DB.setOption(aobj, 20, "block", (new StringBuffer()).append(j).append("").toString());
            // Blocking sets flag 15 just as initDeny does; unblocking leaves that flag unchanged.
            DB.setFlag(aobj, 15, 1);
        } else {
            if (s1 == null)
                return false;
            abyte1 = AimLib.getBytes(Integer.parseInt(s1), 16);
            DB.setOption(aobj, 20, "block", null);
        }
        System.arraycopy(abyte1, 0, abyte0, i, 2);
        i += 2;
        System.arraycopy(new byte[] {
            0, 3
        }, 0, abyte0, i, 2);
        i += 2;
        System.arraycopy(new byte[] {
            0, 0
        }, 0, abyte0, i, 2);
        SNAC snac = new SNAC((short) 19, flag ? (short) 8 : (short) 10, (byte) 0, (byte) 0, abyte0);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
        finishChanging(aimconnection);
        return true;
    }

    /**
     * Opens an edit transaction with an empty subtype 17; finishChanging sends the matching
     * subtype 18.
     */
    public static void startChanging(AimConnection aimconnection) {
        SNAC snac = new SNAC((short) 19, (short) 17, (byte) 0, (byte) 0, new byte[0]);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
    }

    // ends the edit transaction and moves on to the next queued session
    public static void finishChanging(AimConnection aimconnection) {
        SNAC snac = new SNAC((short) 19, (short) 18, (byte) 0, (byte) 0, new byte[0]);
        ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
        // The current session is removed from the queue by equality; an addGroups session was
        // never queued, so removing it changes nothing. next becomes null when the queue is empty.
        if (aimconnection.next != null)
            sessionQueue.removeElement(aimconnection.next);
        aimconnection.next = (Session) (sessionQueue.size() <= 0 ? ((Object) (null)) : sessionQueue.elementAt(0));
    }

    public void readyInit(AimConnection aimconnection) {
    }

    public void initService(ServiceRedirect serviceredirect) {
    }

    public boolean isReady() {
        return true;
    }

    public boolean aimfailure(AimConnection aimconnection, Exception exception) {
        return false;
    }

    public void sendOther(AimConnection aimconnection, SNAC snac) {
    }

    /**
     * Wraps the data in a family-19 packet only for subtypes 2, 5, 7, 17 and 18; any other value
     * sends nothing.
     */
    public void sendOut(AimConnection aimconnection, short word0, byte abyte0[]) {
        SNAC snac = null;
        Object obj = null;
        Object obj1[] = null;
        switch (word0) {
        case 2:
            snac = new SNAC((short) 19, (short) 2, (byte) 0, (byte) 0, abyte0);
            break;

        case 17:
            snac = new SNAC((short) 19, (short) 17, (byte) 0, (byte) 0, abyte0);
            break;

        case 18:
            snac = new SNAC((short) 19, (short) 18, (byte) 0, (byte) 0, abyte0);
            break;

        case 5:
            snac = new SNAC((short) 19, (short) 5, (byte) 0, (byte) 0, abyte0);
            break;

        case 7:
            snac = new SNAC((short) 19, (short) 7, (byte) 0, (byte) 0, abyte0);
            break;
        }
        if (snac != null)
            ((Connection) aimconnection).send(new FlapOut(new Header(snac, ++aimconnection.sequence), snac), false);
    }

    public void askAuth(AimConnection aimconnection, String s) {
    }

    /**
     * Overload that takes a packet and does nothing, unlike the private grant that sends subtype
     * 20.
     */
    public void grant(AimConnection aimconnection, SNAC snac) {
    }

    /**
     * Adds or removes the buddy on the server when its level moves between 0 and 3, for groups
     * under /Chat only. The connection is chosen by whether the peer is ICQ.
     */
    protected void onBuddyVisibilityChanged(String s, Object aobj[], Object aobj1[], int i, int j) {
        if (!s.startsWith("/Chat"))
            return;
        AimConnection aimconnection = AimLib.isICQ(aobj) ? Client.icqConnection : Client.serverConnection;
        // Levels above 3 count as 3.
        if (i >= 3)
            i = 3;
        if (j >= 3)
            j = 3;
        if (i == j && i == 0) {
            addRemoveBuddy(aimconnection, aobj1, s, null, true);
            return;
        }
        // An i of 3 with a lower j adds the buddy, an i of 0 with a higher j removes it, and other
        // pairs send nothing. Example: i 5 and j 1 clamp to 3 and 1, so the buddy is added.
        switch (i) {
        case 3:
            if (j < i)
                addRemoveBuddy(aimconnection, aobj1, s, null, true);
            break;

        case 0:
            if (j > i)
                addRemoveBuddy(aimconnection, aobj1, s, null, false);
            break;
        }
    }
}
