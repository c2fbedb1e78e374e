package garnono.provider.key;

import java.security.Key;

/**
 * A simple class used to wrap raw keying material with an
 * algorithm name.
 */
public class RawKey implements Key {

    // Constants
    // ----------------------------------------------------------------------

    /** The RawKey format name. */
    private static final String FORMAT = "RAW"; //$NON-NLS-1$

    // Instance variables
    // ----------------------------------------------------------------------

    /** The algorithm name. */
    private String algorithm;

    /** The encoded key data. */
    private byte[] data;

    // Constructor(s)
    // ----------------------------------------------------------------------

    /**
     * Creates a new RawKey instance.
     *
     * @param algorithm The algorithm name.
     * @param keyBytes The value of this RawKey instance as a byte array.
     */
    public RawKey (String algorithm, byte[] keyBytes) {
        if (algorithm == null) {
            throw new NullPointerException ("algorithm == null"); //$NON-NLS-1$
        }
        this.algorithm = algorithm;
        // The array is cloned so later changes to the caller's array don't alter this key; a null
        // keyBytes throws NullPointerException here.
        this.data = keyBytes.clone();
    }

    /**
     * Creates a new RawKey instance.
     *
     * @param algorithm The algorithm name.
     * @param keyBytes The value of this RawKey instance as a byte array.
     * @param offset The offset within the value of this RawKey instance where
     * the key begins.
     * @param len The length of the key data within the value of this RawKey
     * instance.
     */
    public RawKey (String algorithm, byte[] keyBytes, int offset, int len) {
        if (algorithm == null) {
            throw new NullPointerException ("algorithm == null"); //$NON-NLS-1$
        }
        this.algorithm = algorithm;
        this.data = new byte[len];
        // Only len bytes from offset are copied, so the caller's array may hold more than the key.
        // A negative len or out-of-range offset throws before any copy is made.
        System.arraycopy (keyBytes, offset, data, 0, len);
    }

    // Instance methods
    // ----------------------------------------------------------------------

    /**
     * Returns a hash code value for this object.
     *
     * @return a hash code value for this object.
     */
    public int hashCode () {
        // the hash is built from 4 distinct parts, one per byte position
        // modulo 4, each shifted up by 8 bits before the next is mixed in
        int hash = 0;
        int i;
        // Each byte is sign-extended when xored, so a byte of 0x80 or above sets all the upper
        // bits. An empty key hashes to 0.
        for (i = 0; i < data.length; i += 4) {
            hash ^= data[i];
        }
        // The three shifts push the first lane's bits up to 24 places, so the lanes overlap only
        // partly. For the bytes {1,2,3,4} the result is 0x01020304.
        hash <<= 8;
        for (i = 1; i < data.length; i += 4) {
            hash ^= data[i];
        }
        hash <<= 8;
        for (i = 2; i < data.length; i += 4) {
            hash ^= data[i];
        }
        hash <<= 8;
        for (i = 3; i < data.length; i += 4) {
            hash ^= data[i];
        }
        return hash;
    }

    /**
     * Returns the name of the algorithm.
     *
     * @return The name of the algorithm.
     */
    public String getAlgorithm () {
        return this.algorithm;
    }

    /**
     * Returns the name used to encode/decode the key.
     *
     * @return The name (String value 'RAW') used to encode/decode the key.
     */
    public String getFormat () {
        return RawKey.FORMAT;
    }

    /**
     * Returns the raw key data.
     *
     * @return The raw key data (a clone).
     */
    public byte[] getEncoded () {
        // A copy is returned so callers can't change the stored key material.
        return this.data.clone();
    }
}
