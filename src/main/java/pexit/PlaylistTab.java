/*
 * Shows a playlist as an editable list of table-1 records in a zone, with a default playlist zone
 * created the first time it is missing. The static actions and the import and export dialogs work
 * on the last active playlist tab and call its instance methods. Playlist files hold one entry per
 * line: filename, tab, expiry in milliseconds, tab, flag. loadPlaylist turns these lines into
 * records in field 3 (filename), field 4 (a Date) and field 5 (a byte flag), and savePlaylist
 * writes them back from a database query. Playing saves rows to a file and passes it to the
 * handler chosen by the file suffix, and a Remover deletes temporary files once they are handled.
 */
package pexit;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Vector;

import javax.swing.JFileChooser;

import pexit.util.MessageBox;
import pexit.util.Str;

public class PlaylistTab extends BaseTab 
implements Tabable, ActionListener {
    public static final String TITLE = "Playlist";
    
    protected static final String DEFAULT_PLAYLIST_ZONE = "/~/Playlist/Default";
    
    // Detail.
    protected String playlistName = null;
    /**
     * Static, so all playlist tabs share it; every constructor call looks it up again, creating it
     * if needed.
     */
    protected static Object[] defaultPlaylistZone = null;
    
    /**
     * Each action works on the tab returned by getLastActiveTab(3), not on the instance that holds
     * this array.
     */
    static Action[] actions = {
        new AnyAction("Play List", null, 8, false, -1) {
            public void actionPerformed(ActionEvent event) {
                PlaylistTab t = (PlaylistTab)Main.ui.getLastActiveTab(3);
				// Refreshed before play.
				t.list.refresh(true, false);
                if (!t.playList())
                    Main.status(3, "No player for that file type.  Save As a different type.");
            }
        },
        new AnyAction("Play/Show Item", null, 8, true, -1) {
            public void actionPerformed(ActionEvent event) {
                PlaylistTab t = (PlaylistTab)Main.ui.getLastActiveTab(3);
                int row = t.list.getSelectedRow();
                if (row < 0) {
                	MessageBox.error(Main.ui.getBestWindow(event.getSource()), "Please choose a row to play");
                    return;
                }
				// Only the selected row is written to a temporary playlist, and the Remover
				// deletes that file once the handler reports back.
				t.playItem(Util.randomFilename(Main.tempDir+"pl%.pxp"), row, 1, new Remover());
            }
        },
        new AnyAction("Shift Up", null, 8, true, -1) {
            public void actionPerformed(ActionEvent event) {
                PlaylistTab t = (PlaylistTab)Main.ui.getLastActiveTab(3);
                // After the shift, table 1 is sorted on column 1 as long values so the new order
                // shows.
                t.shift(-1);
     			// re-sort to ensure correct presentation
	    		DefaultDB.sort(1, 1, true, new FormatterLong(1));
            }
        },
        new AnyAction("Shift Down", null, 8, true, -1) {
            public void actionPerformed(ActionEvent event) {
                PlaylistTab t = (PlaylistTab)Main.ui.getLastActiveTab(3);
                t.shift(1);
     			// re-sort to ensure correct presentation
	    		DefaultDB.sort(1, 1, true, new FormatterLong(1));
            }
        },
        new AnyAction("Remove", null, 8, true, -1) {
            public void actionPerformed(ActionEvent event) {
                PlaylistTab t = (PlaylistTab)Main.ui.getLastActiveTab(3);
                // Deletes the selected rows and refreshes the list.
                t.list.deleteSelected();
			    t.list.refresh(true, false);
            }
        },
        new AnyAction("Load List", null, 8, false, -1) {
            public void actionPerformed(ActionEvent event) {
                doImport();
            }
        },
        new AnyAction("Save List", null, 8, false, -1) {
            public void actionPerformed(ActionEvent event) {
                doExport();
            }
        },
    };
	
    /**
     * Upper bound on the entries that loadPlaylist reads from one file.
     */
    int maxRecords = 10000;
    
    // UI.
    EditList list;
    
    public PlaylistTab() {
        super(3, null, null, null);

        // Default playlist zone
        initDefaultPlaylist();
    }

    /**
     * Setup the zone used for the default, auto-playlist.
     */
    protected void initDefaultPlaylist() {
        // When the default zone is missing it is created as a child of "/~/Playlist", given this
        // path, the protocol number of Main.pex and a display name, and added to table 6.
        defaultPlaylistZone = Main.db.getZone(DEFAULT_PLAYLIST_ZONE);
        if (defaultPlaylistZone == null) {
            Object zoneObject[] = Main.db.getZone("/~/Playlist");
            int protocol = DefaultProtocol.getSubprotocolNo(Main.pex);

            DB.setOption(zoneObject, 18, "-s", null);
            defaultPlaylistZone = Main.db.newChildZone(zoneObject, true);
            defaultPlaylistZone[3] = DEFAULT_PLAYLIST_ZONE;
            defaultPlaylistZone[9] = new Byte((byte)protocol);
            defaultPlaylistZone[5] = "Default Playlist";
            DB.setOption(defaultPlaylistZone, 18, "-d", "");
            DB.setOption(defaultPlaylistZone, 18, "-c", "");

            Main.db.addRecord(6, defaultPlaylistZone);
        }
    }

    /* **************************************************************
     * Setup methods.
     */
    public Component newComponent(int ownerType, GridBagLayout gbl, ActionListener actionHandler) {
        PlaylistTab tab = this;
        // If this instance is already active in the UI, a new tab is built so each view gets its
        // own instance; init runs only once per instance.
        if (Main.ui.isActive(this)) tab = new PlaylistTab();
        if (!tab.inited) tab.init(ownerType, gbl, actionHandler);
        tab.setVisible(true);

        return tab;
    }

    protected void init(int ownerType, GridBagLayout ignoredGBL, ActionListener ignoreActionHandler) {
        tab = ownerType;
        inited = true;

        // The playlist window.
        list = new EditList();
        DefaultDB.sort(1, 1, true, new FormatterLong(1));
        list.setEditable(true);
        list.setTableNo(1);
        // The zone field wins when set; otherwise the list shows the shared default zone.
        if (zone != null)
            list.setZone(Main.db.getZone(zone));
        else
            list.setZone(defaultPlaylistZone);
        // Only the title is set here; no file is read.
        setPlaylist(Main.home + "playlist.pxp");

        // Setup the table UI.
        Main.painter.init("Playlist", this, null, list, null);
    }

    protected void setPlaylist(String playlist) {
    	playlistName = playlist;
        Main.ui.setTabTitle("Playlist: "+playlistName, this);
    }
    
    public Action[] getActions() {
        return actions;
    }

    /* **************************************************************
     * Public data methods.
     */
    /**
     * Presents user-interface to import+load a playlist from a
     * disk file.
     */
    public static void doImport() {
        PlaylistTab t = (PlaylistTab)Main.ui.getLastActiveTab(3);
        // Open the file.
        JFileChooser chooser = new JFileChooser(Main.getHome());
        chooser.setDialogTitle("Import a Playlist");
        chooser.setSelectedFile(new File(t.playlistName));
        int result = chooser.showOpenDialog(Main.ui.getTopFrame());
        if (result != JFileChooser.APPROVE_OPTION)
            return;

        // Load the playlist.
        File file = chooser.getSelectedFile();
        String filename = file.getName(),
        		directory = file.getParent(); 
    	String suffix = DefaultDB.getSuffix(filename);
    	// Suffixes such as ".pxp", ".m3u" or ".pls" load directly; any other suffix, such as
    	// ".txt", asks the user first.
    	if (suffix.length() != 4 || ".pxp,.m3u,.pls".indexOf(suffix) < 0) {
    		int button = MessageBox.confirm(Main.getFrame(),
    				"Unknown Playlist Type", "This file type is not known as a playlist.\n"
    				+"What do you want to do?", 
    				new String[] { "Load anyway", "Add to the Playlist", "Cancel" });
    		// Button 0 loads the file anyway, button 1 adds the file itself as a single entry of
    		// the default playlist, and anything else cancels.
    		switch(button) {
    		case 0: break;
    		case 1: t.addPlaylist(directory + File.separator + filename); return;
    		default: return;
    		}
    	}
        // On a failed load the title falls back to the default playlist file.
        if (t.loadPlaylist(directory, filename))
            t.setPlaylist(directory + File.separator + filename);
        else
        	t.setPlaylist(Main.home + "playlist.pxp");
    }

    /**
     * Presents user-interface to saves the UI playlist to a disk file.
     */
    public static void doExport() {
        PlaylistTab t = (PlaylistTab)Main.ui.getLastActiveTab(3);
        // Get a filename.
        JFileChooser chooser = new JFileChooser(Main.getHome());
        chooser.setDialogTitle("Save Playlist As");
        chooser.setDialogType(JFileChooser.SAVE_DIALOG);
        chooser.setSelectedFile(new File(t.playlistName));
        int result = chooser.showOpenDialog(Main.ui.getTopFrame());
        if (result != JFileChooser.APPROVE_OPTION)
            return;

        // Save the playlist.
        File file = chooser.getSelectedFile();
        String filename = file.getName(),
        		directory = file.getParent();
        // A name without a dot gets ".pxp", so it is saved in the native format with control
        // fields.
        if (filename.indexOf('.') < 0)
            filename = filename+".pxp";
        t.setPlaylist(directory + File.separator + filename);
        // Writes every row, starting at 0.
        t.savePlaylist(t.playlistName, 0, t.list.getRows());
    }
    
    public void refresh() {
        // Before the list is set up, the tab registers itself as a table listener instead of
        // refreshing.
        if (list.isInited())
            list.refresh(false);
        else
		    Main.ui.addTableListener(tbl, zone, this);
        Main.status(4, ""+list.getRows()+" records");
    }
    public String getZoneName() {
        return zone;
    }
    /**
     * Returns false, so no zone name is ever added.
     */
    public boolean addZoneName(String zone, boolean userRequest) {
        return false;
    }
    public void removeZoneName(String zone) {
    }
    /**
     * Add a specific file to the playlist.
     */
    public void addPlaylist(String filename) {
        // The entry always goes into the default playlist zone, not the zone this tab shows.
        Object[] recordObjs = Main.db.newRecord(defaultPlaylistZone);
        recordObjs[3] = filename;
        Classifier classifier = Main.getClassifier();
        // When a classifier exists and does not place the file under "/Search/File/Audio", the
        // record gets an expiry of Date(10000) and flag 1.
        if (classifier != null &&
            ! "/Search/File/Audio".equals(classifier.getZoneForFile(filename))) {
            // skip non-Audio
            recordObjs[4] = new Date(10000);
            recordObjs[5] = new Byte((byte)1);
        }
        Main.db.addRecord(1, recordObjs);
    }
    
    /**
     * Load the specified playlist file into the playlist zone.
     */
    public boolean loadPlaylist(String directory, String filename) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(directory + File.separator + filename));
            // Format:
            //   FILENAME<TAB>EXPIRES<TAB>FLAGS\n
        	int count = 0;
        	// protect against playing something with content that isn't text
        	char kk[] = new char[8];
        	// Looks at the first 8 characters and fails the load if one is a control character
        	// other than CR, LF or tab, or is above 127 and not a Java identifier part; reset then
        	// returns to the start of the file.
        	reader.mark(8);
        	reader.read(kk);
        	for (int k = 0; k < kk.length; k++) {
        		if (Character.isISOControl(kk[k]) && kk[k] != '\r' && kk[k] != '\n' && kk[k] != '\t')
        			throw new Exception();
        		if (kk[k] > 127 && !Character.isJavaIdentifierPart(kk[k]))
        			throw new Exception();
        	}
        	reader.reset();
        	String line;
            // Stops after maxRecords entries even when lines remain.
            while (count < maxRecords && (line = reader.readLine()) != null) {
            	// Lines starting with "#" are skipped.
            	if (line.startsWith("#"))
           		 continue;
            	// A relative line is prefixed with the file's directory before it is split. For
            	// example "song.mp3\t5000\tx" read from "/d" gives field 3 "/d/song.mp3", field 4
            	// Date(5000) and field 5 1; any nonempty third token sets the flag to 1.
            	if (!new File(line).isAbsolute())
                    line = directory + File.separator + line;
                Str str = new Str(line, "\t");
                String tokens[] = str.getTokens();
                // Records go into this tab's zone and are added to table 1.
                Object[] recordObjs = Main.db.newRecord(zone);
                recordObjs[3] = tokens[0];
                if (tokens.length > 1 && tokens[1].length() > 0)
                    recordObjs[4] = new Date(Util.longValue(tokens[1]));
                if (tokens.length > 2 && tokens[2].length() > 0)
                    recordObjs[5] = new Byte((byte)1);
                Main.db.addRecord(1, recordObjs);
                count += 1;
            }
        } catch(Exception e) {
        	// Any failure, such as a missing file or a rejected first 8 characters, reports on the
        	// status line and returns false; records already added stay.
        	Main.status(1, "Load Playlist failed");
            return false;
        } finally {
            try {
                // When the reader was never opened, the exception from close is caught here.
                reader.close();
            } catch(Exception ee) {}
        }
        return true;
    }
    
    /**
     * Saves the playlist to the specified file.
     */
    public void savePlaylist(String playlist, int from, int many) {
    	boolean nativePL = false;
    	// Only ".pxp" files keep control fields by default. For any other suffix the rows are
    	// scanned, and if any shows text in column 1 or 2 the user chooses to omit the fields,
    	// include them, or cancel without writing.
    	if ((nativePL = playlist.toLowerCase().endsWith(".pxp")) == false) {
    		int row;
    		for (row = from; row < from+many; row++) {
    			String col = list.getCellText(row, 1);
    			if (col != null && col.trim().length() > 0)
    				break;
    			col = list.getCellText(row, 2);
    			if (col != null && col.trim().length() > 0)
    				break;
    		}
    		if (row < from+many) {
	    		int choice = MessageBox.confirm(
						Main.ui.getBestWindow(this), "Omit Control Information?", 
						"This file type does not support control information.\n" +
						"Do you want to omit the control information?",
						new String[] { "Omit", "Include", "Cancel" });
	    		switch(choice) {
	    		case 0: nativePL = false; break;
	    		case 1: nativePL = true; break;
	    		default: return;
	    		}
    		}
    	}
    	BufferedWriter writer = null;
        list.refresh(true, false);
    	// Read ourself from the DB.  We could probably get it from the screen as it is,
    	// too, if we could remap the 'from', which is the index in the query result,
    	// back to the index in the display and get rid of the hidden records from
    	// the body.
        Vector vt = Main.db.query(1, (Zone)Main.db.getZone(zone)[1], false, false, -1, 0, null);
        int length = vt.size();
        try {
        	writer = new BufferedWriter(new FileWriter(playlist));
        	// Writing stops at the end of the query result even when from+many goes past it.
        	for (int i = from; i < from+many && i < length; i++) {
                Object[] recordObjs = (Object[])vt.elementAt(i);
                writer.write((String)recordObjs[3]);
                // A native line is filename, tab, expiry in milliseconds (from a Date or a
                // Number), tab, flag; for example Date(5000) and flag 1 give "file\t5000\t1".
                if (nativePL) {
                	writer.write('\t');
                	if (recordObjs[4] instanceof Date) {
                        writer.write(new Long(((Date)recordObjs[4]).getTime()).toString());
                	} else if (recordObjs[4] instanceof Number) {
                        writer.write(recordObjs[4].toString());
                	}
                    writer.write('\t');
                    if (recordObjs[5] != null) {
                        writer.write(recordObjs[5].toString());
                    }
                }
                writer.write('\n');
            }
            Main.status(3, "Playlist saved");
        } catch(Exception e) {
        	Main.status(1, "Save Playlist failed");
        } finally {
        	try {
                writer.close();
        	} catch (Exception e) {}
        }
    }

    /**
     * Writes the given rows to the file and hands the file to its player.
     */
    public boolean playItem(String playlist, int from, int many, HandlerCallback doWhenDone) {
    	// The file is written before the handler is looked up, and doWhenDone is passed only to
    	// handle, so it is not called when no handler exists.
    	savePlaylist(playlist, from, many);
    	Handler h = getHandler(playlist);
    	if ( h == null )
    		return false;
    	Main.status(3, "Starting to play");
		h.handle(playlist, true, doWhenDone);
    	return true;
    }
    
    /**
     * Plays the playlist as a whole.  This passes the zone to the
     * handler so it knows what to play.
     */
    public boolean playList() {
    	// The handler is chosen by the current playlist file's suffix, but it receives the zone
    	// object, so it plays the records in the database, not the file.
    	Handler h = getHandler(playlistName);
    	if ( h == null )
    		return false;
    	Main.status(3, "Starting to play");
		h.handle("/~/Zone", Main.db.getZone(zone), true, null);
    	return true;
    }
    
    protected Handler getHandler(String playlist) {
    	String suffix = DefaultDB.getSuffix(playlist);
    	// An empty suffix falls back to ".pxp".
    	if (suffix.length() < 1)
    		suffix = ".pxp";
    	return Main.db.getHandler(suffix);
    }
    
    /**
     * Shift the selected row either up or down.
     */
    public void shift(int n) {
        int row = list.getSelectedRow();
        if (row < 0) {
        	MessageBox.error(Main.ui.getBestWindow(this), "Please choose a row to shift");
            return;
        }

        // Call a row shift, and do it.
        boolean oldSuppress = list.setSupressRedraw(true);
        boolean performed = list.shiftRow(row, n, true);
        if (performed) {
        	list.deselectAll();
        	list.selectRow(row+n);
        }
        list.setSupressRedraw(oldSuppress);
    }

    /* **************************************************************
     * Compliance methods.
     */
    public EditList getEditList() {
        return list;
    }
    
    /**
     * Show the correct popup for this component.
     */
    public void popup(Component component, int x, int y, Action[] popupActions) {
        if (Main.ui.isParent(component, list))
            Main.ui.popup(component, x, y, popupActions);
    }
    
    public void close() {
    	// Pending edits are saved before the tab closes and stops listening.
    	list.saveEdits();
        super.close();
        Main.ui.removeTableListener(tbl, zone, this);
    }
    
    /**
     * @return true iff the record was ours.
     */
    public boolean add(int tableNo, Object[] recordObjs, Object[] clone) {
        // Every table-1 record is taken, whatever its zone.
        if (tableNo == 1) {
            list.setRecord(-1, recordObjs, clone);
            return true;
        }
        return false;
    }
    
    /**
     * @return true iff the record was ours.
     */
    public boolean delete(int tableNo, Object[] recordObjs) {
        // A record belongs here when its field 0 equals field 1 of the list's zone.
        if (!list.getZone()[1].equals(recordObjs[0]))
            return false;
        list.deleteRecord(recordObjs);
        return true;
    }
    
    public void setZone(Object[] zoneObjs) {
        super.setZone(zoneObjs);
        // set the field on the list panel.
        list.setZone(zoneObjs);
        // Removing before adding keeps one listener registration for the zone path in field 3.
        Main.ui.removeTableListener(getTableNo(), (String)zoneObjs[3], this);
        Main.ui.addTableListener(getTableNo(), (String)zoneObjs[3], this);
    }
    
    public String getName() {
    	return "Playlist";
    }
    
    public String getTitle() {
    	return playlistName+" - "+TITLE;
    }

    /**
     * Deletes the temporary playlist file once it has been handled.
     */
    static class Remover implements HandlerCallback {
        public Remover() {
        }

        /**
         * Deletes the handled file whatever the status.
         */
        public void handled(String file, int status) {
            File f = new File(file);
            f.delete();
        }
    }
}
