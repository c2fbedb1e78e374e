/*
 * Declares two methods: verify an object, given a nick flag, and wake up with a long time value.
 */
package pexit.pex;

public interface MultiStep {
	public boolean verify(Object obj, boolean isnick);
	public void wakeup(long time);
}
