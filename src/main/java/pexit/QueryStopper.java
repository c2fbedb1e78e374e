/*
 * Plugin contract for stopping or clearing a query identified by count, reason and id.
 */
package pexit;

import java.util.Vector;

public interface QueryStopper extends Plugin
{
	void stopQuery(int count,String reason,int id);

	void clearQuery(int count,String reason,int id,Vector or);
}
