/*
 * Peer manager whose peers are servers publishing further server lists. Each list is fetched over
 * HTTP from a peer's address, parsed into a numbered file, and turned into records served by a
 * fallback PeerManager until it runs dry; then the next peer is tried. With the bucket on, a
 * background thread prefetches up to ten records, and getNext serves those first. fetchNext is
 * synchronized because that thread and callers share it.
 */
package pexit;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URL;
import java.util.Vector;

public class RedirectionManager extends PeerManager
{
	private PeerManager fallback = null;
	private int fileCount = 0;
	private int PEERADDRESS = 4;
	private int PEERNAME = 3;
	private BucketFiller bucketFiller;
	private Vector bucket;
	private boolean useBucket;

	public RedirectionManager(Vector peers) { this(peers,null); }
	public RedirectionManager(Vector peers,Vector fallbacks)
	{ this(peers,fallbacks,true); }
	public RedirectionManager(Vector peers,Vector fallbacks,boolean buck)
	{
		super(peers);
		useBucket = buck;
		if (fallbacks != null)
			fallback = new PeerManager(fallbacks);
		if (buck)
		{
			bucket = new Vector();
			bucketFiller = new BucketFiller();
			bucketFiller.start();
		}
	}

	public Object[] getNext(boolean ascending,boolean wait,boolean slow)
	{
		if (useBucket && bucket.size() > 0)
		{
			Object[] nr = (Object[]) bucket.elementAt(0);
			bucket.removeElementAt(0);
			return nr;
		}
		else
			return fetchNext(ascending,wait,slow);
	}

	private synchronized Object[] fetchNext(boolean ascending,boolean wait,boolean slow)
	{
		Object[] nr = null;
		if (fallback != null)
		{
			nr = fallback.getNext(false,false,true);
			if (nr != null)
				return nr;
		}
		// Tries at most as many peers as are listed; a peer whose list fails is skipped, and a
		// null from the parent ends the search.
		for (int l = peers.size(); l > 0; l--)
		{
			nr = super.getNext(ascending,wait,slow);
			if (nr == null)
				break;
			Vector nElements = loadServers(nr);
			if (nElements != null)
			{
				// The new list replaces the earlier fallback, which returned nothing.
				fallback = new PeerManager(nElements);
				nr = fallback.getNext(false,false,true);
				if (nr != null)
					return nr;
			}
		}
		return null;
	}

	private Vector loadServers(Object[] nr)
	{
		String tmp = Main.getData()+"nutservers"+fileCount+".txt";
		String ip = (String) nr[PEERADDRESS];
		URL u;
		try
		{
			u = new URL("http://"+ip);
		}
		catch (Exception e) { return null; }
		if (!new ServerListParser()
				.parseHTML(u,tmp,new int[] { 3 },null))
			return null;
		// The counter moves only after a successful parse, so each saved list gets its own file.
		fileCount++;
		Vector v = new Vector();
		try
		{
			BufferedReader ins = new BufferedReader(new FileReader(tmp));
			String s = null;
			int count = 0;
			while((s = ins.readLine()) != null)
				v.addElement(makeRecord(s,nr,count++));
			ins.close();
		}
		catch (Exception e) { if (v.size() <= 0) return null; }
		return v;
	}

	private Object[] makeRecord(String peer,Object[] src,int count)
	{
		Object[] nr;
		// A source named "hub" yields "hub.0", "hub.1" and so on, one per line.
		String name = (String) src[3]+"."+count;
		nr = Main.db.newRecord(-((1 << 31) - 2));
		nr[4] = peer;
		nr[3] = name;
		DB.setFlag(nr,14,DB.getFlag(src,14));
		DB.setFlag(nr,15,0);
		return nr;
	}

	public void setFieldNumbers(int a,int n)
	{
		PEERADDRESS = a;
		PEERNAME = n;
	}

	// 'at' starts at 0, but 'peers.size()' starts at 1;
	// include a fixed estimate of servers per normal server entry
	public int getEstimatedPeersLeft() { return (peers.size() - at) * 20; }

	private class BucketFiller extends Thread
	{
		private boolean kill = false;

		public void run()
		{
			while(!kill)
			{
				while(bucket.size() < 10)
				{
					Object[] nr = fetchNext(false,false,false);
					if (nr == null)
						break;
					bucket.addElement(nr);
				}
				try { Thread.sleep(1000); } catch (Exception e) { }
			}
		}

		private void kill() { kill = true; }
	}
}
