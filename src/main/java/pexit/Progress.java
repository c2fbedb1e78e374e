package pexit;

import java.util.Date;
import java.util.Vector;

/**
 * This class keeps track of the progress of a particular file transfer and displays it in
 * the progress list if requested.
 * <BR>
 */
public class Progress {

    /** the number of the phisical protocol to which the progress panel retates */
    protected int pn;
    /** the file path or file name which is being transfered, depending on the context */
    protected String file;
    /** the line number in userList which represents this transfer */
    protected int row;
    /** where to start the transfer */
    protected long start;
    /** where are the bytes transfered current about */
    protected long at;
    /** where where the bytes transfered last reported as about */
    protected long shown;
    /** the size of the file being transfered when full transfer goes through */
    protected long max;
    /** the estimated remaining transfer time */
    protected long time;
    /** the transfer rate in B/sec */
    protected float rate;
    /** the number of the speed/level to be reported as being used for the transfer */
    protected int speed;
    /** a string meant as user identification in the context of the current transfer */
    protected String userName;
    /** how completely are we showing the table of file transfers for this file */
    protected int verbosity = -10;
    /** used to grant unique rows to progresses which are not shown */
    protected static int fakeRow = 1000;
    /** a free-format status of the transfer */
    protected String stat = "Connecting";
    /** boolean which is true when transfer is running, false, when it's paused */
    protected boolean running = true;
    /** a list ProgressComponent-s for notifying of the various stages of the progress of the transfer */
    Vector components;
    /** the running time accumulated before the last pause, added into getTimeUsed() */
    protected long extraTime = 0;

    /**
     * @param pn the physical protocol number
     * @param file the file to transfer
     * @param userName the string to use for identifying the user in the transfer
     * @param speed the speed chosen to be used for the operation
     * @param start starting offset to start the transfer by
     * @param size final size of the file being received or sent when fully transfer takes place
     */
    public Progress(int pn, String file, String userName, int speed, long start, long size) {

        // depending on the direction decide by default how much should be shown
        this(pn, file, userName, speed, start, size, pn == 0 ? 3 : 2, null);
    }

    /**
     * @param pn the physical protocol number
     * @param file the file to transfer
     * @param userName the string to use for identifying the user in the transfer
     * @param speed the speed chosen to be used for the operation
     * @param start starting offset to start the transfer by
     * @param size final size of the file being received or sent when fully transfer takes place
     * @param verbosity an int specifying how completely to show the transfer: above 0 it is
     * shown in a row of the progress list, 0 or below it is not
     * @param panel the TransferPanel displaying the progress or null if none
     */
    public Progress(int pn, String file, String userName, int speed, long start, long size, int verbosity, TransferPanel panel) {
        this.max = size;
        this.pn = pn;
        this.userName = userName;
        this.speed = speed;
        this.file = file;
        setStart(start);
        // The start time is taken before the row is made so the rate counts from construction.
        startTime = System.currentTimeMillis();
        if (panel != null) addProgressComponent(panel);
        // The field starts at -10, so any positive verbosity here creates a row and any other
        // value takes the hidden path.
        setVerbosity(verbosity);
        // Called after setVerbosity so the size column and bar go into a row that already exists.
        setMax(size);
    }

    /**
     * Sets how completely to reflect the progress of the transfer: above 0 it is
     * shown in a row of the progress list, 0 or below it is not.
     * @param verbosity an int specifying how completely to reflect the progress
     */
    public void setVerbosity(int verbosity) {
        // Repeating the current verbosity would add a second row or drop an unowned one, so it
        // returns early.
        if (this.verbosity == verbosity) return;
        if (verbosity > 0) {
            // A row is created only when going from hidden to shown; a change between two positive
            // levels keeps the existing row.
            if (this.verbosity <= 0) {
                String name = DefaultDB.getFilePart(file);
                EditList userList = Main.ui.getProgressList(pn);
                synchronized (userList) {
                    row = userList.defaultRow();
                    userList.setValue(row, 5, name);
                    userList.setValue(row, 4, userName);
                    userList.setValue(row, 7, new Byte((byte)speed));
                    userList.setValue(row, 0, "Connecting");
                    // Column 8 holds this Progress itself so the list can find the owner of the
                    // row.
                    userList.setValue(row, 8, this);

                }
            }
        } else {
            if (this.verbosity > 0) {
        		EditList userList = Main.ui.getProgressList(pn);
                synchronized (userList) {
                	userList.removeRow(row);
                }
        	}
        	// Hidden progresses get rows from 1001 upward, above real rows, so each stays unique
        	// for removeCopier; the static counter is not synchronized.
        	fakeRow++;
        	row = fakeRow;
        }

        // The field is set last, because the branches above compare the old value against the new
        // one.
        this.verbosity = verbosity;
    };

