/*
 * Carries only a file size, so its length is a fixed 4.
 */
package pexit.slsk;

public class TransferResponseYes 
{
public TransferResponseYes()
 {
 }

TransferResponseYes (int fileSize)
 {
this.fileSize = fileSize;
}

public int length ()
 {
return 4;
}

public int fileSize;
}
