package pexit.plugins;

import java.awt.event.ActionEvent;

import pexit.Action;
import pexit.Actionable;
import pexit.AnyAction;
import pexit.DefaultPlugin;
import pexit.Main;
import pexit.Tabable;

/** The plugin for the File/Scan Disk menu choice. */
public class ScanDisk extends DefaultPlugin implements Actionable
{
    public static String TITLE = "Scan for Files";

    Action[] actions = {
            new AnyAction(TITLE, "File", 5)
            {
                public void actionPerformed(ActionEvent ev)
                {
                    ScanDisk.this.call(null, ev.getSource());
                }

                public void checkEnabled(Tabable source, int keys, int id)
                {
                    setEnabled(source != null && ScanDisk.this.isEnabled(source.getTabNo()));
                }
            }};

    public String getTitle()
    {
        return TITLE;
    }

    public Action[] getActions()
    {
        return actions;
    }

    /** Do the action. */
    public void call(String cmd, Object sourceWindow)
    {
        // Only the menu action, which passes a null command, starts a scan.
        if(cmd != null)
            return;

        int tableNo = Main.ui.getTableNo();

        // Scanning applies only to table 1, the same condition isEnabled uses.
        if(tableNo != 1)
            return;
        // Collect the information.
        Object[] zone = Main.ui.getZone();
        ScanDialog dialog = new ScanDialog(sourceWindow, zone);

        // A null directory means the dialog was cancelled or closed.
        if(dialog.directory == null)
            return; // aborted
        // Got the result, run the scan thread.
        Object[] sampleRecord = dialog.isAllZones() ? null : dialog.sampleList.getRecord(0);

        // Lowercased once here, so .JPG reaches the scan as .jpg. sampleRecord above is null when
        // each file's own zone is chosen.
        dialog.suffix = dialog.suffix.toLowerCase();
        pexit.ScanDisk.scanDisk(dialog.directory, dialog.suffix, tableNo, sampleRecord, true, dialog.isIncludeSubdirectories(),
                0, null, true);
    }

    /** Return true if this plugin is enabled. It's enabled if we
     *  are on the Search Tab and we have a file-oriented zone. */
    public boolean isEnabled(int tabNo)
    {
        return Main.ui.getTableNo() == 1 && Main.db.isFileOriented(Main.ui.getZone(tabNo));
    }

    /** Return the pexit version with which this plugin was distributed. */
    public int getVersion()
    {
        return 0x02020000;
    }
}
