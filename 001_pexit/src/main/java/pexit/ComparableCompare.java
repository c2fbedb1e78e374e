package pexit;

/**
 * A wrapper for classes of generic things which can be compared.
 */

public class ComparableCompare implements CompareFunc {

protected boolean rev = false;

public boolean lessThan(Object a, Object b) {

	try {

		// XOR with rev flips the order when reversed; any failure, such as a wrong type, counts as
		// not less.
		return (((Comparable) a).compareTo(b) < 0) ^ rev;

	} catch (Exception e) {

		return false;
	}
}

public void reverse() { rev = ! rev; }
}
