/*
 * Callbacks for a player starting, a player stopping, and a non-fatal error event.
 */
package pexit.phone;

import java.util.EventListener;

public abstract interface MediaListener extends EventListener
{
    public abstract void nonFatalMediaErrorOccurred(MediaErrorEvent event);
    public abstract void playerStarting(MediaEvent event);
    public abstract void playerStopped();
}
