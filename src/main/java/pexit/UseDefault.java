/*
 * Holds a Class reference in a public field, which the no-argument constructor leaves null.
 */
package pexit;

public class UseDefault {
    public Class cl;

    public UseDefault() {}
    public UseDefault(final Class cl) {
        this.cl = cl;
    } 
}
