package pexit.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.Test;

import pexit.DB;
import pexit.Main;
import pexit.NetBoot;
import pexit.pex.Other;

/**
 * An audio conversation between two programs on this machine (Other, each run by main below, its
 * own audio ports, a WAV file of a 440 Hz tone as capture device): alice calls from her chat with
 * bob, bob accepts in his chat view, each hears the other's tone (written to its downloads),
 * alice hangs up, and her next call bob rejects.
 */
public class PhoneIT {

    @Test(timeout = 300000)
    public void callAcceptedHeardHungUpThenRejected() throws Exception {
        NetBoot.ui();
        Other.main = PhoneIT.class.getName();
        Other alice = new Other("alice"), bob = null;
        try {
            // bob knows alice (Known or better: her invitation pops up his chat with her)
            DB.setFlag(Main.db.getPeer(0, "alice", "127.0.0.1:" + alice.port), 15, 6);
            bob = new Other("bob");
            Other b = bob;
            run(alice, "add 2 /~/Peer bob 127.0.0.1:" + bob.port);
            run(alice, "call");
            assertTrue(await(() -> out(alice).contains("Audio conversation starting") && out(b).contains("Audio conversation starting")));
            assertTrue(await(() -> wav(alice) != null && wav(b) != null));
            Thread.sleep(4000);
            run(alice, "call");
            assertTrue(await(() -> out(b).contains("Disconnected audio")));
            for (File f : new File[] { wav(alice), wav(bob) }) {
                // a recording is complete (its length written) once its side has closed the call
                assertTrue(await(() -> pcm(f).length > 0));
                assertEquals(440, frequency(pcm(f)), 5);
            }
            run(alice, "call");
            assertTrue(await(() -> out(alice).contains("Audio conversation was rejected")));
        }
        finally {
            alice.stop();
            if (bob != null) bob.stop();
        }
    }

    /** Has the other run a step of main (one at a time). */
    static void run(Other other, String step) throws Exception {
        File f = new File(other.home, "step");
        Files.write(f.toPath(), step.getBytes());
        assertTrue(await(() -> !f.exists()));
    }

    static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
        return done.getAsBoolean();
    }

    static String out(Other other) {
        try {
            return new String(Files.readAllBytes(new File(other.home, "out.txt").toPath()), "ISO-8859-1");
        } catch (Exception e) {
            return "";
        }
    }

    static byte[] pcm(File wav) {
        try {
            return AudioSystem.getAudioInputStream(wav).readAllBytes();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    static File wav(Other other) {
        File[] f = new File(other.home, "downloads").listFiles((d, n) -> n.startsWith("phone-"));
        return f == null || f.length == 0 ? null : f[0];
    }

    static void all(Container c, java.util.List<Component> l) {
        for (Component k : c.getComponents()) {
            l.add(k);
            if (k instanceof Container) all((Container)k, l);
        }
    }

    /**
     * The other program: its own audio ports, a tone as capture device; answers the first
     * invitation with Accept and later ones with Reject; runs the steps of the test (a line of
     * pexit.rc, or "call": Start an Audio Conversation / Disconnect Audio in its chat with bob);
     * prints its chat as it changes.
     */
    public static void main(String[] args) throws Exception {
        File tone = File.createTempFile("tone", ".wav");
        // longer than the call, as a microphone goes on: the peer whose receiver comes up last (a
        // second or more later on a busy machine) still hears it
        tone(tone, 440, 20);
        System.setProperty("pexit.phone.capture", tone.getPath());
        System.setProperty("pexit.phone.port", "" + freePort());
        new Thread(() -> Main.main(args)).start();
        String shown = "";
        Set<Component> answered = new HashSet<>();
        for (;; Thread.sleep(500)) {
            java.util.List<Component> l = new java.util.ArrayList<>();
            for (Window w : Window.getWindows())
                if (w.isShowing()) all(w, l);
            String chat = "";
            for (Component k : l) {
                if (k instanceof JTextComponent) chat += ((JTextComponent)k).getText();
                // the buttons of a new invitation: Accept for the first, Reject after
                if (k instanceof Phone.ARButton && answered.add(k)
                    && ((AbstractButton)k).getText().equals(answered.size() <= 2 ? "Accept" : "Reject"))
                    SwingUtilities.invokeLater(((AbstractButton)k)::doClick);
            }
            if (!chat.equals(shown)) System.out.println(shown = chat);
            File step = new File(Main.getHome(), "step");
            if (!step.exists() || Main.getMain() == null) continue;
            String s = new String(Files.readAllBytes(step.toPath()));
            if (s.equals("call")) {
                Object[] bob = Main.db.getPeer(0, "bob", null, false, false, false);
                SwingUtilities.invokeAndWait(() -> {
                    if (Main.ui.getChatViewer(null, pexit.DefaultDB.toUser(bob)) == null) Main.ui.newChatWindow(null, bob);
                    Main.ui.enableMenus(Main.ui.getTab(Main.ui.getChatViewer()));
                });
                pexit.Action call = ((pexit.Actionable)Main.db.getRecord(9, 3, Phone.class.getName())[10]).getActions()[0];
                SwingUtilities.invokeLater(() -> call.actionPerformed(new ActionEvent(Main.getFrame(), 0, "")));
            }
            else Main.getMain().runControl(s);
            step.delete();
        }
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
