/*
 * Wraps a TransferRequestUp under a PeerHeader of state 40, the same state as the down request;
 * length adds 1, e.g. 23.
 */
package pexit.slsk;

public class TransferRequestUpOut
{
TransferRequestUpOut (String filename, int token, int fileSize)
 {
tr = new TransferRequestUp (filename, token, fileSize);
header = new PeerHeader (length(), 40);
 }

public int length ()
 {
return 1 + tr.length();
}

public PeerHeader header;
public TransferRequestUp tr;
}
