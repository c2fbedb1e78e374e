/*
 * Records, stores, sends and plays short compressed audio clips for chat. beginRecord opens a 16
 * kHz, 8-bit mono capture line and hands it to an AudioRecordThread, which writes deflated samples
 * to the message file and calls onRecordDone when it ends. Playing adds file names to playlist and
 * starts an AudioPlayThread that drains the queue through playQueue, inflating each clip to a
 * speaker line. The recording flag is shared by both paths, so a recording cannot start while
 * clips play, and a clip queued during a recording stays in playlist until a later play call.
 */
package pexit.pex;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import pexit.Action;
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

public class AudioMessageHandler extends InstantMessageHandler implements MediaListener {
  /**
   * Line buffer size in bytes for both the capture and the playback line; at 16000 one-byte frames
   * per second it holds 0.2 seconds.
   */
  public static final int BUFF_SZ = 3200;
  AudioRecordThread rt = null;
  /**
   * True while a recording or a playback queue is running; beginRecord and playQueue each return
   * at once when it is already set.
   */
  boolean recording = false;
  /**
   * Created on the first playAudio(clip) call; clips are taken from the front as they play.
   */
  Vector playlist = null;
  
  public boolean load() {
    // Compares the version text as a string; the handler does not load when it sorts before "1.2".
    if (System.getProperty("java.version").compareTo("1.2")<0)
       return false;
    TITLE = "PexAudioChat";
    FILETYPE = "audio/x-pex";
    FILETEMPLATE = "Audio%.pxa";
    return super.load();
  }

  public void loaded() {
    super.loaded();
    // Without a usable capture line, the audio type and the .pxa suffix are disabled for this
    // handler.
    if (!canOpenRecordLine())
      DefaultInstantMessageHandler.setEnabled(false, this, new String[] {FILETYPE, ".pxa"} );
  }

  protected void initShowActions() {
    actShowMessage = DefaultInstantMessageHandler.makeShowAction("b4audioc.gif", "PlayAudio", "Play Audio Clip");
  }
  protected Action getShowMessageAction() {
    return actShowMessage;
  }
  protected int getShowMessageType() {return 1;}
  protected ShowMessageButton getButton(ChatViewer cv, String to, String group, Object flags[], boolean addelete) {
    return ChatTab.addInstantMessage(cv, to, group, flags, addelete, actShowMessage, FILETYPE, 1);
  }

  protected boolean isFileOnly(MessageSender ms, String to) {
    return false;
  }

  public void send(String to, String group, String s, MessageDataOutput mdo) {
    // Flags 0 sends to one user and 1 to a group; the id passed is -1.
    sendChat(group==null ? 0 : 1, to, group, FILETYPE, s, mdo, Main.ui.getChatOptions(), true, -1);
  }

  public void _sendChat(int flags, String to, String group, String mimetype, String s, MessageDataOutput mdo, Object[] fl, boolean addelete, long id) {
    //to save audio clips locally//
    String filename = mdo.getFileName();
    // Moves the recorded file into the chat directory of the user or group, keeping its base name;
    // if a file of that name already exists there, a dated name from FILETEMPLATE is used instead.
    // A file already at the target path stays in place.
    int slash = filename.lastIndexOf(File.separator);
    String localaudio = ChatTab.getDir(to, flags==1 ? group : null) + filename.substring(slash+1, filename.length());
    if (localaudio.compareTo(filename) != 0) {
      if (new File(localaudio).exists())
        localaudio = Util.datedFilename(ChatTab.getDir(to, flags==1 ? group : null) + FILETEMPLATE);
      new File(filename).renameTo(new File(localaudio));
    }
    // The sender is registered as a chat option first, so the getChatOptions call in the send that
    // follows includes it.
    MessageSender subsender = new MessageSender(group, localaudio, to, group!=null);
    Main.ui.addChatOption(subsender);
    Main.ui.sendChat(flags, to, group, FILETYPE, s, Main.ui.getChatOptions(), addelete, 1);
  }

  public Object handle(String dbpath, boolean load, HandlerCallback hc) {
    if (load) {
      playAudio(dbpath);
    }
    return null;
  }

  public Object handle(String path, Object fts[], boolean load, HandlerCallback hc) {
    // Element 8 of the file record holds the clip path; a missing file shows a status message and
    // plays nothing.
    String filename = (String) fts[8];
    if (!(new File(filename)).exists()) {
      Main.status(3, "No such file.");
      return null;
    }
    playAudio(filename);
    return null;
  }

  public Object[][] saveFile(int flags, Object[] models, Object[] db_file, boolean destructive) {
    // Only records whose element 6 equals the audio type are saved, with the .pxa suffix; all
    // others return null.
    if (!(models[6] instanceof String) ||
      !models[6].equals(FILETYPE))
      return null;
    return saveFile(flags, models, db_file, ".pxa", destructive);
  }

  public Object[] loadFile(Object[] fts) {
    DBFile res[] = new DBFile[1];
    res[0] = new DBFile(fts);
    return res;
  }

  public String getSuffixes() {return FILETYPE + ",.pxa";}

  public void beginRecord(MessageDataOutput rd, int seconds) {
    if (recording)
      return;
    // Set before the line and file are opened, so a second call during setup returns early;
    // cleared again if any step throws.
    recording = true;
    try {
      String clip = rd.getFileName();
      TargetDataLine line = openRecordLine();
      FileOutputStream fos = new FileOutputStream(clip);
      rt = new AudioRecordThread(this,line, fos,seconds);
      rt.start();
      // Sending stays disabled until onRecordDone re-enables it.
      Main.ui.setSendEnabled(false);
    } catch (Exception e) {
      Main.log(1, "No audio input device detected");
      recording = false;
    }
  }

