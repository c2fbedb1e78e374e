package pexit.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pexit.Address;
import pexit.Main;

/**
 * The audio of a conversation, sent and received by two media managers on this machine. With no
 * sound card, a WAV file is the capture device and the receivers write what arrives to files.
 */
public class MediaManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theCapturedSoundArrivesAtTheOtherSide() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless()); // JMF needs a display
		File dir = tmp.newFolder();
		Field downloads = Main.class.getDeclaredField("downloadsDir");
		downloads.setAccessible(true);
		Object was = downloads.get(null);
		downloads.set(null, dir.getPath() + File.separator);
		try {
			converse(dir);
		}
		finally {
			downloads.set(null, was);
			System.clearProperty("pexit.phone.capture");
		}
	}

	void converse(File dir) throws Exception {
		File capture = new File(tmp.getRoot(), "capture.wav");
		tone(capture, 440, 2);
		System.setProperty("pexit.phone.capture", capture.getPath());
		String ip = InetAddress.getLocalHost().getHostAddress();
		int a = freePort(), b = freePort();

		// The local ports are taken when the streams are opened.
		MediaManager caller = new MediaManager(), callee = new MediaManager();
		assertTrue(caller.isAbled);
		caller.start();
		callee.start();
		setPort(b);
		callee.openMediaStreams(ip + ":" + a + "\t" + ip + ":" + (a + 1));
		setPort(a);
		caller.openMediaStreams(ip + ":" + b + "\t" + ip + ":" + (b + 1));
		Thread.sleep(5000);
		caller.stop();
		callee.stop();

		File[] got = dir.listFiles();
		assertEquals(2, got.length);
		for (int i = 0; i < got.length; i++) {
			AudioInputStream in = AudioSystem.getAudioInputStream(got[i]);
			byte[] pcm = in.readAllBytes();
			assertTrue(pcm.length > 8000); // more than half a second
			assertEquals(440, frequency(pcm), 5);
		}
	}

	@Test
	public void withNoStunServerAnsweringThePortIsMappedToThisMachine() throws Exception {
		DatagramSocket silent = new DatagramSocket();
		System.setProperty("pexit.stun", "127.0.0.1:" + silent.getLocalPort());
		try {
			int port = freePort();
			Address mapped = new MediaManager().getMappingFor(port);
			assertEquals(InetAddress.getLocalHost().getHostAddress() + ":" + port, mapped.toString());
			new DatagramSocket(port).close(); // the port is free again
		}
		finally {
			System.clearProperty("pexit.stun");
			silent.close();
		}
	}

	static void setPort(int port) {
		MediaManager.AUDIO_PORT = port;
		MediaManager.AUDIOC_PORT = port + 1;
	}

	/** A free even port whose next port is free too. */
	static int freePort() throws Exception {
		for (;;) {
			DatagramSocket s = new DatagramSocket();
			int port = s.getLocalPort() & ~1;
			s.close();
			try {
				new DatagramSocket(port).close();
				new DatagramSocket(port + 1).close();
				return port;
			}
			catch (Exception e) {
			}
		}
	}

	/** Writes seconds of a sine at hz, 8 kHz 16-bit mono. */
	static void tone(File file, int hz, int seconds) throws Exception {
		byte[] b = new byte[8000 * 2 * seconds];
		for (int i = 0; i < b.length / 2; i++) {
			short s = (short)(8000 * Math.sin(2 * Math.PI * hz * i / 8000.0));
			b[2 * i] = (byte)s;
			b[2 * i + 1] = (byte)(s >> 8);
		}
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, b.length / 2),
			AudioFileFormat.Type.WAVE, file);
	}

	/**
	 * The frequency of 8 kHz 16-bit little-endian samples, from their zero crossings between the
	 * first and the last loud sample.
	 */
	static double frequency(byte[] pcm) {
		short[] s = new short[pcm.length / 2];
		int first = -1, last = 0, crossings = 0;
		for (int i = 0; i < s.length; i++) {
			s[i] = (short)((pcm[2 * i] & 0xff) | pcm[2 * i + 1] << 8);
			if (Math.abs(s[i]) > 4000) {
				if (first < 0) first = i;
				last = i;
			}
		}
		for (int i = first + 1; i <= last; i++)
			if ((s[i] < 0) != (s[i - 1] < 0)) crossings++;
		return crossings / 2.0 / ((last - first) / 8000.0);
	}
}
