package pexit.pex;

import java.awt.Component;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import pexit.Action;
import pexit.CamDialog;
import pexit.ChatMediaPreferences;
import pexit.ChatTab;
import pexit.ChatViewer;
import pexit.DBFile;
import pexit.DefaultInstantMessageHandler;
import pexit.HandlerCallback;
import pexit.Main;
import pexit.MediaListener;
import pexit.MessageData;
import pexit.MessageDataOutput;
import pexit.ShowMessageButton;
import pexit.Util;

public class VideoMessageHandler extends InstantMessageHandler implements MediaListener {

    	public static final int buff_sz = 3200;
	private int previewRate = 15;

    protected Vector playlist;
  	boolean hasCamera = false;
	boolean showPreview = true;
	boolean playing = false;
	boolean audioOn = false;
	CamCanvas canvas = null;

	/**
	 * Returns <tt>false</tt> if java version is < 1.2
	 */
	public boolean load() {		
		// This is a string comparison: "1.1.8" sorts below "1.2" and "1.3.1" above it. The fields
		// below must be set before super.load() runs.
		if (System.getProperty("java.version").compareTo("1.2") < 0)
			return false;
    TITLE = "PexVideoChat";
    FILETYPE = "video/x-pex";
    FILETEMPLATE = "Video%.pxv";
    numConfig = 3;	
		return super.load();
  }

	public void loaded() {
		super.loaded();
    	// Any failure, including a missing native library, leaves hasCamera false.
    	try { hasCamera = CamCanvas.is_camera(); } catch (Throwable t) { }
		// On Windows without a camera, handling of the video types is switched off.
		if ((Main.onOS("windows nt") ||
    	Main.onOS("windows 2000") ||
    	Main.onOS("win"))&& !hasCamera)
    		DefaultInstantMessageHandler.setEnabled(false, this, new String[] { FILETYPE, ".pxv", ".avi" });
	}

    protected void initShowActions() {
        actShowMessage = DefaultInstantMessageHandler.makeShowAction("b4videoc.gif", "PlayVideo", "Play Video Clip");
    }

    protected Action getShowMessageAction() {
			return actShowMessage;
    }
    
    protected int getShowMessageType() { return 1; }
    
    /****************************Sending Messages****************************/

    public void send(String from, String to, String text, MessageDataOutput f) {
			// Type 0 means no recipient and 1 means a direct message.
			sendChat(to == null ? 0 : 1, from, to, FILETYPE, text, f, Main.ui.getChatOptions(), true, -1L);
    }

    public void _sendChat(int type, String from, String to, String typ, String path, MessageDataOutput f, Object[] options, boolean defaultType, long defaultSize) {

			MessageSender ms;
			// DBFile options already describe the clip, so nothing is moved.
			if (options instanceof DBFile[]) {
				ms = makeSender(to, f, (DBFile[])options, from, to != null);
			}
			else {
					String fn = f.getFileName();
					// move message into target directory
					int div = fn.lastIndexOf( File.separator );
					// With no separator div is -1, and the whole name is kept.
					String d = ChatTab.getDir(from, type == 1 ? to : null) + fn.substring( div+1, fn.length() );

					if (d.compareTo(fn) != 0) {
						// An existing file is never overwritten; a dated name from FILETEMPLATE is
						// used instead.
						if (new File( d ).exists())
							d = Util.datedFilename( ChatTab.getDir(from, type == 1 ? to : null) + FILETEMPLATE );

						(new File( fn )).renameTo( new File( d ) );
					}

					ms = new MessageSender( to, d, from, to != null );
			}

			Main.ui.addChatOption( ms );
			Main.ui.sendChat( type, from, to, FILETYPE, path, Main.ui.getChatOptions(), defaultType, 1 );
    }
    
    protected ShowMessageButton getButton(ChatViewer chat, String from, String to, Object[] options, boolean scroll) {
    	return ChatTab.addInstantMessage(chat, from, to, options, scroll, actShowMessage, FILETYPE, 1);
    }

    protected boolean isFileOnly(MessageSender f, String type) {
    	return false;
    }

    public String getSuffixes() {
      return FILETYPE + ",.pxv,.avi";
    }

    public Object handle(String path, Object[] data, boolean view, HandlerCallback call) {
    	// data[8] must hold the file path as a String. A missing file only shows a status message.
    	String filename = (String)data[8];
    	File f = new File(filename);
    	if(!f.exists()) 
				Main.status(3, "No such file.");

    	else {
    	
    		playVideo(filename);
    	}
    	return null;	
    	}

   

    public Object handle(String href, boolean view, HandlerCallback call) {
    	// Plays only when viewing; otherwise nothing happens.
    	if (view)
    		playVideo(href);
    	return null;
    }

    /**
     * This function is used when a Pex file's chat is saved, or a single pxv file.
     * @param method The save method
     * @param data The database record
     * @param other Further record data
     * @param showDialog whether to display a dialog or not
     */
    public Object[][] saveFile( int method, Object[] data, Object[] other, boolean showDialog) {
	// Only records of this handler's type are saved; others return null.
	if (data[6] instanceof String && data[6].equals( FILETYPE )) {
		try {
		// data[4] is tab-separated. Its fourth field replaces data[3]. With fewer fields, or on
		// any error, data[3] stays as it was.
		StringTokenizer st = new StringTokenizer( (String)data[4] , "\t");

		for (int loop = 0; loop < 3; loop++) {
			if (st.hasMoreTokens())
				st.nextToken();
		}	
		

		if (st.hasMoreTokens())
			data[3] = st.nextToken();
	}
	catch (Exception e) {
	}
    		return saveFile(method, data, other, ".pxv", showDialog);
	}
	return null;
}
    
