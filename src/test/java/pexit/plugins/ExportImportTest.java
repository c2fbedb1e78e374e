/*
 * Round-trips one record through a pipe-delimited file. A record with a title, a path and a number
 * is added to /Search/Classified and exported. The zone's records are removed, then the file is
 * imported and the three values must come back.
 */
package pexit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pexit.Main;
import pexit.NetBoot;
import pexit.QueryField;

/**
 * File > Export and File > Import of a zone's library records as delimited text.
 */
public class ExportImportTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void exportedRecordsComeBackOnImport() throws Exception {
		// Marks the test as skipped, not failed, when there is no display, since NetBoot.ui()
		// needs one.
		assumeFalse(GraphicsEnvironment.isHeadless());
		NetBoot.ui();
		Object[] zone = Main.db.getZone("/Search/Classified");
		QueryField[] inZone = {new QueryField(0, 28, zone[1])};
		Object[] rec = Main.db.newRecord(zone);
		rec[3] = "Home page";
		rec[8] = "/pages/index.html";
		rec[9] = new Long(1234);
		Main.db.addRecord(1, rec);
		File file = new File(tmp.getRoot(), "html.txt");

		Export.exportFile(file.getPath(), "|", 1, zone);
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(1, lines.size());
		// Each exported line starts with the record's zone path followed by the delimiter.
		assertTrue(lines.get(0).startsWith("/Search/Classified|"));
		Main.db.query(1, inZone, -1, 1); // deletes them
		Import.importFile(file.getPath(), "|", 1);

		// A final argument of 0 only reads the records, unlike the deleting query above.
		Vector back = Main.db.query(1, inZone, -1, 0);
		assertEquals(1, back.size());
		Object[] got = (Object[])back.elementAt(0);
		assertEquals("Home page", got[3]);
		assertEquals("/pages/index.html", got[8]);
		assertEquals(1234L, ((Number)got[9]).longValue());
	}
}
