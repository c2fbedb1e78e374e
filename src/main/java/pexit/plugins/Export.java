/*
 * Adds an Export action to the File menu that writes the records of the current zone to a text
 * file. If the current tab is a PlaylistTab, the action hands the export to that tab. Otherwise it
 * opens an IEDialog and passes the chosen file name and separator to exportFile. Whether the
 * action is enabled depends only on the table currently shown.
 */
package pexit.plugins;

import java.awt.event.ActionEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

import pexit.Action;
import pexit.Actionable;
import pexit.AnyAction;
import pexit.DefaultPlugin;
import pexit.Main;
import pexit.PlaylistTab;
import pexit.QueryField;
import pexit.Tabable;
import pexit.Zone;

/** This plug-in provides the export menu item.
 */
public class Export extends DefaultPlugin implements Actionable {
  Action[] actions = new Action[] {
    new AnyAction("Export", "File", 37) {
      
      public void actionPerformed(ActionEvent e) {
        int tableNo = Main.ui.getTableNo();
        // A negative table number means no table is selected, so there is nothing to export.
        if (tableNo < 0) return;
        int tabNo = Main.ui.getTabNo();
        Tabable tab = (tabNo < 0)? null: Main.ui.getTab(tabNo);
        // Playlist tabs do their own export, so the dialog and exportFile are skipped for them.
        if (tab != null && tab instanceof PlaylistTab) {
          PlaylistTab pt = (PlaylistTab) tab;
          pt.doExport();
          return;
        }
      
        Object[] zone = Main.ui.getZone(tabNo);
        if (zone == null) return;
      
        // run the dialog
        IEDialog d = new IEDialog(e.getSource(), false, (String) zone[3]);
        // The export runs only when the dialog produced a file name.
        if (d.fileName != null) exportFile(d.fileName, d.separator, tableNo, zone);
      }
      
      public void checkEnabled(Tabable tab, int selectedRecords, int records) {
        // The action is enabled when a tab exists and isEnabled accepts it, which is only for
        // tables 1, 2 and 8.
        setEnabled(tab != null && Export.this.isEnabled(tab.getTabNo()));
      }
    }};

  public boolean isEnabled(int tabNo) {
    int tableNo = Main.ui.getTableNo();
    return (tableNo == 1 || tableNo == 2 || tableNo == 8);
  }
  
  
  // for Actionable
  
  public Action[] getActions() {return actions;}

  /**
   * Writes one line per record, printing each field and then the separator after it, so even the
   * last field ends with a separator and a null field leaves an empty slot. Bytes print unsigned
   * (-1 prints as 255), zones print getZone()[3], and other non-Double numbers print as long (2.7f
   * prints as 2).
   */
  public static void exportFile(String path, String separator,
                                int tableNo, Object[] zone) {
    PrintWriter pw = null;
    int i = 0;
    
    try {
      // A bare file name with no parent folder goes to the downloads folder, for example
      // "list.txt" becomes Main.getDownloads() + "list.txt".
      if (new File(path).getParent() == null)
        path = Main.getDownloads() + path;
      pw = new PrintWriter(new BufferedWriter(new FileWriter(path)));
      QueryField[] fields = {new QueryField(0, 28, (Zone) zone[1])};
      Enumeration en = Main.db.queryAsEnumeration(tableNo, fields, -1);
      // i is the 1-based number of the record being written, so i-1 is the count written so far; a
      // failure before this point reports record 0.
      i = 1;
      while (en.hasMoreElements()) {
        Object[]rec = (Object[]) en.nextElement();
        for (int j = 0; j < rec.length; j++) {
          if (rec[j] != null) {
            if (rec[j] instanceof Byte)
              pw.print(((Byte) rec[j]).byteValue() & 0xff);
            else if (rec[j] instanceof Double)
              pw.print(((Double) rec[j]).doubleValue());
            else if (rec[j] instanceof Zone)
              pw.print(((Zone) rec[j]).getZone()[3]);
            else if (rec[j] instanceof Number)
              pw.print(((Number) rec[j]).longValue());
            else
              pw.print(rec[j].toString());
          }
          pw.print(separator);
        }
        pw.println();
        i++;
      }
      pw.flush();
      pw.close();
      
      // status
      Main.status(3,
                  "Exported " + (i-1) + " records");
    }
    catch (Exception e) {
      Main.status(1,
                  "Export failed on record " + i + ": " + e);
    }
  }

  public int getVersion() {
    return 33685504;
  }

}
