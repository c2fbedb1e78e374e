package pexit.iacustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import installer.StandInInstaller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pexit.Main;
import pexit.NetBoot;

/**
 * The installer's custom actions, each run by the stand-in installer as an installer runs them.
 */
public class InstallerActionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uninstallDeletesTheDatabaseFilesOfTheInstallFolderOnly() throws Exception {
		File home = tmp.newFolder("home");
		// The three database files end in .pex, with or without a further suffix. The jar and the
		// log must be left.
		String[] names = {"configuration.pex", "peers.pex.bak", "library.pex.new", "pexit.jar", "log.txt"};
		for (int i = 0; i < names.length; i++)
			new File(home, names[i]).createNewFile();
		String[] actions = {"pexit.iacustom.Uninstall"};

		// Installed first, so uninstall meets the folder as an install leaves it.
		StandInInstaller.install(home.getPath(), actions);
		StandInInstaller.uninstall(home.getPath(), actions);

		String[] left = home.list();
		Arrays.sort(left);
		assertEquals(Arrays.asList("log.txt", "pexit.jar"), Arrays.asList(left));
	}

	@Test
	public void actionReplacesTheIconWithTheOneShipped() throws Exception {
		File home = tmp.newFolder("home");
		Files.write(new File(home, "pexit.ico").toPath(), "old".getBytes());
		Files.write(new File(home, "tpexit.ico").toPath(), "new".getBytes());

		StandInInstaller.install(home.getPath(), new String[] {"pexit.iacustom.Action"});

		assertEquals("new", new String(Files.readAllBytes(new File(home, "pexit.ico").toPath())));
		assertFalse(new File(home, "tpexit.ico").exists());
	}

	/**
	 * PexKiller reads the port and password from the configuration.pex the program saved, greets
	 * the program there with the line Peer accepts and asks it, in a WAKEUP header, to shut down.
	 */
	@Test
	public void pexKillerAsksTheProgramOnTheConfiguredPortToShutDown() throws Exception {
		NetBoot.start();
		// Port 0 takes any free port. Whatever PexKiller sends lands on this socket.
		ServerSocket program = new ServerSocket(0);
		Main.db.setParameter("Pexit", new Byte((byte)3), new Integer(program.getLocalPort()));
		Main.db.setParameter("Pexit", new Byte((byte)100), "secret");
		String home = Main.home;
		// save writes under Main.home, so home points at the temporary folder only for the save
		// and is put back even if the save throws.
		Main.home = tmp.newFolder("home").getPath() + File.separator;
		try {
			Main.db.save(0);
		}
		finally {
			Main.home = home;
		}

		// The same folder the configuration was saved into, or PexKiller finds no port.
		StandInInstaller.install(tmp.getRoot() + File.separator + "home", new String[] {"pexit.iacustom.PexKiller"});

		// accept blocks until PexKiller connects. readAllBytes then waits until it closes its
		// side.
		Socket s = program.accept();
		byte[] got = new DataInputStream(s.getInputStream()).readAllBytes();
		s.close();
		program.close();
		String text = new String(got, "ISO-8859-1");
		String greeting = "Copyright (C) 2000 Northwind Ltd/1.0\n";
		assertTrue(text.startsWith(greeting));
		String shutdown = "SHUTDOWN secret\n";
		int at = text.indexOf(shutdown);
		// A 24-byte header comes before the shutdown line. Its byte 16 is the state.
		assertTrue(at >= 24);
		assertEquals(17, got[at - 24 + 16]); // the header's state: WAKEUP
		// between them the pong, a QueryRecord: its parent, then the size of the record
		ByteBuffer pong = ByteBuffer.wrap(got, greeting.length(), 8).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0, pong.getInt());
		assertEquals(at - 24 - greeting.length() - 8, pong.getInt());
	}
}
