package pexit;

/**
 * Thrown when more bytes are needed to complete a struct.  Note this is a
 * checked exception.
 */
public class SyncException extends Exception {

  /**
   * n is how many bytes beyond those already available the struct still needs.
   */
  public SyncException(int n) {
    this.n = n;
  }

  /** Number of further bytes needed. */
  public int n;
}
