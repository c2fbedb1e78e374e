/*
 * Token and an ok byte, 1 for true and 0 for false, totalling 5 bytes.
 */
package pexit.slsk;

public class TransferResponse 
{
public TransferResponse()
 {
 }

TransferResponse (int token, boolean ok)
 {
this.token = token;
this.ok = ok ? (byte)1 : 0;
}

public int length ()
 {
return 4 + 1;
}

public int token;
public byte ok;
}
