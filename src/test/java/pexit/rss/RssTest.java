package pexit.rss;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import pexit.Main;
import pexit.NetBoot;

public class RssTest {

    /** A feed added by name and file: URL is fetched and its channel data read. */
    @Test
    public void feedFromFileIsRead() throws Exception {
        NetBoot.start();
        Client client = new Client();
        Main.addPlugin(client.getClass().getName(), client, true);
        client.loaded();
        File feed = File.createTempFile("feed", ".xml");
        Files.write(feed.toPath(), ("<rss version=\"2.0\"><channel><title>Local Test Feed</title>"
            + "<link>http://127.0.0.1:8000/</link><description>Offline</description>"
            + "<item><title>First headline</title><link>http://127.0.0.1:8000/a1</link><description>One</description></item>"
            + "</channel></rss>").getBytes());

        Channel channel = new Channel("local", feed.toURI().toString());
        channel.update();

        assertEquals("local", channel.getName());
        assertEquals("Local Test Feed", channel.getTitle());
        assertEquals("Offline", channel.getDescription());
        assertEquals("http://127.0.0.1:8000/", channel.getLink());
    }
}
