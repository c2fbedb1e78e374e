/*
 * Holds a byte buffer with a window of pending bytes: available bytes start at offset at. consume
 * shrinks the window from the front, clear empties it, and setLength resizes the array without
 * moving the window.
 */
package pexit;

public class Bytes {
	public byte[] buf;
	public int at;
	public int available;
	public static final int DEFAULTLENGTH = 16384;
	// cons
	public Bytes(byte[] buf, int at, int available) {
		this.buf = buf;
		this.at = at;
		this.available = available;
	}
	public Bytes(byte[] buf, int available) {
		this.buf = buf;
		this.available = available;
	}
	public Bytes(byte[] buf) {
		this(buf, buf.length);
	}
	public Bytes(int length) {
		this(new byte[length], 0);
	}
	public Bytes() {
		this(DEFAULTLENGTH);
	}
	// manip
	final public void consume(int count) throws IllegalArgumentException {
		// Consuming 4 of 10 bytes at offset 0 leaves 6 at offset 4, and consuming all of them
		// resets at to 0. Overdrawing throws only after the fields have changed.
		available -= count;
		if (available < 0) throw new IllegalArgumentException();
		if (available == 0) at = 0;
		else at += count;
		if (at >= buf.length) throw new IllegalArgumentException();
	}
	final public void clear() {
		available = 0;
		at = 0;
	}
	public void setLength(int newLength) {
		if (newLength == buf.length) return;
		byte[] newBuffer = new byte[newLength];
		System.arraycopy(buf, 0, newBuffer, 0, Math.min(newBuffer.length, buf.length));
		this.buf = newBuffer;
	}
	public String toString() {
		return "Bytes " + available + " " + at;
	}
}
