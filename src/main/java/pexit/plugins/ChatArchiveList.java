/*
 * Shows a zone's archived chat messages as a threaded, read-only list and fetches more of them
 * from a peer on request. The zone is resolved lazily: at construction for a user archive,
 * otherwise on first show. Then init picks the message table and lays out the columns.
 * updateHistory opens a modal UpdateDialog and hands its choice to initQuery, which builds query
 * records and starts a QueryToTransfer through doQuery. When a transfer finishes, setQueryFinished
 * calls tick, which keeps issuing follow-up queries until enough results arrive, then thread-sorts
 * and refreshes. currentQuery, query_type and the two response counters carry state across that
 * chain.
 */
package pexit.plugins;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import pexit.ChatView;
import pexit.CompareFunc;
import pexit.DB;
import pexit.DefaultDB;
import pexit.DefaultProtocol;
import pexit.EditCell;
import pexit.Formatter;
import pexit.FormatterString;
import pexit.Handler;
import pexit.Main;
import pexit.MessageTable;
import pexit.ShowBox;
import pexit.TextEdit;
import pexit.ThreadedList;
import pexit.Util;
import pexit.util.AskDate;
import pexit.util.MessageBox;

public class ChatArchiveList extends ThreadedList implements ChatView
{
	protected JPopupMenu pm = null;
	protected String user;
	/**
	 * Null for a user archive means the user's own archive subzone is used; ensureZoneLoaded
	 * clears it once the zone has been initialised.
	 */
	private String zoneName = null;
	private boolean userArchive;
	/**
	 * Set to true only as the last step of init, so any code that checks it sees a fully
	 * configured list.
	 */
	boolean ready = false;


	/**
	 * raw and frm are parallel: FormatterMessageType returns frm[x] for the first raw[x] found in
	 * a content type. So "text/plain; attach=true" shows as "text", because index 0 is checked
	 * before "attach=true".
	 */
	public static final String[] raw = new String [] {"text/plain", "text/x-pex", "text/html", "audio/x-pex", "video/x-pex", "attach=true"};
	public static final String[] frm = new String [] {"text", "message", "html", "audio", "video", "attachment"};

	// selections from the update dialog
	protected static final int CANCELED = -1;
	/**
	 * Stored in query_type by initQuery; updateHistory compares against the literal -1 for
	 * CANCELED.
	 */
	protected static final int BEF_OLDEST = 0;
	protected static final int BEF_SELECTED = 1;
	protected static final int AFT_SELECTED = 2;
	protected static final int AFT_NEWEST = 3;
	protected static final int ADVANCED = 4;

	// fields of the advanced search record
	protected static final int ADV_SUBJ = 3;
	protected static final int ADV_FROM = 4;
	protected static final int ADV_TO = 5;
	protected static final int ADV_SDATE = 6;
	protected static final int ADV_EDATE = 7;

	/**
	 * Fetched lazily by initQuery with a null user; tbl_ind is the table index used for queries
	 * and for the thread sort when results are in.
	 */
	protected ChatArchiveTable table = null;
	protected int tbl_ind;

	protected Object[][] queryrecs;
	protected QueryToTransfer currentQuery = null;

	/**
	 * Running totals for one chain of queries; tick compares received against expected to decide
	 * whether to query again.
	 */
	protected int responses_expected;
	protected int responses_received;
	protected int query_type;

