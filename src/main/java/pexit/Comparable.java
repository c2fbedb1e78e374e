/*
 * A comparison contract with a single compareTo over Object, separate from java.lang.Comparable.
 */
package pexit;

public interface Comparable {

	public int compareTo(Object other);
}
