/*
 * Data holder for screen name, error, registration, server address and email fields, plus two
 * Release records.
 */
package pexit.aim;

public class Profile {
	public String screenname;
	public short errorcode;
	public String errorurl;
	public short regstatus;
	public String bosAddress;
	public String email;
	String extra1;
	String extra2;
	public Release latestrelease=new Release();
	public Release latestbeta=new Release();
	byte[] cookie;
}
