/*
 * Holds a peer-init record of two prefixed strings and four ints; the constructor sets unknown to
 * a constant and zeroes aa and bb, and length() adds 16 bytes to the strings.
 */
package pexit.slsk;

public class PeerInit 
{
public PeerInit()
{
}

PeerInit (String name, String type, int token)
 {
unknown = 0x12c;
this.name = new LString (name);
this.type = new LString (type);
this.token = token;
aa= 0;bb= 0;
 }

public int length ()
 {
return name.length() + type.length() + 4*4;
 }

public int unknown;
public LString name;
public LString type;
public int token;
public int aa;
public int bb;
}
