package pexit.nut;

import pexit.StreamConnection;

/**
a STREAM_CONNECTION with user sessions features.
*/
public class UserConnection extends StreamConnection
{
	public boolean badpeer = true;

	//active e.g. during download
	public boolean active;
	public boolean incomming;
	public boolean ok;

	public int inmsgcount;
	public AnyOut[] aos;
	public String network;
	public boolean restart;
	public long start;
	public int left;

	public UserConnection()
	{
		start = System.currentTimeMillis();
	}
	
	public UserConnection(StreamConnection base)
	{
		if (base != null) {
			// Copies the fields of the existing connection into this one; a null base gives a
			// blank connection.
			base.copyTo(this);
		}
		// Set after copying, so the start time is when the wrapper was made.
		start = System.currentTimeMillis();
	}
	
	/** sets the waitUntil value. */
	public void resetWaitUntil(int millis)
	{
		// Narrowed to a short, so values above 32767 wrap negative.
		waitUntil = (short)millis;		
	}
}
