/*
 * Shows the library table (table 1) as an editable tab and drives it through one static array of
 * actions that all instances share. Each action finds its target with Main.ui.getLastActiveTab(2)
 * and works on that tab's list. Every init rebinds the details action to the tab being initialized
 * and sets up the copy-to-playlist action. Adding a record opens a file chooser, and newRecord
 * fills in the path, size, title, default fields and parsed contents before the record goes to
 * table 1.
 */
package pexit;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;

import pexit.util.MessageBox;

/*
  Library Tab
*/

public class LibraryTab extends DefaultTab {

  public static final String TITLE = "Library";

 /* == Actions
  */

  static final String[] ACTION_NAMES = { "Play/Show",
					 "Copy to Playlist",
					 "Copy to Zone ...",
					 "Insert File",
					 "Insert Date",
					 "Properties",
					 "Remove",
					 "New ..."
  };

  /**
   * Shared by every LibraryTab; each index matches ACTION_NAMES, and init casts entries 1 and 5 by
   * position, so reordering breaks it.
   */
  static Action actions[] = {
    new AnyAction(ACTION_NAMES[0], null, 4, true, -1) {
	public void actionPerformed(ActionEvent e) {
	  ((LibraryTab) Main.ui.getLastActiveTab(2)).list.playSelected();
	}
	// Relabels from the zone's layout: personal-oriented gives "Show"; file-oriented gives "Show"
	// when the layout name contains Image, Model, Html or Text (e.g. "ImageGallery"), else "Play";
	// any exception or other layout restores the combined name.
	public void checkEnabled(Tabable source,int row,int col) {
	  try {
	    Layout l = Main.db.getLayout(source.getZoneName());
	    if (l.isPersonalOriented()) {
	      putValue("Name","Show");
	      return;
	    } else if (l.isFileOriented()) {
	      String s = l.getName();
	      if (s.indexOf("Image") >= 0 || s.indexOf("Model") >= 0
		  || s.indexOf("Html") >= 0 || s.indexOf("Text") >= 0) {
		putValue("Name","Show");
	      } else {
		putValue("Name","Play");
	      }
	      return;
	    }
	  } catch (Exception e) { }
	  putValue("Name",ACTION_NAMES[0]);
	}
      },
    new AnyAction(ACTION_NAMES[1]) {
	public void actionPerformed(ActionEvent e) {
	  // From the zones popup the UI's selected record is used instead of the tab's rows; field 8
	  // holds the file path, as newRecord sets it.
	  if (Main.ui.isZonePopup(e)) {
	    Object[] record = Main.ui.getSelectedRecord();
	    Main.ui.addPlaylist((String) record[8]);
	    Main.status(3,"Copied to the playlist");
	  } else {
	    ((LibraryTab) Main.ui.getLastActiveTab(2)).copyToPlaylist();
	  }
	}
      },
    new AnyAction(ACTION_NAMES[2],null,4,true,-1) {
	public void actionPerformed(ActionEvent e) {
	  ((LibraryTab) Main.ui.getLastActiveTab(2)).copyToZone(e.getSource());
	}
      },
    new AnyAction(ACTION_NAMES[3],"Insert/File",4,true,-1,null) {
	public void actionPerformed(ActionEvent e) {
	  Tabable tab = Main.ui.getTab(Main.ui.getTabNo());
	  UserInterface.insertFile(tab.getEditList());
	  // stored at once, so that the file is shared (the list keeps other edits until it closes):
	  // a refresh hands the list's edits on and reads the list back
	  tab.getEditList().refresh(true);
	}
	// Enabled only when the source tab number is 2 or 3; a null source disables it.
	public void checkEnabled(Tabable source,int row,int col) {
	  if (source == null) {
	    setEnabled(false);
	    return;
	  }
	  int i = source.getTabNo();
	  setEnabled(i == 2 || i == 3);
	}
      },
    new AnyAction(ACTION_NAMES[4],"Insert/Date",4,true,-1,null) {
	public void actionPerformed(ActionEvent e) {
	  Tabable tab = Main.ui.getTab(Main.ui.getTabNo());
	  UserInterface.insertDate(tab.getEditList());
	}
	public void checkEnabled(Tabable source,int row,int col) {
	  if (source == null) {
	    setEnabled(false);
	    return;
	  }
	  int i = source.getTabNo();
	  setEnabled(i == 2 || i == 3);
	}
      },
    new DetailsActionListener() {
	public void checkEnabled(Tabable source,int row,int col) {
	  if (source == null) {
	    setEnabled(false);
	    return;
	  }
	  int i = source.getTabNo();
	  boolean b = (i == 2 || i == 3);
	  setEnabled(b);
	  // The tab is rebound only while enabled, so the details action keeps its last valid tab.
	  if (b) {
	    setTab(source);
	  }
	}
      },
    new AnyAction(ACTION_NAMES[6]) {
	public void actionPerformed(ActionEvent e) {
	  LibraryTab t = (LibraryTab) Main.ui.getLastActiveTab(2);
	  t.list.deleteSelected();
	}
      },
    new AnyAction(ACTION_NAMES[7]) {
	public void actionPerformed(ActionEvent e) {
	  LibraryTab t = (LibraryTab) Main.ui.getLastActiveTab(2);
	  t.add();
	}
      }
  };

