/*
 * Three bytes and a prefixed file name; length() is 3 plus the name's prefixed length, so 10 for a
 * 3-byte name.
 */
package pexit.slsk;

// 42
public class PlaceholdUpload 
{
public PlaceholdUpload ()
 {
 }

PlaceholdUpload (String filename)
 {
fileName = new LString (filename);
}

public int length ()
 {
return 3 + fileName.length();
}

public byte p1;
public byte p2;
public byte p3;

public LString fileName;
}
