/*
 * Wraps a name and builds its Header from length() and 3.
 */
package pexit.slsk;

public class GetPeerAddressOut 
{
GetPeerAddressOut (String name)
 {
// Set before the header, because length() reads name.
this.name = new LString (name);
header = new Header (length (), 3);
 }

int length ()
 {
return 4 + name.length ();
 }

public Header header;
public LString name;
}
