package pexit.phone;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Clock;
import javax.media.Controller;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.Player;
import javax.media.Processor;
import javax.media.format.AudioFormat;
import javax.media.protocol.DataSource;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SessionAddress;

import net.java.stun4j.StunAddress;
import net.java.stun4j.client.SimpleAddressDetector;

import pexit.Address;
import pexit.Main;
import pexit.util.Str;

/**
 * Owns the capture DataSource, the one Processor built from it, the receiver, and the transmitters
 * that share that processor.
 */
public class MediaManager implements Serializable
{
	// The audio ports can be set with -Dpexit.phone.port=N (data N, control N+1), so that two
	// instances on one machine do not share them.
	protected static int		AUDIO_PORT				= Integer.getInteger("pexit.phone.port", 22228).intValue();
	protected static int		AUDIOC_PORT 			= AUDIO_PORT + 1;
	protected Address currentAddress;
	protected Address currentCAddress;
	public static DatagramSocket dataSock;
	public static DatagramSocket ctrlSock;
	protected ArrayList listeners = new ArrayList();
	protected Vector avTransmitters = new Vector();
	protected AVReceiver avReceiver;
	protected CaptureDeviceInfo audioDevice = null;
	protected boolean isAbled;
	Hashtable activeRtpManagers = new Hashtable();
	protected String mediaSource = null;
	protected DataSource avDataSource = null;
	protected Processor processor = null;
	protected boolean isStarted = false;

