/*
 * Holds one group's display name and id string, plus the MsnLib instance that created it.
 */
package pexit.msn;

class Group_ID extends Object 
{
	public String groupName;
	public String groupID;
	private final MsnLib lib;
	public Group_ID(final MsnLib lib, final String name, final String id)
	{
		
		this.lib = lib;
		this.groupName = name;
		this.groupID = id;
	}
}
