/*
 * Adds an RSS feed through the Client plug-in's add dialog, using a local file URI as the feed
 * address. The test waits until a peer named "news" exists and its chat view shows the first
 * headline. It then rewrites the file with a second item, shortens the plug-in's idle wait to one
 * second and waits for the second headline to appear.
 */
package pexit.rss;

import static org.junit.Assert.assertTrue;
import static pexit.WindowBoot.*;

import java.awt.Dialog;
import java.io.File;
import java.nio.file.Files;

import javax.swing.text.JTextComponent;

import org.junit.Test;

import pexit.ChatTab;
import pexit.ChatViewer;
import pexit.DefaultDB;
import pexit.Main;
import pexit.Plugin;

/** A feed added from the window shows its headlines; a headline added to the feed shows at the next idle refresh. */
public class RssFeedIT {

    /**
     * Returns "" while the viewer or its text component does not exist yet, so the polling
     * predicates below need no null checks.
     */
    static String text(ChatViewer view) {
        JTextComponent t = view == null ? null : (JTextComponent)find(view, k -> k instanceof JTextComponent);
        return t == null ? "" : t.getText();
    }

    @Test(timeout = 60000)
    public void addReadAndRefresh() throws Exception {
        start();
        File feed = File.createTempFile("feed", ".xml");
        String xml = "<rss version=\"2.0\"><channel><title>Local</title><link>http://127.0.0.1:8000/</link>"
            + "<description>Offline</description><item><title>First headline</title><link>http://127.0.0.1:8000/a1</link></item></channel></rss>";
        Files.write(feed.toPath(), xml.getBytes());
        Plugin client = (Plugin)Main.db.getRecord(9, 3, "pexit.rss.Client")[10];
        // Queued with later so the test thread can go on to find and fill the dialog while it is
        // open.
        later(() -> ((pexit.Actionable)client).getActions()[0].actionPerformed(new java.awt.event.ActionEvent(Main.getFrame(), 0, "")));
        Dialog d = dialog("Add an RSS Data Feed");
        ChannelDialog cd = (ChannelDialog)find(d, k -> k instanceof ChannelDialog);
        now(() -> { cd.tName.setText("news"); cd.tURL.setText(feed.toURI().toString()); });
        press(d, "OK");
        // The peer exists only once the dialog's OK has been processed, so its presence is polled.
        assertTrue(await(() -> Main.db.getPeer(Client.PROTOCOLNO, "news", null, false, false, false) != null));
        String user = DefaultDB.toUser(Main.db.getPeer(Client.PROTOCOLNO, "news", null, false, false, false));
        assertTrue(await(() -> text(ChatTab.getChatViewer(Client.rssZoneName, user, false)).contains("First headline")));
        // The replacement puts a new item with the second headline before the existing one and
        // leaves the first headline in place.
        Files.write(feed.toPath(), xml.replace("<item>", "<item><title>Second headline</title><link>http://127.0.0.1:8000/a2</link></item><item>").getBytes());
        // the idle loop's next call comes in a second instead of 1800
        Main.db.setWaitSecs(client, 1);
        assertTrue(await(() -> text(ChatTab.getChatViewer(Client.rssZoneName, user, false)).contains("Second headline")));
    }
}
