/*
 * Holds the state of one peer connection: the address split into host and port, the subprotocol
 * that drives it, a linked queue of outgoing objects, a receive buffer, and counters for messages,
 * timeouts and errors. Subclasses supply the transport through connect() and doSend(Object), which
 * connect(boolean) and the queue drain call. Objects enter through send and are written one per
 * doSend() call. An object leaves the queue only once it has been written. Connect errors, write
 * errors and queue overflow all go through failure(), where the subprotocol decides whether
 * DefaultProtocol closes the connection.
 */
package pexit;

import java.io.IOException;
import java.util.Vector;

public class Connection
{
    /**
     * These flag bits sit in the top four bits of an int, leaving the low 28 bits free;
     * STRINGFLAGS is 0xf0000000, the mask of all four, and LEAVECR is the sign bit.
     */
    public static final int STRINGFIXED = 1    << 28; /* fixed length string */
    public static final int STRINGALL   = 1    << 29; /* ends at eos, max len */
    public static final int LEAVEEOS    = 1    << 30; /* leave EOS */
    public static final int LEAVECR     = 1    << 31; /* leave CR byte */
    public static final int STRINGFLAGS = 0xf0 << 24; /* special string chars */

    /**
     * Read by addError: only every ERRORCASCADE-th call is checked, and a checked call reports
     * failure once errors exceed ERRORPERCENT percent of messages and more than ERRORMINMESSAGES
     * messages were counted.
     */
    public static int ERRORCASCADE   = 10; /* only check errors this often */
    public static int ERRORMINMESSAGES = 50; /* min messages before we close */
    public static int ERRORPERCENT   = 30; /* % of messages that can cause error */
    
    public Subprotocol subprotocol;
    public int      state         = -1;
    public Object   other;
    /**
     * Head of the outgoing queue; doSend() writes its object and moves on to next only after a
     * successful write.
     */
    public LinkedObject send;
    
    protected String host;
    protected int    port;

    public int      wantRecs;
    public long     wantBytes;
    public Class    wantClass;
    public Bytes    bytes;
    public int      flags;
    public short    messages;		/* messages sent and recieved */
    public short    timeouts;		/* idle through this many timeouts */
    public short    errors;		/* number of recovered errors */
    public byte     cascaded;		/* cascaded errors */
    /**
     * Starts at 2; close() sets 5, which makes connect refuse and failure only notify queued
     * MessageQueues, while 3 makes connect go straight to the subprotocol.
     */
    public byte	    mode	  = 2;
    /**
     * A counter rather than a flag, so every setBusy(true) needs a matching setBusy(false); a new
     * connection starts busy at 1.
     */
    protected byte  busy          = 1;
    public byte	    eos;		/* expect final EOS */
    public byte	    trust         = 0;	/* trust level with host */
    protected byte restarting; 
    protected short waitCount;
    protected short waitUntil;

    public short    waitFailure = DefaultProtocol.WAITFAILURE;
    
    /**
     * Queued items as counted by LinkedObject.count(); a value of -1 makes send refuse new items.
     */
    protected short sendCount = 0;
   
    /**************************************** public methods *****************/

    /**************************************** constructors ********************/
    /** copy constructor */
    public Connection(Connection c) { c.copyTo(this); }
    public Connection(Bytes bytes)  { this.bytes = bytes; }
    public Connection()             { this(new Bytes()); }
    
    /**************************************** busy and trust ******************/
    public void    setBusy(boolean busy) { if (busy) this.busy++;
    				       else       this.busy--; }
    public final boolean isBusy()        { return busy > 0; }
    public final int     getTrust()      { return trust; }

    /**************************************** host and port *******************/
    public final String  getHost() { return host; }
    public final void    setHost(String host) { this.host = host; }
    public final int     getPort() { return port; }
    public final void    setPort(int port) { this.port = port; }

    /**
     * Returns null for a null or empty address; otherwise the subprotocol builds the instance and
     * the address is parsed before state and other are attached.
     */
    public static Connection newConnection(String address, Subprotocol subprotocol, int state, Object other)
    {
        if (address == null || address.length() == 0) return null;
    	Connection c = subprotocol.newConnection(null);
        c.subprotocol = subprotocol;
        c.setAddress(address);
        c.state = state;
        c.other = other;
        return c;
    }
    
