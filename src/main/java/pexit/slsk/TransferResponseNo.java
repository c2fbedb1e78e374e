/*
 * Holds only a prefixed reason, so its length is the reason's 4-byte prefix plus its bytes.
 */
package pexit.slsk;

public class TransferResponseNo 
{
public TransferResponseNo ()
 {
 }

TransferResponseNo (String reason)
 {
this.reason = new LString (reason);
}

public int length ()
 {
return this.reason.length();
}

public LString reason;
}
