package pexit;

/**
 * Called before an object is written, so its length fields match its data.
 */
public interface Constructable { /** do any pre-sending fixup of fields */ void sending(); }
