package pexit;

import java.awt.Cursor;

public class EditResults extends ThreadedList {
	
	//set below in setZone
	protected int ER_QUEUESIZE = -1;
	protected int ER_PING = -1;
	protected int ER_RATE = -1;
	
	public void setZone(Object[] z) {
		// Before the new zone is applied, the choice is cleared on the fourth-from-last column of
		// the old layout and its last column is shown again.
		int col = getColumns();
		if (col - 4 >= 0) {
			setChoice(col - 4, null);
			setVisible(col - 1, true);
		}
		Cursor c = getCursor();
		//get new extra columns
		int nEC = getExtraColumns();
		boolean any = setZone(z, nEC, false, false);
		int iEC = getColumns();
		//redefine ER_ constants now that we know where they are in the table
		ER_QUEUESIZE = iEC - (nEC - 0) + 3;
		ER_PING = iEC - (nEC - 1) + 3;
		ER_RATE = iEC - (nEC - 2) + 3;
		
		// The width is set on the column before the queue, not on the queue itself.
		setWidth(toListCol(ER_QUEUESIZE - 1), 10);
		
		//hide file-oriented columns for peer-oriented results
		if (Main.db.isPeerOriented(z)) {
			setVisible(toListCol(18), false);
			setVisible(toListCol(19), false);
			setVisible(toListCol(20), false);
		}
		//show the extra columns for file-oriented results
		if (Main.db.isFileOriented(z)) {
			setVisible(toListCol(ER_QUEUESIZE), true);
			setVisible(toListCol(ER_PING), true);
			setVisible(toListCol(ER_RATE), true);
			setWidth(toListCol(ER_QUEUESIZE), 10);
			setWidth(toListCol(ER_PING), 10);
			setWidth(toListCol(ER_RATE), 10);
			//set heading for ER_QUEUESIZE
			setHeading("Queue", toListCol(ER_QUEUESIZE));
			//take the headings for ER_PING and ER_RATE from the layout
			Layout layout = (Layout) Main.db.getZone(DB.tableZones[2])[10];
			setHeading(layout.values[9].name, toListCol(ER_PING));
			setHeading(layout.values[10].name, toListCol(ER_RATE));
			columns[toListCol(8)].formatter = new FormatterFileName(8);
			te[toListCol(8)].setFormatter(columns[toListCol(8)].formatter);
		}
		else {
			setVisible(toListCol(ER_QUEUESIZE), false);
			setVisible(toListCol(ER_PING), false);
			setVisible(toListCol(ER_RATE), false);
		}
		
		// Ping and rate get number formatters even when they are hidden.
		FormatterLong fl = new FormatterLong(toListCol(ER_PING));
		columns[toListCol(ER_PING)].formatter = fl;
		te[toListCol(ER_PING)].setFormatter(fl);

		fl = new FormatterLong(toListCol(ER_RATE));
		columns[toListCol(ER_RATE)].formatter = fl;
		te[toListCol(ER_RATE)].setFormatter(fl);

		newWidths();
		// If the new zone has columns but refresh returns false, the stale rows are cleared.
		if (!refresh(any) && any)
			clear();
		
		// Restores the cursor that was saved before the zone change.
		setCursor(c);
	}
	
	protected boolean _setRecord(int pos, Object[] data, Object[] extraColsData,
			boolean newRow) {
		//the extra columns are filled in here, not by super
		super._setRecord(pos, data, null, newRow);
		// A negative pos means a row was appended, so the last row is the target.
		if (pos < 0)
			pos = curRows - 1;
		if (extraColsData != null) {
			setValue(pos, toListCol(ER_QUEUESIZE),
					DB.getOption(extraColsData,
					20, "-q"));
			setValue(pos, toListCol(ER_PING), extraColsData[12]);
			setValue(pos, toListCol(ER_RATE), extraColsData[13]);
		}
		return true;
	}
	
	public void setExtended(int whereKeysAre, Object keysValue,
			Object[] extended) {
		//find rows whose key matches keysValue and fill their extra columns from extended
		int rows = getRows();
		for (int r = 0; r < rows; r++)
			if (keysValue.equals(getValue(r, whereKeysAre))) {
				setValue(r, toListCol(ER_QUEUESIZE),
						DB.getOption(extended, 20,
						"-q"));
				setValue(r, toListCol(ER_PING), extended[12]);
				setValue(r, toListCol(ER_RATE), extended[13]);
				drawRows(r, 1, true);
			}
	}
	
	protected void playRow(Handler play, int row) {
		if (!Main.db.isFileOriented(zone)) {//peer oriented
			super.playRow(play, row);
			return;
		}
		Object[] results = getRecord(row);
		Object[] peer = Main.db.getPeer((String) results[7]);
		// Before playing, the file name in column 8 is converted to a local form using the peer's
		// trust and flag 14.
		results[8] = DefaultProtocol.toLocal(
				(String) results[8],
				DefaultProtocol.getTrust(peer),
				DB.getFlag(peer, 14)
				);
		play.handle((String) zone[3], results, true, null);
	}
	
	protected int getExtraColumns() {
		// Adds the queue, ping and rate columns.
		return super.getExtraColumns() + 3;
	}
}
