package garnono.provider.key;

/**
 * A simple class used to wrap raw symmetric keying material with an
 * algorithm name.
 */
public class RawSecretKey extends RawKey {

    // Constructor(s)
    // ----------------------------------------------------------------------

    /**
     * Creates a new RawSecretKey instance.
     * @param algorithm The name of the algorithm.
     * @param keyBytes The actual key material.
     */
    public RawSecretKey (String algorithm, byte[] keyBytes) {
        // The key bytes are cloned by RawKey, so the caller may reuse its array afterwards.
        super (algorithm, keyBytes);
    }

    /**
     * Creates a new RawSecretKey instance.
     *
     * @param algorithm The name of the algorithm.
     * @param keyBytes The actual key material.
     * @param off The offset into <i>keyBytes</i> at which the key material begins.
     * @param len The number of bytes.
     */
    public RawSecretKey (String algorithm, byte[] keyBytes, int off, int len) {
        // Copies len bytes starting at off. The bounds rules are those of System.arraycopy.
        super (algorithm, keyBytes, off, len);
    }
}
