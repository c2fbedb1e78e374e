package pexit.phone;

import java.io.File;

import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Player;
import javax.media.Processor;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.SessionAddress;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;

import pexit.Main;

/**
 * Receives the remote side's RTP audio on the local audio ports and plays it. When no player can
 * play it (no sound card), what arrives is written to a WAV file in the downloads folder.
 */
public class AVReceiver implements ReceiveStreamListener, ControllerListener
{
	protected String remoteData;
	protected String remoteCtrl;
	protected MediaManager mediaManager;
	protected RTPManager rtpManager;
	protected Player player;
	protected DataSink sink;
	protected File recording;
	private boolean failed;

	/**
	 * @param remoteData the remote data address as "ip:port"
	 * @param remoteCtrl the remote control address as "ip:port"
	 */
	public AVReceiver(String remoteData, String remoteCtrl)
	{
		this.remoteData = remoteData;
		this.remoteCtrl = remoteCtrl;
	}

	public void setMediaManager(MediaManager mediaManager)
	{
		this.mediaManager = mediaManager;
	}

	public boolean initialize()
	{
		try
		{
			SessionAddress destination = AVTransmitter.toSessionAddress(remoteData, remoteCtrl);
			// The manager is registered under the destination, so the transmitter to the same
			// address uses it and the ports are bound once.
			rtpManager = newRtpManager(mediaManager, destination);
			rtpManager.addReceiveStreamListener(this);
			mediaManager.putRtpManager(destination, rtpManager);
			return true;
		}
		catch (Exception e)
		{
			mediaManager.fireNonFatalMediaError(e);
			// newRtpManager disposes a manager that failed, so close only frees what was already
			// set.
			close();
			return false;
		}
	}

	/**
	 * An RTPManager on the local audio ports that sends to and takes from destination.
	 */
	static RTPManager newRtpManager(MediaManager mediaManager, SessionAddress destination) throws Exception
	{
		RTPManager manager = RTPManager.newInstance();
		try
		{
			manager.initialize(new SessionAddress(
				mediaManager.getLocalHost(), MediaManager.getAudioPort(),
				mediaManager.getLocalHost(), MediaManager.getAudioCPort()));
			manager.addTarget(destination);
		}
		catch (Exception e)
		{
			// A manager that failed to bind or add the target is disposed before the rethrow, so
			// it does not keep the ports.
			manager.dispose();
			throw e;
		}
		return manager;
	}

	public void update(ReceiveStreamEvent event)
	{
		if (!(event instanceof NewReceiveStreamEvent))
			return;
		final DataSource ds = event.getReceiveStream().getDataSource();
		// Realizing waits for data, which must not hold up the RTP thread.
		new Thread()
		{
			public void run()
			{
				play(ds);
			}
		}.start();
	}

	void play(DataSource ds)
	{
		try
		{
			// This is reset for each stream, since the field is shared by every stream this
			// receiver gets.
			failed = false;
			player = Manager.createRealizedPlayer(ds);
			player.addControllerListener(this);
			// prefetch returns at once; the loop waits in 100 ms steps until the player is
			// prefetched or an error event sets failed, and it keeps waiting while neither
			// happens.
			player.prefetch();
			synchronized (this)
			{
				// wait releases the lock, so the synchronized controllerUpdate can set failed and
				// notify.
				while (!failed && player.getState() < Player.Prefetched)
					wait(100);
			}
			if (failed)
			{
				// The listener goes first, so events from the closing player no longer reach this
				// receiver.
				player.removeControllerListener(this);
				player.close();
				player = record(ds);
			}
			else
				player.start();
			// After a failed playback this reports the recording processor instead of a player.
			mediaManager.firePlayerStarting(player);
		}
		catch (Exception e)
		{
			mediaManager.fireNonFatalMediaError(e);
		}
	}

	/**
	 * Writes the stream to a new WAV file, 16-bit linear, and returns the processor that does it.
	 */
	protected Processor record(DataSource ds) throws Exception
	{
		// Closing the player disconnected the stream.
		ds.connect();
		Processor p = Manager.createProcessor(ds);
		AVTransmitter.waitForState(p, Processor.Configured);
		p.setContentDescriptor(new FileTypeDescriptor(FileTypeDescriptor.WAVE));
		TrackControl[] tracks = p.getTrackControls();
		for (int i = 0; i < tracks.length; i++)
			tracks[i].setFormat(new AudioFormat(AudioFormat.LINEAR, 8000, 16, 1));
		AVTransmitter.waitForState(p, Processor.Realized);
		// The name comes from the time in milliseconds, so two recordings in the same millisecond
		// share a file.
		recording = new File(Main.getDownloads(), "phone-" + System.currentTimeMillis() + ".wav");
		sink = Manager.createDataSink(p.getDataOutput(), new MediaLocator(recording.toURI().toURL()));
		// The sink is running before the processor starts, so it is ready for the first data.
		sink.open();
		sink.start();
		p.start();
		return p;
	}

	public synchronized void controllerUpdate(ControllerEvent event)
	{
		if (event instanceof ControllerErrorEvent)
		{
			failed = true;
			notifyAll();
		}
	}

	public void close()
	{
		if (player != null)
		{
			player.stop();
			player.close();
			// Fields are cleared, so a second close does nothing.
			player = null;
		}
		if (sink != null)
		{
			// Closing the sink completes the file.
			try
			{
				// A failing stop is ignored, so the sink is still closed.
				sink.stop();
			}
			catch (Exception e)
			{
			}
			sink.close();
			sink = null;
		}
		if (rtpManager != null)
		{
			// This receiver disposes the manager it made; the transmitter disposes only one it
			// made itself.
			rtpManager.removeTargets("Session ended");
			rtpManager.dispose();
			rtpManager = null;
		}
	}
}
