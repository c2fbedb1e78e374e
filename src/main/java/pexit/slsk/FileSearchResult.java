/*
 * One search result with fixed-size fields, two prefixed strings and an attribute array; length()
 * adds 13 fixed bytes, both strings and 8 per attribute.
 */
package pexit.slsk;

public class FileSearchResult 
{
// length of constant members.
public static final int LENGTH = 1 + 8 + 4;

/**
 * Sizes attributes from nattributes, so nattributes must be set first; returns -1.
 */
public int init(int foo)
 {
 attributes = new FileSearchAttribute [nattributes];
 return -1;
 }

public int length ()
 {
return 

  LENGTH +
  filename.length() +
  ext.length() + 
  nattributes*FileSearchAttribute.LENGTH;
}

public byte code;
public LString filename;
public long size;
public LString ext;
public int nattributes;
public FileSearchAttribute [] attributes;
}
