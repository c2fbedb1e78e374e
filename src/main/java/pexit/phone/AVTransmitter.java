package pexit.phone;

import java.net.InetAddress;

import javax.media.Format;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;

/**
 * Sends the output of the shared processor as RTP to one remote data and control address.
 * The RTPManager for that destination is shared with the receiver, so both directions use the
 * local audio ports.
 */
public class AVTransmitter
{
	protected Processor processor;
	protected SessionAddress destination;
	protected MediaManager mediaManager;
	protected RTPManager rtpManager;
	protected SendStream sendStream;
	private boolean ownManager;

	/**
	 * @param remoteData the remote data address as "ip:port"
	 * @param remoteCtrl the remote control address as "ip:port"
	 */
	public AVTransmitter(Processor processor, String remoteData, String remoteCtrl) throws MediaException
	{
		this.processor = processor;
		destination = toSessionAddress(remoteData, remoteCtrl);
	}

	public void setMediaManagerCallback(MediaManager mediaManager)
	{
		this.mediaManager = mediaManager;
	}

	public void start() throws MediaException
	{
		if (processor == null)
			throw new MediaException("No processor to transmit from");
		try
		{
			// The processor must be configured before its output and track formats can be set.
			waitForState(processor, Processor.Configured);
			processor.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW_RTP));
			TrackControl[] tracks = processor.getTrackControls();
			boolean audio = false;
			for (int i = 0; i < tracks.length; i++)
			{
				// Only the first audio track that takes ULAW or else GSM is sent, and setFormat
				// gives null when a format is refused. Every other track is disabled, so with two
				// audio tracks the second is off.
				if (!audio && tracks[i].getFormat() instanceof AudioFormat &&
				    (tracks[i].setFormat(new AudioFormat(AudioFormat.ULAW_RTP, 8000, 8, 1)) != null ||
				     tracks[i].setFormat(new AudioFormat(AudioFormat.GSM_RTP, 8000, Format.NOT_SPECIFIED, 1)) != null))
					audio = true;
				else
					tracks[i].setEnabled(false);
			}
			// With no audio track the processor is left configured and nothing is sent.
			if (!audio)
				throw new MediaException("The audio can not be sent as RTP");
			// The data output exists only once the processor is realized.
			waitForState(processor, Processor.Realized);

			// The receiver normally made the manager for this destination already.
			rtpManager = mediaManager.getRtpManager(destination);
			if (rtpManager == null)
			{
				rtpManager = AVReceiver.newRtpManager(mediaManager, destination);
				mediaManager.putRtpManager(destination, rtpManager);
				// The manager is made here only when the receiver has none, and this marks that
				// stop must dispose it.
				ownManager = true;
			}
			// Stream 0 is the first stream of the processor's output.
			sendStream = rtpManager.createSendStream(processor.getDataOutput(), 0);
			sendStream.start();
			processor.start();
		}
		catch (MediaException e)
		{
			// A MediaException passes through as it is; anything else is wrapped.
			throw e;
		}
		catch (Exception e)
		{
			throw new MediaException("Could not start transmitting: ", e);
		}
	}

	/**
	 * MediaManager only forgets its RTP managers, so one made here is closed here; the receiver
	 * closes the one it made.
	 */
	public void stop()
	{
		try
		{
			if (sendStream != null)
				sendStream.close();
		}
		catch (Exception e)
		{
		}
		if (processor != null)
			processor.stop();
		// A shared manager is left to the receiver that made it.
		if (rtpManager != null && ownManager)
		{
			rtpManager.removeTargets("Session ended");
			rtpManager.dispose();
		}
		rtpManager = null;
	}

	/**
	 * Moves the processor on to state and waits until it is there.
	 */
	static void waitForState(Processor p, int state) throws MediaException
	{
		// Any state other than Configured is reached by realizing.
		if (state == Processor.Configured)
			p.configure();
		else
			p.realize();
		// The wait is 500 steps of 20 ms, about 10 seconds, before it gives up. An interrupt only
		// ends one sleep early and the count goes on.
		for (int i = 0; p.getState() < state; i++)
		{
			if (i >= 500)
				throw new MediaException("The processor did not reach state " + state);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Turns the data and control addresses, "ip:port" each, into a SessionAddress.
	 */
	static SessionAddress toSessionAddress(String data, String ctrl) throws MediaException
	{
		try
		{
			// The data address and port come first, then the control address and port.
			return new SessionAddress(
				InetAddress.getByName(Phone.getAddrOrPort(data, false)),
				Integer.parseInt(Phone.getAddrOrPort(data, true)),
				InetAddress.getByName(Phone.getAddrOrPort(ctrl, false)),
				Integer.parseInt(Phone.getAddrOrPort(ctrl, true)));
		}
		catch (Exception e)
		{
			throw new MediaException("Bad address " + data + " " + ctrl + ": ", e);
		}
	}
}
