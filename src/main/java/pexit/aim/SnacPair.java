package pexit.aim;

/**
 * One family and subtype of a rate class.
 */
public class SnacPair {
    public short family, subtype;
    /**
     * The next pair of the same rate class. Service.gotRates pushes new pairs on the front.
     */
    public SnacPair next;
}
