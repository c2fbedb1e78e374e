/*
 * Three bytes, a prefixed file name and an int place; length() sums them.
 */
package pexit.slsk;

public class PlaceInQueue 
{
int length ()
 {
return 3 + fileName.length() + 4;
 }

public byte p1;
public byte p2;
public byte p3;
public LString fileName;
public int place;
}
