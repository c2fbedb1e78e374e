/*
 * Pairs a server group id with a saved array of that group's member records.
 */
package pexit.aim;

class GroupMember {

    public GroupMember(SSI ssi1, int i, Object aobj[][]) {
        owner = ssi1;
        id = i;
        rms = aobj;
    }

    public int id;
    public Object rms[][];
    private final SSI owner;
}
