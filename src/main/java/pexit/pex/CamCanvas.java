/*
 * AWT canvas whose camera, recording and preview work is done by native methods from the cam2.dll
 * plugin. The static block runs when the class is first initialized: it loads the AWT native
 * interface through Main.loadJawt, then the library from the plugins folder under Main.home, and
 * System.load throws if that file cannot be loaded.
 */
package pexit.pex;

import java.awt.Canvas;
import java.awt.Graphics;

import pexit.Main;

public class CamCanvas extends Canvas
{
  public native void set_mode(boolean video);
  public native void cpaint(Graphics pg);
  public native void begin_record(String clip, int seconds);
  public native void stop_record();
  public native void begin_preview(String clip);
  public native boolean check_preview();
  public native void quit();
  public native void set_audio_prefs(int mute_in, long remote_gain, long loc_gain, int audio_matrix, int quality, int audio_rate);
  public native void set_video_prefs(float quality, int rate, long loc_vid, int maxfs, boolean bypass);

  public native void set_preview_rate(int rate);
  public static native boolean is_camera();

  boolean first_paint=true;
  static {
    Main.loadJawt();
    System.load(Main.home + "plugins\\cam2.dll");
  }
  public void paint(Graphics pg) {
    // Only the first paint goes to native cpaint; later paints use Canvas.paint.
    if (!first_paint) {
      super.paint(pg);
      return;
    }
    cpaint(pg);
    first_paint=false;
  }
}
