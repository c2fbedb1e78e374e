/*
 * Plays a playlist on a background thread, either from a text file of tab-separated lines or from
 * rows queried for a zone. Each entry is handed to the handler chosen by its file suffix, and then
 * play waits. It waits either for a fixed time or until ListHandler.handled writes into result.
 * The returned value is a position, a move to the next entry, or a stop. Positions let the user go
 * back, repeat an entry or restart, so both loops can restart their pass from an earlier entry.
 * The callback is told when playback ends.
 */
package pexit.plugins;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Date;
import java.util.Vector;

import pexit.DefaultDB;
import pexit.Handler;
import pexit.HandlerCallback;
import pexit.Main;
import pexit.Util;
import pexit.Zone;
import pexit.util.Str;

//----------------------------------------------------------------------------

class HandlerThread extends Thread
{
   /**
    * Set only by the file constructor; its being non-null is what makes run choose file playback
    * over zone playback.
    */
   String fileName;
   /**
    * Row whose element 1 is the Zone queried in playZones and whose element 3 names it in the
    * failure message.
    */
   Object[] zone;
   boolean waiting;
   /**
    * Written from outside by ListHandler.handled while play polls it; play resets it to -999
    * before each entry, so any other value means the player has reported.
    */
   int result;
   HandlerCallback callback;

   public HandlerThread(ListHandler owner, String fileName, long size,
      boolean waiting, HandlerCallback callback)
   {
      this.owner = owner;
      this.fileName = fileName;
      this.waiting = waiting;
      this.callback = callback;

      // The thread starts before the constructor returns, so every field has to be assigned above
      // this call.
      start();
   }

   public HandlerThread(ListHandler owner, Object[] zone, boolean waiting,
      HandlerCallback callback)
   {
      this.owner = owner;
      this.zone = zone;
      this.waiting = waiting;
      this.callback = callback;

      start();
   }

   public void run()
   {
      if(fileName != null)
         playFile();
      else
         playZones();
   }

   private void playFile()
   {
      BufferedReader reader = null;

      int start = 0;

      try
      {
         String complete = null;

         do
         {
            // The file is reopened on every pass so a jump back to an earlier line can be served
            // by reading from the top again.
            reader = new BufferedReader(new FileReader(fileName));
            char[] peek = new char[8];
            // The mark lets reset rewind past the eight peeked characters so the first line is
            // parsed whole.
            reader.mark(8);
            reader.read(peek);

            // refuse files that don't look like text

            for(int i = 0, len = peek.length; i < len; i++)
            {
               if((Character.isISOControl(peek[i]) &&
                  peek[i] != '\r' && peek[i] != '\n' && peek[i] != '\t') ||
                     (peek[i] > 127 &&
                        !Character.isJavaIdentifierPart(peek[i])))
                  throw new Exception();
            }

            reader.reset();
            String name = null, start2 = null, stop = null;
            int lineNo = 0;

            while((complete = reader.readLine()) != null)
            {
               if(lineNo >= start)
               {
                  Str string = new Str(complete, "\t");

                  name = string.getToken();
                  start2 = string.getToken();
                  // -2000 is the value that makes play wait for the player's report instead of a
                  // fixed time.
                  long seek = -2000L;

                  if(start2 != null && start2.length() > 0)
                     seek = Util.longValue(start2);

                  // Any nonempty third field, whatever its text, asks for the entry to be stopped
                  // once it ends.
                  boolean stopAfter = (stop = string.getToken()) != null &&
                     stop.length() > 0;

                  start = play(name, lineNo, seek, stopAfter);

                  if(start == -888)
                     return;

                  // -887 means read on to the next line; any other value is a position, so the
                  // reader is closed and the do-while reopens the file, because complete still
                  // holds the current non-null line.
                  if(start != -887)
                  {
                     reader.close();
                     break;
                  }
               }

               lineNo++;
            }
         }
         while(complete != null);
      }
      catch(Exception e)
      {
         Main.status(2, "Failed to read: " + fileName);
      }
      finally
      {
         try { reader.close(); }
         catch(Exception e) {}

         // Reports result 1 whether the list ran out, was stopped or failed to read.
         if(callback != null)
            callback.handled(fileName, 1);
      }
   }

   private void playZones()
   {
      // load list of zones

      Vector list = Main.db.query(1, (Zone)zone[1],
         false, false, -1, 0, null);

      boolean playlistOriented =
         Main.db.isPlaylistOriented(zone);

      // play list, going back over it from the position given by the player

      int start = 0;

      try
      {
         int index, count;

         // A break leaves index below count, so the do-while restarts the for loop with start as
         // the new position; running off the end of the list ends playback.
         do
         {
            boolean stopAfter = false;
            index = 0;
            count = list.size();

            for(; index < count; index++)
            {
               if(index >= start)
               {
                  // reload the playlist in case it was changed or updated

                  list = Main.db.query(1,
                     (Zone)zone[1], false, false, -1, 0, null);

                  count = list.size();

                  if(index >= count)
                     break;

                  Object[] row = (Object[])list.elementAt(index);

                  // Playlist rows carry name, seek and stop flag in elements 3 to 5; other rows
                  // supply only a name in element 8 and use the default wait.
                  String name = (String)(playlistOriented ? row[3] : row[8]);

                  long seek = -2000L;

                  if(playlistOriented)
                  {
                     if(row[4] instanceof Date)
                        seek = ((Date)row[4]).getTime();
                     else if(row[4] instanceof Number)
                        seek = Util.longValue(row[4]);

                     stopAfter = row[5] != null && ((Byte)row[5]).intValue() == 1;
                  }

                  start = play(name, index, seek, stopAfter);

                  if(start == -888)
                     return;

                  if(start != -887)
                     break;
               }
            }
         }
         while(index < count);
      }
      catch(Exception e)
      {
         Main.status(2, "Failed to read: " + zone[3]);
      }
      finally
      {
         if(callback != null)
            callback.handled(fileName, 1);
      }
   }

   private int play(String name, int index, long seek, boolean stopAfter)
   {
      // The owner's handler field is updated so ListHandler.stop reaches whichever player is
      // currently running.
      Handler handler = owner.handler =
         Main.db.getHandler(DefaultDB.getSuffix(name));

      if(handler == null)
      {
         Main.status(3, "No player for: " + name);
         // A missing player for the suffix ends the whole list, not just this entry.
         return -888;
      }
      else
        Main.status(3, "Playing: " + name);

      Object context;
      // With seek -2000 the loop below polls once a second until the callback changes result; with
      // a positive seek it sleeps that long whatever the result, so 5000 gives five one-second
      // sleeps; any other seek does not wait.
      result = -999;
      context = handler.handle(name, waiting, owner);

      // wait until the player reports back or the play time runs out

      while((seek == -2000L && result == -999) || seek > 0)
      {
         try
         {
            Thread.sleep(1000);

            if(seek > 0)
               seek -= 1000;
         }
         catch(Exception e) {}
      }

      // if playlist says to stop, stop it now

      if(stopAfter)
         handler.stop(context);

      // return result or position for prev/next

      switch(result)
      {
         case 3:
            return index; // play this file over again

         case 2:
            return 0;     // start again from the first entry

         // Steps back one entry, never below the first: index 3 gives 2, index 0 gives 0.
         case -1:
            return index <= 0 ? 0 : index - 1;

         case 0:
            return -888;  // done

         default:
            return -887;  // default is to go on to the next one
      }
   }

   /**
    * Set in the constructor; play stores the chosen handler into it so stop can reach that player.
    */
   private ListHandler owner;
}
