/*
 * Shared interface for objects that serialize themselves into a byte array.
 */
package pexit.aim;

public interface HaveData {
    public byte[] getData();
}
