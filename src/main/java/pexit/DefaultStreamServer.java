/*
 * Accepts TCP connections on its own thread and routes each one. A socket from a host with a
 * pending connector goes straight to that connector's subprotocol. Any other connection is set to
 * read one string, and gotMessage offers it to every other registered subprotocol until one claims
 * it; the connection is closed if none does.
 */
package pexit;

import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

  public class DefaultStreamServer
  extends BaseServer
  implements Subprotocol {

    public static final String COPYRIGHT =
      "Copyright (C) 2000-2002 Sample Software Inc. All rights reserved.";

    protected ServerSocket socket;

    public DefaultStreamServer() {
    }

    public DefaultStreamServer(int serverPort, InetAddress inetaddr) {
        init(serverPort, inetaddr);
    }

    public void init(int serverPort, InetAddress addr) {
      System.out.println("*************** " +serverPort);
        try {
           // A backlog of 50 is requested. If the socket cannot be created, the failure is
           // reported and the accept thread is never started.
           socket = Main.protocol.newServerSocket(serverPort, 50, addr);
        }
        catch (Throwable e) {
            Main.status(1,
                        "StreamServer: Could not start. Try a different port number in Preferences.");
            return;
        }
        start();
    }

    public void run() {
        // The accept loop runs one step below the priority the thread had when it started.
        setPriority(getPriority()-1);
        try
        {
            for (;;)
            {
                Socket sock = socket.accept();
    						
                // Once quit is set, the socket accepted last is not handled and the loop ends; an
                // exception thrown while quit is set is not logged.
                if (quit) break;
                handle(sock);
            }
        }
        catch (Throwable e) {
            if (quit) return;
            Main.log(1,"DefaultStreamServer Internal: "+e);
        }
    }

    void handle(Socket sock) {
        StreamConnection con = Main.newConnection();
        con.socket=sock;

        initConnection(con);

        // Connections whose trust is 1 after initTrust are closed before any stream is opened.
        if (con.trust==1) {
            DefaultProtocol.close(con);
            return;
        }
        try {
            con.socket.setSoTimeout(DefaultProtocol.SOTIMEOUT);
            con.socket.setTcpNoDelay(true);
      			con.is = con.socket.getInputStream();
      			con.os = new BufferedOutputStream(con.socket.getOutputStream());
            connect(con);
        }
        catch (Exception e) {
            Main.status(2,
                        "StreamServer: Connect failed from "+
                        con.host+" ("+e+")");
        }
    }

    protected void initConnection(Connection con) {
      con.subprotocol=this;
      con.initTrust();
    }

    public void connect(Connection con) throws Exception {
        final String addr=con.getAddress();

        // strip the port to get the host
        int pos=addr.indexOf(':');
        // Only the part before the first colon is used as the key, so "host:4000" becomes "host";
        // a colon at index 0 leaves the address whole.
        final String host=pos > 0 ? addr.substring(0, pos) : addr;

         // The shared connectors map is read and changed under its lock. A matching connector is
         // removed before the connection is passed to its subprotocol.
         synchronized (connectors) {
            final Connector connector=(Connector)connectors.get(host);
            if (connector != null) {
                removeFromConnector(host,connector.sp,connector.other);
                con=connector.sp.newConnection(con);
                con.other=connector.other;
                connector.sp.connect(con);
            }
            else { // connector==null
                // Without a connector, the connection is set to read a string of at least one byte
                // that ends at byte value 10.
                con.wantBytes=1;
                con.wantClass=ScanStruct.clString;
                con.eos=10;
            }
        }
        DefaultProtocol.addConnection(con);
    }


    public boolean gotMessage(Connection con, Object obj, int length) {
        final String s=obj.toString();

        // The first other subprotocol whose gotMessage accepts the message takes over the
        // connection. If its newConnection returns a different object, that object replaces the
        // old one in the protocol's connections.
        for (int x=0; x<DefaultProtocol.subprotocols.length; x++) {
            if (DefaultProtocol.subprotocols[x]==this) continue;

            if (DefaultProtocol.subprotocols[x].gotMessage(con,obj,length)) {
                con.subprotocol=DefaultProtocol.subprotocols[x];
                Connection c=con.subprotocol.newConnection(con);
                if (c!=con) {
                    Main.protocol.removeConnection(con);
                    DefaultProtocol.addConnection(c);
                }
                return true;
            }
        }
        DefaultProtocol.close(con);
        return false;
    }

    public void close(Connection c) {

    }

    public Connection newConnection(Connection c) {
        // A StreamConnection is reused as it is; any other connection is replaced by a new
        // StreamConnection, and none of the old connection's fields are passed to it.
        return c instanceof StreamConnection ?
        	c : new StreamConnection();
    }

    public String getTitle() { return "StreamServer"; }


    public int getVersion() { return 0x01000500; }

    public void shutdown() {
        super.shutdown();

        try {
            socket.close();
        }
        catch (Exception e) { System.out.println(e); }
    }
  }
