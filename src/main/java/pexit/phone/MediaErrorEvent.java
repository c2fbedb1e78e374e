/*
 * Event whose source is a Throwable, which getCause returns cast back to Throwable.
 */
package pexit.phone;

import java.util.EventObject;

public class MediaErrorEvent extends EventObject
{
    public MediaErrorEvent(Throwable source)
        {
                super(source);
    }
    public Throwable getCause() { return (Throwable)source; }
}
