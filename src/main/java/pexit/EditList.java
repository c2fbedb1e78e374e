/*
 * Presents one database table as an editable grid built on MultiList. setZone builds the columns
 * from the Layout held in the zone array: headings, choice lists, formatters, visibility and
 * editability. refresh then queries Main.db through getFiltered, and either setList or the lazy
 * getRows callback copies the returned records into cells, with isFilled marking which rows
 * already hold data. Edits, inserts and deletes are logged in the Updator as EditOperations, and
 * saveEdits replays them to Main.db and Main.ui while keeping orig (the last records read) aligned
 * with list rows. Column widths are relative units summed into visibleWidth and scaled to pixels
 * by newWidths.
 */
package pexit;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.BitSet;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;

import lombok.SneakyThrows;

import pexit.util.Cell;
import pexit.util.MessageBox;

public class EditList extends MultiList implements GetRow, ShowBox, EditRows {
  /**
   * Set false while setZone rebuilds the columns and true afterwards; newWidths and
   * setVisible(true) do nothing while it is false.
   */
  protected boolean inited;
  /**
   * One FormatInfo per list column, parallel to te; its width is a relative unit, not pixels.
   */
  protected FormatInfo [] columns; //user table columns
  /**
   * Row most recently written through setValue; deleteRow moves it up when a row above it or the
   * last row goes, and clear resets it to -1.
   */
  protected int curRow;
  /**
   * Row count this list works with; setList sets it to the full query size even when fewer rows
   * have been filled so far.
   */
  protected int curRows;
  protected int tableNo = -1;
  /**
   * Records from the last query; entry i belongs to list row i, and update, deleteRow and
   * exchangeRows keep that pairing.
   */
  protected Vector orig;
  /**
   * filterCol -1 disables filtering; filterCol indexes record slots, not list columns, and flag
   * bits 8 and 0x10 turn a numeric filter into a >= or <= test.
   */
  protected int filterCol = -1, filterFlags;
  protected Object filterValue;
  /**
   * Number of trailing list columns beyond the layout's fields; setZone gives them width 0.
   */
  protected int extra;
  protected boolean superZones;
  protected boolean subZones;
  protected Updator updator = new Updator();
  /**
   * Array from the database: element 1 is copied into slot 0 of every record built here, and
   * element 10 must be a Layout.
   */
  protected Object [] zone;
  /**
   * Bit i is set once list row i has been filled from orig; removeRow shifts the bits down when a
   * row is removed.
   */
  protected BitSet isFilled = new BitSet();
  protected static NumberFormat longFormat = NumberFormat.getInstance();
  private boolean setOwner;
  /**
   * Sum of the relative widths of visible columns, kept by setWidth and setVisible; newWidths
   * divides by it.
   */
  private int visibleWidth;
  /**
   * newWidths() only rescales when this is set.
   */
  private boolean widthsDirty;


  static {
    // Parsing stops at the integer part, so any fractional digits are ignored.
    longFormat.setParseIntegerOnly(true);
  }

