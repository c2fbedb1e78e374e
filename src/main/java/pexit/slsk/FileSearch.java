/*
 * Pairs a search token with a prefixed search string; length() is 4 plus the string's prefix and
 * bytes.
 */
package pexit.slsk;

public class FileSearch 
{
public FileSearch ()
 {
 }

FileSearch (int token, String search)
 {
this.token = token;
this.search = new LString (search);
}

public int length ()
 {
return 4 + search.length();
}

public int token;
public LString search;
}
