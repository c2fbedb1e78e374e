package pexit.nut;

public class AnyOut 
{
	public Header header;
	/**
	 * Holds whatever payload object is written right after the header.
	 */
	public Object out; //the output object that follows the header
	
	public AnyOut(Header header, Object out)
	{
		this.header = header;
		this.out = out;
	}
}
