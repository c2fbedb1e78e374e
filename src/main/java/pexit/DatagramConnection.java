package pexit;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * UDP connection support.
 */
public class DatagramConnection extends Connection {
  // --- CONSTRUCTORS

  public DatagramConnection() {}

  public DatagramConnection(Bytes p) {
    super(p);
  }

  public DatagramConnection(Connection c) {
    this();
    // Connection state is copied into this new instance, including the socket through the overload
    // below.
    if (c instanceof DatagramConnection)
      ((DatagramConnection) c).copyTo(this);
    else
      c.copyTo(this);
  }

// --- INSTANCE

  public void copyTo(DatagramConnection c) {
    super.copyTo(c);
    c.socket = socket;
  }

  /**
   * Overridden to fill in the host from {@link #packet} when unset.
   * @return host string
   */
  public String getAddress() {
    if (host==null && packet != null)
      changedAddress();
    return super.getAddress();
  }

  /**
   * Update 'host' and 'port' from 'packet'.
   */
  public void changedAddress() {
    // packet must be non-null; it holds the sender's address after a receive.
    host = packet.getAddress().getHostAddress();
    port = packet.getPort();
  }

  /**
   * Sends pending data, otherwise counts towards the timeout.
   */
  public boolean doWork() {
    if (send != null) {
      return doSend();
    } else {
      // With nothing to send, each call counts one tick; the counter restarts at 0 after the
      // timeout fires.
      waitUntil++;
      // Equality is tested, so if waitUntil ever passes waitFailure, the timeout never fires
      // again.
      if (waitUntil == waitFailure) {
        waitUntil = 0;
        failure("Timed out ",null);
      }
      return false;
    }
  }

  protected void doSend(Object o) {
    try {
      socket.send((DatagramPacket)o);
    } catch(Exception e) {
      failure("Write failed: ",e);
    } // try
  }
  // --- PROPERTIES
  /**
   * Generic socket.
   */
  public DatagramSocket socket;
  /**
   * Packet associated with this connection.
   */
  public DatagramPacket packet = new DatagramPacket(bytes.buf, bytes.buf.length);
}
