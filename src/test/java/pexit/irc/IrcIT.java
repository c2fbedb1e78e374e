package pexit.irc;

import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.Container;
import java.net.Socket;

import javax.swing.text.JTextComponent;

import org.junit.Assume;
import org.junit.Test;

import pexit.Main;

/** IRC from the window, against the IRC server on this machine (see IrcTest; needs a display; run after package). */
public class IrcIT {
    /** "/join" typed in the server's window joins the channel, and the channel's window opens. */
    @Test(timeout = 120000)
    public void channelJoinedInTheServerWindowOpensItsWindow() throws Exception {
        boolean up;
        try { new Socket("127.0.0.1", 6667).close(); up = true; } catch (Exception e) { up = false; }
        Assume.assumeTrue("an IRC server listens on 127.0.0.1:6667", up);
        start();
        Object[] server = Main.db.getZone(IrcTest.SERVER);
        now(() -> Main.ui.joinChat(server)); // popup Chat on the server
        assertTrue(await(() -> Main.ui.findComponent(1, server, null, true) != null));
        IrcTest.Member other = new IrcTest.Member("other" + (System.nanoTime() % 10000));
        assertTrue(other.await(() -> { // the server has taken the program's logon
            other.send("WHOIS " + pexit.DB.getOption(server, 18, "ircname"));
            return other.saw(" 311 " + other.nick + " " + pexit.DB.getOption(server, 18, "ircname") + " "); }));
        Container tab = (Container)Main.ui.findComponent(1, server, null, true);
        JTextComponent input = (JTextComponent)find(tab, k -> k instanceof JTextComponent && ((JTextComponent)k).isEditable() && k.isShowing());
        now(() -> input.setText("/join #typed"));
        press(tab, "Send");
        String channel = IrcTest.SERVER + "/#typed";
        assertTrue(await(() -> Main.db.getZone(channel) != null && Main.ui.findComponent(1, Main.db.getZone(channel), null, true) != null));
        other.socket.close();
    }
}
