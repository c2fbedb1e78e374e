/*
 * Header with a one-byte state after the length; netLength() subtracts only that byte, so length 9
 * gives 8.
 */
package pexit.slsk;

public class PeerHeader extends HeadLength
{
public static final int LENGTH = 4 + 1;

public PeerHeader ()
 {
 }

PeerHeader (int length, int state)
 {
this.length = length;
this.state = (byte)state;
 }

public int netLength ()
 {
return length - 1;
}

public byte state;
}
