/*
 * A peer's name, ip and port; length is the name's length plus 8.
 */
package pexit.slsk;

public class GetPeerAddress 
{
public GetPeerAddress ()
 {
 }

public LString name;
public int ip; 
public int port;

public int length ()
 {
return name.length () + 2*4;
 }
}
