/*
 * Plain mutable holder of two int fields and a byte array defaulting to null.
 */
package pexit.aim;

public class ICQInfo {
    public int status;
    public int ipaddr;
    public byte[] cap=null;
}
