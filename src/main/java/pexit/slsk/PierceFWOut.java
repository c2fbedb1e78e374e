/*
 * Wraps a PierceFW in a PeerHeader with state 0 and length 1 + 4 = 5.
 */
package pexit.slsk;

public class PierceFWOut 
{
PierceFWOut (int token)
 {
pfw = new PierceFW (token);
header = new PeerHeader (length (), 0);
 }

int length ()
 {
return 1 + pfw.length();
 }

public PeerHeader header;
public PierceFW pfw;
}
