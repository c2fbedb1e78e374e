package pexit;

/**
 * Plugin that maps files to zones for archiving.
 */
public interface Classifier extends Plugin {

	/**
	 * Returns the zone that best matches the given file.
	 *
	 * @param s filename of file to be archived
	 * @return zone into which the file will be archived
	 */
	public String getZoneForFile(String s);

	/**
	 * Returns the file suffixes for the given zone.
	 */
	public String getSuffixesForZone(String value);
}
