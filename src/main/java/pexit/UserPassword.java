package pexit;

/** This class encapsulates username and password information
 */ 
public class UserPassword{
  ///////////////////////////////////////////////////////////////////////////
   /** The user's username
    *  
    */public String username;
  ///////////////////////////////////////////////////////////////////////////
  /** The user's password
    *
    */public String password;
  ///////////////////////////////////////////////////////////////////////////
  /** The constructor to store password and username information.
    * @param username the user's username
    * @param passwd the user's password
    * @param encrypted if true then passwd is encrypted otherwise it is plain text
    */
  public UserPassword(String username, String passwd, boolean encrypted){
    this.username = username;
    // When encrypted is set, passwd must be the hex form from getEncryptedPassword. A failed
    // decrypt leaves password null.
    if (encrypted){                    // the password could be encrypted
      password = decryptPassword(passwd);
    } else {                           // the password supplied was plain text
      password = passwd;
    }
  } //*** End of constructor : public UserPassword(String username, String passwd){
  ///////////////////////////////////////////////////////////////////////////
  /**
   * the key used to encrypt the password, built from the username
   */
  private byte [] getDesKey(){
    // The key is the username's bytes, cut to the DES key length. Names that share the same
    // leading characters up to that length give the same key. The username must not be null.
    byte [] b = new byte[DES.getKeyLength(1)];
    int l = username.length();
    System.arraycopy(username.getBytes(),0,b,0,
       l > b.length ? b.length : l);
    return b;
  }
  ///////////////////////////////////////////////////////////////////////////
  /** this method encrypts the password so that it can be stored
    * in the database or elsewhere
    * @return a hex string version of the encrypted password 
    */public String getEncryptedPassword(){
     // The key comes from the username, so this hex text decrypts only under the same username.
     return Util.toHexString(DES.DESEncrypt(getDesKey(),
       password.getBytes(),1));
  } //*** End of method: public String getEncryptedPassword(){
  ///////////////////////////////////////////////////////////////////////////
  /** this method decrypts the stored password so that it can be validated
    * @param pw the user's password as a hex string, encrypted with the
    * username as the key using the DES algorithm
    * @return a decrypted copy of the password in a string, or null on failure
    */private String decryptPassword(String pw){
    byte [] b = DES.DESDecrypt(getDesKey(),
       Util.toBytes(pw),1);
    if(b == null) return null; // fail
    return new String(b);
  } //*** End of method: private String decryptPassword(String pw){
  ///////////////////////////////////////////////////////////////////////////
} //*** End of class : public class UserPassword{

;//EOF: class UserPassword
