/*
 * Shows downloads ("Saving") and uploads ("Sending") as two tables in a vertical split pane, and
 * runs play, start, stop and remove actions on the selected rows. One shared selection listener
 * keeps at most one table selected and enables Start, Stop and Remove only while some row is
 * selected. Each action picks a direction (0 for downloads, 1 for uploads), looks up the matching
 * Copier through DefaultProtocol by list and row, and reports the result with Main.status. The
 * static lists array is filled by each constructor, so removeCopier uses the tables of the latest
 * instance. newComponent calls init only once, guarded by inited.
 */
package pexit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import pexit.util.MessageBox;

public class TransfersTab extends BaseTab implements Tabable {
    public static final String TITLE = "Transfers";
	int counter;
	int row;

	/**
	 * Indexed by direction: 0 holds the download table and 1 the upload table. It is static so
	 * that removeCopier can reach the tables without an instance.
	 */
	static EditList lists[] = new EditList[2];

	private static final String actionNames[] = { 
	    "Play/Show", "Start", "Stop", "Remove", "Remove Finished", "Remove Failed"
	};
	
	/**
	 * The first four entries call runAction with 0 to 3. Those numbers index actionNames and
	 * statusNames, so the order of these arrays must stay aligned.
	 */
	Action actions[] = {
		new AnyAction(actionNames[0], null, 128, true, -1) {
		    public void actionPerformed(final ActionEvent e) {
		        runAction(getDirection(e), 0);
		    }									  
		},

		new AnyAction(actionNames[1], null, 128, true, -1) {
		    public void actionPerformed(final ActionEvent e) {
		        runAction(getDirection(e), 1);
		    }									  
		},

		new AnyAction(actionNames[2], null, 128, true, -1) {
		    public void actionPerformed(final ActionEvent e) {
		        runAction(getDirection(e), 2);
		    }									  
		},

		new AnyAction(actionNames[3], null, 128, true, -1) {
		    public void actionPerformed(final ActionEvent e) {
		        runAction(getDirection(e), 3);
		    }									  
		},

		new AnyAction(actionNames[4]) {
		    public void actionPerformed(final ActionEvent e) {
		        removeAll("Finished");
		    }									  
		},

		new AnyAction(actionNames[5]) {
		    public void actionPerformed(final ActionEvent e) {
		        removeAll("Failed");
		    }									  
		}
	};
	
	/**
	 * Indexed by actionNo in runAction to build the closing status text, so it follows the order
	 * of the first four actions.
	 */
	private static final String statusNames[] = {
        "Playing", "Starting", "Stopping", "Removed"
	};
	
	BorderPanel downloadPanel;
	BorderPanel uploadPanel;
	EditList downloadList = new EditTransfers();
	EditList uploadList = new EditTransfers();
	JSplitPane splitPane;

	public TransfersTab() {
		super(7,null,null,null);
        lists[1] = uploadList;
        lists[0] = downloadList;
        downloadList.setTableNo(4);
	}
	
	public Component newComponent(final int tab, final GridBagLayout bag, final ActionListener parent) {
		// Later calls skip init and just show the panel that is already built.
		if (!inited)
			init(tab, bag, parent);
		setVisible(true);
		return this;
	}

