package pexit;

/**
 * chooses an encoding for outgoing/incoming messages.
 */
public interface EncodingManager {
	/**
	 * Returns the encoding code for the message between me and peer, with outgoing giving its
	 * direction.
	 */
	public int getEncoding(String me, String peer, boolean outgoing);
}