  public LibraryTab() {
    super(2,null,null,null);
  }

  public Component newComponent(int key,GridBagLayout grid,ActionListener lis) {
    // The list filter is cleared on each new component.
    LibraryTab t = (LibraryTab) super.newComponent(key,grid,lis);
    t.list.unsetFilter();
    return t;
  }

  /**
   * The copy action gets the zones-window popup path only when the exact class is LibraryTab.
   */
  protected void init(int key,GridBagLayout grid,ActionListener lis) {
    super.init(key,grid,lis);
    list.setEditable(true);
    list.setTableNo(1);
    // assign this LibraryTab to DetailsActionListener
    ((DetailsActionListener) actions[5]).setTab(this);
    ((AnyAction) actions[1]).init( this.getClass() == libraryTabClass() ? "%ZonesWindow/popup/file" : null,
				   4, true, -1, null, 0);
    Main.painter.init(TITLE,this,null,list,null);
  }
  static Class libraryTabClass;

  /**
   * Subclasses get null, so they do not expose this action set.
   */
  public Action[] getActions() {
    return (this.getClass() == libraryTabClass() ? actions : null);
  }

  private void copyToPlaylist() {
    int i[] = list.getSelectedRows();
    if (i.length == 0) {
      MessageBox.error(Main.ui.getBestWindow(this),
		       "Please choose a row to add to the playlist");
      return;
    }
    // Adds each selected row's path in selection order.
    for (int n=0; n<i.length; n++) {
      Object[] record = list.getRecord(i[n]);
      Main.ui.addPlaylist((String) record[8]);
    }
    Main.status(3,"Copied to the playlist");
  }

  private void copyToZone(Object context) {
    int i[] = list.getSelectedRows();
    if (i.length == 0) {
      MessageBox.error(Main.ui.getBestWindow(this),"Please choose a row to copy");
      return;
    }
    // Records may only move between zones whose field 10 matches, because the copy keeps all other
    // fields.
    Object[] zone = Main.db.getZone(ZoneChooser.choose(context,"/Search/File"));
    if (zone == null) return;
    if (!zone[10].equals(list.zone[10])) {
      MessageBox.error(Main.ui.getBestWindow(this),"Both zones must have the same record layout");
      return;
    }
    for (int n=0; n<i.length; n++) {
      // The copy is retargeted: field 0 takes zone[1] and field 2 is cleared before it is added to
      // table 1.
      Object[] record = list.getRecord(i[n]).clone();
      record[0] = zone[1];
      record[2] = null;
      Main.db.addRecord(1,record);
    }
    Main.status(3,"Copied");
  }

  private void add() {
    Layout layout = Main.db.getLayout(getZoneName());
    // The file chooser opens only for file-oriented layouts.
    if (!Main.db.isFileOriented(layout)) {
      list.pressedRow(9999);
      Main.status(3,"Not a file oriented category");
    } else {
      Object[] record = newRecord(getZoneName());
      if (record!=null) {
	// The record goes to table 1, whose listeners (this list, the zones tree) show it.
	Main.db.addRecord(1,record);
	Main.status(3,"Added");
      }
    }
  }

  public Object[] newRecord(String name) {
    // let the user choose a file and build a record for it
    JFileChooser chooser = new JFileChooser(Main.getHome());
    chooser.setDialogTitle("Choose a File");
    if (chooser.showOpenDialog(Main.ui.getTopFrame()) != JFileChooser.APPROVE_OPTION) {
      return null;
    }
    String file = chooser.getSelectedFile().getAbsolutePath();
    Object[] record = Main.db.newRecord(name);
    record[8] = file;
    record[9] = new Long(new File(file).length());
    // set title from the file name without directory and suffix
    int i = file.lastIndexOf(File.separatorChar);
    int j = file.lastIndexOf('.');
    if (j <= i) j = file.length();
    record[3] = file.substring(i+1,j);
    // fill default fields from the file name
    ScanDisk.defaultFields(record,true);
    // parse file contents
    Parser parser = Main.db.getParser(DefaultDB.getSuffix(file));
    if (parser != null) {
      parser.parse(record,-2);
    }
    return record;
  }

  public boolean add(int table,Object[] record,Object[] context) {
    // Only table 1 is accepted here; adds for any other table return false.
    if (table == 1) {
      return super.add(table,record,context);
    }
    return false;
  }

  public String getName() {
    return TITLE;
  }

  public void close() {
    // Pending edits are saved before the tab closes.
    list.saveEdits();
    super.close();
  }

  /* Java utils
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      // The checked exception becomes an error, so callers need no handler.
      throw new NoClassDefFoundError(ex.getMessage());
    } 
  }
  private static Class libraryTabClass() {
    // The class is looked up on the first call and cached in libraryTabClass.
    return (libraryTabClass==null ? (libraryTabClass = classForName("pexit.LibraryTab")) : libraryTabClass);
  }
}
