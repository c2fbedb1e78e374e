/*
 * A string with a 4-byte length prefix: length holds the byte count and length() adds the prefix,
 * so 3 bytes give 7.
 */
package pexit.slsk;

public class LString 
{
public static final int LENGTH = 4;

public LString ()
 {
 }

LString (String s)
 {
// Uses the platform default charset, so length counts bytes, not characters.
bs = s.getBytes();
length = bs.length;
}

public int length ()
 {
return LENGTH + length;
}

public String toString ()
 {
return new String (bs, 0, bs.length);
}

public int init (int foo)
 {
bs = new byte [length];
return -1;
}

public int length;
public byte [] bs;
}
