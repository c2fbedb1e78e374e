package pexit;

/**
 * Callback for decoded client commands and for end of input.
 */
public interface Scanner
{
  /**
   * Called when input has been received from the client
   * @param n the command number
   * @param b the object containing the data for the command
	*/
  void handle(int n, Object b[]);

  /**
   * Called when the input stream has reached EOF
	 */
  void finished();
}
