package pexit;

import java.util.Vector;

/**
 * Static sorting methods.
 */
public class HSort {
  /**
   * Performs a heap sort on an array of Comparable objects.
   */
  public static void hsort(Comparable[] a) {
    hsort(new ComparableCompare(), a);
  }

  /**
   * Performs a heap sort on an array. Only the comparison function lessThan is
   * used.
   */
  public static void hsort(CompareFunc r, Object[] a) {
    // Sorts in ascending order as defined by lessThan; the sort is in place, not stable, and takes
    // O(n log n).
    int n = a.length;
    if (n == 0) {
      return;
    }
    int i, l, j;
    Object v;
        
    // Builds a max-heap by sifting each new element up toward its parent at j >> 1.
    for (i = 1; i < n; ++i) { 
      v = a[i]; j = i; l = j >> 1;
      while (j > 0 && r.lessThan(a[l], v)) {
	a[j] = a[l]; j = l; l = j >> 1;
      }
      a[j] = v;
    }

    // While l is above zero the loop heapifies once more; after that each pass moves the root to
    // a[i] and sifts the displaced value down.
    for (i = n-1, l = n >> 1; ; ) {
      if (l > 0) {
	v = a[--l]; 
      } else {
	v = a[i]; a[i] = a[0]; if (--i < 0) { a[0] = v; break; }
      }
      j = l;
      for (int k = (l << 1) + 1; k <= i; k += k) {
	if (k < i && r.lessThan(a[k], a[k+1])) ++k;
	if (!r.lessThan(v, a[k])) {
	  break;
	}
	a[j] = a[k]; j = k;
      }
      a[j] = v;
    }
  }

  /**
   * Performs a heap sort on a Vector. It assumes that the objects in the
   * Vector know how to compare themselves.
   */
  public static void hsort(Vector a) {
    hsort(new ComparableCompare(), a);
  }

  /**
   * Performs a heap sort on a Vector. Only the comparison function
   * lessThan is used.
   */
  public static void hsort(CompareFunc r, Vector a) {
    // Sorts a copy in an array and writes it back, so the Vector keeps its size.
    Object v[] = new Object[a.size()];
    a.copyInto(v);
    hsort(r, v);
    for (int i = 0; i < v.length; i++) {
      a.setElementAt(v[i], i);
    }
  }
}
