/*
 * Registers ParseHTML, writes one HTML page with a title, a description meta tag and an author
 * meta tag into a temporary folder, and makes that folder the Html zone's tracked folder.
 * Activating FolderZone scans the page, and its record must carry those three values.
 */
package pexit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pexit.DB;
import pexit.Main;
import pexit.NetBoot;
import pexit.QueryField;

/**
 * A scan fills the title, description and author of web pages from their head.
 */
public class ParseHTMLTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aScannedPageGetsTheFieldsOfItsHead() throws Exception {
		NetBoot.start();
		// The scan of the Html zone can use ParseHTML only after it is added.
		Main.addPlugin(ParseHTML.class.getName(), new ParseHTML(), true);
		File folder = tmp.newFolder();
		Files.write(new File(folder, "garden.html").toPath(), ("<html><head><title>My Garden</title>\n"
			+ "<meta name=\"description\" content=\"Roses and   tulips\">\n"
			+ "<meta name=\"author\" content=\"Ann\"></head><body>...</body></html>").getBytes());
		Object[] zone = Main.db.getZone("/Search/File/Html");
		DB.setOption(zone, 18, FolderZone.OPTIONFOLDER, "D" + folder.getPath());

		new FolderZone().activated(zone, null, 0);

		final QueryField[] inZone = {new QueryField(0, 28, zone[1])};
		assertTrue(NetBoot.await(() -> Main.db.query(1, inZone, -1, 0).size() == 1));
		Object[] page = (Object[])Main.db.query(1, inZone, -1, 0).elementAt(0);
		assertEquals("My Garden", page[3]);
		// The page has three spaces between "and" and "tulips" but one is expected, so runs of
		// whitespace in the description are collapsed.
		assertEquals("Roses and tulips", page[4]);
		assertEquals("Ann", page[5]);
	}
}
