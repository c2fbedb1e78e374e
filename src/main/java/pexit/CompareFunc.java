package pexit;

/**
 * Sorting code calls this for ordering; implementors may flip the direction.
 */
public interface CompareFunc{
   /** Compares two objects and returns true if 1st is smaller than 2nd */
   public boolean lessThan(Object o1, Object o2);
}
