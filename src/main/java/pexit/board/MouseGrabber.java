package pexit.board;

/**
 * marker interface
 */
public interface MouseGrabber {
}
