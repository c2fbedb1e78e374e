package pexit;

/**
 * Default classifier: a file goes to the file zone of its suffix (the zones of the first-run
 * data under /Search/File, with the suffixes the scan dialog, the start wizard, the players and
 * the parsers use for them); a file of no listed suffix has no zone.
 */
public class DefaultClassifier extends DefaultPlugin implements Classifier {

	/** Each file zone and its comma separated suffixes. */
	private static final String[][] suffixes = {
		{ DB.AUDIOZONE, ".mp3,.wav,.au,.aif,.aiff,.mid,.midi,.mp2,.m3u" },
		{ DB.VIDEOZONE, ".avi,.mov,.mpeg,.mpg,.qt" },
		{ DB.IMAGEZONE, ".gif,.jpg,.jpeg" },
		{ DB.TEXTZONE, ".txt,.doc" },
		{ DB.HTMLZONE, ".html,.htm" },
	};

	public String getZoneForFile(String s) {
		// Suffixes compare in lower case, so "A.JPG" goes to the image zone.
		String suffix = DefaultDB.getSuffix(s).toLowerCase();
		// A file with no suffix skips the loop and gets no zone. The commas around both sides
		// match whole entries only, so ".mp" does not match ".mp3".
		for (int i = 0; i < suffixes.length && suffix.length() != 0; i++)
			if (("," + suffixes[i][1] + ",").indexOf("," + suffix + ",") >= 0)
				return suffixes[i][0];
		return null;
	}

	/** The suffixes of a file zone or of a zone under it; null for any other zone. */
	public String getSuffixesForZone(String value) {
		// The "/" test lets a subzone such as the audio zone plus "/Rock" get the audio suffixes.
		// It keeps out a zone whose name merely begins the same way.
		for (int i = 0; i < suffixes.length; i++)
			if (value.equals(suffixes[i][0]) || value.startsWith(suffixes[i][0] + "/"))
				return suffixes[i][1];
		return null;
	}
}
