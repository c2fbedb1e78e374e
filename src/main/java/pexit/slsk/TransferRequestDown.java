/*
 * Transfer request of three bytes, direction, token and prefixed file name; length() is 11 plus
 * the name's prefixed length, so 18 for a 3-byte name.
 */
package pexit.slsk;

public class TransferRequestDown
{
public TransferRequestDown ()
 {
 }

/**
 * Leaves direction at 0.
 */
TransferRequestDown (String filename, int token)
 {
fileName = new LString (filename);
this.token = token;
}

public int length ()
 {
return 3 + 4 + 4 + fileName.length();
}

public byte p1;
public byte p2;
public byte p3;
public int direction; // 0 down, 1 up
public int token;
public LString fileName;
}