    /**
     * Returns how completely to reflect the progress of the transfer
     * @return an int specifying how completely to reflect the progress
     */
    public int getVerbosity() {
        return verbosity;
    };

    /**
     * Changes the size of the file being transfered when full transfer goes through.
     * @param size new file size
     */
    public void setMax(long size) {
        this.max = size;
        if (components != null) {
            for (int i=0, count = components.size(); i < count; i++)
                ((ProgressComponent)components.elementAt(i)).setFileSize(this.max);
        }
        // A verbosity of zero or below skips the list, since such a progress has no real row.
        if (verbosity <= 0) return;
        EditList userList = Main.ui.getProgressList(pn);
        synchronized(userList) {
        	userList.setValue(row, 6, max > 0 ? Long.toString(max) : "");
        	// The bar cell is added only once the size is known; a size of zero or below leaves
        	// the column empty.
        	if (max > 0) userList.addCellImpl(row, 1, new TextPlus(new ProgressBar(max)));
        }
    }

    /**
     * Changes the file being transfered.
     * @param file the file to transfer
     */
    public void setFile(String file) {
        this.file = file;
        String name = DefaultDB.getFilePart(this.file);
        if (components != null) {
            for (int i=0, count = components.size(); i < count; i++)
                ((ProgressComponent)components.elementAt(i)).setFile(name);
        }
        if (verbosity <= 0) return;
        EditList userList = Main.ui.getProgressList(pn);
        synchronized(userList) { userList.setValue(row, 5, name); }
    }

    /**
     * Returns the file being transfered.
     * @return the file to transfer
     */
    public String getFile() {
        return file;
    }

    /**
     * Changes the string to use for identifying the user in the transfer.
     * @param string to use for identifying the user in the transfer
     */
    public void setUser(String userName) {
        this.userName = userName;
    }

    /**
     * Returns the string for identifying the user in the transfer.
     * @return string used for identifying the user in the transfer
     */
    public String getUser() {
        return userName;
    }

    /**
     * Changes the level of communications used for the transfer.
     * @param pn the physical protocol number
     */
    public void setDirection(int pn) {
        this.pn = pn;
    }

    /**
     * Returns the level of communications used for the transfer.
     * @return the physical protocol number
     */
    public int getDirection() {
        return pn;
    }

    /**
     * Sets the offset to start the transfer by.
     * @param start required offset
     */
    public void setStart(long start) {
        this.start = start;
        this.shown = start;
        this.at = start;
    };

    /**
     * Returns the offset to start the transfer by
     * @return current offset
     */
    public long getStart() {
        return start;
    }

    /**
     * Sets the tranfer rate in Bps
     * @param rate transfer rate in Bps
     */
    public void setRate(float rate) {
        this.rate = rate;
    }

    /**
     * Returns the tranfer rate in Bps
     * @return rate the transfer rate in Bps
     */
    public float getRate() {
        return rate;
    }

    /**
     * Reflects the fact thet some data has passed in either direction.
     * @param delta the number of bytes which have passed
     * @return true if the delta forces the change in the displayed information, false otherwise
     */
    public boolean addProgress(long delta) {
        return setProgress(at+delta);
    };

