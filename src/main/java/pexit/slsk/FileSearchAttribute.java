/*
 * One attribute as two ints, so each takes a fixed 8 bytes.
 */
package pexit.slsk;

public class FileSearchAttribute 
{
public static final int LENGTH = 2*4;

public int type;
public int value;
}