	/**
	 * A user archive resolves its zone at once; any other archive waits for its first
	 * componentShown, and that listener removes itself so it runs only once.
	 */
	public ChatArchiveList(String zoneName, String user, boolean userArchive)
	{
		super();

		this.user = user;
		this.userArchive = userArchive;
		this.zoneName = zoneName;

		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e) 
			{
				viewMessage();
			}
		});

		if (userArchive)
		{
			ensureZoneLoaded();
		}
		else
		{
			addComponentListener(new ComponentAdapter()
			{
				public void componentShown(ComponentEvent e)
				{
					ensureZoneLoaded();
					removeComponentListener(this);
				}
			});
		}
	}

	/**
	 * A null zone leaves the list unready. For a non-user archive the live message table for the
	 * zone name in zone[3] is preferred, and the ChatArchive table is the fallback.
	 */
	void init(Object zone[])
	{
		if (zone == null) return;
		MessageTable mt = null;
		if (! userArchive) mt = MessageTable.getTable(null, (String)zone[3], null);
		if (mt == null) mt = ChatArchive.getTable((String)zone[3], user);
		setTableNo(mt.getTableIndex());
		setZone(zone);
	
		// Widths are zeroed for fields 0 to 9 first, then set for the fields that are shown;
		// toListCol turns record field numbers into list columns.
		for (int x = 0; x < 10; x++) setWidth(x, 0);
		setWidth(toListCol(3), 15);
		setWidth(toListCol(4), 15);
		setWidth(toListCol(5), 10);
		setWidth(toListCol(6), 6);
		setWidth(toListCol(10), 10);
		setWidth(toListCol(12), 2);
		setWidth(toListCol(TL_THREADTREE), 10);

		setEditable(false);
		getColumns();

		// Fields 7, 8, 9, 11 and 12 stay in the model but are hidden; newWidths applies all the
		// width and visibility changes together.
		setVisible(toListCol(7), false);
		setVisible(toListCol(8), false);
		setVisible(toListCol(9), false);
		setVisible(toListCol(11), false);
		setVisible(toListCol(12), false);
		newWidths();
		ready = true;
	}

	/**
	 * Returns at once once ready is true. For a user archive whose subzone isn't found yet, it
	 * returns without setting ready, so a later call (on show or query) tries again.
	 */
	void ensureZoneLoaded()
	{
		if (ready) return;
		Object[] zone = null;
		if (userArchive)
		{
			if (zoneName != null) zone = ChatArchive.getArchiveSubZone(zoneName);
			else zone = ChatArchive.getUserArchiveSubZone(DefaultDB.splitUser(user)[1]);
	
			if (zone == null) return;
		}
		else
		{
			zone = Main.db.getZone(zoneName);
		}
		// Only reached for a non-user archive, since the user-archive branch has already returned
		// on null.
		if (zone == null)
		{
			// that shouldn't happen, but if the archive's zone fails to be found, go ahead and use the public zone
			zone = Main.db.getZone("/~/Public");
		}
		init(zone);
		zoneName = null;
	}

	public Component getComponent()
	{
		return this;
	}

	/**
	 * The arguments are ignored: a visible list simply refreshes, and a hidden one is refreshed by
	 * setVisible(true) when shown.
	 */
	public void gotMessage(String zone, Vector recs, int tableNo)
	{
		if (isVisible()) refresh(true);
	}

	public int getCurrentRow()
	{
		return getSelectedRow();
	}
	public void setCurrentRow(int row)
	{
	}
	/**
	 * Field 5 holds the author; the name returned is the second part produced by
	 * DefaultDB.splitUser.
	 */
	public String getAuthorName(int row)
	{
		String s = (String)getRecord(row)[5];
		if (s == null) return null;
		return DefaultDB.splitUser(s)[1];
	}
	public boolean isArchiving()
	{
		return true;
	}
	public void setContentType(String contentType)
	{
	}

	/**
	 * Steps from row toward the front or back, skipping records whose content type contains
	 * "attach=true". It returns the first record whose field-6 type equals the starting row's
	 * type, with two nulls counting as equal. Running past either end returns null.
	 */
	public Object[] getAdjacentRecord(int row, boolean back)
	{
		int incr = back ? -1 : 1;
		String type = (String)getRecord(row)[6];
		while (true)
		{
			row += incr;
			if (row < 0 || row >= curRows) return null;
			Object[] rec = getRecord(row);
			if (rec[6] != null  && ((String)rec[6]).indexOf("attach=true") != -1) continue;

			String rectype = null;
			if (rec != null) rectype = (String)rec[6];
			if ((type == null && rectype == null) || (type != null && type.equals(rectype)))
			{
				return rec;
			}
		}
	}
	/**
	 * Matches on the id in field 1, compared as long values by a linear scan; a null record, a
	 * null id or no match gives -1.
	 */
	public int getRowNumber(Object[] rec)
	{
		if (rec == null || rec[1] == null) return -1;
		long id = Util.longValue(rec[1]);
		for (int x = 0; x < curRows; x++)
		{
			if (id == Util.longValue(getRecord(x)[1])) return x;
		}
		return -1;
	}

	public void setZone(Object[] zone)
	{
		// The cursor is saved here and restored as the last step, so the work in between leaves it
		// as it was.
		Cursor c = super.getCursor();
		boolean changed = super.setZone(zone, 3, false, false);
	
		getColumns();
		
		setHeading("From", toListCol(5));
		// Field 3 (body) and field 6 (content type) get custom formatters on both the column and
		// its editor, so the display and the editing view agree.
		Formatter f = new FormatterMessageBody(3);
		columns[toListCol(3)].setFormatter(f);
		te[toListCol(3)].setFormatter(f);
		f = new FormatterMessageType(6);
		columns[toListCol(6)].setFormatter(f);
		te[toListCol(6)].setFormatter(f);
		newWidths();

		// If refresh reports it did nothing and the zone changed, the rows of the previous zone
		// are cleared.
		if (!refresh(changed))
		{
			if (changed) clear();
		}

		super.setCursor(c);
	}
	/**
	 * Maps a record field to a list column; toTableCol is its inverse. With getColumns() at 12,
	 * fields 0, 1 and 2 go to columns 9, 10 and 11, field 5 goes to column 3, and TL_THREADTREE
	 * goes to column 0. Back again, column 10 is above 9, so it gives 10-9=1.
	 */
	protected int toListCol(int col)
	{
		if (col < 3) return getColumns() - 3 + col;
		if (col == TL_THREADTREE) return 0;
		return col-2;
	}
	protected int toTableCol(int col)
	{
		if (col == 0) return TL_THREADTREE;
		if (col > getColumns() - 3) return (col - (getColumns() - 3));
		return col + 2;
	}

	protected void fillRow(int row, Object[] rec)
	{
		super.fillRow(row, rec);
		int cols = getColumns();

		int state = DB.getFlag(rec, 12);
		if ((byte)state == 3)
		{
			int col = 2;
		}
		// The last list column carries the record id from field 1.
		setValue(row, cols - 1, rec[1]);
	}

	public boolean refresh(boolean force, boolean canSave)
	{
		return super.refresh(force, canSave);
	}

	/**
	 * On show the zone is loaded if possible. Edits are saved, and an empty isFilled BitSet makes
	 * every row be filled again. The table is thread-sorted with the tree column's formatter
	 * before the forced refresh.
	 */
	public void setVisible(boolean val)
	{
		if (val) ensureZoneLoaded();
		// not ready while the zone's archive subzone is not yet known: nothing to show
		if (val && ready)
		{
			saveEdits();
			super.isFilled = new BitSet();
			super.threadSort = true;
			Formatter f = te[toListCol(TL_THREADTREE)].getFormatter();
			DefaultDB.sort(tableNo, TL_THREADTREE, false, f);

			refresh(true);
		}
		super.setVisible(val);
	}

	public void viewMessage()
	{
		viewMessage(zone, getRecord(getSelectedRow()), userArchive);
	}

	/**
	 * A zone with the "svchat" option 18 counts as a user archive.
	 */
	public static void viewMessage(Object[] zone, Object[] rec)
	{
		viewMessage(zone, rec, zone != null && DB.getOption(zone, 18, "svchat") != null);
	}
	/**
	 * Nothing happens when the record has no content type in field 8 or no handler matches its
	 * suffix. For a user archive the handler receives the parent zone's name instead.
	 */
	public static void viewMessage(Object[] zone, Object[] rec, boolean userArch)
	{
		String ct = (String)rec[8];
		if (ct == null) return;
		String suff = DefaultDB.getSuffix(ct);
		Handler h = Main.db.getHandler(suff);
		if (h != null)
		{
			if (userArch) zone = Main.db.getParent(zone);
			h.handle((String)zone[3], ChatArchive.findRecord(rec, false), true, null);
		}
	}
	/**
	 * A threaded sort is used only when the clicked column is the thread-tree column.
	 */
	public void sort(CompareFunc f)
	{
		super.threadSort =  (columnClicked == toListCol(TL_THREADTREE));
		super.sort(f);
	}
	

	public void updateHistory()
	{
		int row = getSelectedRow();

		// The dialog is modal and blocks in its constructor; the selected-item buttons work only
		// when a row is selected.
		UpdateDialog dia = new UpdateDialog(row >= 0);
		int ret = dia.getSelection();

		if (ret == -1) return;
		int responses = dia.getMaxResponses();
		Object[] queryrec = dia.getAdvancedSearchRec();
		boolean clear = dia.isClearRecords();
		initQuery(ret, responses, queryrec, clear); 
	}

	protected void initQuery(int ret, int responses, Object[] queryrec, boolean clear)
	{
		ensureZoneLoaded();
		if (!ready)
		{
			Main.status(2, "Not yet ready to query owner");
			return;
		}
		if (table == null)
		{
			table = ChatArchive.getTable((String)zone[3], null);
			tbl_ind = table.getTableIndex();
		}

		// A finished query is just released. An unfinished one is cancelled only if the user picks
		// "Yes", which is index 0; any other answer abandons the new query.
		if (currentQuery != null)
		{
			 if (currentQuery.isFinished())
			 {
				 setQuerying(false);
				 ChatArchive.removeQuerying(this);
			 }
			 else
			 {
				if (0 != MessageBox.confirm(
				 Main.ui.getBestWindow(this),
				 "Query in progress",
				 "There's already a query in progress. Are you sure you wish to cancel the previous query?",
				 new String[] {"Yes", "No"})) return;
				 cancelPrev();
			}
		}
		setQuerying(true);
		if (clear)
		{
			table.clear();
			refresh(true, true);
		}
		// For an svchat zone whose owner in zone[4] is the current user, no query is sent, though
		// a requested clear has already been done.
		if (DB.getOption(zone, 18, "svchat") != null && ((String)zone[4]).equals(Main.getMyUser()))
		{
			Main.status(3, "You own this zone. The files are already local.");
			return;
		}
		query_type = ret;
		responses_received = 0;
		responses_expected = 0;


		// Asks for items below the lowest or the selected index, newest first. responses_expected
		// is capped at min; for example, min 40 with responses 100 expects 40.
		if (query_type == BEF_OLDEST || query_type == BEF_SELECTED) 
		{
			long min;
			if (query_type == BEF_OLDEST) min = table.getLowestIndex();
			else min = Util.longValue(getRecord(getSelectedRows()[0])[1]);
			responses_expected = (min < responses ? (int)min : responses);
			String query = "<" + min;
			doQuery(query, responses_expected, true);
		}
		else if (query_type == AFT_SELECTED || query_type == AFT_NEWEST)
		{
			long max;
			if (query_type == AFT_NEWEST) max = table.getHighestIndex();
			else max = Util.longValue(getRecord(getSelectedRows()[0])[1]);
			String query = ">" + max;
			doQuery(query, responses, false);
		}
		else
		{
			int num = 1;
			if (queryrec[ADV_SDATE] != null &&
					queryrec[ADV_EDATE] != null) num++;
			Object[][] queryrecs = new Object[num][];

			queryrecs[0] = Main.db.newRecord(zone);
			queryrecs[0][3] = queryrec[ADV_SUBJ];
			queryrecs[0][5] = queryrec[ADV_FROM];
			queryrecs[0][4] = queryrec[ADV_TO];
			if (queryrec[ADV_SDATE] != null) queryrecs[0][10] = ">" + queryrec[ADV_SDATE];
			if (num == 2)
			{
				queryrecs[1] = Main.db.newRecord(zone);
				queryrecs[1][10] = "<" + queryrec[ADV_EDATE];
			}
			doQuery(queryrecs, new BitSet(), responses, false);
		}
	}
	/**
	 * Non-svchat zones are queried at the central archiver; svchat zones are queried at their
	 * owner, named in zone[4].
	 */
	private Object[] getPeer()
	{
		if (DB.getOption(zone, 18, "svchat") == null) return Main.db.getPeer(0, Main.getCentralArchiver(), null);
		else return Main.db.getPeer((String)zone[4]);
	}
	/**
	 * The boundary string, such as "<40", goes into field 1 of a fresh record for the zone.
	 */
	protected void doQuery(String query, int responses, boolean desc)
	{
		Object[][] queryrecs = new Object[1][];
		queryrecs[0] = Main.db.newRecord(zone);
		queryrecs[0][1] = query;
		doQuery(queryrecs, new BitSet(), responses, desc);
	} 
	protected void doQuery(Object queryrecs[][], BitSet bs, int responses, boolean desc)
	{
		// Bit 64 is always set, and 0x20 is added for descending queries; both auto-download flags
		// come from isAutoDownload, which returns true here.
		int exclude = 64;
		if (desc) exclude |= 0x20;
		currentQuery = new QueryToTransfer(zone, getPeer(), tbl_ind, queryrecs, bs,  exclude, responses, isAutoDownload(), !isAutoDownload());
		currentQuery.doQuery();
		ChatArchive.addQuerying(this);
	}

	/**
	 * Acts only on a finished transfer. An empty batch (zero real results) or enough visible
	 * results ends the chain. Otherwise the query continues below the lowest or above the highest
	 * index received and asks for the remainder: expecting 40 and receiving 25 requests 15 more. A
	 * lowest index of 0 also ends a descending chain.
	 */
	public void tick()
	{
		if (currentQuery != null && currentQuery.isFinished())
		{
			boolean finished = false;
			String query = null;
			int reslen = currentQuery.getNumRealQueryResults();

			responses_received += currentQuery.getNumVisibleQueryResults();
	
			if (reslen == 0) finished = true;
			else if (responses_received >= responses_expected) finished = true;
			else 
			{
				long lowest = 0;
				boolean desc = false;
				if (query_type == BEF_OLDEST || query_type == BEF_SELECTED)
				{
					lowest = currentQuery.getLowestIndexReceived();
					if (lowest == 0) finished = true;
					query = "<" + lowest;
					desc = true;
				}
				else
				{
					long max = currentQuery.getHighestIndexReceived();
					query = ">" + max;
				}
				if (!finished) doQuery(query, responses_expected - responses_received, desc);
			}
			if (finished) 
			{
				setQuerying(false);
				ChatArchive.removeQuerying(this);
				if (responses_received > 0) Main.status(3, "Received " + responses_received + " new item(s) from " + zone[3] + ".");
				else Main.status(3, "No new items found in  " + zone[3] + ".");

				// now, thread and show the results
				super.threadSort = true;
				Formatter f = te[toListCol(TL_THREADTREE)].getFormatter();
				DefaultDB.sort(tbl_ind, TL_THREADTREE, false, f);
				refresh(false);
				return;
			}
		}
		if (table.needRefresh())
		{
			refresh(true);
			table.wasRefreshed();
		}
	}

	protected void cancelPrev()
	{
		currentQuery.quit();
		setQuerying(false);
	}
	public boolean isAutoDownload() { return true; }
	/**
	 * Only false has an effect, dropping currentQuery so later ticks ignore it.
	 */
	protected void setQuerying(boolean val)
	{
		if (!val) currentQuery = null;
	}
	/**
	 * The monitor value is forwarded before tick, so tick sees the query as finished and can
	 * decide at once.
	 */
	public void setQueryFinished(int mon)
	{
		currentQuery.queryFinished(mon);
		tick();
	}


	/**
	 * Modal dialog. The constructor blocks in setVisible(true) until a button hides it, so the
	 * getters are read afterwards. Closing the window without a button leaves flag at
	 * CANCELED.
	 */
	protected class UpdateDialog extends JDialog
	{
		protected int flag = CANCELED;

		JButton beforeOldestButton;
		JButton beforeSelectedButton;
		JButton afterSelectedButton;
		JButton afterNewestButton;
		JButton advancedButton;
		JButton cancelButton;

		JLabel maxResponsesLabel;
		JTextField maxResponsesField;

		JLabel spareLabel;

		JCheckBox clearCheckBox;

		/**
		 * A one-row editable list whose row 0 is the advanced search record returned by
		 * getAdvancedSearchRec.
		 */
		AdvancedSearchList list;

		/**
		 * Uses absolute positioning on a fixed, non-resizable size. Without a selection, the
		 * selected-item buttons are disabled and get no listeners.
		 */
		public UpdateDialog(boolean showSelection)
		{
			super(Main.getFrame(), true);

			beforeOldestButton = new JButton();
			beforeSelectedButton = new JButton();
			afterSelectedButton = new JButton();
			afterNewestButton = new JButton();
			advancedButton = new JButton();
			cancelButton = new JButton();

			maxResponsesLabel = new JLabel();
			maxResponsesField = new JTextField();

			spareLabel = new JLabel();

			clearCheckBox = new JCheckBox();
			list = new AdvancedSearchList(this);
			
		
			Container pane = getContentPane();
			setSize(495, 315);
			pane.setLayout(null);
			setTitle("Update Archive");
			setResizable(false);
			beforeOldestButton.setLabel("Get items before oldest item");
			beforeOldestButton.setBounds(20, 20, 220, 30);
			pane.add(beforeOldestButton, null);
			afterNewestButton.setLabel("Get items after newest item");
			afterNewestButton.setBounds(20, 60, 220, 30);
			pane.add(afterNewestButton, null);
			beforeSelectedButton.setLabel("Get items before selected item");
			beforeSelectedButton.setBounds(250, 20, 220, 30);
			pane.add(beforeSelectedButton, null);
			afterSelectedButton.setLabel("Get items after selected item");
			afterSelectedButton.setBounds(250, 60, 220, 30);
			pane.add(afterSelectedButton, null);
			maxResponsesLabel.setText("Maximum responses:");
			maxResponsesLabel.setBounds(20, 100, 140, 26);
			pane.add(maxResponsesLabel, null);
			// Parsed back with Util.intValue in getMaxResponses and passed as the response limit
			// of the query.
			maxResponsesField.setText("" + DefaultProtocol.MAXRESPONSESIN);
			maxResponsesField.setBounds(160, 100, 70, 26);
			pane.add(maxResponsesField, null);
			cancelButton.setLabel("Cancel");
			cancelButton.setBounds(380, 100, 90, 26);
			pane.add(cancelButton, null);
			clearCheckBox.setText("Clear the list first");
			clearCheckBox.setBounds(20, 135, 220, 26);
			pane.add(clearCheckBox, null);
			list.setBounds(20, 170, 450, 60);
			pane.add(list, null);
			advancedButton.setLabel("Get items like these");
			advancedButton.setBounds(250, 240, 220, 30);
			pane.add(advancedButton, null);

			beforeOldestButton.addActionListener(new ActionListener()
			{
					public void actionPerformed(ActionEvent e)
					{
						flag = BEF_OLDEST;
						UpdateDialog.this.setVisible(false);
					}
			});

			if (! showSelection)
			{
				beforeSelectedButton.setEnabled(false);
				afterSelectedButton.setEnabled(false);
			}
			else
			{
				beforeSelectedButton.addActionListener(new ActionListener()
				{
						public void actionPerformed(ActionEvent e)
						{
							flag = BEF_SELECTED;
							UpdateDialog.this.setVisible(false);
						}
				});
				afterSelectedButton.addActionListener(new ActionListener()
				{
						public void actionPerformed(ActionEvent e)
						{
							flag = AFT_SELECTED;
							UpdateDialog.this.setVisible(false);
						}
				});
			}

			afterNewestButton.addActionListener(new ActionListener()
			{
					public void actionPerformed(ActionEvent e)
					{
						flag = AFT_NEWEST;
						UpdateDialog.this.setVisible(false);
					}
			});

			advancedButton.addActionListener(new ActionListener()
			{
					public void actionPerformed(ActionEvent e)
					{
						flag = ADVANCED;
						UpdateDialog.this.setVisible(false);
					}
			});

			cancelButton.addActionListener(new ActionListener()
			{
					public void actionPerformed(ActionEvent e)
					{
						flag = CANCELED;
						UpdateDialog.this.setVisible(false);
					}
			});

			// AdvancedSearchList.setColumns swaps columns 3 and 4 to DateTextEdit editors; the
			// first two columns get align 1.
			list.setColumns(5);
			for (int x = 0; x < 2; x++)
			{
				list.getFormatInfo(x).align = 1;
			}
			try
			{
				list.setHeadings(new String[] {"Subject", "From", "To", "Start Date", "End Date"});
				list.setEditable(true);
				list.setWidth(0, 50);
				list.setWidth(1, 50);
				list.setWidth(2, 50);
				list.setWidth(3, 50);
				list.setWidth(4, 50);
				list.setInited(true);
				list.adjustHeadings();
				list.supressKeyRowNavigation(true);
				// Creates row 0, which DateTextEdit and getAdvancedSearchRec both read.
				list.addRow();
			}
			catch(Exception e) {}

			Main.ui.besideFrame(this);	
			setVisible(true);

		}
		public int getSelection() { return flag; }

		public int getMaxResponses() { return Util.intValue(maxResponsesField.getText()); }

		public Object[] getAdvancedSearchRec() {return list.getRecord(0); }

		public boolean isClearRecords() { return clearCheckBox.isSelected(); }

		/**
		 * Long.MIN_VALUE means "no date", both from getCurrent and from a cancelled AskDate. The
		 * picker starts at the stored date or at the current time, and the choice is stored as a
		 * Long in row 0 at this column.
		 */
		protected class DateTextEdit extends TextEdit
		{
			public DateTextEdit(ShowBox sb, int row, int col, int width, int height, EditCell ec)
			{
				super(sb, row, col, width, height, ec);

				AbstractButton b = new JButton();

				b.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						long current = getCurrent();
						if (current == Long.MIN_VALUE) current = new java.util.Date().getTime();

						long timestamp = AskDate.askDate((JFrame)null, "Select Date", current, "EST", true, true);
						if (timestamp == Long.MIN_VALUE) return;

						list.setValue(0, DateTextEdit.this.col, new Long(timestamp));
						list.repaint();
					}
				});
				my = b;
			}
			/**
			 * Shows time as well as date, while the column's FormatterTime is given a date-only
			 * pattern.
			 */
			public String getText()
			{
				long current = getCurrent();
				if (current == Long.MIN_VALUE) return "";
				SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy h:mm a");
				return format.format(new java.util.Date(current));
			}
			/**
			 * col+3 turns the list column into the record field, so column 4 (End Date) reads
			 * field 7.
			 */
			private long getCurrent()
			{
				Object[] rec = list.getRecord(0);
				if (rec[col+3] == null) return Long.MIN_VALUE;
				return  Util.longValue(rec[col+3]);
			}
		}
	}

	protected class FormatterMessageBody extends FormatterString
	{
		public FormatterMessageBody(int field)
		{
			super(field);
		}
		/**
		 * Shows only the first element that Main.ui.parseOptions returns for the body; a
		 * non-string value shows "unknown".
		 */
		public String format(Object val) 
		{
			if (!(val instanceof String)) return "unknown";

			String body = (String)val;
			Object[] options = Main.ui.parseOptions(body);
			String text = (String)options[0];

			return text;
		}
		/**
		 * Accepts whole records as well as bare values, taking this formatter's field from a
		 * record before comparing.
		 */
		public boolean lessThan(Object val1, Object val2)
		{
			if (val1 != null && val1 instanceof Object[]) val1 = ((Object[])val1)[field];
			if (val2 != null && val2 instanceof Object[]) val2 = ((Object[])val2)[field];
			return super.lessThan(val1, val2);
		}
	}

	/**
	* a FormatterString that's let you view the content type fields as "text", "message", etc.
	*/
	protected class FormatterMessageType extends FormatterString
	{
		public FormatterMessageType(int field)
		{
			super(field);
		}
		/**
		 * Any non-string, or a string that contains none of raw, shows "unknown".
		 */
		public String format(Object val)
		{
			if (!(val instanceof String)) return "unknown";

			String type = (String)val;
			for (int x = 0; x < raw.length; x++)
			{
				if (type.indexOf(raw[x]) != -1) return frm[x];
			}
			
			return "unknown";
		}
		public boolean lessThan(Object val1, Object val2)
		{	
			if (val1 != null && val1 instanceof Object[]) val1 = ((Object[])val1)[field];
			if (val2 != null && val2 instanceof Object[]) val2 = ((Object[])val2)[field];
			return super.lessThan(val1, val2);
		}
	}
}
