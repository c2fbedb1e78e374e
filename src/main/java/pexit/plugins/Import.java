/*
 * Imports delimited text lines as records into the table on top, offering one menu action. The
 * action opens a modal IEDialog, and importFile then reads the file line by line. The first field
 * of each line names a zone. Later fields are converted by that zone's column types into a new
 * record, which is added to the table. If the current tab is a playlist tab, the work is handed to
 * that tab and the file is not read here.
 */
package pexit.plugins;

import java.io.BufferedReader;
import java.io.FileReader;

import pexit.Action;
import pexit.Actionable;
import pexit.DB;
import pexit.DefaultPlugin;
import pexit.EditList;
import pexit.Main;
import pexit.PlaylistTab;
import pexit.Tabable;
import pexit.Zone;
import pexit.util.Str;

//----------------------------------------------------------------------------

/**
  *  Import plugin asks for a filename and import delimiter character
  *  and then imports the records in that file to the table currently
  *  on top.
*/

public class Import extends DefaultPlugin implements Actionable
{
   Action[] actions =
   {
      new ImportAction(this, "Import", "File", 37)
   };

   public Import()
   {
   }

   public void call(String name, Object object)
   {
   }

   public Action[] getActions()
   {
      return actions;
   }

   void call(Object object)
   {
      int tableNo = Main.ui.getTableNo();

      // A negative table number means no table is on top, so no dialog is shown.
      if(tableNo < 0)
         return;

      IEDialog dialog = new IEDialog(object, true, null);

      // fileName stays null when the dialog was cancelled, so no import runs.
      if(dialog.fileName != null)
         importFile(dialog.fileName, dialog.separator, tableNo);
   }

   public boolean isEnabled(int tabNo)
   {
      int tableNo = Main.ui.getTableNo();
      // The tab number argument is ignored; only the table currently on top decides.
      return tableNo == 1 || tableNo == 2 ||
         tableNo == 8;
   }

   public static void importFile(String file, String delimiters, int tableNo)
   {
      int tabNo = Main.ui.getTabNo();
      Tabable tab = tabNo < 0 ? null : Main.ui.getTab(tabNo);

      if(tab != null && tab instanceof PlaylistTab)
      {
         PlaylistTab playlistTab = (PlaylistTab)tab;
         playlistTab.doImport();
         return;
      }

      int j, count = 0;

      // No quote or escape characters and no whitespace skipping, so each field is taken literally
      // between delimiters.
      Str string = new Str();
      string.delimiters = delimiters;
      string.quote = 0;
      string.escape = 0;
      string.stripquotes = false;
      string.skipwhite = false;

      Zone zone = DB.zoneNumber(tableNo);
      Object[] record = null;
      String line =""; String token = "";
      byte[] types = null;

      try { types = Main.db.getTypes(zone.intValue()); }
      catch(Exception e) {}

      // When the table zone's types load, every line must name that same zone; otherwise each line
      // may switch zone and its types are reloaded.
      boolean first = types != null;

      try
      {
         BufferedReader reader = new BufferedReader(new FileReader(file));
         // count is the number of the line being read, so a failure names that line; after three
         // lines it is 4, reported as 3 imported.
         count = 1;

         while((line = reader.readLine()) != null)
         {
            string.init(line);

            for(j = 0; (token = string.getToken()) != null; j++)
            {
               if(j == 0)
               {
                  Zone newZone = Zone.newZone(token);

                  if(newZone == null)
                     throw new Exception("No such zone: " + token);
                  else if(first)
                  {
                     if(!zone.equals(newZone))
                        throw new Exception("Wrong record zone: " + token);
                  }
                  else if(!zone.equals(newZone))
                  {
                     zone = newZone;
                     types = Main.db.getTypes(zone.intValue());
                  }

                  record = Main.db.newRecord(zone.intValue());
               }
               else
               {
                  if(token.length() == 0)
                     continue; // leave blank field blank

                  if(j >= record.length)  // ignore extra fields
                     break;

                  // The low three bits of the column type pick the conversion; other codes leave
                  // the field at its newRecord value.
                  switch(types[j] & 7)
                  {
                     case 0:  // string
                     {
                        record[j] = token;
                        break;
                     }
                     case 1:  // byte
                     {
                        // Parsed as int and then narrowed, so 300 becomes 44.
                        record[j] = new Byte((byte)Integer.parseInt(token));
                        break;
                     }
                     case 2:  // integer
                     {
                        record[j] = new Long(token);
                        break;
                     }
                     case 3:  // real
                     {
                        record[j] = new Double(token);
                        break;
                     }
                  }
               }
            }

            Main.db.addUniqueRecord(tableNo, record);
            count++;
         }

         reader.close();

         // The edit list of the tab on top is refreshed so it shows the imported records.
         EditList list = Main.ui.getTab(Main.ui.getTabNo()).getEditList();

         if(list != null)
            list.refresh(true); // re-read any changed records

         Main.status(3, "Imported " + (count - 1) + " records");
      }
      catch(Exception e)
      {
         // Records added before the failing line stay in the table; only the line number and
         // exception are reported.
         Main.status(1, "Import failed on line " + count + ": " + e);
      }
   }

   public int getVersion()
   {
      return 33685504;
   }
}
