/*
 * Plain event carrying an arbitrary source, such as a starting Player.
 */
package pexit.phone;

import java.util.EventObject;

public class MediaEvent extends EventObject
{
    public MediaEvent(Object source)
        {
                super(source);
    }
}
