/*
 * Keeps one outgoing MessageQueue per peer in a static Vector shared by all instances, and creates
 * queues on demand through getMessageQueue, which first looks one up with findMessageQueue. On
 * each IDLE call, every queue that reports itself ready sends its next item, and the idle wait is
 * 60 seconds. Queues are restored from a database file in loaded() and written back in shutdown().
 * Each peer is stored as a sub-vector whose first element is the peer's user name, followed by its
 * queued items. The constructor assigns the static Vector, so an instance must be built before the
 * static methods are called.
 */
package pexit;

import java.util.Vector;

public class MessageQueueFactory extends DefaultPlugin implements Idleable
{
    public static String TITLE = "MessageQueueFactory";

    private static String fileName = "queues.pex";

    /**
     * Shared by every instance; get and find lock on this Vector itself.
     */
    private static Vector queues;

    public MessageQueueFactory()
    {
        super();
        queues = new Vector();
    }

    public static MessageQueue getMessageQueue(Object[] peer)
    {
      // The lookup and the insert run under one lock, so concurrent callers for the same peer end
      // up with a single queue.
      synchronized (queues)
      {
        MessageQueue queue = findMessageQueue(peer);
        
        if (queue != null)
            return queue;

        queue = new MessageQueue();
        queue.setPeer(peer);
        queues.addElement(queue);

        return queue;
      }
    }

    public static MessageQueue findMessageQueue(Object[] targetPeer)
    {
      synchronized (queues)
      {
        // A null peer never matches a queue.
        if (targetPeer == null)
            return null;
      
        int size = queues.size();
      
        for (int i = 0; i < size; i++)
        {
            MessageQueue q = (MessageQueue) queues.elementAt(i);
            Object[] peer = q.getPeer();
            
            // Arrays do not override equals, so this compares references: a queue matches only the
            // very same peer array object.
            if (peer != null && peer.equals(targetPeer))
                return q;
        }
        return null;
      }
    }

    public void loaded()
    { 
        loadQueues(); 
    }

    public void call(String what, Object o)
    {
        if (!what.equals("IDLE"))
            return;
            
        // The size is read once, so a queue added during this loop is served on the next idle
        // call.
        int size = queues.size();
        for (int i = 0; i < size; i++)
        {
            MessageQueue q = (MessageQueue) queues.elementAt(i);
            if (q.isReadyToSend())
                q.sendNext();
        }
    }

    public void shutdown()
    {
        saveQueues();
    }
    
    private void loadQueues()
    {
        Vector v = (Vector) Main.db.load(fileName);
        // A null result leaves the current set of queues unchanged.
        if (v == null)
            return;
        
        for (int i = 0; i < v.size(); i++)
        {
            Vector sub = (Vector) v.elementAt(i);
            
            // first element is the peer's user name
            Object[] peer = Main.db.getPeer((String)sub.elementAt(0));
            // An entry whose user name no longer resolves to a peer is skipped, and its stored
            // items are dropped.
            if (peer == null)
                continue;
            // After the name is removed, the sub-vector holds only items, which are converted to a
            // Queueable array.
            sub.removeElementAt(0);
            
            // Reuses an existing queue for this peer if one exists, so stored items are added to
            // it rather than replacing it.
            MessageQueue queue = getMessageQueue(peer);
            queue.add((Queueable[])pexit.util.Util.vectorToArray(sub, Queueable.class));
        }
    }
    
    private void saveQueues()
    {
        Vector v = new Vector();
        
        for (int i = 0; i < queues.size(); i++)
        {
            MessageQueue q = (MessageQueue)queues.elementAt(i);
            Vector sub = q.getAllQueued();
            
            // Queues with nothing pending are not written.
            if (sub.size() == 0)
                continue;
            
            // The user name goes first, which matches the layout loadQueues reads.
            sub.insertElementAt(DefaultDB.toUser(q.getPeer()), 0);
            v.addElement(sub);
        }
        
        Main.db.save(fileName, v);
    }
    
    public int getWaitSecs()
    { 
        return 60; 
    }
    
    public String getTitle() 
    {
        return TITLE; 
    }
}
