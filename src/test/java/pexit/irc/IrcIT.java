package pexit.irc;

import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.Component;
import java.awt.Container;
import java.net.Socket;

import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Assume;
import org.junit.Test;

import pexit.Main;

/** IRC from the window, against the IRC server on this machine (see IrcTest; needs a display; run after package). */
public class IrcIT {
    /** The program on the IRC server, its server's window open (the popup's Chat on the server); returns that window's tab. */
    static Container server() throws Exception {
        boolean up;
        try { new Socket("127.0.0.1", 6667).close(); up = true; } catch (Exception e) { up = false; }
        Assume.assumeTrue("an IRC server listens on 127.0.0.1:6667", up);
        start();
        Object[] server = Main.db.getZone(IrcTest.SERVER);
        now(() -> Main.ui.joinChat(server)); // popup Chat on the server
        assertTrue(await(() -> Main.ui.findComponent(1, server, null, true) != null));
        IrcTest.Member other = new IrcTest.Member("other" + (System.nanoTime() % 10000));
        assertTrue(await(() -> nick() != null)); // the name the program logs on with
        assertTrue(answered(other, "WHOIS " + nick(), " 318 ", " 311 " + other.nick + " " + nick() + " ")); // the server has taken the program's logon
        other.socket.close();
        return (Container)Main.ui.findComponent(1, server, null, true);
    }

    /**
     * Sends the command once the member is registered, and again after each answer, until an answer holds
     * the text. The server holds back commands sent faster than it takes them, and a member closed with some
     * still held stayed on it, so that this host's connections ran out for the next one.
     */
    static boolean answered(IrcTest.Member member, String command, String end, String text) throws InterruptedException {
        if (!member.await(() -> member.saw(" 001 "))) return false;
        for (int i = 0; i < 20; i++) {
            member.lines.clear();
            member.send(command);
            if (member.await(() -> member.saw(end)) && member.saw(text)) return true;
            Thread.sleep(500);
        }
        return false;
    }

    static String nick() {
        return pexit.DB.getOption(Main.db.getZone(IrcTest.SERVER), 18, "ircname");
    }

    /** Types the line in the tab's input and sends it. */
    static void typed(Container tab, String line) throws Exception {
        JTextComponent input = (JTextComponent)find(tab, k -> k instanceof JTextComponent && ((JTextComponent)k).isEditable() && k.isShowing());
        now(() -> input.setText(line));
        press(tab, "Send");
    }

    /** "/join" typed in the server's window joins the channel, and the channel's window opens. */
    @Test(timeout = 120000)
    public void channelJoinedInTheServerWindowOpensItsWindow() throws Exception {
        typed(server(), "/join #typed");
        String channel = IrcTest.SERVER + "/#typed";
        assertTrue(await(() -> Main.db.getZone(channel) != null && Main.ui.findComponent(1, Main.db.getZone(channel), null, true) != null));
    }

    /** The close box of a channel's window asks whether to leave it, and Close Connection leaves it: the other member sees the part. */
    @Test(timeout = 120000)
    public void closingAChannelsWindowLeavesIt() throws Exception {
        Container server = server();
        IrcTest.Member other = new IrcTest.Member("other" + (System.nanoTime() % 10000));
        assertTrue(other.await(() -> other.saw(" 001 "))); // registered
        other.send("JOIN #closed");
        assertTrue(other.await(() -> other.saw(" JOIN :#closed")));
        typed(server, "/join #closed");
        Component[] tab = new Component[1];
        assertTrue(await(() -> Main.db.getZone(IrcTest.SERVER + "/#closed") != null
            && (tab[0] = Main.ui.findComponent(1, Main.db.getZone(IrcTest.SERVER + "/#closed"), null, true)) != null));
        java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(tab[0]);
        later(() -> window.dispatchEvent(new java.awt.event.WindowEvent(window, java.awt.event.WindowEvent.WINDOW_CLOSING)));
        press(dialog("Close Connection?"), "Close Connection");
        assertTrue(other.await(() -> other.saw(" PART :#closed")));
        other.socket.close();
    }

    /** Delete on a channel joined by "/join" (alone in it, so its operator) leaves it on the server. */
    @Test(timeout = 120000)
    public void deletingAChannelLeavesIt() throws Exception {
        typed(server(), "/join #deleted");
        IrcTest.Member other = new IrcTest.Member("other" + (System.nanoTime() % 10000));
        assertTrue(answered(other, "NAMES #deleted", " 366 ", " #deleted :@" + nick()));
        assertTrue(await(() -> pexit.DB.getFlag(Main.db.getZone(IrcTest.SERVER + "/#deleted"), 8) == 7)); // its operator
        // the channel's node selected in the zones tree, then Edit > Delete (the action of the node's popup too)
        javax.swing.JTree tree = (javax.swing.JTree)find(Main.getFrame(), k -> k instanceof javax.swing.JTree);
        javax.swing.tree.TreePath[] node = new javax.swing.tree.TreePath[1];
        assertTrue(await(() -> {
            for (java.util.Enumeration e = ((DefaultMutableTreeNode)tree.getModel().getRoot()).depthFirstEnumeration(); e.hasMoreElements(); ) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode)e.nextElement();
                if ("#deleted".equals(n.toString())) node[0] = new javax.swing.tree.TreePath(n.getPath());
            }
            return node[0] != null;
        }));
        javax.swing.JMenuBar bar = ((javax.swing.JFrame)Main.getFrame()).getJMenuBar();
        javax.swing.JMenu edit = null;
        for (int i = 0; i < bar.getMenuCount(); i++)
            if ("Edit".equals(bar.getMenu(i).getText())) edit = bar.getMenu(i);
        javax.swing.AbstractButton delete = (javax.swing.AbstractButton)find(edit.getPopupMenu(),
            k -> k instanceof javax.swing.AbstractButton && "Delete".equals(((javax.swing.AbstractButton)k).getText()));
        now(() -> { tree.setSelectionPath(node[0]); delete.doClick(); });
        boolean left = false;
        for (int i = 0; i < 20 && !left; i++) { // the channel is empty: NAMES answers no names
            other.lines.clear();
            other.send("NAMES #deleted");
            left = other.await(() -> other.saw(" 366 ")) && !other.saw(" 353 ");
        }
        assertTrue(left);
        other.socket.close();
    }
}
