/*
 * Builds a logon message: a header with the opcode and the user id ended by a newline.
 */
package pexit.pex;

public class LogonOut
    extends AnyOut {

public LogonOut(int opcode, String uid) {
    // The length counts the newline that the other constructor appends.
    this(new Header((byte)opcode, uid.length()+1), uid);
}

public LogonOut(Header h, String uid) {
    super(h, uid+'\n');
}

}