    /**
     * This function is used when a Pex file's chat is loaded
     * @return An Object[] array for the target's <code>loadFile</code> method
     */
    public Object[] loadFile(Object[] data) {
	DBFile[] df = new DBFile[1];
	df[0] = new DBFile(data);
	return df;
    }
    


    /**
	 * Play a saved video
	 */
	public void playVideo(String video) {
		// Clips are queued. A call made during playback only adds to the queue, and the running
		// loop plays it.
		if (playlist == null)
			playlist = new Vector();
			
		playlist.addElement(video);
		
		
			// is it already playing?
		playVideo();	
		}
		

	public void playVideo() {
				if (playing)
					return;
				
			playing = true;
    			while (playlist.size() > 0) {
				
				Object f = playlist.elementAt(0);
				// Removed before its dialog opens, so each clip is taken once.
				playlist.removeElementAt(0);
					
				CamDialog cd = new CamDialog(Main.ui.getTopFrame(), this, new InstantMessageHandler.PexMessageDataInput(null, (String)f, -1), ChatMediaPreferences.maxVideoRecordSeconds);
				
   			 }
			 playing = false;
    	}

	
	public String setParameter(Object par,Object val) {
		int parm =((Number)par).intValue();
	
		// Only the low 8 bits select the setting: 0 is audio, 1 is preview rate and 2 is show
		// preview. So 0x101 sets the preview rate. Other values are ignored.
		switch (parm & 0xFF) {
			case 0: audioOn = Util.booleanValue(val);
				break;
			case 1: previewRate = Util.intValue(val);
				break;
			case 2: showPreview = Util.booleanValue(val);
				break;
		}

		return null;
	}

	/**
	 * Get a value from the handler
	 * @param par The parameter
	 */
	public Object getParameter(Object par) {

		int parm =((Number)par).intValue();
		Object retVal=null;
		
		// Uses the same selection as setParameter. Unknown values return null.
		switch (parm & 0xFF) {
			case 0: retVal =  new Boolean(audioOn);
				break;
			case 1: retVal =  new Integer(previewRate);
				break;
			case 2: retVal =  new Boolean(showPreview);
				break;
		}

		return retVal;
	}	


	public void beginPlayback(MessageData md, int arg) {
			// All canvas calls do nothing until getComponent has created the canvas.
			if (canvas == null)
				return;

			canvas.begin_preview( md.getFileName() );
	}

	public void endPlayback() {
			if (canvas == null)
				return;
	}

	public boolean isPlaybackDone() {
			if (canvas == null)
				return true;

			return !canvas.check_preview();
	}
    
    public void beginRecord(MessageDataOutput output, int type) {
			if (canvas == null)
				return;
			String file=output.getFileName();
			String path=output.getFileName();
			canvas.begin_record(file,type);
    }

		/**
		 * Stop recording and finish writing recorded video to file
		 */
		public void endRecord() {
			if (canvas != null)
				canvas.stop_record();
					
		}

		/**
		 * Set the native audio preferences
		 * @param samprate Desired sampling rate (Hz)
		 * @param maxRecordSize Maximum size in bytes of recordable audio
		 * @param compression Compression setting
		 * @param mode The sample mode
		 * @param encoding The audio encoding
		 * @param samplesize The sample size
	 */

		public void setAudioPreferences(int samprate, long maxRecordSize, long compression, int mode, int encoding, int samplesize) {

				if (canvas == null)
					return;

				canvas.set_audio_prefs(samprate,maxRecordSize,compression,mode, encoding, samplesize);

		}

		/**
		 * Set the native video preferences
		 * @param quality Desired video quality
		 * @param framerate Desired framerate
		 * @param maxRecordSize Maximum size in bytes of recordable video
		 * @param compression Compression setting
		 * @param useColor True if video is color.
	 */

		public void setVideoPreferences(float quality, int framerate, long maxRecordSize, int compression, boolean useColor) {

				if (canvas == null)
					return;

				canvas.set_video_prefs(quality,framerate,maxRecordSize,compression,useColor);
		}


		public void setPreviewRate( int rate ) {
				if (canvas == null)
					return;

				canvas.set_preview_rate( rate );
		}

		/**
		 * Get a Component capable of displaying media
		 */
		public Component getComponent() {
			// Each call replaces the canvas, so later calls act on the newest one.
			canvas = new CamCanvas( );
			return canvas;
		}

	public void setMode(boolean record) {
		if (canvas == null)
			return;

		canvas.set_mode(record);
	}

		/**
		 * Called when application is canceled.
		 * Opportunity for cleanup.
	 */
		public void cancel() {

			// The chat handler is cleared only if it is still this handler.
			if (Main.ui.getChatHandler() == this)
				Main.ui.setChatHandler(null);
		}

		/**
		 * Called when application is ended.
		 * Opportunity for cleanup.
	 */
		public void end() {

				if (canvas == null)
					return;

				canvas.quit();
		}

	public DBFile[] getChatfileRecords( String fileName){
		Vector v=new Vector();
		// Builds the records from this single file.
		v.insertElementAt(fileName,0);
		return InstantMessageHandler.filesToDBF(v);
	}
}