	protected synchronized void init(final int tab, final GridBagLayout bag, final ActionListener parent) {
		this.tab = tab;
		inited = true;

		downloadPanel = new BorderPanel();
		uploadPanel = new BorderPanel();
		// Each panel loses its bottom area and its field is cleared. That leaves only the label on
		// top and the table in the middle.
		downloadPanel.remove(downloadPanel.bottom);
		downloadPanel.bottom = null;
		uploadPanel.remove(uploadPanel.bottom);
		uploadPanel.bottom = null;
		downloadPanel.middle.setLayout(new BorderLayout());
		uploadPanel.middle.setLayout(new BorderLayout());
		downloadPanel.middle.add(downloadList);
		uploadPanel.middle.add(uploadList);
		downloadPanel.top.add(new JLabel("Saving"));
		uploadPanel.top.add(new JLabel("Sending"));

		// Start, Stop and Remove start disabled because no row is selected yet. Play/Show is left
		// as it is.
		actions[1].setEnabled(false);
		actions[2].setEnabled(false);
		actions[3].setEnabled(false);
		
		ListSelectionListener listener = new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent e) {
                // A selection in one table clears the other. This keeps the row actions tied to a
                // single table.
                if (e.getSource()==downloadList.getListSelecionModel())
                    uploadList.deselectAll();
                else
                    downloadList.deselectAll();
                // Stays enabled while either table still has a selected row.
                boolean enable = uploadList.getSelectedRow() >= 0 ||
                    downloadList.getSelectedRow() >= 0;
                actions[1].setEnabled(enable);
                actions[2].setEnabled(enable);
                actions[3].setEnabled(enable);
            }
        };        
        uploadList.addListSelectionListener(listener);
        downloadList.addListSelectionListener(listener);
		
		setLayout(new BorderLayout());
		
		splitPane = new MyJSplitPane(JSplitPane.VERTICAL_SPLIT, true, downloadPanel, uploadPanel);
		// The divider starts at half the main frame's height, which gives both tables about the
		// same space.
		splitPane.setDividerLocation(Main.getFrame().getHeight()/2);
		
		Main.painter.init("Transfers", this, null, splitPane, null);
    }
	
	public Action[] getActions() {
	    return actions;
	}

	/**
	 * direction picks the table and actionNo the operation. With no row selected it shows an error
	 * box and returns before setting any status.
	 */
	private void runAction(final int direction, int actionNo) {
	    int rows[] = direction==0 ? downloadList.getSelectedRows() : 
	        uploadList.getSelectedRows();
	    if (rows.length==0) {
	        MessageBox.error(Main.ui.getBestWindow(uploadList),
	            "Please choose a row to "+actionNames[actionNo]);
	        return;
	    }
	    // The selection is walked from its last entry back. When later entries are higher rows, a
	    // removal then leaves the row numbers still to be handled unchanged.
	    for (int i=rows.length-1; i>=0; i--) {
		    switch (actionNo) {
		        case 0:
		            // Play works only for downloads. For uploads, or when there is no copier or
		            // handler, it falls through to "Could not play". The break on success skips
		            // that message.
		            if (direction==0) {
		                Copier copier = DefaultProtocol.getCopier(0, rows[i]);
		                Handler handler;
		                if (copier!=null && (handler=copier.getHandler())!=null) {
		                    handler.handle(copier, -1L, true, null);
		                    Main.status(3, "Playing");
		                    break;
		                }
		            }
		            Main.status(3, "Could not play");
		            break;
		        case 1:
		            setRunning(direction, rows[i], true);
		            break;
		        case 2:
		            setRunning(direction, rows[i], false);
		            break;
		        case 3: 
		            // A row with no copier left is deleted from the table directly. Otherwise
		            // copier.remove() handles it.
		            Copier copier = DefaultProtocol.getCopier(direction, rows[i]);
		            if (copier==null) {
		                removeCopier(direction, rows[i]);
		            } else {
		                copier.remove();
		            }
		            break;
		    }
		}
		// For example, Stop with three upload rows gives "Stopping Uploads", and with one download
		// row it gives "Stopping Download". This replaces any status set per row above.
		Main.status(3, statusNames[actionNo]+" "+
		    (direction==0 ? "Download" : "Upload")+
		    (rows.length>1 ? "s" : ""));
	}
	
	/**
	 * Removes every row in both tables whose copier is gone or whose status begins with matchStr.
	 * Rows without a copier also count toward the total. Each list is walked from its last row
	 * down, so deleting a row never shifts an index still to be visited.
	 */
	void removeAll(final String matchStr) {
	    int count = 0;
	    for (int i=0; i<2; i++)
	        for (int j=lists[i].getRows()-1; j>=0; j--) {
	            Copier copier = DefaultProtocol.getCopier(i, j);
		        if (copier==null || copier.getStatus().startsWith(matchStr)) {
		            count++;
		            if (copier==null) {
		                removeCopier(i, j);
		            } else {
		                copier.remove();
		            }
		        }
		    }
		Main.status(3, "Removed "+count+" transfer(s)");
	}
	
	/**
	 * Returns true on success. Stopping a copier that is Connecting or Running ends it with
	 * copyEnd(true) and marks it Stopped. Otherwise an error box refuses the request when there is
	 * no copier, the copier is Finished, a stop is asked on a Stopped copier, a start is asked on
	 * a status that mentions firewall, or copier.setRunning returns false.
	 */
	public boolean setRunning(final int direction, final int row, final boolean running) {
        Copier copier = DefaultProtocol.getCopier(direction, row);
        if (!running && 
            copier!=null && 
            (copier.getStatus().equals("Connecting") ||
            copier.getStatus().equals("Running"))) {
            copier.copyEnd(true);
            copier.setStatus("Stopped");
            return true;
        }
        if (copier==null || copier.getStatus()=="Finished" ||
            (!running && copier.getStatus().startsWith("Stopped")) ||
            (running && copier.getStatus().indexOf("firewall")>=0) ||
            !copier.setRunning(running)) {
            MessageBox.error(Main.ui.getBestWindow(uploadList),
                "Can't "+(running ? "start" : "stop")+" this transfer");
            return false;
        }
        return true;
    }
	
	/**
	 * Holding the list's monitor keeps code that synchronizes on the same list from seeing the
	 * copier gone while its row is still shown.
	 */
	public static void removeCopier(final int listNo, final int row) {
        EditList list = lists[listNo];
        synchronized (list) {
            DefaultProtocol.removeCopier(listNo, row);
            list.deleteRow(row);
        }
    }
	
	private int getDirection(final ActionEvent e) {
	    // Returns upload (1) when the event comes from the upload table or no download row is
	    // selected, and download (0) otherwise. With nothing selected anywhere, runAction
	    // therefore reports the error for the upload table.
	    if (e.getSource()==uploadList || downloadList.getSelectedRows().length<=0)
	        return 1;
        return 0;
	}
	
	public EditList getProgressList(final int listNo) {
		return lists[listNo];
	}

	public ProgressBar trackTransfer (final int listNo, final String fileName, final String origin,
			final int size) {
		return createProgressBar(lists[listNo], fileName, origin, size);
	}

	private ProgressBar createProgressBar(final EditList list, 
	                                      final String fileName, 
	                                      final String origin, 
	                                      final int size) {
		return new ProgressBar(size);
	}
	
	public void refresh() {
		// The two counts are added before the text is joined. For example, 2 downloads and 3
		// uploads show "5 transfer(s)" in status slot 4.
		Main.status(4, DefaultProtocol.countCopiers(0)+
		    DefaultProtocol.countCopiers(1)+" transfer(s)");
	}
    
    public String getZoneName() {
        return null;
    }

	public void popup(final Component comp, final int x, final int y, final Action[] actions) {
		// The popup menu appears only for components inside the download table. Any other
		// component gets no menu.
		if (Main.ui.isParent(comp, downloadList))
		    Main.ui.popup(comp, x, y, actions);
	}
	
	/**
	 * Rows cannot be added or deleted through this interface, so both of these methods report
	 * false.
	 */
	public boolean add(final int tableNo, final Object[] key, final Object[] value) {
		return false;
	}
	
	public boolean delete(final int tableNo, final Object[] key) {
		return false;
	}
	
	public int getTableNo() {
	    return 4;
	}

	public void setZone(final Object[] zone) {}

	public boolean match(final Object[] key, final Object[] value) {return true;}
	
	public String getName() {
		return TITLE;
	}

	public String getTitle() {
		return TITLE;
	}
	
	public void close() {
	}
	
	class MyJSplitPane extends JSplitPane {
	    
	    public MyJSplitPane(final int direction, 
	        final boolean redraw, final Component component1, final Component component2) {
	        super(direction, redraw, component1, component2);
	    }
	    
	    /**
	     * Any exception thrown while the split pane is attached is swallowed, so showing the tab
	     * does not fail on it.
	     */
	    public void addNotify() {
	        try {
	            super.addNotify();
	        } catch (Exception e) {}
	    }

	}
}
