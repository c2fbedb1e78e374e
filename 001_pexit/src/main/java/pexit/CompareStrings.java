package pexit;

public class CompareStrings implements CompareFunc {
   protected boolean rev;
   public CompareStrings() { rev = false; }
   /** compares two Strings ignoring the case; false if they are no Strings */
   public boolean lessThan(Object o1, Object o2){
      try {
         // XOR with rev flips the result, so equal strings count as less when reversed.
         // Non-Strings always give false.
         return (((String)o1).toLowerCase().compareTo(((String)o2).toLowerCase())<0) ^ rev;
      } catch (Exception e) { return false; }
   }
   public void reverse() { rev = !rev; }
}
