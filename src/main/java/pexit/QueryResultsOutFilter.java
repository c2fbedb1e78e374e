/*
 * Plugin contract that writes filtered records into an output Vector, given offsets and query
 * fields.
 */
package pexit;

import java.util.Vector;

public interface QueryResultsOutFilter extends Plugin
{
	void filter(Object[] nr,int offset,int dz,QueryField[] nq,Vector output);
}
