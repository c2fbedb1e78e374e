/*
 * Declares one boolean check over three record arrays and an int attribution array.
 */
package pexit;

public interface QueryResultMatch
{
	boolean match(Object[] nr1,Object[] or1,Object[] nr2,int[] attribution);
}
