package pexit;

/**
 * A wrapper for classes of generic things which can be compared.
 */

public class ComparableCompare implements CompareFunc {

protected boolean rev = false;

public boolean lessThan(Object a, Object b) {

	try {

		// Reversing swaps the operands, so equal objects never count as less; any failure, such as
		// a wrong type, counts as not less.
		return ((Comparable) (rev ? b : a)).compareTo(rev ? a : b) < 0;

	} catch (Exception e) {

		return false;
	}
}

public void reverse() { rev = ! rev; }
}
