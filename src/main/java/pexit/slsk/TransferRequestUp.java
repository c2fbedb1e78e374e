/*
 * Extends the down request by setting direction to 1 and adding a 4-byte fileSize, so length() is
 * 22 for a 3-byte name.
 */
package pexit.slsk;

public class TransferRequestUp extends TransferRequestDown
{
public TransferRequestUp ()
 {
 }

TransferRequestUp (String filename, int token, int fileSize)
 {
super (filename, token);
direction = 1;
this.fileSize = fileSize;
}

public int length  ()
 {
return super.length() + 4;
}

public int fileSize;
}
