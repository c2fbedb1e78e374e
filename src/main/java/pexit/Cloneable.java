package pexit;

/**
 * A Cloneable with a public clone method.
 */
public interface Cloneable extends java.lang.Cloneable {

/**
 * Makes clone public so callers can copy through this interface.
 */
public Object clone();
}
