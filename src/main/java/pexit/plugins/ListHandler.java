/*
 * Plays playlist files and playlist zones. Each request starts a HandlerThread that plays the
 * entries through other handlers. The thread's player reports back through handled, which passes
 * the result into the running thread's polling loop. stop reaches whichever handler that thread
 * last selected.
 */
package pexit.plugins;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import pexit.Copier;
import pexit.DefaultHandler;
import pexit.DefaultPlugin;
import pexit.Handler;
import pexit.HandlerCallback;
import pexit.Main;

//----------------------------------------------------------------------------

public class ListHandler extends DefaultPlugin implements Handler,
   HandlerCallback
{
   protected static final String TITLE = "Playlist Player";

   public ListHandler()
   {
   }

   public Copier getCopier(int direction, String zone,
      String file, int fileType, long size, long offset,
         InputStream input, OutputStream output)
   {
      return null;
   }

   public Object handle(String type, Object[] zone,
      boolean theatre, HandlerCallback callback)
   {
      // A file-oriented zone's row holds a file path in element 8; a zone-oriented one is played
      // as a list of rows; other zones start nothing.
      if(Main.db.isFileOriented(Main.db.getZone(type)))
         return handle((String)zone[8], theatre, callback);
      else if(Main.db.isZoneOriented(Main.db.getZone(type)))
         return handle(zone, theatre, callback);

      return null;
   }    

   public void handle(Copier copier, long size, boolean theatre,
      HandlerCallback callback)
   {
      // With a known size, playback starts only once the copier has transferred every byte; with
      // size -1 it waits on the transfer first.
      if(size != -1L)
      {
         if(copier.getProgress() == copier.getSize())
            handle(copier.getFile(), theatre, callback);
      }
      else
      {
         DefaultHandler.waitForTransfer(copier, 0, -1L,
            theatre, callback, this);
      }
   }

   public Object handle(String fileName, boolean theatre,
      HandlerCallback callback)
   {
      thread = new HandlerThread(this, fileName, new File(fileName).length(),
         theatre, callback);
      return null;
   }

   public Object handle(Object[] zone, boolean theatre,
      HandlerCallback callback)
   {
      thread = new HandlerThread(this, zone, theatre, callback);
      return null;
   }

   public void handled(String fileName, int result)
   {
      if(thread != null)
         thread.result = result;
   }

   public String getSuffixes()
   {
      return ".pxp,.m3u,.pls";
   }

   public String getTitle()
   {
      return TITLE;
   }

   public void stop(Object context)
   {
      if(handler != null)
         handler.stop(context);
   }

   public void shutdown()
   {
      stop(null);
   }

   public int getVersion()
   {
      return 33554432;
   }

   Handler handler;
   /**
    * Only the most recently started thread receives results from handled.
    */
   HandlerThread thread;
}