    /**
     * Changes the offset to which some tranfers has passed.
     * @param at the offset at which some data has passed
     * @return true if the change forces the change in the displayed information, false otherwise
     */
    public boolean setProgress(long at) {
        this.at = at;
        boolean reverseMode = isReverseMode();
        boolean discreteMode = isDiscreteMode();
        
        // Percentage steps are shown only in forward mode with a known size; a move of under one
        // percent since the last shown offset is dropped, unless the end is reached. With max 1000
        // and shown at 0, an offset of 9 returns false and 10 goes through.
        if (!reverseMode && max > 0 && ((at-shown)*100/max < 1 && at<max)) return false;
        shown = at;
        int time = (int)getTimeUsed();
        // Elapsed time is clamped to at least one millisecond so the rate division cannot divide
        // by zero on the first report.
        if (time <= 0) time = 1;
        rate = 1000f*(at-start)/time;
        if (components != null) {
            for (int i=0, count = components.size(); i < count; i++)
                ((ProgressComponent)components.elementAt(i)).setProgress(at);
        }
        if (verbosity > 0) {  // we are reflecting this transfer progress somehow
            // A rate of zero makes this division yield infinity or NaN, so the time column below
            // shows "?" whenever the rate is under one byte per second.
            this.time = (long)((max - this.at)/rate*1000);

            EditList userList = Main.ui.getProgressList(pn);
            // Redraw is suppressed across the batch of cell updates and switched back on after the
            // lock is released.
            userList.setSupressRedraw(true);
            synchronized (userList) {
                userList.setValue(row, 6, this.at + " of " + (max > 0 ? Long.toString(max) : ""));
                userList.setValue(row, 3, formatRate(rate));
                userList.setValue(row, 2, rate >= 1 ? formatTime(this.time) : "?");
                ProgressBar bar = getProgressBar(userList);
                // In reverse mode the offset may grow past the known size, so the size and the
                // bar's maximum are raised to follow it.
                if (reverseMode && this.at > max) {
					max = this.at;
					bar.max = this.at;
				}
				if (bar != null)  bar.setProgress(this.at);
            };
            userList.setSupressRedraw(false);
        } else if (reverseMode && this.at > max)
			max = this.at;
        // Forward transfers report their end automatically once the offset reaches the size;
        // reverse ones must call copyEnd themselves.
        if (!reverseMode && this.at >= max) copyEnd(false);
        // Discrete mode never reports completion through this return value.
        return !discreteMode 
				&& at>=max;
    };

	/**
	 * Returns the ProgressBar progress is being reflected by, associated with current
	 * transfer operation.
	 * @param list optional EditList to use for getting the ProgressBar if it is available locally
	 * the caller
	 * @return the ProgressBar associated with the current transfer operation or null if it's
	 * not present
	 */
	protected ProgressBar getProgressBar(EditList list) {
		ProgressBar bar = null;
		// A hidden progress has no row in the list.
		if (verbosity <= 0) return null;
		if (list == null) list = Main.ui.getProgressList(pn);
		// Column 1 holds the bar cell; it is null until setMax has been given a positive size.
		TextPlus cell = (TextPlus)list.getCell(row, 1);
		if (cell != null && cell.draw != null)
			bar = (ProgressBar)cell.draw;
		return bar;
	}

    /**
     * Returns the offset to which some tranfers has passed.
     * @return offset to which some tranfers has passed
     */
    public long getProgress() {
        return at;
    };

    /**
     * Returns true if the transfer is done
     */
    public boolean isFinished() {
        return at>=max;
    };

    /**
     * Converts a float rate value in Bps into a nicely formated string using K/s or M/s
     * depending on the value.
     * @return a string specifying the rate at which some bytes pass
     */
    protected static String formatRate(float value) {
        if (value < 1024)
            return ((int)value) + " B/s"; // do not show a fraction for bytes
        value /= 1024;
        // Kilobytes are shown up to 10240 K, after which megabytes are used; 1536 B/s gives "1.5
        // K/s".
        if (value < 10*1024)
            // below 10240 K show kilobytes with one decimal
            return ((int)value)+"."+((int)(10*value)%10)+" K/s";
        // otherwise megabytes with one decimal
        return ((int)(value/1024)+"."+((int)(10*value/1024)%10)+" M/s");
    }