	/**
	 * isStarted becomes true only if initProcessor succeeds. Errors are swallowed, so callers
	 * should check isStarted.
	 */
	public void start() throws MediaException
	{
		try
		{
			if (avDataSource != null)
				initProcessor(avDataSource);
			isStarted = true;
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Captures the audio stream from a microphone
	 */
	public MediaManager()
	{
		try
		{
            DataSource dataSourceLocal = null;
			// Captures 8 kHz mono, 8-bit on Windows and 16-bit elsewhere. The first matching
			// device is used, and isAbled is set only if its DataSource could be created.
			AudioFormat format = new AudioFormat(
				AudioFormat.LINEAR,
				8000,
				Main.onOS("win")?8:16, 1);
			// With no microphone, -Dpexit.phone.capture=file.wav (8 kHz mono, in this format) is
			// sent in its place.
			String capture = System.getProperty("pexit.phone.capture");
			if (capture != null)
				CaptureDeviceManager.addDevice(new CaptureDeviceInfo("file",
					new MediaLocator("file://" + new java.io.File(capture).getAbsolutePath()), new javax.media.Format[] {format}));

			Vector list = CaptureDeviceManager.getDeviceList(format);
			if (list.size() > 0)
			{
				audioDevice = (CaptureDeviceInfo) list.get(0);
				dataSourceLocal = createDataSource(audioDevice.getLocator());
				if (dataSourceLocal != null)
					isAbled = true;
			}
			avDataSource = dataSourceLocal;
		}
		catch (Exception e)
		{
		}
	}

	protected DataSource createDataSource(MediaLocator locator)
	{
		try 
		{
			return Manager.createDataSource(locator);
		}			
		catch (NoDataSourceException nodsex)
		{
		}
		catch (IOException ioex)
		{
		}
		// Returns null when no source can be made, which leaves avDataSource null and disables
		// transmitting.
		return null;
	}
	
	/**
	 * Vraæa port i ip-adresu za zadani port i to na osnovu STUN protokola.
	 *
	 * @return Adresa koju treba prijaviti kao prijamnu
	 *
	 */
	public Address getMappingFor(int port)
	{
        StunAddress stunAddr = null;
        Address a = null;
        try
        {
            // Asks the STUN server set with -Dpexit.stun=host:port for the external mapping of
            // port. With no server or no mapping, the local port is used. If anything throws, the
            // result falls back to Main.getMyself(4).
            String stun = System.getProperty("pexit.stun");
            SimpleAddressDetector detector =
                    new SimpleAddressDetector(stun == null ? null :
                        new StunAddress(Phone.getAddrOrPort(stun, false), Integer.parseInt(Phone.getAddrOrPort(stun, true))));

            detector.start();

            stunAddr = detector.getMappingFor(port);
            if (stunAddr == null)
              stunAddr = new StunAddress(port);
            detector.shutDown();
            try
            {
              stunAddr.getSocketAddress().close();
            }
            catch (Exception e)
            {
            }
              a = new Address(stunAddr.toString());
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        if(a == null)
          a = new Address((String) Main.getMyself(4));
        return a;
	}
	
	/**
	 * Starts the receiver for the tab-separated data and control addresses
	 * and, if it initializes, the transmitter.
	 */
	public void openMediaStreams(String addresses) throws MediaException
    {
		// addresses holds the data and control addresses separated by a tab.
		Str st = new Str(addresses, "\t");
		String dataSock = st.getToken();
		String ctrlSock = st.getToken();
		new Address(dataSock);
		new Address(ctrlSock);
		
		// Throws unless start succeeded. The transmitter starts only if the receiver initializes.
		checkIfStarted();
		
		if(startReceiver(dataSock, ctrlSock))
			startTransmitter(dataSock, ctrlSock);
    }//End of openMediaStreams()

	protected void closeProcessor() throws MediaException
	{
		if (processor != null)
		{
			Clock clock = (Clock)processor;
			clock.stop();
			((Controller)processor).close();
		}
		if (avDataSource != null)
		{
			avDataSource.disconnect();
		}
	}

	public void stop() throws MediaException
	{
		// The flag is cleared first, and streams are closed before the processor and source they
		// use.
		isStarted = false;
		closeStreams();
		closeProcessor();
	}
	
	public void closeStreams()
	{
		removeAllRtpManagers(); //To kill the destination address in rtp manager

		stopTransmitters();

		stopReceiver();

		firePlayerStopped();
	}
	
	protected void startTransmitter(String dataSock, String ctrlSock) throws MediaException
	{
		if (avDataSource != null)
		{
			// Every transmitter gets the same processor.
			AVTransmitter avTransmitter = new AVTransmitter(processor, dataSock, ctrlSock);
			
			avTransmitter.setMediaManagerCallback(this);
			avTransmitters.add(avTransmitter);
			avTransmitter.start();
		}
	}
	
	protected void stopTransmitters()
	{
		// Iterating backwards keeps removeElementAt from shifting entries not yet visited. Stop
		// failures are ignored so that every transmitter is removed.
		for(int i = avTransmitters.size() - 1; i >= 0; i--)
		{
			try{
				((AVTransmitter)avTransmitters.elementAt(i)).stop();
			}catch(Exception ex){}
			avTransmitters.removeElementAt(i);
		}
	}
	
	protected boolean startReceiver(String dataSock, String ctrlSock)
	{
		avReceiver = new AVReceiver(dataSock, ctrlSock);
		avReceiver.setMediaManager(this);
        return avReceiver.initialize();
	}
	
	public void stopReceiver()
	{
		if (avReceiver != null)
		{
			avReceiver.close();
			avReceiver = null;
		}
	}
	
	/**
	 * Unlike stopReceiver, this keeps the avReceiver reference and notifies listeners.
	 */
	public void softStopReceiver()  
	{
		if (avReceiver != null)
		{
			avReceiver.close();
			firePlayerStopped();
		}
	}
	
	void firePlayerStarting(Player player)
	{
		MediaEvent mce = new MediaEvent(player);
		
		// Newest listener first.
		for (int i = (listeners.size() - 1); i >= 0; i--)
			((MediaListener)listeners.get(i)).playerStarting(mce);
	}
	
	void firePlayerStopped()
	{
		for (int i = (listeners.size() - 1); i >= 0; i--)
			((MediaListener)listeners.get(i)).playerStopped();
	}
	
	void fireNonFatalMediaError(Throwable ex)
	{
		MediaErrorEvent mee = new MediaErrorEvent(ex);
		
		for (int i = (listeners.size() - 1); i >= 0; i--)
			((MediaListener)listeners.get(i)).nonFatalMediaErrorOccurred(mee);
	}

	/**
	 * Adds a new listener interested in receiving events from this media manger
	 * @param listener the listener that we are adding.
	 */
	public void addMediaListener(MediaListener listener)
	{
	    listeners.add(listener);
    }

	InetAddress getLocalHost()  throws MediaException
	{
		InetAddress nwAddr  = null;
	    try
		{
	       // Returns null if the lookup fails, and never throws.
	       nwAddr = InetAddress.getLocalHost();
	    }
	    catch (Exception exc)
		{
	    }
		return nwAddr;
    }

	public static int getAudioPort()
	{
		return AUDIO_PORT;
	}
	
	public static int getAudioCPort()
	{
		return AUDIOC_PORT;
	}

public void setCouurentAddress(Address currentAddress)
{
	this.currentAddress = currentAddress;
}

public void setCouurentCAddress(Address currentCAddress)
{
	this.currentCAddress = currentCAddress;
}

	protected void finalize()
	{
		try
		{
			if(avDataSource != null)
			{
				avDataSource.disconnect();
			}
		}
		catch (java.lang.Exception ex)
		{
		}
	}

	public boolean isStarted()
	{
		return isStarted;
	}

	protected void checkIfStarted() throws MediaException
	{
		if (!isStarted())
			throw new MediaException("The MediaManager had not been properly " +
				"started! Impossible to continue");
	}

	protected void initProcessor(DataSource dataSource)
        throws MediaException
    {
		try{
			try{
				// The source must be connected before a processor is created from it. A null
				// pointer error is reported as MediaException.
				dataSource.connect();
			}catch(java.lang.NullPointerException npex){
				throw new MediaException(
					"An internal error occurred while trying to connec to " +
					"to datasource!",
					npex);
			}
			this.processor = Manager.createProcessor(dataSource);
		}
		catch (NoProcessorException npe)
		{
			throw new MediaException("Media manager could not create a processor\n" +
									"for the specified data source", npe);
		}
		catch (IOException ie)
		{
			throw new MediaException("Media manager could not connect to the " +
							"specified data source", ie);
		}
    }
	/**
	 * Returns the RTPManager associated with <tt>destination</tt> or null if
	 * there isn't any associated with it.
	 *
	 * @param destination the SessionAddress that we're looking the rtp manager
	 * for.
	 *
	 * @return a reference to the RTPManager associated with <tt>destination</tt>
	 * or null if no such manager exists.
	 */
	synchronized RTPManager getRtpManager(SessionAddress destination)
	{
		return (RTPManager) activeRtpManagers.get(destination);
	}

	/**
	 * Stores the RTPManager as a manager associated with destination.
	 *
	 * @param destination the SessionAddress that we'd like to associate with
	 * a RTPManager.
	 *
	 * @param manager the RTPManager
	 */
	synchronized void putRtpManager(SessionAddress destination,
									  RTPManager manager)
	{
		activeRtpManagers.put(destination, manager);
	}

	/**
	 * Removes all associations between destinations and RTPManagers.
	 */
	synchronized void removeAllRtpManagers()
	{
		// Removes every entry from activeRtpManagers without closing the managers themselves.
		Enumeration enumeration = activeRtpManagers.keys();
		while (enumeration.hasMoreElements())
		{
			SessionAddress destination = (SessionAddress) enumeration.nextElement();
			activeRtpManagers.remove(destination);
		}
	}



}
