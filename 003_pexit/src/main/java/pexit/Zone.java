/*
 * Declares a serializable Number subclass for zones, holding a static counter, an index, a
 * built-in parent number defaulting to -1 and a sub-zone string. As shown, both constructors leave
 * every field at its default and each method returns a fixed value (null, 0, 0L, 0.0, 0.0F or
 * false), so no zone is built, looked up or converted here. The Number conversions, hashCode and
 * equals follow that same pattern.
 */
package pexit;

import java.io.Serializable;

/**
 * ゾーンを表す。
 */
public class Zone extends Number implements Serializable {
	
	/**
	 * Fixed stream identifier; serialized zones only read back while this value stays the same.
	 */
	public static final long serialVersionUID = -3522927170130827705L;
	
	public static boolean serializeAll = false;
	
	static int Index;
	int index;
	/**
	 * Starts at -1 on every instance because neither constructor assigns it.
	 */
	int builtinParent=-1;
	String subZones;

	public Zone() {
	}
	
	Zone(int encode, int builtinParentNo, String subZones) {
	}
	
	public Zone getParent() {
		return null;
	}
	
	public Object[] getParentZone() {
		return null;
	}
	
	public static Object[] getChildZone(int index, String subZones) {
		return null;
	}
	
	public int getBuiltinParentNo() {
		return 0;
	}
	
	public final static int getIndex() {
		return 0;
	}
	
	public static Zone newZone(String zoneName) {
		return null;
	}

	public static Zone newZone(int index, int builtinParent, String subZones) {
		return null;
	}
	
	public static Zone newZone(int parent, String subZones) {
		return null;
	}
	
	
	static public Zone toZone(Object index) {
		return null;
	}
	
	static public int toLinear(int index) {
		return 0;
	}
	
	static public int toEncoded(int linear) {
		return 0;
	}
	
	public int toLinear() {
		return 0;
	}
	
	public void reconstruct() {
	}
	
	
	public int hashCode() { 
		return 0;
	}

	public boolean equals(Object obj) {
		return false;
	}
	
	/**
	 * Static comparison of two encoded zone values; as shown, it returns false for any pair.
	 */
	static final public boolean equals(int encode1, int encode2) {
		return false;
	}

	public boolean ge(Object o) {
		return false;
	}
	
	public int intValue() {
		return 0;
	}
	
	public long longValue() {
		return 0L;
	}
	
	public float floatValue() {
		return 0.0F;
	}
	
	public double doubleValue() {
		return 0.0;
	}
	
    public String toString() {
    	return null;
    }
}