  public EditList() {
    // Null layout: child editors are positioned by hand rather than by a layout manager.
    super.setLayout(null);
    // Registers this list as its own row source; getRows(start, end) below fills rows from orig on
    // demand.
    setGetRow(this);
    
    // A failure to enable multiple selection is ignored so construction still completes.
    try {
      setMultipleMode(true);
    } catch (Exception e) { 
      //ignore it
    };
    // Recording is on from the start, so every edit, insert and delete after construction is
    // logged for saveEdits.
    updator.setRecording(true);
    
    addMouseListener(new MouseAdapter() {
      public void mouseReleased(java.awt.event.MouseEvent e) {
	popup(e);
      }
    });
    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
	_keyPressed(e);
      }
    });
  }

  protected void popup(MouseEvent e) {
    // Only the middle or right mouse button opens the popup; primary clicks return here.
    if ((e.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) == 0) return;
    Main.ui.popup(e);
  }

  /**
   * The Delete key removes every selected row, asking the user to select first if nothing is
   * selected.
   */
  protected void _keyPressed(KeyEvent e) {
    switch (e.getKeyCode()) {
    case KeyEvent.VK_DELETE:
      deleteSelected();
      break;
    }
  }

  public final void setTableNo(final int tableNo) {
    this.tableNo = tableNo;
  }

  public final int getTableNo() {
    return tableNo;
  }

  /**
   * Returning early on an unchanged count keeps the existing editors and formats; otherwise
   * visibleWidth is zeroed so that setWidth can re-accumulate it from the fresh FormatInfo
   * entries.
   */
  public void setColumns(int nColumns) {
    if (nColumns == getColumns()) return;
    super.setColumns(nColumns);  //don't use ours...  (handles not built yet)
    
    te = new TextEdit[nColumns];
    columns = new FormatInfo[nColumns];
    visibleWidth = 0;
    
    for (int i = 0; i < nColumns; i++) {
      setWidth(i, 10);
  
      te[i] = newTextEdit(this, 0 , i, 10, 1, null);
    }
  }

  public TextEdit getTextEdit(int col) {
    return te[col];
  }

  public void setWidths(short [] widths) {
    setWidths(widths, -1, true);
  }

  /**
   * Copies the given widths to the first columns, and gives each remaining column visibleWidth /
   * widths.length (or 5 if that is zero). When refit is set, it rescales to the component width
   * (total < 0) or to total pixels.
   */
  protected void setWidths(short [] widths, 
			   int total, boolean refit) {

    if (widths == null || widths.length == 0) return;
    int columns = getColumns();

    int i;
    for (i = 0; i < widths.length && i < columns; i++) 
      setWidth(i, widths[i]);

    // visibleWidth is read after the loop above has updated it. Example: visibleWidth 40 with 4
    // given widths gives 10 to each later column.
    int newWidth = visibleWidth/ widths.length;
    if (newWidth <= 0) newWidth = 5;

    for ( ; i < columns; i++) 
      setWidth(i, newWidth);

    if (!refit) return;
    
    if (total < 0) newWidths();
    else newWidths(total);
  }

  /**
   * Stores the filter and reloads at once only when a zone is set, because getFiltered reads
   * zone[1].
   */
  public void setFilter(int col, Object value, int flags) {
    filterCol = col;
    filterValue = value;
    filterFlags = flags;
    
    if (zone != null)
      refresh(true);
  }

  public void unsetFilter() {
    filterCol = -1;
    filterValue = null;
    filterFlags = 0;
      
    if (zone != null)
      refresh(true);
  }

  /**
   * Returns displayed pixel sizes from MultiList, unlike getColumnWidths, which returns relative
   * widths.
   */
  public short [] getWidths() {
    short [] widths = new short[getColumns()];
    for (int j = 0; j < widths.length; j++)
      widths[j] = (short) getColumnSize(j);

    return widths;
  }

  /**
   * Measures each heading and the text of the rows on screen in the cell font, then moves each
   * width halfway toward that measurement. Example: measured 80, current 40 gives 60. It returns
   * without change when no FontMetrics is available.
   */
  public void tuneWidths() {
    FontMetrics fm = getFontMetrics(cellFont);
    if (fm == null) return; //no graphics context

    String text;
    short [] currWidths = getColumnWidths();
    short [] widths = new short[currWidths.length];
    int w;
    // Only rows that are on screen and exist are measured.
    int maxl = getTopLine() + getNumVisibleRows();
    if (maxl > curRows) maxl = curRows;

    for (int j = 0; j < widths.length; j++) {
      widths[j] = (short) fm.stringWidth(headings[j]);
      for (int i = getTopLine(); i < maxl; i++) 
	if (((text = getCellText(i, j)) != null) && 
	    (w = fm.stringWidth(text)) > widths[j]) widths[j] = (short) w;
    }

    for (int j = 0; j < widths.length; j++) 
      widths[j] = (short) ((widths[j] + currWidths[j]) /2);
      
    setWidths(widths);
  }

  protected short [] getColumnWidths() {
    short [] w = new short[getColumns()];
    for (int i = 0; i < w.length; i++) w[i] = columns[i].width;
    return w;
  }

  public boolean deleteSelected() {
    int [] selection = getSelectedRows();
    if (selection.length == 0) {
      MessageBox.error(Main.ui.getBestWindow(this),
		    "Please choose a row to remove");
      return false;
    }
	
    // Deleting from the highest index down keeps the lower selected indices valid.
    for (int i = selection.length-1; i>=0; i--)
      deleteRow(selection[i]);

    Main.status(3, "Removed");
    return true;
  }

  /**
   * Writes fval into column col of every selected row and returns true, even when nothing is
   * selected.
   */
  public boolean setSelectedColumn(int col, Object fval) {
    int [] selection = getSelectedRows();
    for (int i = selection.length-1; i>=0; i--)
      setValue(selection[i], col, fval);

    return true;
  }

  public boolean copySelected(int toTable, String toTableName) {
    int [] selection = getSelectedRows();
    if (selection.length == 0) {
      MessageBox.error(Main.ui.getBestWindow(this),
		       "Please choose a row to copy to the "+toTableName);
      return false;
    }

    // Each selected row, including unsaved edits, is offered to addUniqueRecord on the target
    // table.
    for (int i = 0; i < selection.length; i++) 
      Main.db.addUniqueRecord(toTable, getEditedRecord(selection[i]));

    Main.status(3, "Copied to the "+toTableName);
    return true;
  }
	
  /**
   * Picks one handler from the first selected row: file-oriented zones use the suffix of record
   * slot 8, and others use zone[3]. Every selected row is then played with it. A null slot 8
   * returns false without a message.
   */
  public boolean playSelected() {
    int [] selection = getSelectedRows();
    if (selection.length == 0) {
      MessageBox.error(Main.ui.getBestWindow(this),
		       "Please choose a row to play");
      return false;
    }

    Object [] rec = getRecord(selection[0]);
    Object [] zone = Main.db.getZone((Zone) rec[0]);

    Object [] file;
    Handler playHand;

    if (Main.db.isFileOriented(zone)) {
      if (rec[8] == null) return false;
      playHand = Main.db.getHandler(DefaultDB.getSuffix((String) rec[8]));
    } else {
      playHand = Main.db.getHandler((String) zone[3]);
    }

    if (playHand == null)  {
      Main.status(3, "No player for that file type.  Check your Preferences.");
      return false;
    }

    Main.status(3, "Starting to play");
    for (int i = 0; i < selection.length; i++)
      playRow(playHand, selection[i]);
    
    return true;
  }

  protected void playRow(Handler playHand, int row) {
    // Uses this list's zone[3], not the row's own zone.
    playHand.handle((String) zone[3], getRecord(row), true, null);
  }

  public Vector getSelectedRecords() {
    int [] selection = getSelectedRows();
    Vector ret = new Vector();
    for (int i = 0; i < selection.length; i++) 
      ret.addElement(getEditedRecord(selection[i]));
      
    return ret;
  }

  public synchronized Object[][] getRecords() {
    return getRecords(false);
  }

  /**
   * Builds one record per counted row; asText returns cell display strings instead of values.
   */
  public synchronized Object[][] getRecords(boolean asText) {
    int n = curRows;
    Object [][] ret = new Object[n][];
    for (int i = 0; i < n; i++)
      ret[i] = getRecord(i, asText);

    return ret;
  }

  public Object[] getRecord(int row, boolean asText) {
    return getRecord(row, 0, extra, asText);
  }

  public Object[] getRecord(int row) {
    return getRecord(row, 0, extra, false);
  }

  /**
   * Returns the same as getRecord(row): cell contents as shown, including edits not yet saved.
   */
  public Object[] getEditedRecord(int row) {
    return getRecord(row, 0, extra, false);
  }

  /**
   * Builds an array of n+3 slots: slot 0 gets zone[1] when a zone is set, slots 1 and 2 stay null,
   * and list column i+from goes to slot i+3. Example: 5 columns, from 0, extra 1 gives n 4, length
   * 7, and columns 0..3 in slots 3..6.
   */
  public synchronized Object[] getRecord(int row, int from, int extra,
					 boolean asText) {
    int n = getColumns() - from - extra;

    Object [] ret = new Object [n+3];
    if (zone != null) ret[0]= zone[1];
    for (int i = 0; i < n; i++)
      ret[toTableCol(i)] = asText? 
	getCellText(row, i+from) : getValue(row, i+from);

    return ret;
  }

  /**
   * Linear scan returning the first matching row or -1; v must not be null because v.equals is
   * called on it.
   */
  public synchronized int getRecordNo(int col, Object v) {
    int n = curRows;
    Object val;
    for (int i = 0; i < n; i++) {
      if ((val = getValue(i, col)) != null && v.equals(val))
	return i;
    }

    return -1;
  }
  
  /**
   * Compares lower-cased toString forms, so it also matches non-String values by their text.
   */
  public synchronized int getRecordNoIgnoreCase(int col, Object v) {
    int n = curRows;

    String vl = v.toString().toLowerCase();
    for (int i = 0; i < n; i++) {
      Object val = getValue(i, col);
      if (val != null && vl.equals(val.toString().toLowerCase()))
	return i;
    }

    return -1;
  }

  public final Object [] getZone() {
    return zone;
  }

  public synchronized void setZone(Object [] zone) {
    setZone(zone, false, false);
  }

  /**
   * Saves and restores the cursor around the core setZone, which sets a wait cursor. If the zone
   * changed but refresh did not reload, the old rows are cleared.
   */
  public synchronized void setZone(Object [] zone, boolean 
				   superZones, boolean subZones) {
    Cursor cursor = getCursor();
    boolean changed = setZone(zone, 0, superZones, subZones);
    if (!refresh(changed) && changed) clear();
    setCursor(cursor);
  }
	
  /**
   * Detects a change by reference comparison of zone and equality of the three settings. It
   * rebuilds the columns only when something changed or the list is not yet inited. A null zone
   * fails at the Layout cast.
   */
  public synchronized boolean setZone(Object [] zone, int extra, 
				      boolean superZones, boolean subZones) {
    boolean changed = (this.zone != zone ||
		       this.extra != extra ||
		       this.superZones != superZones ||
		       this.subZones != subZones);
    this.extra = extra;
    this.superZones = superZones;
    this.subZones = subZones;
    this.zone = zone;
    Layout toptions = (Layout) this.zone[10];

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    if (changed || !inited) {
      // >>0 leaves flags unchanged, so the low two bits give 1 to 4 lines per row. Example: low
      // bits 2 gives three default row heights.
      setRowHeight(((toptions.flags>>0 
		     & 3) + 1) * getDefaultRowHeight());
      // Keeps newWidths and setVisible(true) inert until the columns are complete.
      inited = false;
      setColumns(toptions.values.length+extra);

      int i;
      // Layout field i becomes list column toListCol(i+3), which is i; a failing setHeading leaves
      // that heading unset.
      for (i = 0; i < toptions.values.length; i++) 
	try { setHeading(toptions.values[i].name,  toListCol(i+3)); }
	catch (Exception e) { }
      
      // Extra trailing columns start with width 0.
      for (; i < toptions.values.length+extra; i++)
	setWidth(i, 0); 
	    
      Field f;
      // Fields with a values list get choice editors; the others get plain text editing.
      for (i = 0; i < toptions.values.length; i++) {
	f = toptions.values[i];
	if (f != null && f.values != null) 
	  setChoice(toListCol(i+3), f.values);
	else 
	  te[toListCol(i+3)].setChoice(false);
      }
	    
      int nFields = toptions.getFieldCount();
      // File-oriented layouts get a FormatterUser(7) on record slot 7, which is list column 4.
      if (Main.db.isFileOriented(toptions)) {
	Formatter filef = new FormatterUser(7);
	columns[toListCol(7)].formatter = filef;
	te[toListCol(7)].setFormatter(filef);
      }
	    
      // From field 3 onward, each column gets its field's formatter and is hidden when the field
      // is invisible or its layout width is 0 or less; columns of non-editable fields are made
      // read-only.
      for (i = 3; i < nFields; i++) {
	f = toptions.getField(i);
	Formatter ff = f.getFormatter(i);
		
	int col = toListCol(i);
	if (ff != null) {
	  columns[col].formatter = ff;
	  te[col].setFormatter(ff);
	}
		
	if (!f.isVisible()) setVisible(col, false);
	if (!f.isEditable()) setEditable(col, false);
	if (toptions.widths != null && toptions.widths[i-3] <= 0)
	  setVisible(col, false);
      }
    }
    // Set even when nothing changed, and newWidths runs every time.
    inited = true;
    newWidths();
    return changed;
  }

  public final Layout getZoneLayout() {
    return (Layout) zone[10];
    }
    
  public boolean refresh(boolean force) {
    return refresh(force, true);
  }

  /**
   * Reloads only when MultiList's refresh agrees, a table number is set, and the call is forced or
   * DefaultDB reports an unshown change. Pending edits are saved before querying. With setList
   * false, the result is only stored in orig for getRows to fill lazily. Returns true only when it
   * reloaded.
   */
  public boolean refresh(boolean force, boolean setList) {
    if (super.refresh(force, setList) && tableNo >= 0 && 
	(force || !DefaultDB.isChangeShown(tableNo))) {
      setRefreshing(true);
      try {
	// Marked as shown before reading, and the finally block below always clears the refreshing
	// state, even when the query throws.
	DefaultDB.setChangeShown(tableNo, true);
	saveEdits();
	Vector ret = getFiltered();
	if (setList) setList(ret);
	else orig = ret;
	
      } finally {
	setRefreshing(false);
      }
      
      return true;
    }

    return false;
  }

  /**
   * The filter is passed to the database query, and _setRecord applies filter() again to each
   * record.
   */
  protected Vector getFiltered() {
    return Main.db.query(tableNo, (Zone) zone[1], superZones, subZones, 
			 filterCol, filterFlags, filterValue);
  }
  
  /**
   * Edits are saved before orig is replaced, because update() pairs rows with orig by index.
   * Redraw is suppressed during the rebuild.
   */
  public synchronized void setList(Vector v) {
    setSupressRedraw(true);
    saveEdits();
    orig = v;
    clear();
    int n = v.size();
    // With fake rows, only min(v.size(), max(visible rows, 21)) records are filled now. Example:
    // 10 visible rows and 500 records fill 21, and getRows fills the rest later.
    if (fakeRowsEnabled) {
      n = getNumVisibleRows();
      if (n < 21) n = 21;
      if (n < v.size()) n = n;
      else n = v.size();
    }
	
    int i = 0, j = 0;
    if (v != null) {
      // Records rejected by filter() take no row: j counts rows used, and the fake row count is
      // the total less the rejected ones.
      while (i < n) {
	if (_setRecord(j, (Object []) v.elementAt(i++), null, false))
	  isFilled.set(j++);
      }
      setFakeRows(v.size()-(i-j));
      curRows = v.size();
    }
    
    setSupressRedraw(false);
  }
  
  public synchronized void setRecord(int row, Object [] r, Object [] extra) {
    setSupressRedraw(true);
    _setRecord(row, r, extra, true);
    setSupressRedraw(false);
  }

  public synchronized void setRecord(int row, Object [] r) { 
    setRecord(row, r, null);
  }

  /**
   * A negative row appends: it reuses the last row if that row is blank, otherwise it uses row
   * curRows. The method returns false without touching the list when filter() rejects r.
   */
  protected boolean _setRecord(int row, Object [] r, Object [] extra, boolean add) {
    if (!filter(r)) return false;
    
    if (row < 0) {
      if (curRows > 0 && isDefault(curRows-1))
	row = curRows-1;
      else
	row = curRows;
    }
	
    // Copies record slots 3 onward into their list columns, limited by both the record length and
    // the column count.
    int max = getColumns()+3;
    if (max > r.length) max = r.length;
	
    for (int i = 3; i < max; i++) 
      setValue(row, toListCol(i), r[i]);

    // Slots 3 onward of extra fill the last extra.length-3 columns. Example: 10 columns with extra
    // of length 5 gives start 8, so slots 3 and 4 go to list columns 8 and 9.
    if (extra != null) {
      int start = getColumns()-(extra.length - 3);
	    
      for (int i = 3; i < extra.length; i++)
	setValue(row, toListCol(start+i), extra[i]);
    }

    // Appends to orig only for explicit setRecord calls landing past orig's end; setList and
    // getRows pass add false.
    if (orig != null && add && row >= orig.size()) orig.addElement(r);
    
    return true;
  }

  /**
   * Without a filter every record passes. For a Number filter value, flag 8 keeps DB.getFlag(r,
   * col) >= value and flag 0x10 keeps <= value. Otherwise slot filterCol must equal the value,
   * with null matching null.
   */
  protected boolean filter(Object [] r) {
    if (filterCol < 0) return true;
    if (filterValue instanceof Number) {
      if ((filterFlags & 8) == 8)
	return DB.getFlag(r, filterCol) >= Util.longValue(filterValue);
      else if ((filterFlags & 0x10) == 0x10)
	return DB.getFlag(r, filterCol) <= Util.longValue(filterValue);
    }

    return (filterValue == null? r[filterCol] == null : 
	    filterValue.equals(r[filterCol]));
  }

  public void saveEdits() {
    if (tableNo < 0) return;
    
    // Ending every open editor first moves text still being typed into its cell before changes are
    // checked.
    TextEditBase.lostAllFocus();
    
    if (!updator.isChanged()) return;
    updator.cleanup();

    // Logged deletes are replayed first by searching for code 67108864 from the index after each
    // hit; then each counted row is replayed with its row flag.
    int i =  updator.findEdit(67108864, 0, -1);
    while (i >= 0) {
      update(i, 67108864);
      i =  updator.findEdit(67108864, i+1, -1);
    }

    for (i = 0; i < curRows; i++) 
      update(i, updator.rowFlag(i));
    
    updator.setRecording(false);
    updator.setRecording(true);
  }

  /**
   * For code 100663296, the edited record replaces orig[i]. If an old record existed and
   * startUpdate accepts it, slot 1 is kept from the old record, slots 3 onward are copied into it,
   * and the result is saved and pushed to the UI. Otherwise control continues into the 33554432
   * branch with r set. That branch adds the record to the database unless the row is blank, and
   * blank rows are removed without logging.
   */
  protected void update(int i, int flags) {
    Object [] r = null;
    Object [] toR;
    switch (flags) {
    case 100663296: // update
      r = getEditedRecord(i);
      toR = null;
      
      if (orig != null) {
	if (i < orig.size()) {
	  toR = (Object []) orig.elementAt(i);
	  orig.setElementAt(r, i);
	} else {
	  orig.addElement(r);
	}
      }
		
      if (toR != null) {
	// Holding Main.db's monitor keeps startUpdate through replace together against other code that
	// synchronizes on it.
	synchronized (Main.db) {
	  if (Main.db.startUpdate(tableNo, toR)) {
	    r[1] =  toR[1];
	    int n = r.length;
	    if (n > toR.length) n = toR.length;

	    for (int j = 3; j < n; j++) {
	      toR[j] = r[j];
	    }
	    
	    Main.db.saveUpdate(tableNo, toR, false);
	    Main.ui.replace(tableNo, toR, 
		       Main.ui.getActionListener(Main.ui.getEditList()));
	    return;
	  }
	}
      }
      
    case 33554432: // insert
      if (r == null) {
	r = getEditedRecord(i);
	if (orig != null) orig.addElement(r);

	if (isDefault(i)) return;
      }

      if (isDefault(i)) deleteRow(i, false, true);
      else {
	Main.db.addRecord(tableNo, r, false);
	Main.ui.add(tableNo, r, null,
		    Main.ui.getActionListener(Main.ui.getEditList()));
      }
      
      break;
    case 67108864: // delete
      // Here i indexes updator.changes, not a row; the record to delete is the one stored when the
      // delete was logged.
      toR = (Object []) ((EditOperation) updator.changes.elementAt(i)).value;
      Main.db.deleteRecord(tableNo, toR, false);
      Main.ui.delete(tableNo, toR, 
		     Main.ui.getActionListener(Main.ui.getEditList()));

      if (orig != null) orig.removeElement(toR);
      break;
    }
  }
	
  public int getColumnSize(int col) {
    return super.getColumnSize(col);
  }

  public boolean isInited() {
    return inited;
  }

  public void setInited(boolean inited) {
    this.inited = inited;
  }

  /**
   * Scans from the bottom so deletions do not shift rows still to be checked; a null name matches
   * null cells. Redraw suppression goes back to its previous state rather than off.
   */
  public void deleteRows(final int col, final String name) {
    boolean oldsup = setSupressRedraw(true);
    for (int i = curRows-1; i >= 0; i--) {
      Object val = getValue(i, col);
      if (name == null ? val == null : name.equals(val)) deleteRow(i);
    }
    setSupressRedraw(oldsup);
  }

  public int findRow(int col, Object val) {
    for (int i = 0; i < curRows; i++) {
      Object curval = getValue(i, col);
      if (val == null ? curval == null :
	  val.equals(curval)) return i;
    }

    return -1;
  }

  /**
   * Clones every cell of row from into row to and renumbers the clones; the source row is
   * untouched.
   */
  public void copyRow(int from, int to) {
    boolean oldsup = setSupressRedraw(true);
    int m = getColumns();
    Cell newCell;

    for (int j = 0; j < m; j++) {
      newCell = (Cell) getCell(from, j).clone();
      newCell.setRowNumber(to);
      addCell(to, j, newCell);
    }
    setSupressRedraw(oldsup);
  }

  /**
   * Moves the cell objects themselves and empties the source slots; curRows is not changed here.
   */
  public void moveRow(int from, int to) {
    boolean oldsup = setSupressRedraw(true);
    int m = getColumns();
    
    for (int j = 0; j < m; j++) {
      Cell cell = getCell(from, j);
      if (cell != null) cell.setRowNumber(to);
      addCell(to, j, cell);
      addCell(from, j, null);
    }

    setSupressRedraw(oldsup);
  }
  
  /**
   * Grows the list until row to+n exists, logging each added row as an insert. It then moves rows
   * downward starting from the bottom so no row is overwritten before it moves. Example: to 2, n
   * 1, 5 rows moves 4 to 5, 3 to 4, then 2 to 3.
   */
  public void insertRows(int to, int n) {
    boolean oldsup = setSupressRedraw(true);

    int i;
    while (to+n >= curRows)
      addRow();
    for (i = curRows-1; i >= to; i--) 
      moveRow(i, i+n);

    curRows += n;
    setSupressRedraw(oldsup);
  }

  /**
   * Refuses to move the first row up or the last row down. Otherwise it swaps the row with its
   * neighbour in both cells and orig, then reloads orig without refilling the list.
   */
  public boolean shiftRow(final int row, final int dir,
			  final boolean removeZones) {
    if ((row <= 0 && dir < 0) || (row >= curRows-1 && dir > 0))
      return false;
	
    boolean oldsup = setSupressRedraw(true);
    int o;
    if ((o = row+dir) >= 0 && o < curRows) {
      exchangeRows(row, o, removeZones);
    
      refresh(true, false);
      setSupressRedraw(oldsup);
      return true;
    }

    return false;
  }

  /**
   * orig must hold both rows. With removeZones, slot 1 is swapped between the two records, so each
   * list position keeps its former slot-1 value.
   */
  public void exchangeRows(int row1, int row2, boolean removeZones) {
    super.exchangeRows(row1, row2);
    
    Object [] o1 = (Object[]) orig.elementAt(row1);
    Object [] o2 = (Object[]) orig.elementAt(row2);

    if (removeZones) {
      Object tmp = o1[1];
      o1[1] = o2[1];
      o2[1] = tmp;
    }

    orig.setElementAt(o1, row2);
    orig.setElementAt(o2, row1);
  }

  /**
   * Deletes the last row outright; any other row has every column set to "" and TextPlus drawings
   * removed.
   */
  public void clearRow(int i) {
    if (i == curRows-1) deleteRow(curRows-1);
    else {
      boolean oldsup = setSupressRedraw(true);
      Cell cell;
      for (int j = 0; j < te.length; j++) {
	setValue(i, j, "");
	cell = getCell(i, j);
	if (cell instanceof TextPlus)
	  ((TextPlus) cell).setDrawing(null);
      }

      setSupressRedraw(oldsup);
    }
  }

  /**
   * A negative index deletes every row from the bottom up, with the full cell cleanup only on the
   * last step (row 0), and returns the count. An index past the end returns 0.
   */
  public synchronized int deleteRow(int i) {
    if (i < 0) {
      int ret = 0;
      for (i = curRows-1; i >= 0; i--)
	ret += deleteRow(i, true, i == 0);

      return ret;
    } else {
      if (i >= curRows) return 0;
      return deleteRow(i, true, true);
    }
  }
  
  /**
   * The deleted record is orig's entry for the row mapped by updator.mapRowNo, or a record rebuilt
   * from the cells when that index is outside orig. With recording, a delete operation holding
   * that record is logged for saveEdits. Without it, the record is removed from orig at once.
   * realDel also removes the row from every column editor and moves later EditCells up by one.
   * Returns 1.
   */
  public synchronized int deleteRow(int i, boolean recordChange, 
				    boolean realDel) {
    // Keeps curRow on the same data when a row above it goes, or moves it up when it sat on the
    // last row.
    if (i < curRow || curRow == curRows-1) curRow--;

    int n = getColumns();
    int row = updator.mapRowNo(i, false);
    Object deleted = (row  >= 0 && orig != null &&
	row < orig.size()? orig.elementAt(row) : getRecord(i));

    if (recordChange && updator.isRecording())
      updator.changes.addElement(new EditOperation(67108864, 
	   i, -1, 
	   row >= 0 && orig != null && row < orig.size()?
					    orig.elementAt(row) : 
					    getRecord(i)));

    curRows--;				 

    if (!recordChange && orig != null) {
      deleted = (Object[]) (row  >= 0 && orig != null &&
	row < orig.size()? orig.elementAt(row) : getRecord(i));
      orig.removeElement(deleted);
    }
    
    boolean oldsup = setSupressRedraw(true);
	
    removeRow(i);

    if (realDel) {
      Cell ce;
      for (int j = 0; j < n; j++) 
	if (te[j] != null) te[j].deleteRow(i);

      for (; i < curRows; i++) {
	for (int j = 0; j < n; j++) {
	  ce = getCell(i, j);
	  if (ce instanceof EditCell) ((EditCell) ce).addRow(-1);
	}
      }
    }
	
    setSupressRedraw(oldsup);

    return 1;
  }
	
  /**
   * Refuses while unsaved changes exist. Otherwise it finds rec in orig with indexOf, which for
   * arrays means the same array object, and removes that row without logging a change.
   */
  public boolean deleteRecord(Object [] rec) {
    if (updator.isChanged()) return false;
    int ndx = orig.indexOf(rec);
    if (ndx < 0) return false;

    deleteRow(ndx, false, true);
    return true;
  }

  public FormatInfo getFormatInfo(int col) {
    return columns[col];
  }

  public void setFormatInfo(int col, FormatInfo fi) {
    columns[col] = fi;
  }

  public int _getType(int col) {
    return columns[col].type;
  }
    
  /**
   * Records the row as curRow and grows the list with setRows, which adds rows without logging
   * inserts. The column's FormatInfo is created if absent.
   */
  public void setValue(int row, int col, Object val) {
    curRow = row;
    if (row >= curRows) setRows(row+1);
	
    if (columns[col] == null) columns[col] = new FormatInfo();
    setCell(row, col, val, true);
    
    triggerRedraw();
  }

  public void setValues(int col, String [] values) {
    setChoice(col, values);
  }

  protected void setChoice(int col, String [] values) {
    te[col].setChoice(true);
    te[col].setValues(values);
  }

  /**
   * Editor values may be stored as a Vector or a String[]; both are returned as a String[], or
   * null when there are none.
   */
  public String [] getValues(int col) {
    Object values = te[col].getValues();
    if (values == null) return null;

    if (values instanceof Vector)
      return (String [])  pexit.util.Util.vectorToArray((Vector) values);
    else
      return (String [])  values;
  }

  /**
   * A row past curRows raises curRows to row+1. Cell values are installed as they are, an existing
   * cell is updated in place, and editable columns otherwise get a new EditCell sharing the
   * column's TextEdit. Columns that are not editable fall back to MultiList's setValue.
   */
  protected void setCell(int row, int col, Object val, boolean run) {
    if (row > curRows) curRows = row+1;
	
    if (val instanceof Cell) {
      addCellImpl(row, col, (Cell) val);
      return;
    }

    Cell c = getCell(row, col);
    if (c != null) {
      setValue(col, c, val);
      return;
    }

    EditCell ce = null;
    boolean isBox = false;
    boolean isBoth = false;
    boolean isEditable = editable && isEditable(col);
    boolean isVisible = isVisible(col);

    if (isEditable || isBoth) {
      boolean newTE = (te[col] == null);
      
      ce = new EditCell(this, row, col, columns[col].width, 1, te[col]);
      ce.setCheckbox(isBox);
      
      TextEdit t = (TextEdit) ce.getTextEdit();
      // A column without a TextEdit takes the first EditCell's editor and configures its
      // visibility, tooltip, formatter and alignment.
      if (newTE) {
	te[col] = t;

	if (isBoth) {
	  if (isEditable) te[col].setBoth(true);
	  else te[col].setChoice(true);
	}
	
	t.setVisible(isVisible);
	t.setTip(columns[col].getTip());
	t.setFormatter(columns[col].formatter);
	t.setAlignment(getAlign(col));
      } 
      ce.setValue(val);
      addCellImpl(row, col, ce);
    } else if (isBox) {
      TextPlus tp = new TextPlus(false);
      tp.setImageStyle(1);
      setValue(col, tp, val);
      addCellImpl(row, col, tp);
    } else {
      super.setValue(row, col, val);
    }
  }

  /**
   * Cells that are not EditCells must be TextPlus; their text is rendered through the column
   * formatter and choice values.
   */
  public void setValue(int col, Cell c, Object val) {
    c.setValue(val);
    if (!(c instanceof EditCell))
      ((TextPlus) c).setText(TextEditBase.toString(columns[col].formatter, 
						   te[col].getValues(), val));
  }

  /**
   * Also drops the fill bits and resets both counters, so the next fill starts from row 0.
   */
  public synchronized void clear() {
    super.clear();

    isFilled = new BitSet();
    curRows = 0;
    curRow = -1;
  }

  /**
   * Returns the first blank row, or appends one (logged as an insert) when none exists.
   */
  public synchronized int defaultRow() {
    for (int i = 0; i < curRows; i++)
      if (isDefault(i)) return i;
	
    addRow();
    return curRows-1;
  }

  public boolean isDefault(int row) {
    return isDefault(row, true);
  }

  /**
   * A row is blank when every EditCell holds a default value and every other cell has empty text.
   */
  public boolean isDefault(int row, boolean num) {
    Cell cell;
    String s;
    for (int i = 0; i < te.length; i++) {
      cell = getCell(row, i);
      if (cell instanceof EditCell) {
        if (!isDefaultCell(((EditCell) cell).getValue(), num)) return false;
      } else if (cell instanceof Cell) {
	s = cell.getText();
	if (s != null && s.length() != 0) return false;
      }
    }
	
    return true;
  }
	
  /**
   * Null and "" count as default. With num true, a zero Byte or Number, and any value that is
   * neither a String nor a Number, count as default; with num false, any other non-null value is
   * content. Example: Integer 0 is default only when num is true.
   */
  protected boolean isDefaultCell(Object ret, boolean num) {
    if (ret == null) return true;
    if (ret instanceof String) {
      if (((String)ret).length() != 0) return false;
    } else {
      if (num) {
	if (ret instanceof Byte) {
	  if (((Byte) ret).byteValue() != 0) return false;
	} else if (ret instanceof Number) {
	  if (((Number) ret).doubleValue() != 0) return false;
	}
      } else {
	return false;
      }
    }
    
    return true;
  }
  
  
  private boolean isChanged(int row) {
    Cell cell;

    for (int i = 0; i < te.length; i++) {
      cell = getCell(row, i);
      if (cell instanceof EditCell && ((EditCell) cell).isChanged()) return true;
    }

    return false;
  }

  protected int getAlign(int col) {
    byte ret = columns[col].align;
    // Alignment 64 is returned as 0; any other stored value is passed through unchanged.
    if (ret == 64) return 0;
    else return ret;
  }

  public boolean isChanged() {
    return updator.isChanged();
  }

  /**
   * A click below the data clears the selection. When editable, it appends a row if the list is
   * empty or the last row is not blank, so at most one blank row is added at the end.
   */
  public synchronized void pressedRow(int row) {
    if (row >= curRows) deselectAll();
	
    if (editable && (curRows == 0 || 
		     (row >= curRows && !isDefault(curRows-1))))
      addRow();
  }
	
  /**
   * The insert is logged at index curRows before the row exists, so saveEdits can match it to that
   * row.
   */
  public synchronized void addRow() { 
    if (updator.isRecording())
      updator.changes.addElement(new EditOperation(33554432, curRows,
						   -1, null));

    _addRow();
  }

  /**
   * Adds a row when the list is empty or when the edited row, at index curRows, is not blank.
   */
  public synchronized void editedCell(int row) {
    if (curRows == 0 || (row == curRows && !isDefault(row)))
      addRow();
  }

  /**
   * curRows is resynced to MultiList's row count, and the fill bits from row i up to curRows are
   * shifted down by one.
   */
  public void removeRow(int i) {
    super.removeRow(i);
    curRows = getNumberOfRows(); 
    for (int j = i; j < curRows; j++) {
      if (isFilled.get(j+1)) isFilled.set(j);
      else isFilled.clear(j);
    }
  }

  public void changedRow(int row) {
    if (updator.isRecording())
      updator.changes.addElement(new EditOperation(100663296, row,
						   -1, null));
  }

  /**
   * Adds a row without logging it; initNewRow then puts a cell in every column so editable columns
   * get EditCells.
   */
  protected synchronized void _addRow() {
    super._addRow();
    curRows++;
	
    initNewRow(curRows-1);
  }
	
  protected void initNewRow(int row) {
    Cursor cursor = getCursor();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    
    setOwner = true;

    for (int i = 0; i < columns.length; i++)
      setCell(row, i, null, true);
    
    setOwner = false;
    setCursor(cursor);
  }

  public int getColumns() {
    return super.getNumberOfCols();
  }

  public int getRows() {
    return curRows;
  }

  /**
   * Shrinks from the bottom, logging deletes, and grows through _addRow without logging inserts.
   */
  public void setRows(int a) {
    while (curRows > a) deleteRow(curRows-1, true, true);
    while (curRows < a) _addRow();
  }

  public int getRow() {
    return curRow;
  }

  /**
   * Returns -1 when nothing is selected rather than relying on MultiList's value.
   */
  public int getSelectedRow() {
    if (getSelectedRows().length == 0) return -1;
    return super.getSelectedRow();
  }

  /**
   * Stores a relative width. visibleWidth changes by the difference only for visible columns; for
   * example, 10 to 25 adds 15. The dirty flag lets the next newWidths rescale.
   */
  public void setWidth(int i, int n) {
    if (columns[i] == null) columns[i] = new FormatInfo();

    if (columns[i].width == n) return;

    if (isVisible(i))    visibleWidth += n - columns[i].width;
    columns[i].width = (short) n;
    widthsDirty = true;
  }

  public void adjustHeadings() {
    widthsDirty = true;
    newWidths();
  }

  public void setColumnSizes(String [] sizes) {
    try { super.setColumnSizes(sizes); }
    catch (Exception e) { }
  }

  /**
   * After the user resizes a column, the current pixel sizes are fed back as relative widths
   * without another refit.
   */
  public void displayWidth(int column, int newWidth, 
			   int widthAdjustment) {
    super.displayWidth(column, newWidth, widthAdjustment);
    setWidths(getWidths(), -1, false);
  }

  public void newWidths() {

    // Does nothing until the list is inited and a width has changed; the available width is the
    // component width minus the left and right insets.
    if (!inited || !widthsDirty) return;
    widthsDirty = false;

    if (visibleWidth <= 0) return;
    newWidths(getSize().width - getInsets().right - getInsets().left);
    triggerRedraw();
    this.repaint();
  }

  /**
   * Scales each visible relative width to pixels with rounding, (w*n + visibleWidth/2) /
   * visibleWidth, and sets hidden columns to 0. The rounding remainder goes to the last visible
   * column. Example: widths 10,10,10 at 100 px give 33, 33, then 34. n of 0 or less uses one pixel
   * per unit.
   */
  protected void newWidths(int n) {
    if (visibleWidth <= 0 || columns.length == 0) return;
    if (n <= 0) n = visibleWidth;
    
    int tot = 0;
    int lastNewWidth = 0;
    int newWidth;
    int halfv = visibleWidth / 2;
    
    int lastCol = 0;
    for (int j = 0; j < columns.length; j++) {
      newWidth = (columns[j].width * n + halfv) / visibleWidth;
      if (!isVisible(j)) newWidth = 0;
      else {
	tot += newWidth;
	lastCol = j;
	
	lastNewWidth = newWidth;
      }
      
      setHeading(newWidth, j);
    } 

    if (n != tot) {
      setHeading(lastNewWidth + (n-tot), lastCol); 
      for (int j = lastCol + 1; j < columns.length; j++)
	setHeading(0, j);
    }
  }

  /**
   * With widths present, it rescales from the current pixel sizes to the new inner width, then
   * restores the saved relative widths so a resize leaves them unchanged. Any exception is
   * ignored.
   */
  public void reshape(int x, int y, int w, int h) {
    super.reshape(x, y, w, h);
    if (visibleWidth > 0) {
      try {
	short [] w2 = getColumnWidths();
	setWidths(getWidths(), w-getInsets().right-getInsets().left, true);
	for  (int i = 0; i < w2.length; i++) setWidth(i, w2[i]);
	widthsDirty = false;
      } catch (Exception e) {}
    } else {
      widthsDirty = true;
      newWidths();
    }
  }

  public void setVisible(boolean b) {
    // Showing waits until setZone has inited the columns; hiding is always passed on.
    if (inited || !b)  super.setVisible(b);
  }

  /**
   * Reloads orig without filling the list, forced when there are unsaved edits, then fills the
   * rows from start to end not yet marked, limited to orig's size.
   */
  public void getRows(int start, int end) {
    Vector before = orig;
    refresh(isChanged(), false);
    // records read anew (the table changed meanwhile) are filled anew, the rows shown before too
    if (orig != before && orig != null) {
      isFilled = new BitSet();
      curRows = orig.size();
      setFakeRows(curRows);
    }
    
    if (orig == null) return;
    
    if (orig.size() <= end) {
      end = orig.size()-1;
      if (end < start) return;
    }
    for (int i = start; i <= end; i++) {
      if (!isFilled.get(i)) {
	_setRecord(i, (Object []) orig.elementAt(i), null, false);
	isFilled.set(i);
      }
    }
  }
  
  /**
   * Fills rows start to end-1 from orig and counts each one into curRows.
   */
  protected void fillRows(int start, int end) {
    for (int i = start; i < end; i++) {
      fillRow(i, (Object []) orig.elementAt(i));
      curRows++;
    }
	
  }

  /**
   * Writes record slot j+3 into list column j for each layout field, passing run false.
   */
  protected void fillRow(int row, Object [] rec) {
    Layout toptions = (Layout) zone[10];
    for (int j = 0; j < toptions.values.length; j++) {
      setCell(row, j, rec[toTableCol(j)], false);
    }
  }

  /**
   * Shows a popup with a checkbox per named column. Toggling one shows it with width 10 or hides
   * it with width 0, relays out the widths, and stores them in the zone's Layout through
   * Main.ui.saveWidths.
   */
  public void adjustVisibileColumns(final Point p, final Component component) {
    JPopupMenu menu = new JPopupMenu();
    ActionListener al = new ActionListener() {
	public void actionPerformed(ActionEvent e) {
	  ColumnMenuItem cmi = (ColumnMenuItem) e.getSource();
	  boolean state = cmi.getState();
	  setVisible(cmi.column, state);
	  setWidth(cmi.column, state? 10 : 0);

	  newWidths();
	  
	  Main.ui.saveWidths(EditList.this, (Layout) zone[10]);
	}
      };

    for (int i = 0, n = columns.length; i < n; i++)
      if (columns[i].name != null && columns[i].name.length() > 0) {
	ColumnMenuItem item = new ColumnMenuItem(this, columns[i].name, 
						 isVisible(i), i);
	item.addActionListener(al);
	menu.add(item);
      }

    menu.show(component, p.x, p.y);
  }

  /**
   * Uses the clicked column's formatter, or a FormatterLong on its table column for choice
   * columns. Clicking the same column again flips descending. For tableNo above 0, the database
   * sorts after edits are saved and fill bits cleared, then the list reloads; otherwise MultiList
   * sorts in memory, with f as a fallback.
   */
  public void sort(CompareFunc f) {
    CompareFunc form = te[columnClicked].getFormatter();
    if (form == null && te[columnClicked].isChoice()) 
      form = new FormatterLong(toTableCol(columnClicked));
    
    if (columnClicked == lastColumnClicked) descending = !descending;
    else descending = false;

    if (tableNo > 0) {
      if (!allowSorting) return;
      saveEdits();
      isFilled = new BitSet();
      DefaultDB.sort(tableNo, toTableCol(columnClicked), 
		     !descending, form);
      refresh(true);
    } else {
      if (form == null) form = f;
      super.sort(form);
    }
  }

  /**
   * Text from the first '~' on is dropped unless the '~' comes first. Example: "Title~x" becomes
   * "Title".
   */
  public void setHeading(String heading, int col) {
    int ndx = heading.indexOf('~');
    if (ndx > 0) heading = heading.substring(0, ndx);
    
    columns[col].name = heading;
    super.setHeading(heading, col);
  }

  public int getDefaultRowHeight() {
    return getFontMetrics(cellFont).getHeight() + 2;
  }

  /**
   * List column c holds record slot c+3, because records start with three leading slots.
   */
  protected int toListCol(int col) {
    return col-3;
  }

  protected int toTableCol(int col) {
    return col+3;
  }

  public Component getComponent() {
    return this;
  }

  public void setParent(Container dialog) {
    dialog.add(this);
  }

  public void setEditable(boolean editable) {
    this.editable = editable;
    // Re-applies the fake row count so the row display follows the new editable state.
    setFakeRows(curRows);
  }

  /**
   * Read-only is stored as an 'E' in otherOptions; making the column editable removes the first
   * 'E'.
   */
  public void setEditable(int col, boolean editable) {
    if (editable) {
      int ndx = columns[col].otherOptions.indexOf('E');
      if (ndx >= 0) 
	columns[col].otherOptions = 
	  columns[col].otherOptions.substring(0, ndx) + 
	  columns[col].otherOptions.substring(ndx+1);
    } else columns[col].otherOptions += 'E';
  }

  public boolean isEditable(int col) {
    return columns[col].otherOptions.indexOf('E') < 0;
  }

  /**
   * visibleWidth changes only on a real change of visibility. otherOptions is replaced entirely by
   * "" or "i", which also drops any 'E' read-only mark.
   */
  public void setVisible(int col, boolean visible) {
    if (visible != isVisible(col))
      visibleWidth += columns[col].width * (visible? 1 : -1);
    columns[col].otherOptions = visible? "" : "i";
    widthsDirty = true;
  }
   
  public boolean isVisible(int col) {
    return columns[col].otherOptions.indexOf('i') < 0;
  }

  /**
   * Exports the selected row's record: the array for the first flavor, its name for the second, or
   * that name encoded with Java's "Unicode" (UTF-16) charset for stream flavors.
   */
  public Object getTransferData(DataFlavor df) 
    throws UnsupportedFlavorException, IOException {
    Object [] selection = getRecord(getSelectedRow());
    
    if (df.equals(MultiList.flavors[0])) {
      return selection;
    } else if (df.equals(MultiList.flavors[1])) {
	return Main.db.recordName(selection, false, false);
    } else if (df.isRepresentationClassInputStream()) {
      return new ByteArrayInputStream(Main.db.recordName(selection, false,
							false).getBytes("Unicode"));
    } else {
      throw new UnsupportedFlavorException(df);
    }
  }
  
    
  @SneakyThrows
  void addElement(Object [] rec) {
    String res = Main.db.copyTo(rec, tableNo, zone);
    Main.status(3, (res == null? "Added" : res));
  }
  
  @SneakyThrows
  void addElement(String playlistName) {
    String res = Main.db.copyTo(playlistName, tableNo, zone);
    Main.status(3, (res == null? "Added" : res));
  }

  /**
   * After a drag ends, deletes the dragged record from the source table, except for table 2 and
   * for table 6 rows whose zone is not a user zone.
   */
  public void dragDropEnd(int row) {
    Object [] rec = getRecord(row);
    
    if (tableNo == 2 || 
	(tableNo == 6 && !((Zone) rec[0]).isUserZone()))
      return;

    Main.db.deleteRecord(tableNo, rec);
  }

  /**
   * Sets the dirty flag on the given list and returns the value assigned.
   */
  static boolean setWidthsDirty(EditList list, boolean val) {
    return list.widthsDirty = val;
  }

  class ColumnMenuItem extends JCheckBoxMenuItem {
    /**
     * The column index the action listener in adjustVisibileColumns reads to know which column to
     * toggle.
     */
    int column;

    public ColumnMenuItem(final EditList list, String label, boolean state, int column) {
      super(label, state);
      this.column = column;
    }
  }

  class ListComponentListener extends ComponentAdapter {
    private final EditList list;

    ListComponentListener(final EditList list) { this.list = list; }

    /**
     * A resize marks the widths dirty so that newWidths rescales them to the new size.
     */
    public void componentResized(ComponentEvent evt) {
      EditList.setWidthsDirty(list, true);
      list.newWidths();
    }
  }

}
