/*
 * Plain holder for a port, IP address, file count and total size.
 */
package pexit.pex;

public class Init {
  public short port;
  public int ip;
  public int filecnt;
  public int totsize;
}
