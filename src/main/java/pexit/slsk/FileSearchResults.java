/*
 * Holds a peer's batch of search results; init() sizes results from nfiles, so nfiles must be
 * filled in before it is called.
 */
package pexit.slsk;

public class FileSearchResults 
{
public int init(int foo)
 {
 results = new FileSearchResult [nfiles];
 return -1;
 }

public LString name;
public int token;
public int nfiles;
public FileSearchResult [] results;
public byte freeUploadSlots;
public int uploadSpeed;
public int nInQueue;
}
