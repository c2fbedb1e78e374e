/*
 * Pairs a command name with its integer state code; MsnLib fills a table of these for findState.
 */
package pexit.msn;

class ComState extends Object
{
	public String command;
	public int state;
	private final MsnLib lib;
	public ComState(final MsnLib lib, final String cmd, final int st)
	{
		
		this.lib = lib;
		this.command = cmd;
		this.state = st;
	}
}
