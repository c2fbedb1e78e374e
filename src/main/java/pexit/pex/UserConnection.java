/*
 * Adds a user, directory and status to a PexConnection; toString shows the status when it is set.
 */
package pexit.pex;

public class UserConnection extends PexConnection {
  UserPassword user;
  String currentDir;
  Status status;
  int ddgs = 0;
  
  public String toString() {
    if (status != null) return super.toString() + " (" + status.toString() + ")";
    return super.toString();
  }
}
