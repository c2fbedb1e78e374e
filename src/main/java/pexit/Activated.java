package pexit;

/**
 * A plug-in which has an inactivity period.
 */
public interface Activated extends Plugin {
	/**
	 * Returns the inactive time-out period of the plug-in, in seconds.
	 */
	int getInactiveSecs();
}
