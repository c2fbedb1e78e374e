/*
 * A StreamConnection whose constructor calls copyTo on a non-null connection with itself as the
 * target.
 */
package pexit.slsk;

import pexit.StreamConnection;

public class UserConnection extends pexit.StreamConnection
{
UserConnection()
{}

UserConnection (StreamConnection sc)
 {
if (sc != null)
 sc.copyTo(this);
}
}