    /**
     * Converts a long value in miliseconds into a string using the time format of the
     * user interface.
     * @return a string specifying the time
     */
    protected String formatTime(long ms) {
        // The remaining milliseconds are formatted as a Date, so the result depends on the UI time
        // format.
        return UserInterface.timeFormat.format(new Date(ms));
    }

    /**
     * Sets the status string which summarizes the transfer.
     * @param newStat a free format status of the transfer
     */
    public void setStatus(String newStat) {
        stat = newStat;
        if (components != null) {
            for (int i=0, count = components.size(); i < count; i++)
                ((ProgressComponent)components.elementAt(i)).setStatus(stat);
        }
        if (verbosity <= 0) return;
        EditList userList = Main.ui.getProgressList(pn);
        if (userList == null) return;
        synchronized (userList) {
        	userList.setValue(row, 0, newStat);
        	userList.drawRows(row, 1, true);
        	userList.repaint();
        }
    };

    /**
     * Updates the estimated remaining transfer time.
     * @param timeLeft the estimated remaining transfer time in miliseconds or -1 if not applicable
     */
    public void setTimeLeft(long timeLeft) {
        time = timeLeft;
        DefaultDB.getFilePart(file);
        String timeString = time < 0 ? "" : formatTime(time);
        if (components != null) {
            for (int i=0, count = components.size(); i < count; i++)
                ((ProgressComponent)components.elementAt(i)).setTimeLeft(timeString);
        }
        if (verbosity <= 0) return;
        EditList userList = Main.ui.getProgressList(pn);
        if (userList == null) return;
        synchronized (userList) {
        	userList.setValue(row, 2, time < 0 ? "" : formatTime(time));
        }
    };

    /**
     * Gets the estimated remaining transfer time.
     * @return the estimated remaining transfer time in miliseconds or -1 if not applicable
     */
    public long getTimeLeft() {
        return time;
    };

    /**
     * Retrieves the string set as the current status of the transfer in the progress reflection
     * window.
     * @return the status string
     */
    public String getStatus() {
        // get the latest status from the user list
        if (verbosity <= 0) return stat;
        // While shown, the list cell is returned rather than the field, since the cell may have
        // been changed elsewhere.
        MultiList userList = Main.ui.getProgressList(pn);
        synchronized (userList) {
            return (String)userList.getValue(row, 0);
        }
    }

    /**
     * Removes the record made in the progressList of UI Window controled by Main for the
     * particular transfer this object represents. 
     */
    public void remove() {
    	// Hidden transfers are dropped by row from the protocol's list, shown ones through the UI.
    	if (verbosity <= 0)
        	DefaultProtocol.removeCopier(pn, row);
        else Main.ui.removeCopier(pn, row);
    }

    /**
     * @return the row in the progress list that the Progress updates
     */
    public int getRow() {
        return row;
    }

    /**
     * Assigns the row in the progress list that the Progress to update
     * @param row the row in the progress list to update
     */
    public void setRow(int row) {
        this.row = row;
        if (components != null) {
            for (int i=0, count = components.size(); i < count; i++)
                ((ProgressComponent)components.elementAt(i)).setRow(this.row);
        }
    }

    /**
     * Reflects the event of the copy proccess coming to an end (not necessary successfuly).
     */
    public final void defaultCopyEnd() {
        if (components != null) {
            for (int i=0, count = components.size(); i < count; i++)
                ((ProgressComponent)components.elementAt(i)).setTimeLeft("");
        }
        if (verbosity <= 0) return;
        EditList userList = Main.ui.getProgressList(pn);
        synchronized (userList) {
        	userList.setValue(row, 2, "");
        }
    }

    /**
     * May be called by the client when the transfer is finished in order to
     * reflect it: clears the shown time left.
     */
    public void copyEnd(boolean success) {
    	// Subclasses may override this to add more, but defaultCopyEnd is final so clearing the
    	// time always happens.
    	defaultCopyEnd();
    };

