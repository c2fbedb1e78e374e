/*
 * A length field with LENGTH 4; netLength() subtracts those 4, so 12 gives 8.
 */
package pexit.slsk;

public class HeadLength 
{
public static final int LENGTH = 4;

public HeadLength ()
 {
 }

HeadLength (int length)
 {
this.length = length;
 }

public int netLength ()
 {
return length - LENGTH;
}

public int length;
}
