/*
 * Declares an empty marker interface with no methods.
 */
package pexit;

public interface BoardPart {
}
