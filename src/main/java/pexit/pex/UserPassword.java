/*
 * Holds a user's password, status, two 64-bit keys and the list of IP addresses the user connects
 * from. Serialization is custom: only password, status and both keys are written and read back, in
 * that order, so user and IPs are null after loading.
 */
package pexit.pex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import pexit.LinkedObject;
import pexit.Util;

public class UserPassword implements java.io.Serializable {
  public static final long serialVersionUID = -4318122258836941273L;
  public String password;
  public Status status;
  transient Object [] user;
  // 2 longs --> 128 bit security for each locker password
  public long key, key2;
  public LinkedObject IPs; // IP addresses this user uses to communicate with me
  public UserPassword(Object [] user, String password, Status status) {
    this.user = user; this.password = password; this.status = status;
  }
  
  public void addIP(int IP) {
    IPs = new LinkedObject(new Integer(IP), IPs);
  }
  
  /**
   * The result tells whether any IPs remain, not whether IP was found.
   */
  public boolean removeIP(int IP) {
    LinkedObject target = new LinkedObject(new Integer(IP), null);
    IPs = (LinkedObject)IPs.remove(target);
    return IPs != null;
  }
  
  /**
   * Zero-based position of IP counted from the most recently added entry, or -1.
   */
  public int IPNo(int IP) {
    LinkedObject temp = IPs;
    int count = 0;
    while (temp != null) {
      if (Util.intValue(temp.object) == IP) return count;
      temp = (LinkedObject)temp.next;
      count++;
    }
    return -1;
  }
  
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeObject(password);
    out.writeObject(status);
    out.writeLong(key);
    out.writeLong(key2);
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    password = (String)in.readObject();
    status = (Status)in.readObject();
    
    key = in.readLong();
    key2 = in.readLong();
  }
  
  public String toString() {
    // Empty for deserialized instances, whose user array is not restored.
    if (user == null) return "";
    return user[3] + " " + status.toString();
  }
}
