package pexit;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Network connection that uses a bidirectional byte stream.
 */
public class StreamConnection extends Connection implements GetBytes {

  /** 
   * Construct a connection.
   */
  public StreamConnection() {
  }

  public StreamConnection(Connection connection) {
    // Takes the other connection's state, streams included, so both share one socket.
    connection.copyTo(this);
  }

  public void copyTo(Connection connection) {
    super.copyTo(connection);
    if (connection instanceof StreamConnection) {
      StreamConnection streamConnection = (StreamConnection) connection;

      streamConnection.copier = copier;
      streamConnection.socket = socket;
      streamConnection.is = is;
      streamConnection.os = os;
    }
  }

  /**
   * Get the peer address as a string.
   */
  public String getAddress() {
    if (host == null) {
      // Falls back to the socket's address and clears the port when no host was set.
      if (socket != null) host = socket.getInetAddress().getHostAddress();
      port = -1;
    }
    return super.getAddress();
  }

  /**
   * Blocks until connects.
   * @throws java.net.UnknownHostException if the host is not known.
   */
  public void connect() throws IOException {
    socket = Main.protocol.newSocket(InetAddress.getByName(host), port);
    // Reads block for at most the default timeout, so idle polling cannot hang.
    socket.setSoTimeout(DefaultProtocol.SOTIMEOUT);
    is = socket.getInputStream();
    // Output is buffered; sent structs need a flush before they reach the peer.
    os = new BufferedOutputStream(socket.getOutputStream());
  }

  /**
   * Poll for work.
   * @return true if there was activity.
   */
  public boolean doWork() {
    // No streams means not connected yet; mode 5 never connects.
    if (is == null && os == null) {
      if (mode == 5) return false;
      return connect(false);
    } else
      return processInput();
  }

  /**
   * Send a message.
   */
  protected void doSend(Object struct) throws Exception {
    ScanStruct.sendStruct(os, struct);
  }

  /**
   * Process input.
   */
  private boolean processInput() {
    boolean moved = false;

    // Process output.
    while (send != null && doSend())
      moved = true;

    try {
      // Check for input.
      if (mode == 1) {
        // Copying through the copier.
        waitUntil = 0;
        // Mode 1 feeds the copier by reading from it and writing back, at most one buffer per
        // pass.
        final long available = copier.getSize() - copier.getProgress();

        final Bytes bytes;
        // The shared buffer is only used when no message is pending, so a partial message is never
        // overwritten.
        if (wantBytes <= 0 && wantClass == null)
          bytes = this.bytes;
        else
          bytes = new Bytes();
        try {
          bytes.available = copier.read(bytes.buf, 0,
            available <= bytes.buf.length? (int)available: bytes.buf.length);
        } catch (Exception e) {
          // Keep the busy state across the end of the copy.
          byte busy = this.busy;
          copier.copyEnd(true);
          this.busy = busy;
          return true;
        }

        final boolean write = copier.write(bytes.buf, 0, bytes.available);
        bytes.clear();
        // Stop when the write is done or nothing is left.
        if (write || available <= 0)
          return moved;

        if (wantBytes <= 0 && wantClass == null)
          return true;
      }

      // A string without these flags may end early at the end-of-stream byte.
      final boolean endOnly = wantClass == ScanStruct.clString &&
          (flags & 0x30000000) == 0;

      // If a message is already in buffer and need to process it then do so.
      if (bytes.available > 0 && bytes.available >= wantBytes && wantBytes > 0) {
        dispatch(endOnly);
        return true;
      }

      // Get the number available from the socket.
      int available = 0;
      try {
        available = is.available();
      } catch (IOException e) {
        // In mode 0 a failed count may be recovered by reconnecting the copier.
        if (mode != 0 || !copier.reconnect()) {
          failure("Read failed (count): ", e);
          return moved;
        }
      }

      if (available > 0) {
        final long needed = wantBytes - bytes.available;
        int amount;

        // This strange code is needed because amount is an int and Java maxint
        // 2147483647.
        //
        // Read everything available unless exactly what is needed can be read.
        if (needed <= 0 || available < needed || endOnly)
          amount = available;
        else
          amount = needed > Integer.MAX_VALUE? Integer.MAX_VALUE: (int)needed;

        amount = read(amount);

        // Dispatch when enough has been read or the buffer is full.
        if (amount >= needed ||
            (mode == 0 && amount > 0) ||
            bytes.available == bytes.buf.length)
          dispatch(endOnly);
        return true;
      } else if (mode == 2 && wantBytes >= bytes.buf.length) {
        failure("Impossible message size: " + wantBytes + " " + state, new Exception());
        return moved;
      }
    } catch (Exception e) {
      if (copier != null && !copier.isFinished() && !copier.isCancelled())
        copier.setStatus("Failed" +
            (mode == 1? " - sending to peer": " - reading from peer"));
      failure("Read failed: ", e);
      return moved;
    }

    // No input is OK provided it doesn't time out for a long time.
    if (++waitUntil == waitFailure) {
      waitUntil = 0;
      failure("Timed out ", null);
    }
    return moved;
  }

  /**
   * Read up to a number of bytes into the buffer, limited by the room left.
   * @param amount bytes to read.
   *
   * @return the number read.
   */
  private int read(int amount) throws IOException {
    // If there is insufficient room for the number of bytes then only read
    // that number.
    final int left = bytes.buf.length - bytes.available;
    if (left < amount)
      amount = left;

    // Shift existing bytes to the start.
    if (bytes.at > 0) {
      if (bytes.available > 0)
        System.arraycopy(bytes.buf, bytes.at, bytes.buf, 0, bytes.available);
      bytes.at = 0;
    }
    final int read = is.read(bytes.buf, bytes.available, amount);
    // End of stream is an error, so -1 is never added to the count.
    if (read == -1)
      throw new IOException("Unexpected EOF");
    bytes.available += read;
    return read;
  }

