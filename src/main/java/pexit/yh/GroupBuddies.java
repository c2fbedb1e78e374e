package pexit.yh;

public class GroupBuddies {
	public String group;						// the group name 
	/**
	 * Empty list and null are both possible; the no-argument constructor leaves both fields null.
	 */
	public String[] buddies;					// list of Yahoo! Id's of that group 
	
	public GroupBuddies() {}
	
	public GroupBuddies(String group, String[] buddies) {
		this.group = group; this.buddies = buddies;
	}
}
