/*
 * Builds a refusal: a TransferResponse with ok 0 plus a reason, under a PeerHeader of state 41;
 * header length is 4 + 5 + the reason's prefixed length, e.g. 16 for a 3-byte reason.
 */
package pexit.slsk;

public class TransferResponseNoOut 
{
TransferResponseNoOut (int token, String reason)
 {
tr = new TransferResponse (token, false);
trno = new TransferResponseNo (reason);
header = new PeerHeader (length(), 41);
 }

public int length ()
 {
return 4 + tr.length() + trno.length();
}

public PeerHeader header;
public byte p1;
public byte p2;
public byte p3;
public TransferResponse tr;
public TransferResponseNo trno;
}
