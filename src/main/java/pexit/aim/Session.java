package pexit.aim;

/**
 * A request waiting on a connection for its reply. The family is -1 for a buddy add or remove,
 * -2 for a group creation and 1 for a chat join; the type is 0 add, 1 remove, 4 join.
 */
public class Session {
    public short family, type;
    public byte[] data;
    public String name, address;
    public boolean finished;

    public Session() {
    }
}
