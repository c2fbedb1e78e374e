/*
 * Copier that lets a connection skip a given number of bytes. It takes the connection over,
 * setting itself as copier, wantBytes to the count and mode 0, and counts each write as progress
 * only. On copyEnd it consumes those bytes from connection.bytes, restores the saved wantClass and
 * wantBytes, sets mode 2 and removes itself.
 */
package pexit;

class SkipCopier extends DefaultCopier {

  public SkipCopier(DefaultProtocol protocol, StreamConnection connection, long bytes, Class wantClass, int wantBytes) {
    super(0,null,null,0,0,bytes,null,connection.is, connection.os, 0);
    this.protocol = protocol;
    setConnection(connection);
    this.connection.copier = this;
    this.connection.wantBytes = bytes;
    this.connection.mode = 0;
    this.wantClass = wantClass;
    this.wantBytes = wantBytes;
    setStarted(true);
  }

  public boolean write(byte[] data, int off, int len) {
    return addProgress(len);
  }

  public void copyEnd(boolean finished) {
    connection.bytes.consume((int)connection.wantBytes);
    connection.wantClass = wantClass;
    connection.wantBytes = wantBytes;
    connection.copier = null;
    connection.mode = 2;
    remove();
  }
    final private DefaultProtocol protocol;
    Class wantClass;
    int wantBytes;
}
