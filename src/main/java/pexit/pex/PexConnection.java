/*
 * Stream connection whose send queue lets a transfer record with a non-negative offset yield to
 * the next queued item. Its equality also matches copiers and pingers bound to it. Under the lock,
 * doSend swaps such a record at the head with its successor before the superclass sends. canSend
 * reports nothing to send while such a record has no successor.
 */
package pexit.pex;

import pexit.Copier;
import pexit.LinkedObject;
import pexit.StreamConnection;

/**
 * Stream connection that lets other queued messages pass a pending transfer record.
 */
class PexConnection extends StreamConnection {
  public StreamConnection forward;

  public LinkedObject responses;

  /**
   * A Copier or Peer.Pinger whose connection is this one counts as equal, so a search with one of
   * those finds the connection it belongs to.
   */
  public boolean equals(Object ob) {
    if (ob == this) {
      return true;
    }
    if (ob instanceof Copier) {
      return ((Copier)ob).getConnection() == this;
    }
    if (ob instanceof Peer.Pinger) {
      return ((Peer.Pinger)ob).getConnection() == this;
    }
    return false;
  }
  
  protected boolean doSend() {
    if (send == null) {
      return false;
    }
    // send is tested again inside the lock because it may change between the first test and
    // getting the monitor.
    synchronized (this) {
      if (send == null) {
        return false;
      }
      Object ob = send.object;
      if (ob instanceof AnyOut) {
        if (((AnyOut)ob).out instanceof TransferRecord) {
          TransferRecord tr = ((TransferRecord)((AnyOut)ob).out);
          if (tr.offset >= 0) {
            // move the next queued item ahead of the transfer record
            LinkedObject next = ((LinkedObject)send.next);
            if (next == null) {
              return false;
            }
            // Queue [record, A, B] becomes [A, record, B]. If the next item is a Peer.Waiting, the
            // queue is left alone and the record itself is sent.
            if (!(next.object instanceof Peer.Waiting)) {
              send.next = next.next;
              next.next = send;
              send = next;
            }
          }
        }
      }
    }
    return super.doSend();
  }

  protected boolean canSend() {
    if (send == null) {
        return false;
    }
    Object ob = send.object;
    if (ob instanceof AnyOut) {
      if (((AnyOut)ob).out instanceof TransferRecord) {
        TransferRecord tr = ((TransferRecord)((AnyOut)ob).out);
        if (tr.offset >= 0 && ((LinkedObject)send.next) == null) {
          return false;
        }
      }
    }
    return true;
  }
}
