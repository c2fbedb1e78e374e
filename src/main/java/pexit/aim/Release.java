/*
 * Data holder for a release's name, build, version and URL.
 */
package pexit.aim;

public class Release {
	public String name;
	public int build;
	public String version;
	public String url;
	String extra1;
	String extra2;
}
