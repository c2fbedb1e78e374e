/*
 * Login message with two prefixed strings and a version int; the header length adds 4 before them
 * and 4 for the version, so 3- and 4-byte strings give 4 + 7 + 8 + 4 = 23.
 */
package pexit.slsk;

public class LoginOut 
{
LoginOut (String username, String password)
 {
this.username = new LString (username);
this.password = new LString (password);
header = new Header (length(), 1);
 }

int length ()
 {
return 4 + username.length() + password.length() + 4;
 }

public Header header;
public LString username;
public LString password;
public int version = 0x98; 
}
