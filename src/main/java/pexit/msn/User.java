package pexit.msn;

import java.util.Vector;

/**
 * Represents a user of the MSN Messenger
 */
public class User
{
    public String username;
    public MsnObject display;
    /**
     * Starts as null rather than an empty Vector, so check it before use.
     */
    public Vector icons = null;
    public User(String name){username=name;}
}
