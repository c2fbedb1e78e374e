/*
 * Creates object input and output streams for a named database; either may throw IOException.
 */
package pexit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface ObjectStreamer
{
    ObjectInputStream newObjectInputStream(String dbName) throws IOException;

    ObjectOutputStream newObjectOutputStream(String dbName) throws IOException;
}
