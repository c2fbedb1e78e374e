package pexit.nut;

/**
 implemented by classes which hold 16-byte IDs.
*/
public interface Byte16 
{
	/**
	 * Callers expect 16 bytes; the array may be returned without copying.
	 */
	public abstract byte[] getBytes();
}
