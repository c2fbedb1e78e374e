package pexit;

/*
 * Interface for a sender.
 */
public interface Sender {
	/**
	 * Transmit an object to the other end.
	 * @return true for OK, false for cancel or error.
	 **/
	boolean send(Connection c, Object o);
	/**
	 * Cancel the current transmission.
	 **/
	void cancel();
}
