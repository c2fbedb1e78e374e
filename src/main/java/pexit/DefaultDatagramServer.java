package pexit;

import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * The UDP listener on the port after the stream server's. Each packet arrives on a
 * DatagramConnection of its own and is offered to the subprotocols; the first to accept
 * it takes it, as with the first line on the stream server.
 */
public class DefaultDatagramServer
extends BaseServer
implements Subprotocol {

    protected DatagramSocket socket;

    public DefaultDatagramServer() {
    }

    public DefaultDatagramServer(int serverPort, InetAddress inetaddr) {
        init(serverPort, inetaddr);
    }

    public void init(int serverPort, InetAddress addr) {
        try {
            // If the socket cannot be opened, the user is told, and the listener thread is never
            // started.
            socket = Main.protocol.newDatagramSocket(serverPort, addr);
        }
        catch (Throwable e) {
            Main.status(1,
                        "DatagramServer: Could not start. Try a different port number in Preferences.");
            return;
        }
        start();
    }

    public void run() {
        // The thread runs one step below the priority it inherited.
        setPriority(getPriority()-1);
        try
        {
            for (;;)
            {
                // Each packet gets a fresh connection, because an accepting subprotocol may keep
                // it.
                DatagramConnection con = new DatagramConnection();
                con.socket = socket;
                socket.receive(con.packet);
                // A packet that arrives after quit is set is dropped, not handled.
                if (quit) break;
                handle(con);
            }
        }
        catch (Throwable e) {
            // Closing the socket during shutdown makes receive throw; that case is silent.
            if (quit) return;
            Main.log(1,"DefaultDatagramServer Internal: "+e);
        }
    }

    void handle(DatagramConnection con) {
        con.changedAddress();
        con.subprotocol=this;
        con.initTrust();
        // Packets from hosts with trust level 1 are dropped, as their stream connections are closed.
        if (con.trust==1) return;
        // The reading position is reset to the packet start, with exactly the bytes received
        // available.
        con.bytes.at=0;
        con.bytes.available=con.packet.getLength();
        gotMessage(con, con.bytes, con.bytes.available);
    }

    /**
     * Offers a packet to each subprotocol; the first to accept takes it. A subprotocol that
     * fails on it is passed over.
     */
    public boolean gotMessage(Connection con, Object obj, int length) {
        for (int x=0; x<DefaultProtocol.subprotocols.length; x++) {
            // Skipping itself keeps the loop from offering the packet back to this method.
            if (DefaultProtocol.subprotocols[x]==this) continue;

            try {
                if (DefaultProtocol.subprotocols[x].gotMessage(con,obj,length)) {
                    // The accepting subprotocol becomes the connection's owner for later calls.
                    con.subprotocol=DefaultProtocol.subprotocols[x];
                    return true;
                }
            }
            catch (Exception e) {
                Main.log(5,"DatagramServer: Message failed from "+con.getAddress()+" ("+e+")");
            }
        }
        return false;
    }

    public void connect(Connection con) {
    }

    public void close(Connection c) {
    }

    public Connection newConnection(Connection c) {
        // Datagram connections are kept as they are; any other kind is wrapped in a new one.
        return c instanceof DatagramConnection ?
        	c : new DatagramConnection(c);
    }

    public String getTitle() { return "DatagramServer"; }

    public int getVersion() { return 0x01000500; }

    public void shutdown() {
        super.shutdown();

        try {
            socket.close();
        }
        catch (Exception e) { System.out.println(e); }
    }
}
