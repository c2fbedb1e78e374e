/*
 * Builds an acceptance: a TransferResponse with ok 1 and a file size, under a PeerHeader of state
 * 41 whose length is the fixed 4 + 5 + 4 = 13.
 */
package pexit.slsk;

public class TransferResponseYesOut 
{
TransferResponseYesOut (int token, int fileSize)
 {
tr = new TransferResponse (token, true);
this.fileSize = fileSize;
header = new PeerHeader (length(), 41);
 }

public int length ()
 {
return 4 + tr.length() + 4;
}

public PeerHeader header;
public byte p1;
public byte p2;
public byte p3;
public TransferResponse tr;
public int fileSize;
}
