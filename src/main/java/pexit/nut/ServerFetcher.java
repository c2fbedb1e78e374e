/*
 * A background thread downloads the nut peer and server lists from two HTML pages into data files.
 * It then installs managers built from those files on the client.
 */
package pexit.nut;

import java.net.URL;
import java.util.Vector;

import pexit.Main;
import pexit.RedirectionManager;
import pexit.ServerListParser;

class ServerFetcher extends Thread {
    private final Client client;
    ServerFetcher (Client client) {
        this.client = client;
    }
    public void run() {
        setPriority(getPriority()+2);

        String serverFile = Main.getData()+"nutservers.txt";
        String peerFile = Main.getData()+"nutpeers.txt";
        ServerListParser parser = new ServerListParser();
        // Each download has its own try block, so a failed peer fetch still lets the server list
        // be tried. On failure the matching manager is not replaced.
        try {
            parser.parseHTML(new URL("http://peerlist.example/nut/peers.html"),
                    peerFile, new int[] {3}, null);
            // Peers go through ClientManager so that bad entries are pruned as they are picked.
            client.setPeerFileManager(new ClientManager(client, client.readFile(peerFile, new Vector())));
        } catch (Exception e) {
        }
        try {
            parser.parseHTML(new URL("http://peerlist.example/nut/servers.html"),
                    serverFile, new int[] {2}, null);
            client.setServerManager(new RedirectionManager(client.readFile(serverFile, new Vector()), null));
        } catch (Exception e) {
        }
    }
}