  /**
   * Pass a message to the subprotocol, or in copy mode write the buffer to the
   * copier.
   * @param strict whether to end the struct at the end-of-stream byte.
   */
  private void dispatch(boolean strict) throws Exception {
    waitUntil = 0;
    if (mode == 0) {
      // Write to the copier.
      copier.write(bytes.buf, bytes.at, bytes.available);
      // The copier may switch mode during the write; then the buffer is kept for the new mode.
      if (mode == 0) { // The write may have changed the mode.
        wantBytes -= bytes.available;
        bytes.clear();
      }
      return;
    }
    Object struct = bytes;
    int bytes_available = bytes.available;

    if (wantClass != null) {
      // If strict, end the struct at the end-of-stream byte.
      if (strict && wantBytes < bytes.available) {
        int i;
        for (i = 0; i < wantBytes && bytes.buf[i + bytes.at] != eos; ++i);
        // Not found within wantBytes so extend to it.
        if (i == wantBytes)
          while (wantBytes < bytes.available && bytes.buf[(int)wantBytes + bytes.at] != eos)
            ++wantBytes;
      }

      // Do the struct.
      final int at = bytes.at;
      final int allAvailable = bytes.available;

      // Top flag nibble 2 fixes the struct to exactly wantBytes, so the parser cannot read past
      // it.
      if ((flags & 0xf0000000) == 0x20000000) {
        // Temporarily limit the bytes available to the expected struct size.
        bytes.available = (int)wantBytes;
      }
      try {
        struct = ScanStruct.getStruct(bytes, wantClass, (int)wantBytes, eos, flags, this);
      } catch (SyncException e) {
        // Reset buffer and wait for the whole struct to come in.
        bytes.at = at;
        bytes.available = allAvailable;
        // The parser needs e.n more bytes; the buffer is restored and wantBytes raised, failing if
        // it cannot fit.
        if ((wantBytes = allAvailable + e.n) > bytes.buf.length)
          failure("Impossible message size: " + wantBytes + " " + state, new Exception());
        return;
      }

      // Some bytes may have been left over when the struct was filled in.
      bytes_available -= bytes.available;

      if ((flags & 0xf0000000) == 0x20000000) {
        // Work out the bytes used from the limit.
        bytes_available = (int)wantBytes - bytes.available;

        // Put the limit back to the full available.
        bytes.available = allAvailable - bytes_available;

        // If nothing is left then leave bytes.at as it was.
        if (bytes.available != 0)
          bytes.at = at + bytes_available;
      }
    }
    ++messages;
    cascaded = 0;

    // Log it if specified.
    if (Main.isLogging(5))
      Main.log(5,
        "Received: " + this + ": " +
        (subprotocol instanceof SubFile?
          ((SubFile)subprotocol).getProtocols():
        subprotocol instanceof SubChat?
          ((SubChat)subprotocol).getChatProtocols():
          subprotocol.getClass().getName()) + ": " +
        state + " (" + Integer.toHexString(state) + ") " +
        struct + " " + bytes_available);

    // Any exception is reported as a failure.
    try {
      // The subprotocol gets the number of bytes this message used.
      subprotocol.gotMessage(this, struct, bytes_available);
      // Log the processed message.
      if (Main.isLogging(5))
        Main.log(5,
          "Processed: " + this + ": " + state +
          " (" + Integer.toHexString(state) + ")" );
    } catch (Exception e) {
      failure("Message failed: ", e);
    }
  }

  /**
   * Get an arbitrary amount of bytes with just the data.
   */
  public Bytes getBytes(int max) {
    try {
      int available = is.available();

      if (available <= 0) return null;
      if (available > max) available = max;
      // Reads are capped at 16384 bytes and at max; null means nothing was available or read.
      if (available > 16384) available = 16384;
      Bytes bytes = new Bytes(available);
      final int read = is.read(bytes.buf, 0, available);
      if (read <= 0) return null;
      bytes.available = read;
      return bytes;
    } catch (IOException e) {
    }
    return null;
  }

  /**
   * Timeout using the default maximum number of timeouts.
   */
  public boolean timeout() {
    return timeout(DefaultProtocol.MAXTIMEOUTS);
  }
  
  public boolean timeout(int maxtimeouts) {
    // A zero or negative limit never gives up by count.
    if (++timeouts >= maxtimeouts && maxtimeouts > 0)
      return true;
  
    try {
      // Tries one byte with the short timeout; the normal timeout is always set back in finally.
      socket.setSoTimeout(DefaultProtocol.SOTIMEOUTFAST);
      int byt = is.read();
      if (byt == -1 /* EOF */)
        return true;
      if (bytes.available == 0)
        bytes.at = 0;
      // One received byte is kept in the buffer, so no data is lost by probing.
      bytes.buf[bytes.at + bytes.available++] = (byte)byt;
      return false;
    } catch (InterruptedIOException e) {
      // Nothing arrived in time; buffered data decides whether to carry on.
      if (bytes.available > 0)
        return recoverable();
      // With nothing buffered, an empty read is not a failure.
      return false;
    } catch (Exception e) {
      return true;
    } finally {
      try {
        socket.setSoTimeout(DefaultProtocol.SOTIMEOUT);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Close the connection and remove data.
   */
  public void close() {
    // Marks the connection busy before closing, so polling leaves it alone.
    setBusy(true);

    super.close();
    Main.protocol.close(is, os, socket);
    is = null;
    os = null;
    socket = null;
  }

  public Copier copier;
  public Socket socket;
  public InputStream is;
  public OutputStream os;
}
