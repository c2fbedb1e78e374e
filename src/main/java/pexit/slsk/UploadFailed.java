/*
 * Three bytes and a prefixed file name; length() sums them.
 */
package pexit.slsk;

public class UploadFailed 
{
int length ()
 {
return 3 + fileName.length();
 }

public byte p1;
public byte p2;
public byte p3;

public LString fileName;
}
