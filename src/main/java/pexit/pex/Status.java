/*
 * Serializable user timestamps for creation, last logon and last heartbeat, plus a logon count.
 * Only logonTime is written by toString and read back by the String constructor.
 */
package pexit.pex;

import java.io.Serializable;

public class Status implements Serializable {
  public static final long serialVersionUID = -8887785942748889863L;

  public final static int LENGTH = 8;

  public long createTime;
  
  public long logonTime;

  public long heartbeatTime;
  
  public long logonCount;

  /**
   * For newly created ones
   */
  public Status() {
    createTime = System.currentTimeMillis();
    heartbeatTime =
      logonTime = createTime;
    logonCount = 1;
  }

  /**
   * Sets logonTime and heartbeatTime from the stored value.
   */
  public Status(String book) {
    // A restored status keeps createTime and logonCount at 0, so a later loggedOn() makes the
    // count 1.
    logonTime =
      heartbeatTime = Long.parseLong(book);
  }

  public void loggedOn() {
    heartbeatTime =
        logonTime = System.currentTimeMillis();
    logonCount++;
  }

  public void heartbeat() {
    heartbeatTime = System.currentTimeMillis();
  }
  
  public String toString() {
    return Long.toString(logonTime);
  }
}
