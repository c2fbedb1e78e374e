package pexit;

import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES encryption, done by the JCE. Mode 1 is single DES with an 8 byte key, mode 2 triple DES
 * (DESede) with a 24 byte key. A shorter key is repeated to the length the mode needs, so the
 * same bytes always give the same key. Data is padded to whole blocks (PKCS#5).
 * <p>
 * The static methods encrypt or decrypt one piece of data; an instance encrypts or decrypts
 * a stream of pieces, holding back what does not fill a block until the stream is flushed.
 */
public class DES {

    /** the cipher of an instance, set by initEncrypt or initDecrypt */
    protected Cipher cipher;
    /** 1 for single DES, 2 for triple DES */
    protected int mode;

    public DES() {
        this(false);
    }

    /**
     * @param triple true for triple DES, false for single DES
     */
    public DES(boolean triple) {
        // Only triple gives mode 2. getKeyLength and getCipher treat any mode other than 2 as
        // single DES.
        mode = triple ? 2 : 1;
    }

    /**
     * @return the key length in bytes for the mode: 8 for single, 24 for triple DES
     */
    public static int getKeyLength(int mode) {
        return mode == 2 ? 24 : 8;
    }

    private static Cipher getCipher(int mode, int opmode, byte[] key) throws GeneralSecurityException {
        String algorithm = mode == 2 ? "DESede" : "DES";
        // The key is repeated to fill the mode's length, and a longer key is cut. For example, a 5
        // byte key for single DES gives its bytes 0-4, then 0-2. The loop stops at once on an
        // empty key, since i would never advance.
        byte[] k = new byte[getKeyLength(mode)];
        for (int i = 0; i < k.length && key.length > 0; i += key.length)
            System.arraycopy(key, 0, k, i, Math.min(key.length, k.length - i));
        // ECB with PKCS#5 padding always adds padding, up to the next whole 8 byte block. So 8
        // bytes in give 16 out, and 10 give 16.
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
        cipher.init(opmode, new SecretKeySpec(k, algorithm));
        return cipher;
    }

    /**
     * Encrypts data with a key.
     * @return the encrypted data or null on failure
     */
    public static byte[] DESEncrypt(byte[] key, byte[] data, int mode) {
        try {
            return getCipher(mode, Cipher.ENCRYPT_MODE, key).doFinal(data);
        } catch (GeneralSecurityException e) {
            // A missing algorithm and a bad key both come back as null, so callers must test for
            // it.
            return null;
        }
    }

    /**
     * Decrypts data encrypted by DESEncrypt with the same key and mode.
     * @return the decrypted data or null on failure
     */
    public static byte[] DESDecrypt(byte[] key, byte[] data, int mode) {
        // A null data throws NullPointerException here instead of returning null.
        return DESDecrypt(key, data, 0, data.length, mode);
    }

    /**
     * Decrypts len bytes of src from off on.
     * @return the decrypted data or null on failure
     */
    public static byte[] DESDecrypt(byte[] key, byte[] src, int off, int len, int mode) {
        try {
            // Bad padding, as from a wrong key or a cut input, is a GeneralSecurityException and
            // gives null.
            return getCipher(mode, Cipher.DECRYPT_MODE, key).doFinal(src, off, len);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * Prepares the instance for encrypting with the key.
     */
    public void initEncrypt(Key key) throws GeneralSecurityException {
        // Only the key's encoded bytes are used, repeated or cut as in getCipher.
        cipher = getCipher(mode, Cipher.ENCRYPT_MODE, key.getEncoded());
    }

    /**
     * Prepares the instance for decrypting with the key.
     */
    public void initDecrypt(Key key) throws GeneralSecurityException {
        cipher = getCipher(mode, Cipher.DECRYPT_MODE, key.getEncoded());
    }

    /**
     * Encrypts or decrypts the next len bytes of the stream. Bytes that do not fill a block
     * are held back until more come or the stream is flushed.
     * @param flush true at the end of the stream: the held back bytes and the padding go out
     * @return the bytes that are ready, possibly none
     */
    public byte[] crypt(byte[] data, int off, int len, boolean flush) throws GeneralSecurityException {
        // Must follow initEncrypt or initDecrypt, since cipher is null before that. doFinal ends
        // the stream and leaves the cipher ready for a new stream with the same key.
        byte[] out = flush ? cipher.doFinal(data, off, len) : cipher.update(data, off, len);
        // update gives null when no whole block is ready, and callers get an empty array instead.
        return out == null ? new byte[0] : out;
    }
}
