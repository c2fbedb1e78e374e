/*
 * Packs a BitSet into a byte array or hex string and back. The top bit of byte 0 is a flag: it
 * says whether the remaining bits, read most significant first, hold the set directly or in the
 * run-length code that compress makes and decompress undoes. The same byte array is the serialized
 * form, and compareTo orders sets by inclusion.
 */
package pexit;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;

public class Bits implements Comparable, Serializable {
	public BitSet bitSet;

	// cons
	public Bits() {
		bitSet = new BitSet(0);
	}
	/**
	 * Reads two hex digits per byte, so an odd last digit is ignored and a non-hex pair throws
	 * NumberFormatException; "50" gives byte 0x50, which toBits turns into {0, 2}.
	 */
	public Bits(String s) {
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		this.bitSet = Bits.toBits(data);
	}
	// test
	public boolean equals(Object o) {
		return o instanceof Bits && bitSet.equals(((Bits) o).bitSet);
	}
	// 1 is better than 2, -1 is worse than 2, -2 is same level, -3 is incomparable
	public int compareTo(Object o) {
		if (!(o instanceof Bits)) return -3;
		BitSet b = ((Bits) o).bitSet;
		if (bitSet.equals(b)) return 0;
		// Intersects a clone so this set stays unchanged; if the intersection equals this set, it
		// lies inside the other (-1), and if it equals the other, the other lies inside this (1).
		BitSet c = (BitSet) bitSet.clone();
		c.and(b);
		if (c.equals(bitSet)) return -1;
		if (c.equals(b)) return 1;
		return -2;
	}
	// toString
	public String toString() {
		byte[] ba = Bits.toBytes(bitSet);
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < ba.length; i++) {
			String s = Integer.toHexString(ba[i] & 0xFF);
			if (s.length() == 1)
				buf.append('0');
			buf.append(s);
		}
		return buf.toString();
	}
	///////////////////////////
	// serialization
	private void readObject(ObjectInputStream in) {
		try { bitSet = toBits((byte[]) in.readObject()); }
		catch (Exception e) {}
	}
	///////////////////////////
	// bitSet tools
	public static BitSet toBits(byte[] data) {
		int len = data.length;
		int pos = 0;
		BitSet bitSet = new BitSet();
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < 8; j++) {
				// Bit j of byte i, counted from the top, lands at index i*8+j-1, so the top bit of
				// the first byte maps to -1 and is skipped as the flag.
				pos = (i * 8) + j - 1;
				if (Bits.getBit(data[i], 8 - j) && (pos >= 0))
					bitSet.set(pos);
			}
		}
		if ((data.length > 0) && Bits.getBit(data[0], 8))
			return Bits.decompress(bitSet);
		return bitSet;
	}
	private static final boolean getBit(byte data, int bitNum) {
		return (data & (byte)(1 << (bitNum - 1))) != 0;
	}
	private void writeObject(ObjectOutputStream out) {
		try { out.writeObject(toBytes(bitSet)); }
		catch (Exception e) {}
	}
	public static byte[] toBytes(BitSet set) {
		// Compares BitSet.size(), the allocated capacity, not the highest set bit; the flag
		// written into byte 0 records which form was chosen.
		BitSet comp = Bits.compress(set);
		if (comp.size() <= set.size())
			return Bits.toBytes(comp, true);
		else return Bits.toBytes(set, false);
	}
	public int size() {
		return Bits.size(bitSet);
	}
	/**
	 * Shifts every index up by one to sit behind the flag bit, most significant first: unflagged
	 * {0, 2} needs 4 bits, so one byte, 0x50.
	 */
	private static byte[] toBytes(BitSet de, boolean comp) {
        int letsize = Bits.size(de);
        letsize++; // first bit is the compression flag
        int len = (letsize + 7) / 8;
        byte[] lets = new byte[len];
        if (comp) lets[0] = Bits.addBit(lets[0], 8);
        for (int j = 1; j < letsize; j++) {
            if (de.get(j - 1))
                lets[j / 8] = Bits.addBit(lets[j / 8], 8 - (j % 8));
        }
        return lets;
	}
	private static int size(BitSet de) {
		int i;
		for (i = de.size(); i >= 0; i--) {
			if (de.get(i)) break;
		}
		return i + 1;
	}
	private static byte addBit(byte data, int bitNum) {
		return (byte)(data | (byte)(1 << (bitNum - 1)));
	}
	/**
	 * Codes each run of z zeros that ends in a one: even z as z/2+1 ones then a zero, odd z as
	 * (z+1)/2 zeros then a one; zeros after the last one are dropped, so {2} becomes {0, 1}.
	 */
	private static BitSet compress(BitSet de) {
        BitSet ret = new BitSet();
		int letsize = de.size();
        int pos = 0;
        int report = 0;
        for (int j = 0; j < letsize; j++) {
            if (de.get(j)) {
                report++;
                if ((report % 2) != 0) {
                    report++;
                    int pos2 = pos + (report / 2);
                    for (int k = pos; k < pos2; k++)
                        ret.set(k);
                    pos2++;
                    pos = pos2;
                } else {
                    ret.set((report / 2) + pos);
                    pos++;
                    pos += (report / 2);
                }
                report = 0;
            } else 
                report++;
        }
        return ret;
	}
	/**
	 * A run of k ones ended by a zero yields 2k-2 zeros and a one, and a run of k zeros ended by a
	 * one yields 2k-1 zeros and a one; position-1 marks that one.
	 */
	private static BitSet decompress(BitSet se) {
        BitSet ret = new BitSet();
		int letsize = se.size();
        int tcount = 0;
        boolean zero = se.get(0);
        int position = 0;
        for (int j = 0; j < letsize; j++) {
            if ((se.get(j) && zero) || (!se.get(j) && !zero)) {
                tcount++;
            } else {
                if (zero) 
                    position += ((tcount * 2) - 1);
                else
                    position += ((tcount * 2));
                ret.set(position - 1);
                tcount = 0;
                zero = se.get(j + 1);
            }
        }
        if (zero)
            ret.set(position + ((tcount * 2) - 1) - 1);
        return ret;
	}
}
