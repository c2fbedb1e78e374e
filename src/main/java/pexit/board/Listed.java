package pexit.board;

/**
 * Marker interface for listed parts
 */
public interface Listed
{
}
