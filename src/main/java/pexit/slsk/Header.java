/*
 * Adds an int state to the inherited length; LENGTH counts both as 8 bytes.
 */
package pexit.slsk;

public class Header extends HeadLength
{
public static final int LENGTH = 2*4;

public Header ()
 {
 }

Header (int length, int state)
 {
this.length = length;
this.state = state;
 }

public int state;
}
