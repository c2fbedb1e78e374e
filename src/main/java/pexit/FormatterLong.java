/*
 * Formatter for whole numbers, using the MessageFormat number style by default, that sorts by long
 * value and accepts only digits.
 */
package pexit;

public class FormatterLong extends Formatter {
	public FormatterLong() {}
   public FormatterLong(int f, String s) {
       super(f,s);
   }
   public FormatterLong(int f) { this(f,"number"); }
   
   // CompareFunc Interface:
   public boolean lessThan(Object n1, Object n2) {
	   n1=getValue(n1);
	   n2=getValue(n2);
       if (n1 == null)
           return true;
       else if (!(n1 instanceof Number))
           return false;

	   if (n2 == null)
	       return false;
	   else if (!(n2 instanceof Number))
	   	return true;

	   return ((Number)n1).longValue()<((Number)n2).longValue();
   }
    
   public boolean OKChar(char c) {
	return Character.isDigit(c);
    }
}
