/*
 * Holds a channel's name and a Vector of its users; toString returns the name.
 */
package pexit.irc;

import java.util.Vector;

class MPChannelUsers { 
    String name;
    Vector users;
    private final PeerChat chat;

    public MPChannelUsers(PeerChat chat, String name) {
        this.chat=chat;
        this.users=new Vector();
        this.name = name;
    }

    public String toString() {return(name);}    
}
