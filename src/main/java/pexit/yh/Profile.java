package pexit.yh;

import java.util.Vector;

/** The signed-on Yahoo! account: its name, status, lists and login cookies. */
public class Profile {
	private String username;
	private String password;
	public int initial_status, current_status, client_id;
	/**
	 * The session id sent with the keep-alive.
	 */
	public int id;
	public boolean logged_in;
	/**
	 * The buddy and ignore lists as the server sent them, kept until they are applied.
	 */
	public String rawbuddylist;
	public String[] ignorelist;
	public Vector ignore = new Vector(), buddies = new Vector(), identities = new Vector();
	public String cookie_c, cookie_t, cookie_y;

	public void setUserName(String username) { this.username = username; }

	public void setPassWord(String password) { this.password = password; }

	public String getUserName() { return username; }

	/**
	 * Replaces the content of target with the items.
	 */
	public void createList(Vector target, String[] items) {
		target.removeAllElements();
		for (int i = 0; i < items.length; i++) target.addElement(items[i]);
	}
}