    /**
     * Converts this Progress to a string to be used in diagnostics.
     * @return a string reflecting the current state of the file being transfered
     */
    public String toString() {
        return file + ": " + Long.toString(at);
    };

    /**
     * The start of the current running period; together with extraTime keeps track of
     * the total transfer time with pauses dropped out.
     */
    protected long startTime;

    /**
     * Sets the status of the transfer to either paused or running.
     * @param runStat true if the status set is running, false if it's paused
     * @return true for informative reasons always
     */
    public boolean setRunning(boolean runStat) {
        // keep some timing statistics so that we can show the real rate of transfer
        if (runStat)
            startTime = System.currentTimeMillis();
        else extraTime += System.currentTimeMillis() - startTime;
        // The start is reset in both branches, so pausing twice adds nothing on the second call.
        startTime = System.currentTimeMillis();
        running = runStat;
        return true;
    }

    /**
     * Returns true or false depending on whether the transfer is running or not.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @return the actual number of miliseconds elapsed since the begning of the transfer with
     * all pauses and lingers in setRunning() not counted
     */
    public long getTimeUsed() {
        // While paused, this still counts the time since the pause began, because startTime was
        // reset.
        return extraTime + System.currentTimeMillis() - startTime;
    }

    /**
     * Adds a ProgressComponent to notify of the various stages of the progress of this transfer
     * operation.
     * @param component the ProgressComponent to add
     */
    public void addProgressComponent(ProgressComponent component) {
        if (component == null) return;
        if (components == null)
            components = new Vector();
        components.addElement(component);
    }

    /**
     * Removes a ProgressComponent from those notified of the various stages of the progress of  
     * this transfer operation.
     * @param component the ProgressComponent to remove
     */
    public void removeProgressComponent(ProgressComponent component) {
        if (component == null || components == null) return;
        components.removeElement(component);
    }
    
    /**
     * Searches for a TransferPanel within the list of ProgressComponents for this instance.
     * @return a TransferPanel or null if one is not present within the list of ProgressComponents
     * for this instance
     */
    public TransferPanel getTransferPanel() {
        if (components == null) return null;
        TransferPanel panel = null;
        for (int i=0, count = components.size(); i < count; i++) {
            ProgressComponent progressComponent = (ProgressComponent)components.elementAt(i);
            if (progressComponent instanceof TransferPanel) {
                panel = (TransferPanel)progressComponent;
                break;
            }
        }
        return panel;
    }
	/**
	 * If the Progress is representing the progress as a ProgressBar, enables the descrete
	 * mode for it to present the progress as a number of sections with separators between
	 * rather then an unbroken bar.
	 */
	public void setDiscreteMode(boolean enabled) {
		ProgressBar bar = getProgressBar(null);
		if (bar != null) bar.setDiscreteMode(enabled);
	}

	/**
	 * If the Progress is representing the progress as a ProgressBar, enables the reverse
	 * mode for it to present the progress in reverse starting at the end and ending at 0.
	 */
	public void setReverseMode(boolean enabled) {
		ProgressBar bar = getProgressBar(null);
		if (bar != null) bar.setReverseMode(enabled);
        // In reverse mode the offset counts down from max, so it restarts at max even when no bar
        // exists.
        at = max; // when shown in reversed mode the ProgressBar starts at offset max and ends at 0
	}

	/**
	 * @return true if the ProgressBar to reflect the progress is activated and is shown as 
	 * separate, detached, sections as opposed to an unbroken bar.
	 */
	public boolean isDiscreteMode() {
		ProgressBar bar = getProgressBar(null);
		if (bar != null) return bar.isDiscreteMode();
		else return false;
	}

	/**
	 * @return true if the ProgressBar to reflect the progress is activated and is shown
	 * in reverse starting at the end and ending at 0, false if the progress goes from
	 * the start to the end
	 */
	public boolean isReverseMode() {
		ProgressBar bar = getProgressBar(null);
		if (bar != null) return bar.isReverseMode();
		else return false;
	}

}
