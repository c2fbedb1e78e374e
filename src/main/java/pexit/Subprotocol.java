package pexit;

/**
 * Specifies routines that should be implemented for subprotocol that a protocol
 * wants to use.
 */
public interface Subprotocol extends Plugin {

  /**
   * Get the protocols that this plugin supports.
   */
  public String getProtocols();

  /**
   * @return a new connection for the given connection.
   */
  public Connection newConnection(Connection connection);

  /**
   * For subprotocols.  Handle the connection.
   */
  public void connect(Connection connection) throws Exception;

  /**
   * For subprotocols.  Called with a new message.
   *
   * @param connection the associated connection.
   * @param message to process.
   * @param messageSize of message.
   */
  public boolean gotMessage(Connection connection, Object message, int messageSize);

  /**
   * For subprotocols.  Called by the connection class when a failure is
   * encountered.
   */
  public boolean failure(Connection connection, Exception exception);

  /**
   * For subprotocols.  Close has been called on a connection.
   */
  public void close(Connection connection);

}
