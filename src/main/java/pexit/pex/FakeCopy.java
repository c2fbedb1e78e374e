/*
 * Transfer entry that sends one stored object over a connection instead of copying data, then
 * removes itself and starts the next entry in the chain.
 */
package pexit.pex;

import pexit.DefaultProtocol;
import pexit.StreamConnection;

public class FakeCopy extends TransCopy {
  protected Object object;
  public FakeCopy(StreamConnection c, Object _o) {
    super(1, null, null, 0, (long) 0, (long) 1, null, null, null, null, 0);
    setConnection(c);
    setRestartable(false);
    object=_o;
  }
  public boolean start() {
    // Priority 0 uses TransCopy's start; any other priority sends without the busy check.
    if (priority == 0) {
      return super.start();
    }
    else
      return start(false);
  }
  protected boolean start(final boolean checkBusy) {
    if (started) //we don't need or want to start twice
      return false;
    // A busy connection or flag 0x800 holds the send back, and an entry still Connecting is marked
    // failed and restartable; true is returned either way.
    if ((checkBusy && connection.isBusy()) || (connection.flags & 0x800)!=0) {
      if (getStatus().equals("Connecting")) {
        setStatus("Failed - busy");
        setRestartable(true);
      }
      return true;
    }
    started = true;
    synchronized (connection) {
      connection.send(object, false);
      DefaultProtocol.removeCopier(1, row);
      if (next!=null) {
        next.setRestartable(true);
        next.start();
      }
    }
    return true;
  }
}
