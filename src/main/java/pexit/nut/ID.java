/*
 * Holds a 16-byte identifier, either filled with random bytes or wrapped around a given array, and
 * compares two IDs byte by byte.
 */
package pexit.nut;

import java.util.Random;

public class ID implements Byte16 {
    public static final int LENGTH = 16;
    private byte[] id;

    public ID() {
        id = new byte[16];
        new Random().nextBytes(id);
    }
    
    /**
     * Keeps the caller's array itself rather than a copy.
     */
    public ID(byte[] id) {
        this.id = id;
    }

    public boolean equals(Object o) {
        if (o instanceof ID) {
            byte[] id2 = ((ID)o).getBytes();
            // Only the first 16 bytes of each array are compared; any non-ID object gives false.
            for (int i = 0; i < 16; i++) {
                if (id[i] != id2[i])
                    return false;
            }
            return true;
        }
        else
            return false;
    }

    public byte[] getBytes() {
        return id;
    }
}
