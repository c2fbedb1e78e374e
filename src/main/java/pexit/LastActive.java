package pexit;

/**
 * Implemented by browsers that remember which of their members was last active.
 */
public interface LastActive {
    /**  Sets the last-active member in a browser.
     *  
     *  @param i    The member index.
     */
    
    void setLastActive(int i);
    
    /**  Gets the last-active member in a browser.
     *  
     *  @return  The member index.
     */
    
    int getLastActive();
}
