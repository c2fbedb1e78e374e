/*
 * Callback receiving a pair of record arrays, nr and or.
 */
package pexit;

public interface RecordCallback
{
	void receivedRecord(Object[] nr,Object[] or);
}
