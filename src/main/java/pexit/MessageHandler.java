package pexit;

/**
 * A plugin that handles messages of a connection.
 */
public interface MessageHandler extends Plugin {
	/**
	 * Get the lowest state this handler accepts messages in.
	 */
	public int getMinState();

	/**
	 * Get the highest state this handler accepts messages in.
	 */
	public int getMaxState();

	/**
	 * Handle a message.
	 *
	 * @param state The state of the protocol machine using this class.
	 * @param sender The connection that sent the message
	 * @param msg The object the connection sent.
	 * @param local Is this a local handling of the message
	 * @return the result of the handling
	 */
	public boolean handle(int state, Connection sender, Object msg, boolean local);
}
