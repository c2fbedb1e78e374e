package pexit;

import java.awt.Component;

/**
* All instances that require media capabilities need to implement the
* <code>MediaListener</code> interface.  This interface encapsulates the
* meanings of the methods that may be called by media clients.
*/
public interface MediaListener
{
	/**
	* Begin the playback of the data passed.
	* @param data the source data for this file
	* @param mode The mode to playback in
	*/
	public void beginPlayback (MessageData data, int mode);

	/**
	* Stop the player and finish playback.
	*/
	public void endPlayback ();

	/**
	 * Has playback of this media object finished?
	 *
	 * @return true when playback is done
	 */
	public boolean isPlaybackDone();

	/**
	* Start recording into the data passed.
	*
	* @param sendTo where the recorded data should be written
	* @param mode indicates which media components are involved
	*/
	public void beginRecord (MessageDataOutput sendTo, int mode);

	/**
	 * Finish recording.
	 */
	public void endRecord ();

	/**
	* Set the audio preferences so encoders will know what type of stream
	* to produce.
	* @param encoding The audio encoding
	* @param rate The requested sample rate
	* @param max_bandwidth_bps The maximum acceptible bandwidth of the encoder
	*          in bits per second.
	* @param channels The number of channels in the sample output
	* @param sample_size The size of each sample for the encoding
	* @param quality The quality the encoding should produce
	*/
	public void setAudioPreferences (int encoding, long rate,
					long max_bandwidth_bps, int channels,
					int sample_size, int quality);

	/**
	* Set the video preferences so encoders will know what type of stream
	* to produce.
	* @param fps The requested frames per second
	* @param quality The quality the encoding should produce
	* @param max_bandwidth_bps The maximum acceptible bandwidth of the encoder
	*          in bits per second.
	* @param key_frame_frequency The number of frames between key frames
	* @param deinterlace Whether the encoder should deinterlace the image
	*/
	public void setVideoPreferences (float fps, int quality,
					long max_bandwidth_bps, int key_frame_frequency,
					boolean deinterlace);

	/**
	 * Sets the rate at which video feedback is captured.
	 */
	public void setPreviewRate(int rate);

	/**
	* Get a component that can be used to display on the screen.
	*/
	public Component getComponent ();

	/**
	* Set the mode of this player.
	* @param playing If <code>true</code> playing, otherwise recording.
	*/
	public void setMode (boolean playing);

	/**
	* Send the data to a destination.
	* @param rsrcID The resource id
	* @param sendTo The destination
	* @param mimetype the MIME type of the data
	* @param f The data to send
	*/
	public void send (String rsrcID, String sendTo, String mimetype
				,MessageDataOutput f);

	/**
	* Cancel a transfer that is in process.
	*/
	public void cancel ();

	/**
	* The instance is about to be removed from memory and should release
	* its resources.
	*/
	public void end ();
}
