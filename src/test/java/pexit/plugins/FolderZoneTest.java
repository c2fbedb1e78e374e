/*
 * Points the Text zone's folder option at a temporary folder holding two empty files and then
 * activates FolderZone on that zone. Once the zone holds two records, the first record's path must
 * lie inside that folder.
 */
package pexit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pexit.DB;
import pexit.Main;
import pexit.NetBoot;
import pexit.QueryField;

/**
 * The zone option "Auto-track files in folder": opening the zone rescans its folder.
 */
public class FolderZoneTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void openingTheZoneTracksTheFilesOfItsFolder() throws Exception {
		NetBoot.start();
		File folder = tmp.newFolder();
		new File(folder, "notes.txt").createNewFile();
		new File(folder, "readme.txt").createNewFile();
		final Object[] zone = Main.db.getZone("/Search/File/Text");
		// The option value is the folder path with a leading "D", the same form the other folder
		// tests use.
		DB.setOption(zone, 18, FolderZone.OPTIONFOLDER, "D" + folder.getPath());

		new FolderZone().activated(zone, null, 0);

		final QueryField[] inZone = {new QueryField(0, 28, zone[1])};
		// The scan runs without blocking this thread, so the count is polled until it reaches 2.
		assertTrue(NetBoot.await(() -> Main.db.query(1, inZone, -1, 0).size() == 2));
		Vector files = Main.db.query(1, inZone, -1, 0);
		String first = (String)((Object[])files.elementAt(0))[8];
		assertEquals(folder.getPath(), new File(first).getParent());
	}
}
