/*
 * Wraps a string that orders without regard to case but compares equal with case.
 */
package pexit;

public class ComparableString implements Comparable {

public String string;

	public ComparableString(String s) {

		string = s;
	}

public int compareTo(Object o) {

	return string.toLowerCase().compareTo(((ComparableString) o).string.toLowerCase());
}

public boolean equals(Object o) {

	// A plain String argument is compared directly, so the wrapper for "a" equals "a".
	return o instanceof ComparableString ? string.equals(((ComparableString) o).string) : string.equals(o);
}}
