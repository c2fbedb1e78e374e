/*
 * An Actionable with a name and a title that can be closed.
 */
package pexit;

public interface Paintable extends Actionable
{
    String getName();
    String getTitle();
    void close();
}
