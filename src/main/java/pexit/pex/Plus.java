package pexit.pex;

import pexit.Length;

public class Plus {

  // ScanStruct reads the fields in this order and sizes the array by init() at its first
  // element, so the count comes before the array.
  public byte n;

  public Length extra[];

  public Plus() {
  }

  public Plus(Length ext[]) {
    n = ext == null ? (byte)0 : (byte)ext.length;
    extra = ext;
  }

  /**
   * Reads the count as unsigned, so a stored -56 gives 200 slots; returns 0 only for an empty
   * list.
   */
  public int init(int length) {
    extra = new Length[n & 255];
    return n == 0 ? 0 : 65535;
  }

  /**
   * One byte for the count plus each entry's own length.
   */
  public int length() {
    int len = 1;
    if (extra != null) {
	 for (int i = 0; i < extra.length; i++) {
  	   len += extra[i].length();
	 }
    }
    return len;
  }

}
