/*
 * Wraps a FileSearch under a Header of state 26 whose length adds 4 to the search's own length.
 */
package pexit.slsk;

public class FileSearchOut 
{
FileSearchOut (int token, String s)
 {
search = new FileSearch (token, s);
header = new Header (length(), 26);
}

public int length ()
 {
return 4 + search.length();
}

public Header header;
public FileSearch search;
}
