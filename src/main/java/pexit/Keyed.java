package pexit;

/**
 * Implemented by objects that must approve a keyboard operation before it runs.
 */
public interface Keyed {
    /**  Ensures that a keyboard operation can be safely performed.
     * 
     *  @return  If the operation is allowed, <b>true</b>, otherwise
     *           <b>false</b>.
     */
    
    boolean checkKey();
}