    /**************************************** copy ****************************/
    public void copyTo(Connection c)
    {
        // A field-by-field copy; send and bytes are references, so the copy and the source share
        // one queue and one buffer.
        c.subprotocol = subprotocol;
        c.state       = state;
        c.other       = other;
        c.send        = send;
        c.sendCount   = sendCount;
    
        c.host        = host;
	c.port        = port;
        c.wantRecs    = wantRecs;
        c.wantBytes   = wantBytes;
        c.wantClass   = wantClass;
        c.bytes       = bytes;
        c.flags       = flags;
        c.messages    = messages;
	c.timeouts    = timeouts;
        c.errors      = errors;
        c.cascaded    = cascaded;
        c.mode        = mode;
        c.busy        = busy;
        c.eos         = eos;
        c.trust       = trust;
	c.restarting  = restarting;
        c.waitCount   = waitCount;
        c.waitUntil   = waitUntil;
        c.waitFailure = waitFailure;
    }
    
    /**************************************** Server address stuff ************/
    /** break down a server address into host and port name */
    public void setAddress(String address)
    {
	// The port separator is the first ':' or, failing that, the first space. "node:7000" and "node
	// 7000" both give host "node" and port 7000. With no separator, portAt is the length,
	// substring(portAt+1) throws, and the port becomes Main.getPort(); a non-numeric port does the
	// same.
	int portAt = address.indexOf(':');
	if (portAt < 0) portAt = address.indexOf(' ');
	if (portAt < 0) portAt = address.length();
	host = address.substring(0, portAt);
	try {
	    port = Integer.parseInt(address.substring(portAt+1).trim()); 
	} catch (Exception exception) { port = Main.getPort(); }
    }

    public String getAddress()
    {
        // A port of -1 prints as nothing, giving "node:", which is also the key getPeer queries
        // by.
        return host + ":" + (port == -1 ? "" : Integer.toString(port));
    }
    public String toString() { return getAddress(); }

    /**************************************** connect *************************/
    /** connect to the host.  subclasses implement connect() */
    public boolean connect(boolean noconnect)
    {
        // A peer whose stored trust is 1 is refused before any transport work, and the connection
        // is marked closed.
        if (DefaultProtocol.getTrust(getPeer()) == 1)
	{
            mode = 5;
            return false;
	}

	try {
            // Mode 3 skips the transport connect and the trust lookup, and runs only the
            // subprotocol's connect.
            if (mode == 3)
            {
        	subprotocol.connect(this);
                return true;
            }

            // Trust is read only after the transport connect succeeds; noconnect skips the
            // subprotocol's connect.
            connect();
            initTrust();

            if (!noconnect) subprotocol.connect(this);
                
	    return true;
	
	} catch (Exception exception)
	{ failure("Connect failed: " + host + ":" + port, exception); }
        return false;
    }
    public void connect() throws Exception {}

    public void initTrust()
    {
    	/* get trust level */
        if (trust > 0) return;
        // Once trust is positive it is not looked up again; a missing peer record leaves it at
        // zero, so a later call retries.
        Object[] peer = getPeer();
        if (peer == null) return;
        trust = (byte) DefaultProtocol.getTrust(peer);
    }

    protected Object[] getPeer()
    {
        String addr = getAddress();
	// With a known port the record is fetched directly by address; with port -1 the first query
	// match is used, or null if there is none.
	if (port != -1) return Main.db.getRecord(2, 4, addr);

        Vector results = Main.db.query(2, new QueryField[] 
                    { new QueryField(4, 0, addr) }, 1, 0);
        if (results.size() == 0) return null;
        return (Object[]) results.elementAt(0);
    }
    
    /**************************************** send ****************************/
    public synchronized boolean send(Object o, boolean sync)
    {
	LinkedObject lo;

	// Set to -1 while an overflow is handled, so sends made from inside that failure are refused.
	if (sendCount == -1) return false;
	if (o instanceof LinkedObject) lo = (LinkedObject) o;
        else
        {
            // An immediate write happens only with sync, an empty queue and a successful write,
            // and it is the only path that returns true; a failed immediate write falls through
            // and the item is queued.
            if (sync && send == null && sendItem(o)) return true;
	    lo = new LinkedObject(o, null); 
	}
        sendCount += lo.count();
        
        /* dump sends when the queue gets too big */
	if (DefaultProtocol.MAXSENDCOUNT > 0 && sendCount >= DefaultProtocol.MAXSENDCOUNT)
        {
            // The count is parked at -1 during failure() so sends triggered from there are
            // refused, then restored; the new item is not queued.
            short i = sendCount;
            
            /* clean up connection */
            sendCount = -1;
            failure("send queue overflow", new IOException("send queue overflow"));
            sendCount = i;

            /* kill the send thread (if it isn't us) */
            Thread t = DefaultProtocol.findDoing(this);
            // The thread working on this connection is stopped unless it is the caller's own
            // thread.
            if (t != Thread.currentThread()) t.stop();
            
            return false;
        }
        
	if (send == null) send = lo;
	else		  send.append(lo);
        return false;
    }

