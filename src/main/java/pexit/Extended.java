package pexit;

/**
 * This interface marks that the plugin is extended data exporter.
 */
public interface Extended extends Plugin
{
	/** Return file extension for exported files, null if not applicable */
	public String getExtension();
}
