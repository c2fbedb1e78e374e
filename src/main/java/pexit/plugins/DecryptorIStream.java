/*
 * Wraps an input stream and DES-decrypts what it reads once the inherited encoded flag is set,
 * passing data through unchanged otherwise. By default it runs in read-ahead mode: the parent's
 * processReadAhead holds back incomplete data, the streaming des object decrypts the rest, and the
 * remainder is flushed at end of input. setEncodedLength switches it to fixed-length mode, where
 * each read takes encodedLength bytes and decrypts them as one unit with DES.DESDecrypt. Length,
 * data and encoding queries are forwarded to the wrapped stream when it is itself an
 * EncodedStream.
 */
package pexit.plugins;

import garnono.provider.key.RawSecretKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pexit.DES;
import pexit.EncodedInputStream;
import pexit.EncodedStream;

public class DecryptorIStream extends EncodedInputStream {
  byte mode;
  int encodedLength = -1;
  byte[] key = null;
  boolean readAhead = true;
  DES des;

  public DecryptorIStream(InputStream wraped, int mode, byte[] key) {
    super(wraped);
    this.key = key;
    this.mode = (byte) mode;
    try {
      des = new DES(mode == 2);
      RawSecretKey rsk = new RawSecretKey("DES", key);
      des.initDecrypt(rsk);
    } catch(Exception e) {}
  }

  public boolean getEncoded() {
    if (in instanceof EncodedStream) {
      return (((EncodedStream) in).getEncoded() & super.encoded);
    } else {
      return super.encoded;
    }
  }

  public OutputStream getUnencodedOutputStream() {
    return null;
  }

  public InputStream getUnencodedInputStream() {
    if (in instanceof EncodedStream) {
      return ((EncodedStream) in).getUnencodedInputStream();
    } else {
      return in;
    }
  }

  public int read() throws IOException {
    return super.read();
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * In fixed-length mode the caller's len is replaced by encodedLength, so b must have room for
   * that many bytes from offset. The loop keeps reading until the request is filled, except that
   * the first read from a wrapped EncodedStream is taken as the whole unit.
   */
  public int read(byte[] b, int offset, int len) throws IOException {
    int encodedLength = this.encodedLength;
    if (super.encoded && readAhead == false) {
      len = encodedLength;
    }

    boolean parentEncodedStream = (in instanceof EncodedStream);
    int read;
    for (int remaining = len; remaining > 0; remaining -= read) {
      read = in.read(b, offset + len - remaining, remaining);
      if (read == -1) {
        // At end of input in read-ahead mode, the held-back bytes are flushed through the
        // decryptor, so the call returns the final plaintext length instead of -1.
        if (readAhead) {
          return cryptBuffer(b, offset,
              super.processReadAhead(b, offset, len - remaining,
              0), true);
        } else {
          return -1;
        }
      }
      if (parentEncodedStream) {
        len = read;
        break;
      }
    }

    if (super.encoded == false) {
      return len;
    } else {
      int remainingBytes = 0;
      if (readAhead) {
        // A result of 0 or less means nothing is ready to decrypt yet, and the call returns 0.
        remainingBytes = super.processReadAhead(b, offset, len, 16);
        if (remainingBytes <= 0) {
          return 0;
        }
        // look ahead and decrypt whole blocks, buffer rest
        remainingBytes = cryptBuffer(b, offset, remainingBytes, false);
      } else {
        remainingBytes = decryptBlock(b, offset, encodedLength);
        // A zero result with a nonzero len reports len instead.
        if (remainingBytes == 0 && len != 0) {
          remainingBytes = len;
        }
      }
      return remainingBytes;
    }
  }

  /**
   * Counts encodedLength in fixed-length mode and the parent's available() otherwise, plus any
   * bytes held in the parent's bucket.
   */
  public int available() throws IOException {
    int length = -1;
    length = ((super.encoded && this.encodedLength != -1) ? this.encodedLength : super.available());
    return (length + (super.bucket == null ? 0 : super.bucket.length));
  }

  /**
   * Leaves read-ahead mode for good; no method here turns it back on.
   */
  public void setEncodedLength(short encodedLength) {
    readAhead = false;
    if (in instanceof EncodedStream) {
      ((EncodedStream) in).setEncodedLength(encodedLength);
    }
    this.encodedLength = encodedLength;
  }

  public short setData(byte[] rawBytes, int encoding, int encodedBufSize) throws IOException {
    if (in instanceof EncodedStream) {
      ((EncodedStream) in).setData(rawBytes, encoding, encodedBufSize);
    }
    return 0;
  }

  public byte getEncoding() {
    byte encoding = 0; // NONE
    if (in instanceof EncodedStream) {
      encoding = ((EncodedStream) in).getEncoding();
    }
    // ORs this stream's mode with the wrapped stream's encoding; mode 2 over an inner encoding of
    // 0 gives 2.
    return (byte) (mode << 0 | encoding);
  }

  /**
   * Without a key the bytes are returned as they are; a null result from DES.DESDecrypt is
   * reported as -1.
   */
  private int decryptBlock(byte[] source, int off, int length) {
    if (key == null) {
      return length;
    }
    byte[] decrypted = DES.DESDecrypt(key, source, off, length, mode);
    if (decrypted == null) {
      return -1;
    }
    System.arraycopy(decrypted, 0, source, off, decrypted.length);
    return decrypted.length;
  }

  /**
   * Writes the decrypted bytes back over source at off, and flush true asks des to finish the
   * final block. Any failure is rethrown as an IOException.
   */
  private int cryptBuffer(byte[] source, int off, int length,boolean flush) throws IOException {
    // DES
    int l = 0;
    try {
      byte[] decrypted = des.crypt(source, off, length,flush);
      l = decrypted.length;
      System.arraycopy(decrypted, 0, source, off, l);
    } catch(Exception e) {
      throw new IOException(e.toString());
    }
    return l;
  }
}
