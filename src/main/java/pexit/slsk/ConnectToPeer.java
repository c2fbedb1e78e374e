/*
 * Holds a peer connection record of two prefixed strings and three ints; length() sums them, e.g.
 * 7 + 5 + 12 = 24 for 3- and 1-byte strings.
 */
package pexit.slsk;

public class ConnectToPeer 
{
public ConnectToPeer ()
 {
 }

ConnectToPeer (String name, String type, int ip, int port, int token)
 {
this.name = new LString (name);
this.type = new LString (type);
this.token  = token;
this.ip = ip;
this.port = port;
 }

public LString name;
public LString type;
public int ip; 
public int port;
public int token;

public int length ()
 {
return name.length () + type.length () + 3*4;
 }
}
