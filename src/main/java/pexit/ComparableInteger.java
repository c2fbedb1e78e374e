/*
 * An int wrapper whose ordering and equality both use the value.
 */
package pexit;

public class ComparableInteger implements Comparable {

public int i;

	public ComparableInteger(int v) {

		i = v;
	}

public int compareTo(Object o) {

	// The sign gives the order. For example, 3 against 5 returns -2.
	return i - ((ComparableInteger) o).i;
}

public boolean equals(Object o) {

	return o instanceof ComparableInteger ? i == ((ComparableInteger) o).i : false;
}

	public int intValue() {

		return i;
	}
}
