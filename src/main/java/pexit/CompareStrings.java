package pexit;

public class CompareStrings implements CompareFunc {
   protected boolean rev;
   public CompareStrings() { rev = false; }
   /** compares two Strings ignoring the case; false if they are no Strings */
   public boolean lessThan(Object o1, Object o2){
      try {
         // Reversing swaps the operands, so equal strings never count as less.
         // Non-Strings always give false.
         return ((String)(rev ? o2 : o1)).toLowerCase().compareTo(((String)(rev ? o1 : o2)).toLowerCase())<0;
      } catch (Exception e) { return false; }
   }
   public void reverse() { rev = !rev; }
}
