package pexit;

import java.awt.Component;
import java.util.Hashtable;

/**
 * A set of defaults for a server.
 * Note that all documentation for Plugin prevails in this implementation.
 */
public class BaseServer extends Thread implements Plugin {

    public static final String COPYRIGHT = "Copyright (C) 2000-2002 Sample Software Inc. All rights reserved."; //$NON-NLS-1$

    protected boolean quit;

    /** Connectors by key. */
    protected Hashtable connectors = new Hashtable (10);

    protected class Connector {
        Subprotocol sp;
        Object other;
        public Connector (final Subprotocol sp, final Object other) {
            this.sp = sp;
            this.other = other;
        }
    }

    /**
     * Associates a key with a subprotocol and an object, replacing any
     * previous connector for that key.
     * @param k The key.
     * @param sp The subprotocol responsible.
     * @param name The object associated with the connector.
     */
    public void setConnector (final String k, final Subprotocol sp, final Object name) {
        synchronized (connectors) {
            connectors.put (k, new Connector (sp, name));
        }
    }

    /**
     * Get the object of the connector for a key.
     * @param k The key in the lookup table.
     * @param sp Subprotocol responsible.
     * @return The connector object or null.
     * @see #setConnector(String, Subprotocol, Object)
     * @see #addToConnector(String,Subprotocol,Object)
     * @see #removeFromConnector(String,Subprotocol,Object)
     */
    public Object getConnector (final String k, final Subprotocol sp) {
        // This read isn't synchronized on connectors; Hashtable.get synchronizes by itself.
        final Connector con = (Connector)connectors.get (k);
        // The object is returned only to the subprotocol that owns the connector.
        if (con != null && con.sp == sp) {
            return con.other;
        } else {
            return null;
        }
    }

    /**
     * Add a value to a connector. If there is currently a Connector object then
     * the value is appended to the other field in a list.
     * @param k The key in the lookup table.
     * @param sp The subprotocol responsible.
     * @param other A object to set as the other field.
     */
    public void addToConnector (final String k, final Subprotocol sp, final Object other) {
        synchronized (connectors) {
            final Connector con = (Connector)connectors.get (k);
            if (con != null && con.sp == sp) {
                if (con.other == null) {
                    con.other = other;
                } else if (con.other instanceof LinkedObject) {
                    ((LinkedObject)con.other).append (new LinkedObject (other, null));
                } else {
                    // The second value turns a single object into a LinkedObject list, keeping the
                    // first value at the head.
                    con.other = new LinkedObject (con.other, new LinkedObject (other, null));
                }
            } else {
                // A connector owned by another subprotocol is replaced, not added to.
                connectors.put (k, new Connector (sp, other));
            }
        }
    }
    /**
     * The reverse of addToConnector().
     * @param k The key in the lookup table.
     * @param sp The subprotocol responsible.
     * @param other The object to remove.
     */
    public void removeFromConnector (final String k, final Subprotocol sp, final Object other) {
        synchronized (connectors) {
            final Connector con = (Connector)connectors.get (k);
            // A connector owned by a different subprotocol is left alone.
            if (con != null && con.sp == sp) {
                if (con.other instanceof LinkedObject) {
                    con.other = ((LinkedObject)con.other).remove (new LinkedObject (other, null));
                    // The key stays while the list still has entries; if it becomes empty, or
                    // other isn't a list, the whole key is removed.
                    if (con.other != null) {
                        return;
                    }
                }
                connectors.remove (k);
            }
        }
    }

    /**
     * Offers the message to every other subprotocol. The first one that handles
     * it becomes the connection's subprotocol; if none does, the connection is
     * closed.
     * @return True if the message was handled.
     */
    public boolean gotMessage (final Connection con, final Object msg, final int group) {
        // Calling toString throws NullPointerException for a null msg before any subprotocol sees
        // it.
        msg.toString ();
        for (int vi = 0; vi < DefaultProtocol.subprotocols.length; ++vi) {
            // Skipping itself stops this server from getting its own message back.
            if (DefaultProtocol.subprotocols[vi] == this) {
                continue;
            }
            if (DefaultProtocol.subprotocols[vi].gotMessage (con, msg, group)) {
                con.subprotocol = DefaultProtocol.subprotocols[vi];
                if (con.subprotocol instanceof SubFile) {
                    final String addr = con.getAddress ();
                    if (!con.host.equals (Main.getMyIP ()) && !con.host.equals (Main.getMyExternalIP ())) {
                        // remember the connection in the peer record
                        final Object[] peer = Main.db.getPeer (DefaultProtocol.getSubprotocolNo (con.subprotocol), null, addr);
                        // Index 18 of the peer record holds the live connection.
                        peer[18] = con;
                    }
                }
                return true;
            }
        }
        // If no subprotocol takes the message, the connection is closed.
        DefaultProtocol.close (con);
        return false;
    }

    /**
     * @see Plugin#newConnection()
     */
    public Connection newConnection () {
        return new Connection ();
    }

    /**
     * @see Plugin#failure(Connection, Exception)
     */
    public boolean failure (final Connection c, final Exception e) {
        return true;
    }

    /**
     * @see Plugin#load()
     */
    public boolean load () {
        return true;
    }

    /**
     * @see Plugin#loaded()
     */
    public void loaded () {
    }

    public void save () {
    }

    public void shutdown () {
        quit = true;
    }

    /**
     * Returns the version of this plugin.
     */
    public int getVersion () {
        // Version number as a packed integer.
        return 16778496;
    }

    /**
     * Handles a named command. The default does nothing.
     * @see Plugin#call(String, Object)
     */
    public void call (final String cmd, final Object o) {
    }

    /**
     * Returns an about panel for display in a JOptionPane, for example.
     * @return an about panel or null.
     * @see Plugin#getAbout()
     */
    public java.awt.Component getAbout () {
        return DefaultPlugin.getAbout (this);
    }

    public boolean stack (final Plugin p) {
        return false;
    }

    public java.lang.String toString () {
        return DefaultPlugin.toString (this);
    }

    /**
     * Return a description of the server.
     * @return The description.
     * @see Plugin#getTitle()
     */
    public String getTitle () {
        return "BaseServer";
    }

    // Implementation methods -----------------------------------------------------------

    /**
     * Is this server a zone controller?
     * @return false.
     */
    public boolean isZoneController () {
        return false;
    }

    /**
     * Returns the protocols of this server.
     * 
     * @return null by default.
     */
    public String getProtocols () {
        return null;
    }

}
