package pexit;

/** Optional extension of CompareFunc: if it is implemented, the function
 * callBackSwap will be called when two elements in the sorted array
 * are swapped.
 */
public interface CompareFuncCB extends CompareFunc {
   /** Called after two objects are swapped in the array */
   public void callBackSwap(Object o1, Object o2);
}
