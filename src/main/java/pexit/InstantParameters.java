/*
 * SimpleParameters subtype that declares no members of its own.
 */
package pexit;

public interface InstantParameters extends SimpleParameters {
}
