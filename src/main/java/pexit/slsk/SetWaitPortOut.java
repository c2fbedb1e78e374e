/*
 * Sends a port under a Header of state 2 with a fixed length of 8.
 */
package pexit.slsk;

public class SetWaitPortOut 
{
SetWaitPortOut (int port)
 {
this.port = port;
header = new Header (length (), 2);
 }

int length ()
 {
return 8; // code + port == 4 + 4
 }

public Header header;
public int port;
}
