/*
 * Suffixer that parses a record under an open mode and returns a result code.
 */
package pexit;

public interface Parser extends Suffixer
{
    public static final int ASKBAD    = 0, INCLUDEBAD = -2, SKIPBAD = -3;
    public static final int GOOD    = 1, BAD     =  0, CANCEL  = -1;
    
    int parse(Object[] r, int openMode);
}
