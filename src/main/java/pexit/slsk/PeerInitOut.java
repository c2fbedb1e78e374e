/*
 * Wraps a PeerInit in a PeerHeader whose length is 1 plus the record's length, so the header must
 * be built after pi.
 */
package pexit.slsk;

public class PeerInitOut 
{
PeerInitOut (String name, String type, int token)
 {
pi = new PeerInit (name, type, token);
header = new PeerHeader (length(), 1);
 }

int length ()
 {
return 1 + pi.length();
 }

public PeerHeader header;
public PeerInit pi;
}
