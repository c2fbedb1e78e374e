/*
 * Captures audio from an opened line into a deflated file, for a set number of seconds or until
 * stop_rec is called, then closes the line and stream and calls the handler's onRecordDone.
 */
package pexit.pex;

import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.sound.sampled.TargetDataLine;

import pexit.Main;

class AudioRecordThread extends Thread {
  TargetDataLine in=null;
  FileOutputStream out = null;
  public boolean end = false;
  boolean stop = false;
  int seconds;
  private final AudioMessageHandler handler;
  
  public AudioRecordThread(AudioMessageHandler handler, TargetDataLine in, FileOutputStream out, int seconds) {
    this.handler = handler;
    this.in = in;
    this.out = out;
    stop = false;
    end = false;
    this.seconds = seconds;
  }
  
  public synchronized void run() {
    try {
      // Target size in bytes at 16000 one-byte frames per second; 10 seconds gives 160000.
      final int N = seconds*16000;
      int M = 0;
      int count = 0;
      int still_reading=0;
      int bytes_per_sec = 16000;
      // 400-byte reads, 25 ms of audio each.
      int BUFF_SZ = bytes_per_sec/40;
      long today=0, begin=0, end=0;
      byte buffer[] = new byte[BUFF_SZ];
      // Compression level 4.
      Deflater dfl = new Deflater(4);
      DeflaterOutputStream dOut = new DeflaterOutputStream(out, dfl, BUFF_SZ);
      in.start();
      // Discards anything already queued in the line so the clip starts from this moment.
      in.flush();
      begin = System.currentTimeMillis();
      while (!stop && N>M) {
        still_reading=0;
        // Waits in 50 ms steps for a full buffer, giving up after 1000 tries (about 50 seconds)
        // and reading whatever is there.
        while (in.available()<BUFF_SZ && ++still_reading <= 1000)
          try {this.sleep(50);} catch (Exception e) {};
        int bytesread = in.read(buffer, 0, BUFF_SZ);
        M+= bytesread;
        dOut.write(buffer, 0, bytesread);
      }
      if (N>M) {
        // stopped early: keep reading what was captured up to about one second past the elapsed time
        int M_maybe = (int)(bytes_per_sec*((float)(System.currentTimeMillis() - begin)/1000.0 + 1.0));
        if (M_maybe>N)
          M_maybe = N;
        read_more:
        while (M<M_maybe) {
          int left = M_maybe-M;
          int chunk = left > BUFF_SZ ? BUFF_SZ : left;
          int exit=0;
    		// Here a timeout ends the whole tail read rather than reading a partial buffer.
    		while (in.available()<BUFF_SZ) {
    		  if (++exit > 1000)
    		    break read_more;
    		  try {this.sleep(50);} catch (Exception e) {};
    		}
            int bytesread=in.read(buffer, 0, chunk);
            // A read of zero or fewer bytes ends the tail.
            if (bytesread<=0)
              break;
            M += bytesread;
            dOut.write(buffer, 0, bytesread);
	}
      }
        in.stop();
        in.close();
        dOut.close();
      } catch (Exception e) {
        Main.log(2, "Unable to record audio.");
      }
      // Reached after normal completion or a caught exception, so the handler's flag is released
      // in both cases.
      handler.onRecordDone();
    }
    /**
     * Only sets the flag that the capture loop checks.
     */
    public void stop_rec() {stop=true;};
}
