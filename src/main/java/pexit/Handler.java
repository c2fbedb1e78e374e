/*
 * Declares a handler with four parts: a Copier built from table, type, suffix, sizes, offset, rate
 * and two streams; three handle overloads that report through a HandlerCallback; and stop for a
 * running handler.
 */
package pexit;

import java.io.InputStream;
import java.io.OutputStream;

public interface Handler extends Suffixer {
    Copier getCopier(int tableNum, String type, String suffix, int defaultSize,
	long offset, long rate, InputStream dataStream, OutputStream outputStream);

    Object handle(String mimeType, Object[] record, boolean highPriority,
	HandlerCallback lc);
    Object handle(String file, boolean highPriority, HandlerCallback lc);
    void handle(Copier tc, long size, boolean highPriority, HandlerCallback lc);

    void stop(Object runningHandler);
}
