/*
 * Wraps a TransferRequestDown under a PeerHeader of state 40 whose length adds 1, e.g. 19 for a
 * 3-byte name.
 */
package pexit.slsk;

public class TransferRequestDownOut
{
TransferRequestDownOut (String filename, int token)
 {
tr = new TransferRequestDown (filename, token);
header = new PeerHeader (length(), 40);
 }

public int length ()
 {
return 1 + tr.length();
}

public PeerHeader header;
public TransferRequestDown tr;
}
