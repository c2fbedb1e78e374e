/*
 * Wraps a PlaceholdUpload under a PeerHeader of state 42; header length adds 1, so 11 for a 3-byte
 * name.
 */
package pexit.slsk;

public class PlaceholdUploadOut 
{
PlaceholdUploadOut (String filename, int token)
 {
phu = new PlaceholdUpload (filename);
header = new PeerHeader (length(), 42);
 }

public int length ()
 {
return 1 + phu.length();
}

public PeerHeader header;
public PlaceholdUpload phu;
}
