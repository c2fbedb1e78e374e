/*
 * Plugin that reports a wait in seconds; FOREVER is zero.
 */
package pexit;

public interface Idleable extends Plugin {
	public final static int FOREVER = 0;
	public int getWaitSecs ();
}