  static Class targetLineClass;
  static Class sourceLineClass;
  private TargetDataLine openRecordLine() {
    try {
      // Signed PCM at 16000 samples per second, 8 bits, one channel and one-byte frames, so one
      // second of audio is 16000 bytes.
      AudioFormat af = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000, 8, 1, 1, 16000, true);
      // The line class is looked up once and cached in targetLineClass.
      TargetDataLine res = (TargetDataLine) AudioSystem.getLine(new DataLine.Info(targetLineClass==null ? targetLineClass=classForName("javax.sound.sampled.TargetDataLine") : targetLineClass, af));
      res.open(af, BUFF_SZ);
      return res;
    } catch (Exception e) {}
    return null;
  }
  private boolean canOpenRecordLine() {
    Line line = openRecordLine();
    if (line==null)
      return false;
    // The test line is closed at once so the device stays free.
    line.close();
    return true;
  }

  public void endRecord() {
    try {
      if (rt != null) {
        // Chat audio is turned off here and turned back on by onRecordDone after the thread has
        // closed the clip.
        setChatAudioEnabled(false);
        // Only sets the stop flag; the thread reads the tail of the clip and finishes by itself.
        rt.stop_rec();
      }
      else if (recording)
        Main.status(1, "Sound device unavailable. This machine either does not have a sound card, or another application is currently using the sound device.");
    } catch (Exception e) {}
  }

  /**
   * The time argument is ignored; the file is simply queued for playback.
   */
  public void beginPlayback(MessageData md, int time) {playAudio(md.getFileName());}
  /**
   * The remaining media callbacks do nothing, and isPlaybackDone always reports true.
   */
  public void endPlayback() {}
  public boolean isPlaybackDone() {return true;}
  public void setAudioPreferences(int mute_in, long remote_gain, long loc_gain, int volume, int min_volume, int audio_rate) {}
  public void setVideoPreferences(float quality, int rate, long loc_vid, int maxfs, boolean bypass) {}
  public void setPreviewRate(int rate) {}
  public Component getComponent() {return null;}
  public void setMode(boolean video) {}
  public void cancel() {}
  public void end() {}

  /**
   * Called by the record thread when it ends; clears the thread, frees the shared flag and
   * re-enables audio controls and sending.
   */
  void onRecordDone() {
    rt = null;
    setChatAudioEnabled(true);
    recording=false;
    Main.ui.setSendEnabled(true);
  }

  public void playAudio(String clip) {
    if (playlist==null)
      playlist = new Vector();
    // A clip added while playQueue is running is picked up by its loop, which checks the list size
    // on each pass.
    playlist.addElement(clip);
    playAudio();
  }

  public void playAudio() {
    // Each call starts a new thread; if one is already playing, the new one returns at once
    // through the recording check.
    new AudioPlayThread(this);
  }

  private void playQueue() {
    if (recording)
      return;
    recording = true;
    setChatAudioEnabled(false);
    while (playlist.size()>0) {
      String filename = (String)playlist.elementAt(0);
      playlist.removeElementAt(0);
    File clip = new File(filename);
    // An IOException is logged as a missing data file and any other exception as a missing output
    // device; either way the loop moves on to the next clip.
    try {
      // 1600-byte chunks, one tenth of a second at 16000 bytes per second.
      int BUFSIZE = 100* 8*2;
      byte buffer[] = new byte[BUFSIZE];
      int bytesread = 0;
      Inflater inflater = new Inflater();

      FileInputStream fis = new FileInputStream(clip);
      // Clips are stored deflated, as AudioRecordThread writes them, so they are inflated while
      // reading.
      InflaterInputStream iis = new InflaterInputStream(fis, inflater, BUFSIZE);
      // Frame rate 16000 with a 16 kHz sample rate, matching the recording format; this format is
      // what playback opens the line with.
      AudioFormat af = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 16000, 8, 1, 1, 16000, true);
      SourceDataLine spkr = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(sourceLineClass==null ? sourceLineClass=classForName("javax.sound.sampled.SourceDataLine") : sourceLineClass, af));
      FloatControl gain = (FloatControl)spkr.getControl(FloatControl.Type.MASTER_GAIN);
      spkr.open(af, BUFF_SZ);
      // Gain is set to the control's maximum before the line starts.
      float gain_v = gain.getMaximum();
      gain.setValue(gain_v);
      spkr.start();
      // SourceDataLine.write blocks until the line takes the data, so this loop runs at the
      // playback rate.
      while ((bytesread=iis.read(buffer, 0, BUFSIZE)) != -1) {
        spkr.write(buffer, 0, bytesread);
      }
      spkr.stop();
      spkr.close();
      iis.close();
    } catch (IOException ie) {Main.log(2, "Audio data file for this message was not found");
    } catch (Exception e) {Main.log(1, "No audio output device detected");}
    }
    // Released only once the queue is empty.
    recording = false;
    setChatAudioEnabled(true);
  }

  private void setChatAudioEnabled(boolean b) {
    ChatTab.setAudioEnabled(b);
  }

  public DBFile[] getChatfileRecords(String path) {
    Vector v = new Vector();
    // Wraps the single path in a Vector for filesToDBF.
    v.insertElementAt(path, 0);
    return filesToDBF(v);
  }

  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // A missing sound class becomes NoClassDefFoundError, an Error that the Exception catches in
      // openRecordLine and playQueue do not catch.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static void playFromThread(AudioMessageHandler mh) {
    // Lets AudioPlayThread reach the private playQueue.
    mh.playQueue();
  }

}
