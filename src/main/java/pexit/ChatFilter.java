package pexit;

/**
Pipes chat data through a coding filter.
*/

public interface
ChatFilter
	extends CodingFilter
{
	/**
	 * Returns the filtered chat; receive distinguishes incoming messages from outgoing ones.
	 */
	Object
	filter(String date, String myUser, boolean add,
		String user, String chat, Object zone[], int peerProtocol,
		boolean receive);
}