    /** do work off-thread when were not busy */
    public boolean doWork() { return false; }

    protected boolean doSend()
    {
    	/* is there anything to send? */
        Object o;
	// A cheap unlocked check first, then a re-read under the lock, since send may change in
	// between.
	if (send == null) return false;
        synchronized (this) { if (send != null) o = send.object;
        		                   else return false; }

        MessageQueue sq = null;
        boolean sent = true, result = false;
        
        if (o != null)
        {
            // A MessageQueue entry sends its next message and is then told whether that message
            // went out.
            if (o instanceof MessageQueue)
            {
	    	/* send the next message of the queue */
            	sq = (MessageQueue) o;
            	o = sq.getNext();
	    }

            sent = result = sendItem(o);
            if (sq != null) sq.messageSent(this, sent, false);
        }


	// Only a successful write pops the head and decrements sendCount; a failed one leaves it for
	// the next call. A null object is popped without a write and returns false.
	if (sent)
        {
            synchronized(this) { try { send = (LinkedObject) send.next;
                                       sendCount--; }
                                   catch (Exception exception) {} }
	}
        return result;
    }

    private boolean sendItem(Object o)
    {
        boolean result = true;
        try {
            if (Main.isLogging(6))
            Main.log(6, "Send: " + this + ": " + o);
        
            // A subprotocol that implements Sender does the write and its result is returned;
            // otherwise the subclass doSend(Object) writes and success is true.
            if (subprotocol instanceof Sender) 
            	result = ((Sender) subprotocol).send(this, o);
            else doSend(o);
	    waitUntil = 0;
            return result;
        } catch (Exception exception)
        { failure("Write failed: ", exception); }
        return false;
    }
    
    protected void doSend(Object send) throws Exception {}
    protected boolean canSend() { return send != null; }

    /**************************************** error handling ******************/
    public void failure(String message, Exception exception)
    {
	// Once closed, failures are neither logged nor passed on; queued MessageQueues are only told
	// their messages failed.
	if (mode == 5)
        {
            clearSends();
            return;
	}

	int level = exception == null ? 4 : 3;
        Main.log(level, this + ": " + message + ": " + exception);
        
        // Only when the subprotocol judges the failure fatal are queues notified and the
        // connection closed.
        if (subprotocol.failure(this, exception))
        {
            clearSends();
            DefaultProtocol.close(this);
        }
    }
    
    private void clearSends()
    {
	// Notifies the queues but does not unlink them: the nodes and sendCount stay as they are.
	for (LinkedObject so = send; so != null; so = (LinkedObject) so.next)
        if (so.object instanceof MessageQueue)
            ((MessageQueue) so.object).messageSent(this, false, false);
    }
    
    /** we dont know the record boundaries - clear buffer */
    public boolean recoverable()
    {
        bytes.available = 0;
        bytes.at        = 0;
        return addError();
    }

    /** keep this many bytes, end of record here */
    public boolean recoverable(Object source, int keep, int end)
    {
        // Rewinds so the keep-end bytes before the current position are read again: with keep 5
        // and end 2, add is 3, at moves back 3 and available grows by 3. An end below 1 is raised
        // to 1. A rewind that would leave the buffer discards everything.
        if (end < 1) end = 1;                        /* keep this byte */
        int add = keep - end;

        if (add > 0)
        {
            bytes.available += add;
            bytes.at        -= add;
            
            /* keep data in buf */
            if (bytes.available > bytes.buf.length || bytes.at < 0)
            {
                bytes.available = 0;
                bytes.at        = 0;
            }
        }
        return addError();
    }

    /** increase error count */
    public boolean addError()
    {
	/* close this connection? */
	if (((cascaded++)&0xff) % ERRORCASCADE != 0) return false;
	// Only every ERRORCASCADE-th call gets here, since cascaded is read as 0..255 before it is
	// incremented. With 60 messages the limit is 60*30/100 = 18, so the 19th checked error returns
	// true; at 50 messages or fewer this never returns true.
	return ++errors > messages*ERRORPERCENT/100 && messages > ERRORMINMESSAGES;
    }

    public boolean timeout()
    {
        // Always asks to keep waiting; only the counter changes.
        timeouts++;
	
        /* try again sometime */
	return true;
    }

    /** set close mode to close */
    public void close() { mode = 5; }
    
    /**************************************** send count stuff ****************/
    public final void   setSendCount(short s) { sendCount = s; }
    /**
     * Reads the short as unsigned, so -1 is reported as 65535.
     */
    public final int    getSendCount()        { return sendCount & 0xffff; }
}
