/*
 * Registers TunePlayer for ".tune" files, writes a three-entry m3u playlist, plays it with
 * ListHandler and waits until TunePlayer has received all three entries. The assertion checks
 * their order. TunePlayer reports each entry as finished from its own thread 100 ms later, so the
 * handler hears of each entry's end without blocking.
 */
package pexit.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pexit.Copier;
import pexit.DefaultPlugin;
import pexit.Handler;
import pexit.HandlerCallback;
import pexit.Main;
import pexit.NetBoot;

/**
 * Playing a playlist hands its entries, in order, to the player of each entry's type.
 */
public class ListHandlerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A player of ".tune" files that notes what it plays and, a moment later, reports it played through. */
	public static class TunePlayer extends DefaultPlugin implements Handler {
		/**
		 * Static so the test can read what the player was given; the Vector is shared by every
		 * TunePlayer instance.
		 */
		static Vector played = new Vector();
		public String getSuffixes() { return ".tune"; }
		/**
		 * The copier and record-based entry points do nothing here; the playlist reaches the
		 * player only through the file-based handle.
		 */
		public Copier getCopier(int t, String type, String suffix, int size, long offset, long rate,
			InputStream in, OutputStream out) { return null; }
		public Object handle(String mimeType, Object[] record, boolean high, HandlerCallback lc) { return null; }
		public void handle(Copier tc, long size, boolean high, HandlerCallback lc) {}
		/**
		 * Notes the file, then returns it as the running object that stop() would later receive.
		 */
		public Object handle(final String file, boolean high, final HandlerCallback lc) {
			played.addElement(file);
			new Thread(() -> {
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) {
				}
				// Reports the entry as played from a separate thread after the pause, like a
				// player finishing on its own.
				lc.handled(file, 1);
			}).start();
			return file;
		}
		public void stop(Object running) {}
	}

	@Test
	public void aPlaylistPlaysItsEntriesInOrder() throws Exception {
		NetBoot.start();
		Main.addPlugin(TunePlayer.class.getName(), new TunePlayer(), true);
		File list = new File(tmp.getRoot(), "evening.m3u");
		Files.write(list.toPath(), "/music/first.tune\n/music/second.tune\n/music/third.tune\n".getBytes());

		// No callback is passed, so the test learns of progress only through TunePlayer.played.
		new ListHandler().handle(list.getPath(), false, null);

		assertTrue(NetBoot.await(() -> TunePlayer.played.size() == 3));
		List<String> expected = Arrays.asList("/music/first.tune", "/music/second.tune", "/music/third.tune");
		// Vector.equals compares with any List element by element, in order, so a reordered
		// playlist fails the test.
		assertEquals(expected, TunePlayer.played);
	}
}
