package pexit;

/**
 * This extends peer to mask up the difference between peer
 * and member records.
 */
class ZoneChooser$MemberNode extends ZoneChooser$PeerNode {
    int level;
    private final ZoneChooser chooser;

    /**
     * In member-oriented zones the peer record found by column 3 is used as the node record; level
     * always comes from flag 5 of the member record.
     */
    public ZoneChooser$MemberNode(ZoneChooser
            chooser, Object[] record) {
        super(chooser, Main.db.isMemberOriented
              (Main.db.getZone((Zone) record[0])) ?
              Main.db.getPeer((String) record[3]) : record);
        this.chooser = chooser;
        level = DB.getFlag(record, 5);
    }

    void delete() {
        String home = ((ZoneChooser$Node) getParent()).getZone(false);
        Object[] zone = Main.db.getZone(home);
        // The local record is deleted only when the protocol succeeds and the member lookup then
        // returns null.
        if (!Main.protocol.deleteMember(zone, rec))
            return; // failed to remove
        Object[] res = Main.db.getMember(
                home, DefaultDB.toUser(rec), true);
        if (res == null)
            Main.db.deleteRecord(table, rec);
    }

    int getKind() {
        return 3;
    }
}
