package pexit.util;

import java.io.File;

/**
 * This interface allows the caller to be notified of files and directories
 * as they are scanned up
 **/
public interface ScanCallback
{
	/**
	 * Called once per file or directory scanned; the meaning of the returned flag is set by the
	 * scanner that calls it.
	 */
	boolean call(File path,Object extra);
}
