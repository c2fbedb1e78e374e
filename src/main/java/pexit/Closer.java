/*
 * Drains DefaultProtocol's close queue on its own thread. Each turn it takes the newest entry
 * under the queue lock, then flushes and closes the output, input and socket, ignoring any
 * failure. It registers in closers when built, leaves when the queue empties, and refreshes
 * started on every turn.
 */
package pexit;

class Closer extends Thread {

  Closer(DefaultProtocol protocol) {
    this.protocol = protocol;
    started = System.currentTimeMillis();
    DefaultProtocol.closers().addElement(this);
    start();
  }

  public void run() {
    int i;
    StreamConnection connection;
    for (;;) {
      started = System.currentTimeMillis();
      synchronized (DefaultProtocol.closeQueue()) {
        if ((i = DefaultProtocol.closeQueue().size()) == 0) {
          DefaultProtocol.closers().removeElement(this);
          return;
        }
        connection = (StreamConnection)DefaultProtocol.closeQueue().elementAt(i - 1);
        // The entry is taken inside the lock, so two closers never get the same connection.
        DefaultProtocol.closeQueue().setSize(i - 1);
      }
      try {
        connection.os.flush();
      } catch (Exception e) {
      }
      try {
        connection.os.close();
      } catch (Exception e) {
      }
      try {
        connection.is.close();
      } catch (Exception e) {
      }
      try {
        connection.socket.close();
      } catch (Exception e) {
      }
    }
  }
    final private DefaultProtocol protocol;
    long started;
}
