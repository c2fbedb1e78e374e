/*
 * Plugin contract with a filter step over result records and a completion callback taking the
 * zone.
 */
package pexit;

public interface QueryResultsFilter extends Plugin
{
	Object[] filter(Object[] nr,int count,int max,int minV,int maxV,Object[] or);
	void finished(Zone z,Object[] nr,int count,int max);
}
