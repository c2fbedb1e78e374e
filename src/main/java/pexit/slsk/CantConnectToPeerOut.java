/*
 * Holds an outgoing message; its header length is 4 + 4 + the name's prefixed length, so 15 for a
 * 3-byte name.
 */
package pexit.slsk;

public class CantConnectToPeerOut 
{
CantConnectToPeerOut (String name, int token)
 {
this.name = new LString (name);
this.token = token;
header = new Header (length (), 1001);
 }

int length ()
 {
return 4 + 4 + name.length ();
 }

public Header header;
public LString name;
public int token;
}
