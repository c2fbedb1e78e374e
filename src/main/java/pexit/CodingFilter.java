package pexit;

/**
 * Encoding and compression filters.
 * Each part of an encoding is read by shifting and masking.
 */
public interface CodingFilter extends Plugin {
	
	/**
	 * Each field is two bits wide: encryption in bits 0-1, compression in bits 2-3, extension in
	 * bits 4-5. For 0x16, compression is (0x16 >> 2) & 3 = 1.
	 */
	public static final int ENCRYPTIONMASK = 3;

	public static final int ENCRYPTIONSHIFT = 0;

	public static final int COMPRESSIONMASK = 3;
	
	public static final int COMPRESSIONSHIFT = 2;

	public static final int EXTENSIONMASK = 3;
	
	public static final int EXTENSIONSHIFT = 4;

	/**
	 * Return a value compatible with "proposedEncoding".
	 */
	public int getBestEncoding(int proposedEncoding);
}
