/*
 * Sends an AddrString behind a header of the given type.
 */
package pexit.pex;

public class UserOut extends AnyOut {
  
  public UserOut(int tpe, AddrString user) {
   
    super(new Header((byte)tpe, user.length()), user);
  }
}
