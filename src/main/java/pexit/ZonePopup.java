/*
 * Empty marker interface that adds no methods to its implementers.
 */
package pexit;

public interface ZonePopup {
}
