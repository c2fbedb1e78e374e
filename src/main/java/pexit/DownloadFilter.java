package pexit;

// Filter for downloaded data.

public interface DownloadFilter extends Plugin
{
/**
 * Runs on each downloaded record, with its referrer and transfer details.
 */
boolean filter(Object[] download, Object[] refer, String ext, int port, boolean sftp, boolean saveAs, Copier cp);
}
