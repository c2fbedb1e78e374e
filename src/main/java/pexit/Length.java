package pexit;

/**  Instances of this interface serialize themselves as arrays prefixed with
 *  their lengths.
 */

public interface Length extends Constructable {
    /** Gets the length of the object.
     *
     *  @return  The length of the object.
     */
    
    int length();
}
