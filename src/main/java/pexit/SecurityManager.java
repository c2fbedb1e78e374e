package pexit;

/**
 * Security managers decide whether peers may join, chat or use data.
 */
public interface SecurityManager extends Plugin {
	/**
	 * SEE is 0 and the rest are single bits, so permissions can be combined with OR.
	 */
	public static final int SEE = 0;
	public static final int QUERY = 1;
	public static final int DOWNLOAD = 2;
	public static final int ADD = 4;
	public static final int DELETE = 8;
	public static final int UPLOAD = 16;
	public static final int UPLOADTABLE = 32;
	public static final int INVOKE = 64;
	/**
	 * Is it OK for a connection to peer "peer" to join conversation "conv"?
	 * @param peer array describing peer, using system record
	 * @param conv array describing conversation, using conversation record
	 * @param myRight access level for zone
	 * @param otherRight access level for user
	 * @return null for yes, or error message if no
	 */
	public String okToJoin(Object[] peer, Object[] conv, int myRight, 
							int otherRight);
	/**
	 * Presumably like okToJoin, null allows the chat and a string is the refusal message.
	 */
	public String okToChat(Object[] from, Object[] to, int right);
	public String okToUse(Object[] user, int permission, Object[] data,
						int index, int dataRight);
			
}
