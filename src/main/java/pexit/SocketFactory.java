package pexit;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Implement this interface to provide alternative socket classes.
 * Other classes should use this interface for creating sockets.
 * For example, an implementation of this interface could return
 * a <code>javax.net.ssl.SSLSocket</code> to implement SSL connections
 * or a <code>java.net.Socket</code> or <code>java.net.ServerSocket</code>
 * to initiate or listen for connections.
 */
public interface SocketFactory extends Plugin {
  /**
   * Create a new Socket.
   * @param host the host to connect to.
   * @param port the port to connect to.
   * @return a new Socket object.
   * @throws IOException if an error occurs
   */
  public Socket newSocket(InetAddress host, int port) throws IOException;

  /**
   * Create a ServerSocket.
   * @param backlog the number of connection request to enqueue.
   * @param bindAddr the InetAddress to bind to (if non-<code>null</code>) or
   * use the current one.
   * @param port the port number to listen to.
   * @return a new ServerSocket.
   * @throws IOException if an error occurs
   */
  public ServerSocket newServerSocket(int backlog, int port, InetAddress bindAddr) throws IOException;
  
  /**
   * Create a DatagramSocket.
   * @param port the port to bind to.
   * @param laddr the local address to bind to (or <code>null</code> to pick
   * one)
   * @return a new DatagramSocket
   * @throws IOException if an error occurs
   */
  public DatagramSocket newDatagramSocket(int port, InetAddress laddr) throws IOException;
}
