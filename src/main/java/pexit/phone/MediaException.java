/*
 * Checked exception whose message is the given text, the cause's toString, or both joined with no
 * separator.
 */
package pexit.phone;

public class MediaException extends java.lang.Exception
{
    public MediaException(String message)
        {
        super(message);
    }
    public MediaException(String message, Throwable cause)
        {
        super(message + cause.toString());
    }
    public MediaException(Throwable cause)
        {
        super(cause.toString());
    }
}
