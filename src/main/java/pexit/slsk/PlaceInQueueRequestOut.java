/*
 * Sends a prefixed file name under a PeerHeader of state 51; header length is 4 plus the name's
 * prefixed length, e.g. 11 for 3 bytes.
 */
package pexit.slsk;

public class PlaceInQueueRequestOut 
{
PlaceInQueueRequestOut (String filename)
 {
fileName = new LString (filename);
header = new PeerHeader (length(), 51);
 }

int length ()
 {
return 4 + fileName.length();
 }

public PeerHeader header;
public byte p1;
public byte p2;
public byte p3;
public LString fileName;
}
