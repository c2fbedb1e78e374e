/*
 * Wraps an output stream and DES-encrypts writes once setEncoded(true) is called, passing them
 * through unchanged before that. In the default inline mode each write goes through the streaming
 * des object, and close flushes its remaining output. After setData, the stream encrypts the given
 * bytes as one block with DES.DESEncrypt and forwards the result down the chain; later writes then
 * send that prepared block. Encoded state, data and encoding calls are forwarded when the wrapped
 * stream is itself an EncodedStream.
 */
package pexit.plugins;

import garnono.provider.key.RawSecretKey;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pexit.Bytes;
import pexit.DES;
import pexit.EncodedStream;

public class EncryptorOStream extends FilterOutputStream implements EncodedStream {
  boolean encoded = false;
  protected byte[] buf;
  byte mode;
  int bufLength = -1;
  byte[] key = null;
  boolean cryptInline = true;
  DES des = new DES();

  public EncryptorOStream(OutputStream wraped, int mode, byte[] key) {
    super(wraped);
    this.key = key;
    this.mode = (byte) mode;
    buf = new byte[16384];
    RawSecretKey rsk = new RawSecretKey("DES", key);
    try {
      des = new DES(mode == 2);
      des.initEncrypt(rsk);
    } catch (Exception e) {
    }
  }

  public void setEncoded(boolean hasEncodedData, Bytes encodingInfo) {
    if (out instanceof EncodedStream) {
      ((EncodedStream) out).setEncoded(hasEncodedData, encodingInfo);
    }
    encoded = hasEncodedData;
  }

  public boolean getEncoded() {
    if (out instanceof EncodedStream) {
      return (((EncodedStream) out).getEncoded() & encoded);
    } else {
      return encoded;
    }
  }

  public OutputStream getUnencodedOutputStream() {
    if (out instanceof EncodedStream) {
      return ((EncodedStream) out).getUnencodedOutputStream();
    } else {
      return out;
    }
  }

  public InputStream getUnencodedInputStream() {
    return null;  // write-only
  }

  public void write(int arg0) throws IOException {
    write(new byte[] { (byte) arg0 }, 0, 1);
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  /**
   * In inline mode each write replaces buf with this call's ciphertext. In setData mode bufLength
   * is already set, so the prepared buf is written and the bytes passed in are not used; they are
   * encrypted here only when nothing was prepared.
   */
  public void write(byte[] b, int offset, int len) throws IOException {
    if (!encoded) {
      out.write(b, offset, len);
    } else {
      if (cryptInline == true) {
        try {
          buf = des.crypt(b, offset, len,false);
          bufLength = buf.length;
        } catch (Exception e) {
          throw new IOException(e.toString());
        }
      } else if (bufLength < 0) {

        // nothing prepared by setData(), encrypt the given bytes now

        buf = null;
        buf = encryptBlock(b, offset, len);
        bufLength = buf.length;
      }

      out.write(buf, 0, bufLength);
    }
  }

  /**
   * rawBytes is read from index encoding for encodedBufSize bytes, and inline mode is switched off
   * for good. Returns the encrypted length, or whatever the wrapped EncodedStream's setData
   * returns.
   */
  public short setData(byte[] rawBytes, int encoding, int encodedBufSize)
          throws IOException {
    cryptInline = false;

    buf = encryptBlock(rawBytes, encoding, encodedBufSize);
    bufLength = buf.length;
    if (out instanceof EncodedStream) {
      return ((EncodedStream) out).setData(buf, 0, bufLength);
    } else {
      return (short) bufLength;
    }
  }

  public void setEncodedLength(short encodedLength) {
  }

  public byte getEncoding() {
    byte encoding = 0; // NONE
    if (out instanceof EncodedStream) {
      encoding = ((EncodedStream) out).getEncoding();
    }

    return (byte) (mode << 0 | encoding);
  }

  /**
   * Copies the range into a fresh array, so the caller's array is not altered here; with no key
   * the copy is returned unencrypted.
   */
  private byte[] encryptBlock(byte[] source, int off, int length) {
    byte[] arr = new byte[length]; // initialized to 0
    System.arraycopy(source, off, arr, 0, length);
    return (key == null ? arr : DES.DESEncrypt(key, arr, mode));
  }

  /**
   * Closes this output stream and releases any system resources associated with
   * the stream.
   */
  public void close() throws IOException {
    // Runs whether or not encoded is set; exceptions while flushing are ignored, so the wrapped
    // stream is still closed.
    try {
      buf = des.crypt(new byte[0], 0, 0,true);
      out.write(buf, 0, buf.length);
      flush();
    } catch (Exception e) {
    }
    super.close();
  }
}
