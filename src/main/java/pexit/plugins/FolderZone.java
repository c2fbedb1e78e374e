package pexit.plugins;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import pexit.DB;
import pexit.DefaultPlugin;
import pexit.FixedButton;
import pexit.FixedText;
import pexit.Main;
import pexit.QueryField;
import pexit.Scanner;
import pexit.Zone;
import pexit.ZoneExtender;

/** This plug-in scans a folder defined for a zone and adds the files found
 * to the database.
 * <p> It does nothing unless a folder has been defined for the zone.
 */
public class FolderZone
    extends DefaultPlugin implements ZoneExtender, Scanner {
  /**
   * Set by the browse button or by typing, and cleared each time the panel is rebuilt.
   */
  boolean changed = false;
  public static final String TITLE = "FolderZone";
  public static final String OPTIONFOLDER = "folder";
  Object[] zone;
  
  // dialog fields
  FixedText textField;
  JCheckBox deleteOldCheckBox;
  
  public String getTitle () {return TITLE;}
  
  public void showOption (Object[] zone, Container dest, boolean showAll) {
    if (textField == null)
      textField = new FixedText(140, 26);
    FixedButton browseButton = new FixedButton(80, 26);
    deleteOldCheckBox = new JCheckBox("Delete old records", true);
    
    this.zone = zone;
    
    // transfer property
    String option = DB.getOption(zone, 18, OPTIONFOLDER);
    if (option == null) option = "";
    // The check box defaults to checked, so any option not starting with "N", including none,
    // means delete.
    if (option.startsWith("N")) deleteOldCheckBox.setSelected(false);
    // A value of one character or less is shown unchanged rather than stripped of its prefix.
    if (option.length() > 1) option = option.substring(1);
    textField.setText(option);

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    gbc.anchor = gbc.WEST;
    gbc.gridwidth = gbc.REMAINDER;
    gbc.fill = gbc.HORIZONTAL;
    gbc.insets = new Insets(0, 0, 2, 0);

    Container inner = new JPanel();
    dest.add(inner, gbc);
    inner.setLayout(new GridBagLayout());

    JLabel label = new JLabel();
    label.setText("Auto-track files in folder: ");
    gbc.gridwidth = 1;
    gbc.fill = gbc.NONE;
    gbc.insets = new Insets(0, 0, 0, 10);
    inner.add(label, gbc);

    gbc.fill = gbc.HORIZONTAL;
    inner.add(textField, gbc);

    browseButton.setLabel("Browse");
    gbc.weightx = 0.5;
    inner.add(browseButton, gbc);
    gbc.weightx = 1.0;
    
    gbc.gridwidth = gbc.REMAINDER;
    inner.add(deleteOldCheckBox, gbc);
    
    changed = false;
    
    // add listener for file browser
    browseButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Choose a Directory");
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setSelectedFile(new File(Main.getHome()));
        if (chooser.showOpenDialog(Main.ui.getBestFrame(e.getSource()))
            != JFileChooser.APPROVE_OPTION)
          return;
        String path = chooser.getSelectedFile().getAbsolutePath();
        if (new File(path).isDirectory()) {
          textField.setText(path);
          changed = true;
        }
        else Main.status(1, "Please choose a folder/directory");}});
    
    // add listeners to keep track 
    textField.addKeyListener(new KeyAdapter() {
      public void keyTyped(KeyEvent e) {changed = true;}});
    
    // Editing is allowed only for file-oriented zones whose flag 8 is at least 7.
    boolean enabled = (DB.getFlag(zone, 8) >= 7
              && Main.db.isFileOriented(zone));
    textField.setEnabled(enabled);
    browseButton.setEnabled(enabled);
    deleteOldCheckBox.setEnabled(enabled);
  }
  

  public boolean isChanged(Object[] key) {
    return changed;
  }
  
  public void saveOption(Object[] key) {
    String s = textField.getText().trim();
    // An empty folder removes the option instead of storing a bare prefix.
    if (s.length() == 0) s = null;
    DB.setOption(key, 18, OPTIONFOLDER,
                 (s == null)
                  ? null
                  : (((deleteOldCheckBox == null) || deleteOldCheckBox.isSelected())
                     ? "D"
                     : "N") + s);
  }

  public void cancelOption(Object[] key) {
  }
  
  /** Scans the zone's folder when a file-oriented zone is activated, and
      removes the folder option when the zone is dropped. Repeated
      activations of the same zone within 10 seconds are ignored.
   @param key Key of the activated zone.
   @param owner Not used.
   @param reason Why the zone was activated.
   */
  public void activated(Object[] key, Object[] owner, int reason) {
    // Reason 7 means the zone was dropped, so only its folder option is cleared.
    if (reason == 7) { // remove option
      DB.setOption(key, 18, OPTIONFOLDER, null);
      return;
    }
    // don't proceed if this event is really a follow-up, or if it is too soon:
    long now = System.currentTimeMillis();
    // Reasons 0 and 1 always rescan; other reasons for the same zone within 10 seconds of the last
    // scan are skipped.
    if (reason != 0 && reason != 1
        && zone != null && zone[1] != null
        && zone[1].equals(key[1])
        && now < lastActivated + 10000)
        return;
    zone = key;
    lastActivated = now;
    // retrieve the folder to scan:
    String option = DB.getOption(key, 18, OPTIONFOLDER);
    // An option holding only the prefix has no folder, so there is nothing to scan.
    if (option == null || option.length() <= 1) return;
    if (!Main.db.isFileOriented(key)) {
      // The warning is only shown for reasons 0 and 1; other reasons fail quietly.
      if (reason == 0 || reason == 1)
        Main.status(1, "Zone must be file oriented for folder"
            + " scanning to work");
      return;
    }
    // delete previous records:
    if (option.charAt(0) == 'D') {
      // With the "D" prefix, all records of this zone are removed before the rescan adds them
      // back.
      QueryField[] f = {new QueryField(0, 25, key[1])};
      Main.db.query(1, f, -1, 1);
    }
    // scan directory:
    pexit.ScanDisk.scanDisk(option.substring(1), null, 1,
                            Main.db.newRecord(key), true, true,
                            -2, this, true);
  }

  
  /** Scanner.handle()
   */
  public void handle(int type, Object[] newRec) {
    // The zone is refreshed from each scanned record, which moves the 10-second guard onto that
    // zone.
    zone = Main.db.getZone((Zone) newRec[0]);
    QueryField[] query = new QueryField[] {
                    new QueryField(0, 28, newRec[0]),
                    new QueryField(8, 24, newRec[8])};
    // skip records that are already present:
    if (Main.db.query(type, query, 1, 0).size() > 0) return;
    Main.db.addRecord(type, newRec);
  }

  /** Scanner.finished()
   */
  public void finished() {
  }

  ////////////////////////////////////////////////
  
  public int getVersion() {
    return 33554432;
  }

  
  
  ////////////////////////////////////////////////
  // state
  /** Last activation time in millis since 1970
   */
  private long lastActivated;

}
