package pexit;

/**
 * Supplies a Bytes object for a given int index.
 */
public interface GetBytes {

    public Bytes getBytes(int i);
}
